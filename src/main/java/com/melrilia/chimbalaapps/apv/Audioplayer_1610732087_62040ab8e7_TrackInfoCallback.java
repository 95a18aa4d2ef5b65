/*
 * Handles a track info result for one item by closing the owner's waiting dialog, filling the
 * owner's track info fields and opening the track info dialog. Title and description always come
 * from the item; artist, album and year come from the TrackInfo when one is given.
 */
package com.melrilia.chimbalaapps.apv;

final class Audioplayer_1610732087_62040ab8e7_TrackInfoCallback implements TrackInfoCallback {
    final Audio600830 owner;
    final AudioItem item;

    Audioplayer_1610732087_62040ab8e7_TrackInfoCallback(Audio600830 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /////////////////////////////////////////////////////////////////////////
    // TrackInfoCallback public interface
    /////////////////////////////////////////////////////////////////////////

    @Override public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            // With no track info, artist, year and album are cleared rather than left at their
            // earlier values.
            owner.trackInfoArtist = owner.trackInfoYear = owner.trackInfoAlbum = "";
        }
        // Shoutcast is cleared on both paths, so no value from an earlier display remains.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio600830.DIALOG_TRACK_INFO);
    }
}
