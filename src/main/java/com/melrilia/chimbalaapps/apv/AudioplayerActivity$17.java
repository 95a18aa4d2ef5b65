package com.melrilia.chimbalaapps.apv;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$17(final AudioplayerActivity activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfoReady(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the track info fields are filled, then dialog 2 is shown once
        // trackInfoLoaded is set.
        this.outer.removeDialog(3);
        AudioplayerActivity.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            // Without track info, artist, album and year become empty strings, not null, so later
            // code can read them without null checks.
            final AudioplayerActivity outer = this.outer;
            this.outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoComment = "";
        this.outer.trackInfoDescription = this.item.description;
        AudioplayerActivity.access$5100(this.outer);
        this.outer.trackInfoLoaded = true;
        AudioplayerActivity.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
