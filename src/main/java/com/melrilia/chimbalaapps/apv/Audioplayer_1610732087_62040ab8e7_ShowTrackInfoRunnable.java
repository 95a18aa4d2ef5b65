/*
 * Closes the owner's getting-track-info dialog and opens its track info dialog using only the
 * item: title and description come from the item, and artist, year, album and shoutcast are set to
 * empty strings.
 */
package com.melrilia.chimbalaapps.apv;

final class Audioplayer_1610732087_62040ab8e7_ShowTrackInfoRunnable implements Runnable {
    final Audio600830 owner;
    final AudioItem item;

    Audioplayer_1610732087_62040ab8e7_ShowTrackInfoRunnable(Audio600830 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /////////////////////////////////////////////////////////////////////////
    // Runnable public interface
    /////////////////////////////////////////////////////////////////////////

    @Override public final void run() {
        // Same as the track info callback with no info.
        owner.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTitle = item.title;
        // The chained assignment gives all three fields the same empty string.
        owner.trackInfoArtist = owner.trackInfoYear = owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio600830.DIALOG_TRACK_INFO);
    }
}
