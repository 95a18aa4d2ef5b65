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

/** Asynchronous service to perform operations with playlists.
 *
 */
public class Audioplayer_1610732176_f6144ef979_PlaylistManager extends IntentService
{
	// ========================================================================
	// Actions.


	private static final String ACTION_LOAD
		= getPrefix() + "action.LOAD";

	/** Save the loaded playlist to a file. */
	private static final String ACTION_SAVE
		= getPrefix() + "action.SAVE";

	/** Cancel any ongoing playlist loader, saver or expander. */
	private static final String ACTION_CANCEL
		= getPrefix() + "action.CANCEL";

	/**
	 * Run the expander over the loaded playlist using string-array resources named by extras, then
	 * optionally save the result.
	 */
	private static final String ACTION_EXPAND
		= getPrefix() + "action.EXPAND";


	// Extra data.

	private static final String EXTRA_FILENAME
		= "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum file age in milliseconds accepted by a load; zero or negative accepts any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS
		= "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource id of the string array of files; the titles, descriptions and track types arrays
	 * are read the same way.
	 */
	private static final String EXTRA_FILES_RES_ID
		= "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID
		= "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Save only when a non-empty filename is also passed.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Status string as returned by {@link PlaylistStatus#name}. */
	static final String EXTRA_STATUS = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.STATUS";

	/** Id of playlist received as extra data when broadcasting some actions. */
	static final String EXTRA_PLAYLIST_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.PLAYLIST_ID";


	// Broadcasts

	static final String BROADCAST_PLAYLIST_LOADED
		= getPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when loading ended without a playlist; EXTRA_STATUS tells why (for example STALE or
	 * NOT_FOUND).
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED
		= getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** Notify about an error or a cancellation while loading, expanding or saving. */
	static final String BROADCAST_ERROR
		= getPrefix() + "broadcast.ERROR";

	/**
	 * Carries EXTRA_FILENAME of the file written.
	 */
	static final String BROADCAST_PLAYLIST_SAVED
		= getPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Carries EXTRA_PLAYLIST_ID of the expanded playlist, which replaces the loaded playlist.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED
		= getPrefix() + "broadcast.PLAYLIST_EXPANDED";




	// ========================================================================
	// Fields

	/** Loader used both for reading and for writing playlist files. */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander for the current expand request; onStartCommand and onDestroy may cancel it from
	 * another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;


	/** Set when a cancel request arrives. */
	private volatile boolean cancelled;

	/**
	 * Local broadcasts reach only receivers inside this app.
	 */
	private LocalBroadcastManager broadcastManager;

	/** Status set to 'unknown' on creation. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Loaded or expanded playlist, or <code>null</code> if not loaded yet. */
	private static Playlist loadedPlaylist;




	// ========================================================================
	// Constructors

	public Audioplayer_1610732176_f6144ef979_PlaylistManager()
	{
		// The worker thread name; requests run one at a time on it.
		super("Audioplayer_1610732176_f6144ef979_PlaylistManager");
	}



	// ========================================================================
	// Getters and setters


	/** Create an intent that loads the given playlist file, whatever its age. */
	static Intent getLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1610732176_f6144ef979_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero means no age limit, so the file is loaded whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/** Read the last status stored in shared preferences. */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that saveStatus writes, so the status survives across
		// service instances.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.melrilia.chimbalaapps.apv.Audioplayer_1610732176_f6144ef979.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	/**
	 * Common prefix for every action and broadcast name of this service.
	 */
	public static String getPrefix()
	{
		return "com.melrilia.chimbalaapps.apv.Audioplayer_1610732176_f6144ef979.PlaylistManager.";
	}


	/**
	 * Static, so the playlist is shared with callers outside the service and outlives it.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}


	/** Return any playlist loaded by this service, independently of its status,
	 * or <code>null</code> if none is loaded.
	 * Obtain status with {@link #readStatus}. */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}


	/** @return <code>true</code> when any playlist is expanding, otherwise
	 * <code>false</code> */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Return whether the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}


	/** Return whether the playlist manager is saving or expanding a playlist. */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}




	// ========================================================================
	// Overriden methods


	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Stopping the service mid-save would leave a partial file, so a saving loader is not
	 * cancelled here.
	 */
	@Override
	public void onDestroy()
	{
		// Ask loader to finish, unless it is saving.

		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// Cancel any running expander.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Stored before any check, so readers see LOADING even if the request fails at
				// once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// An empty or missing filename fails the load without touching any file.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, max_age);
				// Any cancellation flag, from this request or from the service, turns the result
				// into a cancellation error.
				if (!cancelled &&
						(((loader == null) || !loader.isCancelled())
						&& ((expander == null) || !expander.isCancelled())))
				{
					if (playlist != null) {
						// Success.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers can read it through
							// getLoadedPlaylist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Not loaded: stale, missing or unreadable.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is the one set by loadPlaylist, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} // if ACTION_LOAD

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Check basic conditions
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;

				// A missing id stays 0, and getStringArray then throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				final boolean save = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						// Expand playlist
						Resources res = getResources();
						if (res != null) {
							// Create expander
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descr = res.getStringArray(descrResId);
								String[] trackTypes = res.getStringArray(tracktypesResId);
								expander.path = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.addTracks(files, titles, descr, trackTypes).build();
							}
						}
					}
				}
				// The expander may be cancelled from onStartCommand while expand runs on the
				// worker thread.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// Expanded ok.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} // ACTION_EXPAND

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is loaded; a null playlist or filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} // ACTION_SAVE

			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}

		} // if intent != null
	}


	/**
	 * Runs on the main thread before the request is queued, so cancel takes effect while another
	 * request is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The flag is never cleared, so later loads and expands in this instance report
				// cancellation.
				cancelled = true;
				if (loader != null) {
					// NOTE: any playlist being loaded will be cancelled.
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					// NOTE: any playlist being expanded will be cancelled.
					expander.cancel();
				}
				// Stopping triggers onDestroy, which also cancels running work.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}




	// ========================================================================
	// Utility methods

	private Playlist loadPlaylist(String filename, long max_age)
	{
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long millis = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: file stamped 1000 ms ago with max_age 86400000 is FRESH; a negative
					// age from a future timestamp is STALE unless max_age <= 0.
					long age = millis - loader.timestamp;
					// A non-positive maximum age accepts files of any age.
					if ((max_age <= 0) || ((age >= 0) && (age <= max_age))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}

		return playlist;
	}



	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced, so onDestroy sees the saving loader and, with SAVING
			// status, leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return; // impossible
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on bad arguments or a failed write; a successful save returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/** Notify listeners that the playlist was saved. */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	/** Notify listeners about any kind of error playlist-wise.
	 * @param filename Can be <code>null</code>.
	 * @param playlistId Id of playlist when start expanding. Can be <code>null</code>. */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read when sending, so callers set it first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/** Set the status and store it in <code>SharedPreferences</code>. */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		saveStatus("STATUS", newStatus);
	}


	/** Utility method to save <code>PlaylistStatus</code> under the given key
	 * in this service's <code>SharedPreferences</code>. */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.melrilia.chimbalaapps.apv.Audioplayer_1610732176_f6144ef979.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// right away.
				editor.commit();
			}
		}
	}
}
