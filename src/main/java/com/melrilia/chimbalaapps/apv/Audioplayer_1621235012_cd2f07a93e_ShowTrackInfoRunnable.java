/*
 * Runnable bound to one audio item; when run, it closes the progress dialog, fills the activity's
 * track info fields and opens the track info dialog.
 */
package com.melrilia.chimbalaapps.apv;

/**
 * Shows the track info dialog with only the item title and description, and blank tag fields.
 */
final class Audioplayer_1621235012_cd2f07a93e_ShowTrackInfoRunnable implements Runnable {
    final Audio600830 outer;
    final AudioItem item;

    Audioplayer_1621235012_cd2f07a93e_ShowTrackInfoRunnable(Audio600830 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
        // Every track info field is written before showDialog, so no value left from an earlier
        // track stays in the fields.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio600830.DIALOG_TRACK_INFO);
    }
}
