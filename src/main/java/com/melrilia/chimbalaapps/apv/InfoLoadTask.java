package com.melrilia.chimbalaapps.apv;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/** A track-info lookup in the background; its listener hears of it on the main thread. */
public abstract class InfoLoadTask<P> extends AsyncTask<P, Void, FetchResult> {

    private final Fetcher.AudioItemListener listener;
    /**
     * reportStatus may be called from the background thread, and the main-looper handler moves
     * onStatus to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected InfoLoadTask(Fetcher.AudioItemListener listener) {
        this.listener = listener;
    }

    /** Tells the listener, on the main thread, of a problem with the lookup's source. */
    protected final void reportStatus(final String message, final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStatus(message, code);
            }
        });
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        // A null result reaches the listener as FetchResult.empty(), so onFetched never receives
        // null.
        listener.onFetched(result != null ? result : FetchResult.empty());
    }
}
