package com.melrilia.chimbalaapps.apv;

// Listener for fetching the given item
final class Audioplayer_1610732087_62040ab8e7_AudioItemListener implements Fetcher.AudioItemListener {
    final Audio600830 owner;
    /**
     * The item that every result and message of this listener belongs to; fixed at construction.
     */
    final AudioItem item;

    /**
     * Both arguments are kept as given; no null check is made.
     */
    Audioplayer_1610732087_62040ab8e7_AudioItemListener(Audio600830 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /////////////////////////////////////////////////////////////////////////
    // Fetcher.AudioItemListener public interface
    /////////////////////////////////////////////////////////////////////////

    // Passes the fetch result on to the owner
    @Override public final void onFetched(FetchResult result) {
        // Runs on whatever thread the fetcher calls back on.
        owner.showTrackInfo(item, result);
    }

    // Keeps the message only for status codes -3 and -1
    @Override public final void onStatus(String message, int code) {
        // For other codes the last message kept stays on the owner.
        if ((code == -3) ||
            (code == -1)) {
            // Overwrites any message kept before, so only the latest -3 or -1 message remains.
            owner.lastBadHtml = message;
        }
    }
}
