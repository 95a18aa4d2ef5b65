/*
 * Runs playlist work one request at a time on an IntentService worker thread. A load reads a
 * playlist file into the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources and can then save it. A save writes
 * currentPlaylist to a file. Each step records a PlaylistStatus in a volatile field and in private
 * shared preferences, so other components can poll it through the static getStatus helpers.
 * Results go out as local broadcasts. A cancel intent is caught on the main thread in
 * onStartCommand, which sets flags that the worker checks after loading or expanding.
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

/**
 * Loads, expands and saves playlists: loading and saving use playlist files,
 * expanding uses string array resources in this application.
 */
public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Shared by all instances and the static accessors. Loads, expands and setCurrentPlaylist
     * write it; expand and save read it.
     */
    private static Playlist currentPlaylist;

    private static final String TAG = "Audioplayer_1610732087_62040ab8e7_PlaylistManager";

    private static final String ACTION_PREFIX = "com.melrilia.chimbalaapps.apv.Audioplayer_1610732087_62040ab8e7.PlaylistManager.";

    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the persisted status. broadcastError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * storage and expander are volatile because onStartCommand and onDestroy run on the main
     * thread and cancel them while the worker thread may be using them.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true. Loads check it after reading and expands check it before building;
     * saves never check it.
     */
    private volatile boolean cancelled;

    static final String ACTION_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Sent when a load ends without a playlist and was not cancelled. EXTRA_STATUS then holds
     * NOT_FOUND, STALE or ERROR_LOADING.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String EXTRA_PREFIX = "com.melrilia.chimbalaapps.apv.PlaylistManager.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Extras for ACTION_EXPAND intent
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Extra that indicates whether the playlist must be saved after expanding.
     * Defaults to false.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Private, so callers build load requests through getLoadIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand before queueing; onHandleIntent does nothing with it.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The status is stored under PREF_STATUS as the enum constant's name, which getStatus parses
     * back with valueOf.
     */
    private static final String PREFS_NAME = "com.melrilia.chimbalaapps.apv.Audioplayer_1610732087_62040ab8e7.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    /**
     * IntentService needs a no-argument constructor so the system can create the service; TAG
     * becomes the worker thread's name.
     */
    public AudioplayerPlaylistManager() {
        super(TAG);
    }

    /**
     * Builds an explicit intent for startService. The load runs later on the worker thread, and
     * its result comes back as a broadcast, not as a return value.
     */
    static Intent getLoadIntent(Context ctx, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, AudioplayerPlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null on failure, staleness or cancellation, with a status set for each case except
     * cancellation, which onHandleIntent reports. The new loader is kept in the storage field so a
     * cancel can reach it mid-load.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();

        if (storage == null) {
            return playlist;
        }

        try {
            long startLoadTime = System.currentTimeMillis();
            storage.open(this, fileName);

            // Only a failure sets a status here; a cancelled load leaves LOADING for the caller to
            // replace.
            if (storage.isCancelled() || storage.isFailed()) {
                if (storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: a load starting at 5,000 ms for a file stamped 2,000 ms gives an age of
            // 3,000 ms; a stamp later than the start gives a negative age, which also counts as
            // stale.
            long playlistAge = startLoadTime - storage.timestamp;

            // A max age of zero or less turns the age check off. getLoadIntent passes 0, so its
            // loads never go stale; an intent without the extra falls back to one day (86400000
            // ms).
            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // The file is read only after the age check passes, and AudioService hears of the
            // playlist before onHandleIntent checks for a cancel.
            playlist = storage.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any context can ask without a running service; the answer is
     * the last value written, which outlives the service. It is UNKNOWN when nothing is stored,
     * and a stored name that is not a constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Seeds the playlist that ACTION_EXPAND and ACTION_SAVE act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING;
     * broadcastError then leaves out the null file name extra.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistLoader(playlist);

        if (storage == null) {
            return;
        }

        try {
            // Success leads to SAVED and ACTION_PLAYLIST_SAVED; an IOException leads to
            // ERROR_SAVING and an error broadcast.
            storage.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field feeds the broadcasts and the preference feeds the static getters, so both must be
     * updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a getStatus call right after this sees the new value.
     */
    private void putStatus(String key, PlaylistStatus v) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, v.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so each caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers all read the persisted status through getStatus, not the instance field.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast needs this manager, and onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled here, but a running load is; the expander is
        // cancelled if it is running or pending.
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread, one at a time.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the file name is checked, so a request with no file
                // name goes from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // Any of the three cancel flags outweighs a playlist that was read; the playlist
                // is discarded and currentPlaylist stays as it was.
                if (cancelled || (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful load, so a failed or stale
                    // load keeps the previous playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from currentPlaylist; with none set it fails with
                // ERROR_EXPANDING and no ids in the broadcast.
                Playlist storedPlaylist = currentPlaylist;

                if (storedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = storedPlaylist.id;
                Playlist expandedPlaylist = null;

                // All four ids must name string-array resources; the default of 0 makes
                // getStringArray throw Resources.NotFoundException, which is not caught here.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty-string test, so null plus the flag set to true
                // still tries to save, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(fileName)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel received before this point stops the request before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, storedPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();

                    if (res != null) {
                        // The expander copies the stored playlist's id, name, folder, source,
                        // shuffle and repeat modes, and is kept in a field so onStartCommand or
                        // onDestroy can cancel it.
                        expander = new Playlist.PlaylistExpander(storedPlaylist.id, storedPlaylist.name);

                        // Expand playlist
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.path = storedPlaylist.folder;
                            expander.source = storedPlaylist.source;
                            expander.shuffleMode = storedPlaylist.shuffleMode;
                            expander.repeatMode = storedPlaylist.repeatMode;

                            // Create a new playlist that's an expanded version
                            // of the stored one
                            expandedPlaylist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion discards any playlist that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDED lasts only until the optional save below moves the status to SAVING
                    // and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the service, saying the playlist has
                    // been expanded
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Notify the client, saying the playlist has
                    // been expanded
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the stored one before the broadcast, so
                        // receivers that call getCurrentPlaylist get the new one.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and handles a null currentPlaylist or file name
                // as an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel intents are handled in onStartCommand()
            }
        }
    }

    /**
     * Handles cancel requests on the main thread, so that a running load or
     * expand on the worker thread is stopped, then queues the intent as usual.
     *
     * @param intent  the start intent
     * @param flags   startService() flags such as START_FLAG_REDELIVERY or START_FLAG_RETRY
     * @param startId a unique integer representing this specific request to start
     * @return an integer representing how the system should handle the service
     * if it's evicted from memory
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy; stopSelf then stops the service, which leads to onDestroy.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // super queues every intent for onHandleIntent, including cancels, which that method then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
