package com.melrilia.chimbalaapps.apv;

/** What the audio cache knows of one URL: its state, its file and the saved position. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every empty() caller; its fields are public, so writing to them changes it for
     * all.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The file is on disk. */
    public boolean cached;
    /** Bare name of the file in the cache folder. */
    public String fileName = "";
    /** Saved playback position in ms. */
    public int position;

    /** The shared item of a URL the cache does not hold; never changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
