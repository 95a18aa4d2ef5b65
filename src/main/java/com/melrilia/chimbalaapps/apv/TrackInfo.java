package com.melrilia.chimbalaapps.apv;

/** A track's tags. */
public class TrackInfo {
    /**
     * The fields are public and unset by default, so any of them may be null.
     */
    public String artist;
    public String album;
    public String year;
}
