/*
 * Keeps a list of tracks, a play order of their indexes and a current index. next and previous
 * walk the play order, which is the stored shuffled order in SHUFFLE mode and the plain index
 * order otherwise. PlaylistExpander builds a Playlist from parallel resource arrays, reading
 * podcast feeds over the network in blocking calls, and build comes after addTracks.
 * PlaylistLoader writes a Playlist as JSON to an app-private file, or reads it back through open
 * followed by read. Both helpers keep a volatile state and a cancel flag, so another thread can
 * watch or stop them.
 */
package com.melrilia.chimbalaapps.apv;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of tracks with a current track and repeat and shuffle modes. */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistSource {AUTOMATIC}

    /** Why the playlist moves on: the user asked, or the track ended. */
    public enum AdvanceReason {MANUAL, END_OF_TRACK}

    public String id;
    /** The owner activity's class name. */
    public String name;
    /** Asset folder of the tracks, e.g. "Audio600830/playlist_5". */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list is kept as given; build passes its own copy.
     */
    private final List<AudioItem> items;
    /** Play order: item indexes, shuffled in SHUFFLE mode. */
    private List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track, and next then starts at the first entry of the play order.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // The order starts as 0..n-1 until shuffle, sharesOrderWith or read replaces it.
        for (int i = 0; i < items.size(); i++) order.add(i);
    }

    /** True when the resource playlist has a podcast feed that must be expanded over the network. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Stops at the first type word that maps to PODCAST.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.fromWord(type) == AudioItem.TrackType.PODCAST) return true;
        }
        return false;
    }

    /** The same playlist (same id), even another instance or its expansion. */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very list. */
    public boolean matches(Object other) {
        // Compares identity, not id: an expansion of the same playlist gives false here but true
        // from isSameAs.
        return this == other;
    }

    /** Takes the other's play order when both are the same list of tracks; says whether it did. */
    public boolean sharesOrderWith(Playlist other) {
        // Needs the same id and track count; the order is copied, so later shuffles of either list
        // stay apart.
        if (other == null || !isSameAs(other) || other.size() != size()) return false;
        order = new ArrayList<>(other.order);
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not checked against the range; getCurrentItem gives null for an index
        // outside it.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first position whose item areSame accepts, or -1 when none does.
            if (AudioItem.areSame(items.get(i), item)) return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first exact URI match, or -1 when none matches.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** A new random play order that starts with the current track, which stays current. */
    public void shuffle() {
        Collections.shuffle(order);
        // The cast makes remove take the value, not a position: after a shuffle to [3,0,2,1] with
        // current 2, the result is [2,3,0,1]; with current -1 nothing is removed and the order
        // stays fully random.
        if (order.remove((Integer) currentIndex)) order.add(0, currentIndex);
    }

    private List<Integer> playOrder() {
        // SEQUENTIAL builds a fresh 0..n-1 list on each call, which leaves the shuffled order
        // untouched for when SHUFFLE is turned back on.
        if (shuffleMode == ShuffleMode.SHUFFLE) return order;
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) sequential.add(i);
        return sequential;
    }

    /**
     * Moves to the next track in play order. A track that ends is repeated in ONE_TRACK mode;
     * past the last track the list wraps in ALL_TRACKS mode and otherwise stays on the last.
     *
     * @return whether there is a track to play next.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // An ended track in ONE_TRACK mode stays current; a MANUAL move still advances.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // With no current track, indexOf gives -1, so position is 0, the first track.
        int position = playOrder.indexOf(currentIndex) + 1;
        // E.g. with order [2,0,1] and current 1, position 3 equals the size: ALL_TRACKS wraps to
        // track 2, and other modes return false with the current track unchanged.
        if (position == playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first it wraps in ALL_TRACKS mode. */
    public void previous() {
        if (items.isEmpty()) return;
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) - 1;
        // Before the first track, and with no current track (-1 - 1 = -2), this falls back to
        // position 0; ALL_TRACKS jumps to the last track only when a track is current, e.g. order
        // [0,1,2] with current 0 gives 2.
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1) ? playOrder.size() - 1 : 0;
        }
        currentIndex = playOrder.get(position);
    }

    /** Builds a playlist from the four parallel track arrays, fetching podcast feeds. */
    public static class PlaylistExpander {
        private enum State {PENDING, RUNNING, DONE}

        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These fields are volatile, like cancelled and connection, because cancel and the state
         * checks may run on a thread other than the one in addTracks.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * Holds the feed connection in progress, so cancel can disconnect it.
         */
        private volatile HttpURLConnection connection;

        /** An expander for an activity; the playlist's id is its path. */
        public PlaylistExpander(Context context) {
            // There is no id, so build uses path as the playlist's id.
            this(null, null);
        }

        /** An expander that rebuilds the playlist of this id. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.ownerClass = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds a track per entry; a podcast entry adds one track per item enclosure of its feed. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            state = State.RUNNING;
            // files drives the loop, so the other three arrays need at least as many entries; a
            // cancel stops the loop before the next entry.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromWord(trackTypes[i]);
                if (type != AudioItem.TrackType.PODCAST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    // A feed adds zero or more tracks, in feed order, at the place where its entry
                    // stood.
                    addFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    // A feed that can't be read adds no tracks; the others stay.
                    Log.w("Playlist", "Feed not read: " + files[i], e);
                }
            }
            state = State.DONE;
            return this;
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            // This blocks on the network; cancel disconnects this connection from another thread
            // to cut the wait short.
            connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document.
                parser.setInput(in, null);
                String title = "", description = "", enclosure = null, text = "";
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // text holds only what came after the latest start tag, which the matching
                        // end tag then reads.
                        text = "";
                        if ("item".equals(parser.getName())) {
                            inItem = true;
                            // These values are reset per item, so one item's title or enclosure
                            // never carries into the next.
                            title = description = "";
                            enclosure = null;
                        } else if (inItem && "enclosure".equals(parser.getName())) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG && inItem) {
                        // Only elements inside an item count, so the channel's own title and
                        // description are ignored.
                        if ("title".equals(parser.getName())) title = text.trim();
                        else if ("description".equals(parser.getName())) description = text.trim();
                        else if ("item".equals(parser.getName())) {
                            inItem = false;
                            // An item without an enclosure url adds no track.
                            if (enclosure != null) {
                                items.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.URL));
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist built, or null when the expander was cancelled. */
        public Playlist build() {
            // A cancelled expander gives null, not a partial list.
            if (cancelled) return null;
            Playlist playlist = new Playlist(new ArrayList<>(items));
            // An id from the rebuilding constructor takes precedence over path.
            playlist.id = (id != null) ? id : path;
            playlist.name = ownerClass;
            playlist.folder = path;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // currentIndex is still -1 here, so the shuffle keeps no track fixed at the front.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            // Read once into a local, so nothing can change between the null check and the
            // disconnect.
            HttpURLConnection open = connection;
            if (open != null) open.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /** Reads a playlist from, or writes it to, an app-private file with its save time. */
    public static class PlaylistLoader {
        public enum State {PENDING, RUNNING, DONE, ERROR, CANCELLED}

        /**
         * The field is public, so callers can set CANCELLED; start, fail and the successful ends
         * never overwrite CANCELLED.
         */
        public volatile State state = State.PENDING;
        /** When the opened file was saved, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by open and used by read, which must come after a successful open.
         */
        private JSONObject opened;

        /** A loader that loads. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Opens the file and reads its save time. */
        public void open(Context context, String filename) throws IOException {
            // A cancelled loader does nothing and returns normally.
            if (!start()) return;
            // The FileNotFoundException from openFileInput is caught before the general
            // IOException because it is a subclass of it.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops early once the state turns CANCELLED.
                for (int n; (n = in.read(buffer)) != -1 && state != State.CANCELLED; ) bytes.write(buffer, 0, n);
                opened = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = opened.getLong("savedAt");
            } catch (FileNotFoundException e) {
                // Nothing saved yet: not a failure of the loader.
                state = State.DONE;
                // It is rethrown so the caller sees that no file exists, while the state is DONE,
                // not ERROR.
                throw e;
            } catch (IOException | JSONException e) {
                fail();
                // A JSONException, e.g. from a missing savedAt, reaches the caller wrapped in an
                // IOException.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist of the opened file. */
        public Playlist read(Context context) throws IOException {
            try {
                JSONArray tracks = opened.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    // optString gives "" for a missing key; a null artist written by save leaves
                    // no key, so it comes back as "".
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = opened.getString("id");
                // The null default keeps a missing name or folder null instead of the "" that
                // optString would give.
                result.name = opened.optString("name", null);
                result.folder = opened.optString("folder", null);
                result.source = PlaylistSource.valueOf(opened.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(opened.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(opened.getString("repeatMode"));
                result.currentIndex = opened.getInt("currentIndex");
                JSONArray order = opened.getJSONArray("order");
                // The saved order replaces the 0..n-1 order from the constructor.
                result.order.clear();
                for (int i = 0; i < order.length(); i++) result.order.add(order.getInt(i));
                // A cancel during read keeps CANCELLED, even though the playlist is still
                // returned.
                if (state != State.CANCELLED) state = State.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the time now. */
        public void save(Context context, String filename) throws IOException {
            if (!start()) return;
            // MODE_PRIVATE replaces any earlier file of this name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                // Needs the saving constructor, since playlist is null in a loading loader.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // savedAt is the time of writing, which open later puts into timestamp.
                JSONObject json = new JSONObject().put("savedAt", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("order", new JSONArray(playlist.order)).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                if (state != State.CANCELLED) state = State.DONE;
            } catch (IOException | JSONException e) {
                fail();
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        private boolean start() {
            if (state == State.CANCELLED) return false;
            state = State.RUNNING;
            return true;
        }

        private void fail() {
            if (state != State.CANCELLED) state = State.ERROR;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.ERROR;
        }

        /**
         * A loader made without a playlist loads and one made with a playlist saves; neither
         * reports busy after DONE, ERROR or CANCELLED.
         */
        public boolean isLoading() {
            return playlist == null && (state == State.PENDING || state == State.RUNNING);
        }

        public boolean isSaving() {
            return playlist != null && (state == State.PENDING || state == State.RUNNING);
        }
    }
}
