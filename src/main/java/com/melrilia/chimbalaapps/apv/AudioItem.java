package com.melrilia.chimbalaapps.apv;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The kinds of track, as the *_track_types arrays name them. */
    public enum TrackType {
        ASSET, URL, STREAM, PODCAST;

        /** The type named by a word of a *_track_types array. */
        static TrackType fromWord(String word) {
            // For example " podcast " gives PODCAST; an unknown word throws
            // IllegalArgumentException. Locale.ROOT keeps the upper-casing the same in every
            // locale.
            return valueOf(word.trim().toUpperCase(java.util.Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Shared: changing its public fields changes every later empty() result.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    /**
     * Metadata the constructor does not take starts empty rather than null.
     */
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared placeholder that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Both null, or both the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Compares uri and title only; description, type and metadata are ignored, and a's uri and
        // title must not be null.
        if (a == null || b == null) return a == b;
        return a.uri.equals(b.uri) && a.title.equals(b.title);
    }

    public boolean matches(AudioItem other) {
        return areSame(this, other);
    }

    /** A track bundled under assets/<playlist folder>/<uri>. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that the cache service can download. */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /** The uri is a public address that may go into shared text. */
    public boolean hasSharableUri() {
        // Assets are excluded even when their uri starts with http.
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Written by name and read back with valueOf, so renaming a constant breaks reading.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
