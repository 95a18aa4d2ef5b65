package com.melrilia.chimbalaapps.apv;

/** What a track-info lookup found: a Shoutcast server's status, or a track's title tag. */
public class FetchResult {

    /**
     * One shared instance with every count 0 and an empty title.
     */
    private static final FetchResult EMPTY = new FetchResult("");

    /** Non-zero when the stream's source is online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** Kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * The parameter order matches the 7.html field order: current, status, peak, max, unique,
     * bitrate, title.
     */
    FetchResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
                int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    FetchResult(String songTitle) {
        // All counts are 0, so a status of 0 reads as the source being offline.
        this(0, 0, 0, 0, 0, 0, songTitle);
    }

    /** The one result of a lookup that found nothing. */
    public static FetchResult empty() {
        return EMPTY;
    }

    /** The song title, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
