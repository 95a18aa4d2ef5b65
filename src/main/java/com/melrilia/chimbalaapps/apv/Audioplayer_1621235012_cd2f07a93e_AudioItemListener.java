/*
 * Passes each fetch result for one fixed audio item to showTrackInfo on the activity, and records
 * chosen status messages there.
 */
package com.melrilia.chimbalaapps.apv;

final class Audioplayer_1621235012_cd2f07a93e_AudioItemListener implements Fetcher.AudioItemListener {
    final Audio600830 outer;
    final AudioItem item;

    Audioplayer_1621235012_cd2f07a93e_AudioItemListener(Audio600830 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult fetchresult) {
        outer.showTrackInfo(item, fetchresult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message in lastBadHtml; any other code keeps the earlier
        // value.
        if (code == -3 || code == -1)
            outer.lastBadHtml = message;
    }
}
