/*
 * Passes fetch results for one audio item on to the activity. Only status codes -3 and -1 are
 * kept, by storing their message on the activity.
 */
package com.melrilia.chimbalaapps.apv;

final class AudioplayerActivity_AudioItemListener implements Fetcher.AudioItemListener {
    final Audio600830 outer;
    final AudioItem item;

    AudioplayerActivity_AudioItemListener(final Audio600830 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onFetched(final FetchResult fetchResult) {
        this.outer.showTrackInfo(this.item, fetchResult);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Any other code is dropped, and an earlier message in lastBadHtml is not cleared.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = message;
        }
    }
}
