/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file through a
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from four string-array
 * resources through a Playlist.PlaylistExpander, and SAVE writes the current playlist back out.
 * The result of LOAD and EXPAND is kept in the static currentPlaylist, which a later EXPAND or
 * SAVE request and other components read. Each step records a PlaylistStatus both in a field and
 * in shared preferences, so other components can poll it through readStatus and its helpers, and
 * each outcome is announced with a local broadcast. CANCEL is caught in onStartCommand on the main
 * thread, so it can flag a running loader or expander before the queued work reaches it.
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

/** Handles Playlist loading, expanding and saving asynchronously **/
public class Audio600830_PlaylistManager extends IntentService {
    /**
     * Replaced on every load and every save, so cancel and onDestroy only ever reach the most
     * recent loader; volatile because the main thread reads it while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader loader; // The loader currently in use: loads or saves
    /**
     * Kept after an expand finishes, so the LOAD cancellation check also sees the state of the
     * last expander.
     */
    private volatile Playlist.PlaylistExpander expander; // The expander currently in use
    /**
     * In-memory copy of the last value passed to setStatus; onDestroy reads it to avoid
     * interrupting a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it survives this service being destroyed and is shared with getCurrentPlaylist
     * and setCurrentPlaylist callers in the same process.
     */
    private static Playlist currentPlaylist; // The current playlist, whatever state it is
    /**
     * Only set in onCreate, so the broadcast helpers must not run before onCreate.
     */
    private LocalBroadcastManager broadcaster; // Broadcaster used to tell everyone how we're doing
    /**
     * Set only by a CANCEL request and never cleared, so it affects every later request this
     * instance handles.
     */
    private volatile boolean cancelled; // Set when we're asked to go away


    /** Common prefix of this service's action names */
    public static String getPrefix() {return "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.";}

    /** Name of the preferences file holding our status */
    private static final String PREFS_NAME = "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager";

    /** Actions we respond to, our public API */
    public static final String ACTION_LOAD_PLAYLIST = "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.action.CANCEL";

    /** Keys for Strings, ints, longs sent by clients to this service  */
    public static final String EXTRA_FILENAME = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME";
    /**
     * Absent, the age limit is one day; zero or negative accepts a playlist of any age, as
     * getLoadIntent requests.
     */
    public static final String EXTRA_MAX_AGE_MILLIS = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only together with EXTRA_FILENAME on an EXPAND request.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-id extras name string arrays; each defaults to 0, which names no resource.
     */
    public static final String EXTRA_FILES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** The keys for values returned to this service's client */
    public static final String EXTRA_STATUS = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.STATUS";


    /** Broadcasts we send in each action's response */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when the load ends without cancellation or failure but yields no playlist; EXTRA_STATUS
     * then gives STALE, NOT_FOUND, ERROR_LOADING or LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS, plus the filename and playlist id when the sender has them.
     */
    public static final String BROADCAST_ERROR = "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.broadcast.ERROR";

    /** Preference keys we write */
    public static final String PREF_STATUS = "STATUS"; // What we're doing

    /** Method(s) we override */
    @Override
    public void onCreate() {super.onCreate(); broadcaster = LocalBroadcastManager.getInstance(this);}

