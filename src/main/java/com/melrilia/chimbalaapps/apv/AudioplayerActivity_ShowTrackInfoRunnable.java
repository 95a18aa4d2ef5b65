/*
 * Shows the track info dialog using only what the audio item itself holds. It fills the activity's
 * shared track info fields from the item's title and description, then sets showingTrackInfo and
 * opens DIALOG_TRACK_INFO, which reads those fields.
 */
package com.melrilia.chimbalaapps.apv;

final class AudioplayerActivity_ShowTrackInfoRunnable implements Runnable {
    final Audio600830 outer;
    final AudioItem item;

    AudioplayerActivity_ShowTrackInfoRunnable(final Audio600830 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoTitle = this.item.title;
        // The activity's fields outlive any one dialog, so these are blanked to keep an earlier
        // track's artist, album, year or shoutcast text from showing.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio600830.DIALOG_TRACK_INFO);
    }
}
