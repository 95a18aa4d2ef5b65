/*
 * An IntentService that runs load, expand and save requests for playlists one at a time on its
 * worker thread, while cancel requests act at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can check it through readStatus and the isXxx helpers. Results go out as local
 * broadcasts that carry the status, the filename and/or the playlist id. The playlist most
 * recently loaded or expanded is kept in a static field that the expand and save actions read, so
 * a load (or setCurrentPlaylist) must come before either of them. Loading and expanding also
 * notify AudioService.
 */
package com.melrilia.chimbalaapps.apv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Service for loading, expanding and saving playlists
 */
public class Audioplayer_1610732023_69f3047996_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the last status; readStatus opens the same file, so the value
     * outlives this service instance and any component of the app can read it.
     */
    private static final String PREFS =
        "com.melrilia.chimbalaapps.apv.Audioplayer_1610732023_69f3047996.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These are volatile because onStartCommand and onDestroy read or change them on the main
     * thread while onHandleIntent works on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset in this instance, so every request handled after a
     * cancel reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    // Playlist that was most recently loaded or expanded
    private static Playlist currentPlaylist;

    // -----------------------------------------------------------------------
    // IntentService flow
    // -----------------------------------------------------------------------

    public Audioplayer_1610732023_69f3047996_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audioplayer_1610732023_69f3047996_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, and onCreate always runs before onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A save that is still running is left to finish, while any other loader work is marked
        // cancelled so the worker sees it.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** Called on the worker thread for each Intent */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day; loadIntent passes 0, which turns off the age
                // check in loadPlaylist.
                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        defaultMaxAge());
                // A missing or empty filename fails before any loader is made.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel from onStartCommand may arrive while loadPlaylist runs; in that
                    // case the result is dropped even if a playlist was read. The expander left
                    // over from an earlier expand request is checked as well.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // With no cancel, a null playlist carries the status that loadPlaylist
                        // set, for example STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                        // tell why.
                        if (playlist == null) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(result);
                        }
                        else {
                            broadcastLoaded(filename, playlist);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist stored by the last load or expand; if none is
                // stored it fails at once with ERROR_EXPANDING.
                final Playlist original = currentPlaylist;
                if (original != null) {
                    final String playlistId = original.id;
                    // Ids of the four string-array resources passed to addTracks; each defaults to
                    // 0 when its extra is missing.
                    int filesResourceId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResourceId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag set and a filename that is not empty. A null filename passes
                    // this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        ! "".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before this request left the queue stops it here,
                    // before any expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            expander =
                                new Playlist.PlaylistExpander(original.id,
                                                              original.name);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResourceId);
                                final String[] titles = r.getStringArray(titlesResourceId);
                                final String[] descrs = r.getStringArray(descrsResourceId);
                                final String[] trackTypes =
                                    r.getStringArray(trackTypesResourceId);
                                final Playlist.PlaylistExpander newExpander = expander;
                                // Carry the playlist's own properties over
                                newExpander.path = original.folder;
                                newExpander.source = original.source;
                                newExpander.shuffleMode = original.shuffleMode;
                                newExpander.repeatMode = original.repeatMode;
                                playlist =
                                    newExpander.addTracks(files, titles, descrs, trackTypes).
                                    build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build wins over a playlist that
                    // was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, and broadcastExpanded makes the new playlist
                        // current, so a later save or expand works on it.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread right after the broadcast,
                            // so the status moves on from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist; if none is stored, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /** Handles cancel requests immediately; other Intents are queued for
     *  onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach a loader
        // or expander that the worker is still using.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // -----------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the preference are updated together, so readStatus agrees with the status
        // that broadcasts carry.
        status = newStatus;
        storeStatus(PREF_STATUS, newStatus);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes at once and this runs on the worker thread, so the stored status
                // is up to date before the next step starts.
                editor.commit();
            }
        }
    }

    // Read a playlist from the given file
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If open was cancelled, neither branch sets a status, so LOADING stays and
                // onHandleIntent then reports CANCELLED_LOADING.
                if (! loader.isCancelled() && ! loader.isFailed()) {
                    // Refuse a playlist older than maxAge (no limit if
                    // maxAge <= 0)
                    final long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is
                    // 90,000,000, which is more than maxAge, so the status is STALE and null is
                    // returned. A timestamp in the future gives a negative age and is also stale.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Write playlist to file
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field so that cancel and onDestroy can reach the save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before the broadcast goes out, so receivers that call
            // getCurrentPlaylist see it.
            setCurrentPlaylist(playlist);
            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(result);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(result);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result);
    }

    private void broadcastError(String filename,
                                String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at send time tells receivers which step failed, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(result);
    }

    // -----------------------------------------------------------------------
    // Static methods
    // -----------------------------------------------------------------------

    static Intent loadIntent(Context c, String filename) {
        // A max age of 0 turns off the staleness check, so a load started from here accepts a
        // playlist of any age.
        final Intent intent =
            new Intent(ACTION_LOAD)
                .setClass(c, Audioplayer_1610732023_69f3047996_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN if no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            cw.getSharedPreferences(PREFS, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf
                (prefs.getString(PREF_STATUS, status.name()));
        }
        return status;
    }

    /**
     * Prefix shared by the action and broadcast names; extras use the shorter EXTRA_BASE.
     */
    public static String keyPrefix() {
        return MY_PACKAGE;
    }

    /**
     * These helpers read the stored status, so they reflect the last step recorded even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    // -----------------------------------------------------------------------
    // Static members
    // -----------------------------------------------------------------------

    // Time-to-live for cached playlist; default is 24 hours
    private static long defaultMaxAge() { return DateUtils.DAY_IN_MILLIS; }

    // -----------------------------------------------------------------------
    // Private static constants
    // -----------------------------------------------------------------------

    private static final String PACKAGE = "com.melrilia.chimbalaapps.apv.";

    private static final String MY_PACKAGE =
        PACKAGE + "Audioplayer_1610732023_69f3047996.PlaylistManager.";

    // -----------------------------------------------------------------------
    // Message-related constants
    // -----------------------------------------------------------------------

    private static final String ACTION_BASE = MY_PACKAGE + "action.";

    /**
     * Intents sent to this service must carry exactly these action strings; loadIntent builds LOAD
     * requests.
     */
    static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    private static final String BROADCAST_BASE = MY_PACKAGE + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        BROADCAST_BASE + "ERROR";

    /**
     * Unlike actions and broadcasts, extras leave out the MY_PACKAGE part of the prefix.
     */
    private static final String EXTRA_BASE = PACKAGE + "PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
}
