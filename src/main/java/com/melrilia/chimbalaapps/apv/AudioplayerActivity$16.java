package com.melrilia.chimbalaapps.apv;

final class AudioplayerActivity$16 implements TrackInfoLoader.TrackInfoListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$16(final AudioplayerActivity activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onFetched(final FetchResult fetchResult) {
        AudioplayerActivity.access$3300(this.outer, this.item, fetchResult);
    }
    
    @Override
    public final void onStatus(final String s, final int n) {
        // Only status codes -3 and -1 keep their message as the track info error; all other codes
        // are ignored.
        if (n == -3 || n == -1) {
            this.outer.trackInfoError = s;
        }
    }
}
