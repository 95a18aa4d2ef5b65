/*
 * Points a MediaMetadataRetriever at the byte range of the first asset descriptor and returns what
 * TrackInfoTask.titleOf reads from it; a runtime failure while reading gives FetchResult.empty().
 */
package com.melrilia.chimbalaapps.apv;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title tag of a track bundled in the assets. */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor> {

    public AssetInfoTask(Fetcher.AudioItemListener listener) {
        super(listener);
    }

    @Override
    protected FetchResult doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor can cover just a slice of a packed file, so its start offset and
            // length must go with the raw file descriptor.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return TrackInfoTask.titleOf(retriever);
        } catch (RuntimeException e) {
            return FetchResult.empty();
        } finally {
            TrackInfoTask.release(retriever);
            try {
                assets[0].close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
