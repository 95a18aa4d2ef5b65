/*
 * Receives a TrackInfo for one audio item and shows it in the activity's track info dialog. Title
 * and description always come from the item. Artist, album and year come from the result when
 * there is one, and are blanked when it is null. The activity's dialog reads these shared fields,
 * so they must all be set before showDialog.
 */
package com.melrilia.chimbalaapps.apv;

final class AudioplayerActivity_TrackInfoCallback implements TrackInfoCallback {
    final Audio600830 outer;
    final AudioItem item;

    AudioplayerActivity_TrackInfoCallback(final Audio600830 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the track info fields are filled, then dialog 2 is shown once
        // showingTrackInfo is set.
        this.outer.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, showing just the title and description with blank
        // metadata.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // This callback never fills the shoutcast field, but it is still reset so an earlier value
        // does not show.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio600830.DIALOG_TRACK_INFO);
    }
}