    /**
     * Runs on the main thread and may run while onHandleIntent is still working on the worker
     * thread.
     */
    @Override // Cleanly dispose of things in use
    public void onDestroy() {
        // A running load is cancelled, but a save is never interrupted.
        if (status != PlaylistStatus.SAVING) {
            // Setting the loader state is the only signal sent here; the worker thread notices it
            // at the loader's next state check.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {  // An op is current...
                loader.state = Playlist.PlaylistLoader.State.CANCELLED; // ...mark it cancelled.
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one queued intent at a time, so LOAD, EXPAND
     * and SAVE never overlap.
     */
    @Override
        protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (ACTION_LOAD_PLAYLIST.equals(action)) { // LOAD Action
                    setStatus(PlaylistStatus.LOADING);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // One day, for example 86,400,000 ms, when the sender adds no max-age extra.
                    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
                    // An empty or absent filename fails at once, before any loader is created.
                    if (filename == null || "".equals(filename) == true) { // No filename...
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    } else { // There's a filename
                        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                        // A cancel can arrive while loadPlaylist is running, so the result is
                        // checked only after these flags; a cancelled run reports
                        // CANCELLED_LOADING even if a playlist was read.
                        if (cancelled == true // Someone killed us
                                || (loader != null && loader.isFailed() == true) // load/save problem
                                || (expander != null && expander.isCancelled() == true)) { // expand pblm
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else { // Presumably all OK
                            if (playlist != null) {// Phew, successfully loaded
                                if (playlist != null) { // Phew, successfully loaded
                                    final Intent myIntent = new Intent();
                                    myIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Stored before the broadcast so a receiver calling
                                    // getCurrentPlaylist already sees the new playlist.
                                    currentPlaylist = playlist;
                                    myIntent.putExtra(EXTRA_FILENAME, filename);
                                    myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcaster.sendBroadcast(myIntent);
                                }
                            } else { // Did NOT load: missing, stale or unreadable
                                final Intent myIntent = new Intent();
                                myIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status explains why nothing loaded, for example STALE when
                                // the file was older than the allowed age.
                                myIntent.putExtra(EXTRA_STATUS, status.name());
                                myIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcaster.sendBroadcast(myIntent);
                            }
                        }
                    }
                } else if (ACTION_EXPAND_PLAYLIST.equals(action)) { // EXPAND Action
                    setStatus(PlaylistStatus.EXPANDING);
                    // Read once into a local so a concurrent setCurrentPlaylist cannot switch
                    // playlists halfway through the expand.
                    Playlist targetPlaylist = currentPlaylist;
                    final Playlist newPlaylist;
                    if (targetPlaylist != null) {
                        final String playlistId = targetPlaylist.id;
                        final int filesResId =
                                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId =
                                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId =
                                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId =
                                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String savePlaylistFilename =
                                intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes the empty-string test, so the save is attempted
                        // and savePlaylist then reports ERROR_SAVING.
                        boolean saveExpandedPlaylist =
                                (("".equals(savePlaylistFilename) == false)
                                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        );
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, targetPlaylist.id);
                            newPlaylist = null;
                            // Leaves the status at CANCELLED_EXPANDING and skips building
                            // entirely.
                            return;
                        } else if (targetPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Assigned to the field before addTracks runs so a CANCEL arriving
                                // meanwhile can call cancel on it.
                                expander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.name);
                                if (expander != null) {
                                    // A resource id left at 0 names no array, and getStringArray
                                    // then throws, so callers must supply all four ids.
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the folder, source, shuffle and
                                    // repeat settings of the playlist it came from.
                                    expander.path = targetPlaylist.folder;
                                    expander.source = targetPlaylist.source;
                                    expander.shuffleMode = targetPlaylist.shuffleMode;
                                    expander.repeatMode = targetPlaylist.repeatMode;
                                    // The four arrays are handed to addTracks together, and build
                                    // produces the new playlist.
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
                        // A cancel during addTracks or build is reported with the id of the
                        // playlist that was being expanded.
                        if ((expander != null && expander.isCancelled() == true)) { // expand pblm
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else { // Good to go
                            if (newPlaylist != null) { // Successfully expanded
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService is told about the expanded playlist before
                                // currentPlaylist is replaced by it.
                                AudioService.onPlaylistExpanded(newPlaylist);
                                if (newPlaylist != null) { // Successfully expanded
                                    final Intent myIntent = new Intent();
                                    myIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Replaces the current playlist only after AudioService has
                                    // been given the new one, and before receivers hear of it.
                                    currentPlaylist = newPlaylist;
                                    myIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                    broadcaster.sendBroadcast(myIntent);
                                }
                                if (saveExpandedPlaylist) { // Save it for next time
                                    // The save runs after the EXPANDED broadcast and sends its own
                                    // SAVED or ERROR broadcast, so receivers get two messages.
                                    savePlaylist(newPlaylist, savePlaylistFilename);
                                }
                            } else { // Did NOT expand
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    } else { // No current playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (ACTION_SAVE_PLAYLIST.equals(action)) { // SAVE Action
                    // savePlaylist sets SAVING again or replaces it with ERROR_SAVING when there
                    // is nothing to save or no filename.
                    setStatus(PlaylistStatus.SAVING);
                    Playlist playlist = currentPlaylist;
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(playlist, fileName);
                } else if (ACTION_CANCEL.equals(action)) {
                    // Nothing to do here: cancelling is handled in onStartCommand
                }
            }
        }

    // Cancelling is noted as soon as the request arrives, before it is queued
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so these flags
            // reach work already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which runs onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Methods we define */
    /** Constructor*/
    public Audio600830_PlaylistManager() {super("Audio600830_PlaylistManager");}

    /**
     * Create an intent that can be used to load a playlist, sending extras along.
     * @param context Context from which the service will be started.
     * @param filename file containing a Playlist.
     * @return intent for the LOAD action.
     */
    static Intent getLoadIntent(final Context context, final String filename) {
        // An explicit intent aimed at this service class.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio600830_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age test in loadPlaylist, so the file is used however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Loads playlist from a file. Assumes we've opened the broadcaster.
     * @param filename file from which we should read our playlist
     * @param maxAgeMillis the maximum age of the playlist when we can still use it;
     *                     a value that is not positive means we don't care how old it is, just use it.
     * @return the loaded playlist, null if load was unsuccessful, or if not fresh enough
     **/
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before opening so a CANCEL or onDestroy can mark it cancelled while
        // open runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before opening, so the age is measured from when the request began, not
                // from when the file finished opening.
                final long runningAt = System.currentTimeMillis();
                loader.open(this, filename);
                // If open marks the loader failed or cancelled without throwing, the result stays
                // null and the status stays LOADING.
                if (loader.isFailed() == false && loader.isCancelled() == false) { // doing fine
                    long ageMillis = runningAt - loader.timestamp;
                    // Example: with a limit of 86,400,000 ms and a file stamped 90,000,000 ms ago,
                    // the age exceeds the limit and the status becomes STALE; a timestamp later
                    // than now gives a negative age and is also rejected.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) { // can't use
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it as
                        // current or broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the value setStatus stored, so any component with a context can see what the service
     * is doing; UNKNOWN when no status was ever written.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            // valueOf throws if the stored text is not a PlaylistStatus name; writeStatusPref
            // always stores value.name(), so such text only appears if something else writes this
            // key.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    static void setCurrentPlaylist(final Playlist playlist) {currentPlaylist = playlist;}

    /**
     * Saves playlist to a file and broadcasts the outcome.
     * @param playlist the playlist to save
     * @param filename file to which we should write our playlist
     **/
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Both the SAVE and the expand-and-save paths end up here, so both report ERROR_SAVING on
        // a null playlist or a null or empty filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, and onDestroy leaves it running because the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED); // Phew, successfully updated
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // A failed save broadcasts only the filename, since no playlist id is passed.
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * A status of EXPANDING stays stored if the process dies mid-expand, so this can report true
     * with no service running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING or EXPANDING, the two states in which the current playlist may change or be
     * written.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for LOADING or EXPANDING, the two states in which currentPlaylist may be replaced.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field serves checks inside this service, while the preference serves other components
     * through readStatus.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        writeStatusPref(PREF_STATUS, value);
    }

    private void writeStatusPref(final String key, final PlaylistStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so the new status is stored by the time setStatus
                // returns and the next step runs.
                edit.commit();
            }
        }
    }

    /**
     * The status is read from the field at send time, so setStatus must be called before
     * broadcasting an error.
     */
    private void broadcastError(final String playlistFilename, final String playlistId) {
        Intent myIntent = new Intent();
        myIntent.setAction(BROADCAST_ERROR);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            myIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            myIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(myIntent);
    }

    /**
     * Announces a successful save with the filename only; receivers needing the playlist use
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent myIntent = new Intent();
        myIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(myIntent);
    }
}
