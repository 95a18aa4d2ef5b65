/*
 * Declares the cache's contract, keyed by track URL: lookups of an item, its state and its full
 * and partial file paths, starting and cancelling downloads, and setters for the file flag, status
 * and playback progress. StatusListener is the hook for state changes.
 */
package com.melrilia.chimbalaapps.apv;

import android.app.PendingIntent;

/** What the audio cache offers its clients. */
public interface AudioCacheApi {

    /** Told when a cached item's state changes. */
    interface StatusListener {
        void onStatusChanged(String fileUrl, CacheItem.CacheState state);
    }

    String getCacheDirectory();

    CacheItem getCacheItem(String fileUrl);

    void cancelDownload(String fileUrl);

    boolean isInCache(String fileUrl);

    boolean hasCachedFile(String fileUrl);

    String getFilePath(String fileUrl);

    String getPartialPath(String fileUrl);

    boolean download(String fileUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fileUrl);

    /**
     * Takes a cache file name rather than a track URL, as setCurrentFile does.
     */
    void mergeAndDelete(String filename);

    void setCurrentFile(String filename);

    boolean deleteCache(String fileUrl);

    void setFileFlag(String fileUrl, boolean value);

    void setStatus(String fileUrl, CacheItem.CacheState status);

    void setProgress(String fileUrl, int progress);

    void setProgressWithStatus(String fileUrl, int progress, CacheItem.CacheState status);
}
