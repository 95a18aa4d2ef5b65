/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onStartCommand handles cancel requests at
 * once on the main thread: it flags the service and cancels whichever loader or expander is
 * active, while onHandleIntent dispatches the queued actions. A successful load or expansion
 * stores the result in a static current playlist, which later expand and save requests read, so
 * both need a prior successful load. Each status change is kept in a volatile field and also
 * written to shared preferences, where the static status queries read it through any context
 * wrapper.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread.
 * Broadcasts a local notification when done.
 */
public class Audioplayer_1621235012_cd2f07a93e_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance (an IntentService stops once its queue
     * drains) for as long as the process lives. Later requests still see the last loaded or
     * expanded playlist.
     */
    private static Playlist                 currentPlaylist              = null;
    private        LocalBroadcastManager    broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, and it is copied into
     * every broadcast as EXTRA_STATUS.
     */
    private volatile PlaylistStatus         status                       = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read by the worker. Nothing in this class
     * clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean                cancelled;
    /**
     * Replaced on every load and save, so cancel and onDestroy always reach the most recent file
     * operation.
     */
    private volatile Playlist.PlaylistLoader  fileLoader;
    /**
     * Replaced on every expansion and left in place afterwards, so the load path's cancel check
     * also sees a cancelled expander from an earlier request.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1621235012_cd2f07a93e_PlaylistManager() {
        super("Audioplayer_1621235012_cd2f07a93e_PlaylistManager");
    }

    /**
     * Actions and broadcast names are built from this prefix, so receivers must match on the same
     * prefixed strings.
     */
    public static String getPrefix() {
        return "com.melrilia.chimbalaapps.apv.Audioplayer_1621235012_cd2f07a93e.PlaylistManager.";
    }

    // intent actions
    private static final String ACTION_SAVE     = getPrefix() + "action.SAVE";
    private static final String ACTION_LOAD     = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND   = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL   = getPrefix() + "action.CANCEL";

    // intent broadcast actions
    private static final String BROADCAST_ERROR            = getPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED  = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED    = getPrefix() + "broadcast.PLAYLIST_SAVED";

    // intent information
    private static final String EXTRA_FILENAME = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME";
    /**
     * The extra keys use a fixed prefix of their own rather than getPrefix().
     */
    private static final String EXTRA_PLAYLIST_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // preferences information
    private static final String PREFS_NAME      = "com.melrilia.chimbalaapps.apv.Audioplayer_1621235012_cd2f07a93e.PlaylistManager";
    /**
     * Key under which the status enum's name() is stored; getStatus parses it back with valueOf.
     */
    private static final String PREFS_STATUS    = "STATUS";


    // ************************** Service management ***************************************

    // Creates an intent for requesting to load a playlist (file age is ignored).
    static Intent getLoadIntent(Context context, String filename) {
        // The max age is set to 0, which makes loadPlaylist skip the age check. An intent without
        // this extra would get the one-day default in onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1621235012_cd2f07a93e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initialize local broadcast manager (used to broadcast back to sender of request)

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the status is SAVING, a file operation in progress is left to finish. Otherwise a
     * loader that is loading or saving is marked cancelled, and a pending or running expansion is
     * cancelled.
     */
    @Override
    public void onDestroy() {
        // Interrupt pending file work unless a save is running, and any pending expansion
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
                fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request. The cancel intent is still queued by super,
     * and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel pending activity
                if (fileLoader != null)
                    fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Terminate service
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Handle action requests sent in an Intent to this service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action string. A null intent or an unknown action does nothing and
        // sends no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Process only if a file name is specified
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Handle case where this service had been cancelled
                    if (cancelled ||
                            (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander   != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // Broadcast error if problem loading the playlist
                    else if (newPlaylist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Broadcast successful load and remember loaded playlist
                    else {
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set local current playlist reference
                            Audioplayer_1621235012_cd2f07a93e_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // The play needs the playlist id to query the playlist tracks
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename. broadcastError adds the filename only
                    // when it is non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Use the currently loaded playlist
                Playlist currentPlaylist = Audioplayer_1621235012_cd2f07a93e_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    final Playlist newPlaylist;
                    // Callers must supply all four string-array resource ids; the 0 default is not
                    // a resource id. The arrays are read as parallel lists of tracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false. For
                    // example, an intent with the save flag but no filename reaches savePlaylist,
                    // which reports ERROR_SAVING.
                    final boolean saveNeeded = !"".equals(newPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand only the currently loaded playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        newPlaylist = null;
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new expander copies the folder, source, shuffle mode and repeat
                            // mode from the current playlist, so the expanded playlist keeps them;
                            // addTracks appends the resource tracks.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.path = currentPlaylist.folder;
                                expander.source = currentPlaylist.source;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }

                    // Handle cancelled expansion
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    // Broadcast the expanded playlist
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service, passing the expanded playlist
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set reference to expanded playlist and broadcast its id
                            Audioplayer_1621235012_cd2f07a93e_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, and a save broadcast follows
                        // the expansion broadcast.
                        if (saveNeeded) {
                            savePlaylist(newPlaylist, newPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No playlist has been loaded, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Use the existing currently loaded playlist content
                final Playlist currentPlaylist = Audioplayer_1621235012_cd2f07a93e_PlaylistManager.getCurrentPlaylist();
                // Save the playlist to the specified file
                final String filenameExtra = intent.getStringExtra(EXTRA_FILENAME);
                // When nothing is loaded or the filename is null or empty, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filenameExtra);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    // Loads a playlist from storage, does not update current playlist reference
    // Ignores file if older than maxAgeMilliSecs (or zero to ignore file age)
    private Playlist loadPlaylist(String filename, final long maxAgeMilliSecs) {
        // Returns null for a stale, missing, failed or cancelled file; the status set here tells
        // these cases apart. A cancelled open leaves the status at LOADING, and the caller's
        // cancel check handles it.
        Playlist newPlaylist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The reference time is taken before opening, so the file's age is measured from
                // the start of the request.
                final long referenceTimeMillisecs = System.currentTimeMillis();
                fileLoader.open(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    final long fileAgeMilliSecs = referenceTimeMillisecs - fileLoader.timestamp;
                    // With the one-day default of 86,400,000 ms, a file stamped two days earlier
                    // has an age of 172,800,000 ms and is STALE. A timestamp in the future gives a
                    // negative age and is also STALE. A max age of 0 reads any file.
                    if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Let the audio service know about the newly loaded playlist
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    // Saves a playlist to storage
    // Does not set current playlist reference
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty or null filename fails without touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            try {
                // A new loader wrapping the playlist replaces fileLoader, so a cancel or onDestroy
                // during the save targets this operation.
                fileLoader = new Playlist.PlaylistLoader(playlist);
                if (fileLoader != null) {
                    fileLoader.save(this, filename);
                    // SAVED and its broadcast follow only if save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // ********************************** Service status management *********************************

    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has been stored yet. valueOf throws
        // IllegalArgumentException if the stored string is not a constant name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        if ((prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)) != null &&
                prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Read by expand and save requests. It holds the last successfully loaded or expanded
     * playlist, or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // ************************* Status saved to service state (in-memory and shared preferences) *******************

    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory copy feeds EXTRA_STATUS in broadcasts, and the persisted copy feeds the
        // static status queries.
        status = newStatus;
        saveStatus(PREFS_STATUS, newStatus);
    }

    private void saveStatus(String keyName, PlaylistStatus value) {
        SharedPreferences prefs;
        if ((prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor;
            if ((editor = prefs.edit()) != null) {
                editor.putString(keyName, value.name());
                // commit() writes synchronously on the worker thread, so the stored status is in
                // place before any broadcast that follows.
                editor.commit();
            }
        }
    }

    // ************************* Intent broadcast senders ****************************************

    // Broadcasts a message signalling a playlist file was saved
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Broadcasts error information
    private void broadcastError(String filename, String playlistId) {
        // The current status is always included so receivers can tell the cause. The filename and
        // playlist id are added only when known.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
