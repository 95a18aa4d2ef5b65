package com.melrilia.chimbalaapps.apv;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URL, oldest first. Past its capacity the oldest items are dropped
 * and their files deleted. Its methods are synchronized: the cache helpers use it from their
 * worker threads.
 */
public class AudioCacheMap {

    /** Told when a dropped item's file was deleted, or could not be. */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /** A shared map of nothing; never changed. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Shared by every map and empty until init() runs.
     */
    private static String directory = "";

    AudioCacheApi.StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** Called by the cache service: the downloaded files go to the app's external cache folder. */
    static void init(Context context) {
        File base = context.getExternalCacheDir();
        // getExternalCacheDir() is null when external storage is unavailable, so the internal
        // cache folder is used then.
        directory = new File(base != null ? base : context.getCacheDir(), "audio").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Never null: an unknown key gives CacheItem.empty() and is not added to the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean contains(String key) {
        // True for a known URL even when no file has been downloaded; hasFile() tells them apart.
        return items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        return getItem(key).cached;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Empty when the URL is unknown or has no file name yet; otherwise the name inside the
        // shared folder.
        return (item == null || item.fileName.isEmpty()) ? "" : new File(directory, item.fileName).getPath();
    }

    /** Where the file is written while it downloads. */
    public synchronized String getPartialPath(String key) {
        String path = getFilePath(key);
        // For example "/c/audio/7f_song.mp3" becomes "/c/audio/7f_song.mp3.part".
        return path.isEmpty() ? "" : path + ".part";
    }

    /** A new path in the cache folder for the URL's file. */
    public synchronized String createFilePath(String key) {
        // The URL's last segment with unsafe characters replaced, e.g. "My Song.mp3" becomes
        // "My_Song.mp3"; the hex hash prefix keeps URLs with the same last segment apart.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the name is kept; it is read back under the shared folder, whatever folder the path
        // named.
        item(key).fileName = new File(path).getName();
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        // The listener hears only real changes, and is called while this map's lock is held.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    /** Saves the playback position in ms. */
    public synchronized void setProgress(String key, int position) {
        // Creating the item here may drop the oldest items past the capacity.
        item(key).position = position;
    }

    public synchronized void setProgress(String key, int position, CacheItem.CacheState state) {
        setProgress(key, position);
        setState(key, state);
    }

    /** Takes the other map's items; of two items of a URL, the one with a file wins. */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map and then the other; two threads must not merge two maps into each other
        // at once.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Kept otherwise. A new URL goes in as newest, a replaced one keeps its place, and
                // the other map's CacheItem objects are shared, not copied.
                if (mine == null || (entry.getValue().cached && !mine.cached)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        trim();
    }

    /**
     * Creates a missing item as the newest and trims; with capacity 0 the item returned is already
     * gone from the map.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /** Drops the oldest items past the capacity, deleting their files. */
    private void trim() {
        // Insertion order: reading or updating an item does not make it newer. With capacity 2 and
        // items a, b, adding c drops a.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            // Read before removal, since getFilePath looks the key up in the map.
            String path = getFilePath(entry.getKey());
            oldest.remove();
            // Only items marked as downloaded have a file deleted; the callback hears each such
            // attempt.
            if (entry.getValue().cached) {
                boolean deleted = new File(path).delete();
                if (deleteCallback != null) deleteCallback.onDelete(entry.getKey(), path, deleted);
            }
        }
    }

    /** Reads the items from the app-private file. */
    public synchronized void load(Context context, String filename) throws IOException {
        // A missing file throws FileNotFoundException, which callers treat apart from other read
        // errors.
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Items are added to or updated in this map, not replacing it; items the file
                // lacks are kept, and new ones may trim the oldest.
                CacheItem item = item(json.getString("key"));
                // An unknown state name throws IllegalArgumentException and a missing field throws
                // JSONException; both become IOException.
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.cached = json.getBoolean("cached");
                item.fileName = json.getString("fileName");
                item.position = json.getInt("position");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Items read before the bad entry stay in the map.
            throw new IOException(e);
        }
    }

    /** Writes the items to the app-private file. */
    public synchronized void save(Context context, String filename) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Written in map order, so a later load restores the same oldest-first order.
                array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                        .put("cached", item.cached).put("fileName", item.fileName).put("position", item.position));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
