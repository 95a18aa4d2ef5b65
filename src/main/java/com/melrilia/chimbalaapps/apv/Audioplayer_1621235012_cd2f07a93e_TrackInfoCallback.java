/*
 * Receives track info for one audio item, closes the progress dialog, copies artist, album and
 * year into the activity's fields and opens the track info dialog.
 */
package com.melrilia.chimbalaapps.apv;

final class Audioplayer_1621235012_cd2f07a93e_TrackInfoCallback implements TrackInfoCallback {

    final Audio600830 outer;
    final AudioItem item;

    Audioplayer_1621235012_cd2f07a93e_TrackInfoCallback(Audio600830 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
        // Title and description always come from the item, never from the received track info.
        outer.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with title and description only.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths, so text from an earlier track never
        // remains.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio600830.DIALOG_TRACK_INFO);
    }
}
