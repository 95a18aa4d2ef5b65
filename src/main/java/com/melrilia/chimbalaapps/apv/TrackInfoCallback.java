package com.melrilia.chimbalaapps.apv;

/** Hears of a track's tags. */
public interface TrackInfoCallback {
    /**
     * Nothing here requires any field of info to be set.
     */
    void onTrackInfo(TrackInfo info);
}
