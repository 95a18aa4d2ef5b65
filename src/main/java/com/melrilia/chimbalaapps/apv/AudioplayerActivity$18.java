package com.melrilia.chimbalaapps.apv;

/**
 * This is the fallback path: it shows dialog 2 with only the item's title and description, leaving
 * every other field empty.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$18(final AudioplayerActivity activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        AudioplayerActivity.access$5300(this.outer);
        // Here access$5500 runs before the fields are filled; in the TrackInfoCallback path it
        // runs after them.
        AudioplayerActivity.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoComment = "";
        this.outer.trackInfoDescription = this.item.description;
        AudioplayerActivity.access$5100(this.outer);
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }
}
