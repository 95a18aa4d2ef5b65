/*
 * On the background thread, points a MediaMetadataRetriever at the remote uri and returns its
 * title tag wrapped in a FetchResult. The result is empty when the tag is null or empty, or when
 * setDataSource throws. Only uris[0] is read, and the retriever is released on every path.
 */
package com.melrilia.chimbalaapps.apv;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the title tag of a remote track. */
public class TrackInfoTask extends InfoLoadTask<String> {

    public TrackInfoTask(Fetcher.AudioItemListener listener) {
        super(listener);
    }

    @Override
    protected FetchResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return titleOf(retriever);
        } catch (RuntimeException e) {
            return FetchResult.empty();
        } finally {
            release(retriever);
        }
    }

    static FetchResult titleOf(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return (title == null || title.isEmpty()) ? FetchResult.empty() : new FetchResult(title);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Release failures are swallowed so an exception here cannot replace the result
            // returned from doInBackground's try block.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more to free.
        }
    }
}
