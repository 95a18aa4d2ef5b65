package com.melrilia.chimbalaapps.apv;

/**
 * Forwards fetch results for one item to the outer player and records error messages.
 */
final class Audioplayer_1621235012_cd2f07a93e_AudioItemListener implements AudioItemFetcher.AudioItemListener {
    final Audioplayer_1621235012_cd2f07a93e outer;
    final AudioItem item;

    Audioplayer_1621235012_cd2f07a93e_AudioItemListener(Audioplayer_1621235012_cd2f07a93e audioplayer_1621235012_cd2f07a93e, AudioItem audioitem) {
        outer = audioplayer_1621235012_cd2f07a93e;
        item = audioitem;
    }

    @Override
    public final void onAudioItemFetched(FetchResult fetchresult) {
        outer.audioItemChanged(item, fetchresult);
    }

    @Override
    public final void onFetchStatus(String s, int i) {
        // Only status codes -3 and -1 store the message; other codes are ignored.
        if (i == -3 || i == -1)
            outer.fetchErrorMessage = s;
    }
}
