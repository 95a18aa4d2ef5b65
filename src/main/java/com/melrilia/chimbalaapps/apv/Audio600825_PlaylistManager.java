/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and can reject
 * it as stale, EXPAND builds a full playlist from string-array resources, and SAVE writes the
 * shared playlist to a file. Each step's status is held in a field and also saved to shared
 * preferences, so other components can poll it through readStatus and the is* helpers. Results are
 * sent as local broadcasts, and AudioService is told directly about loaded and expanded playlists.
 * The loaded playlist lives in a static field, so EXPAND and SAVE act on whatever an earlier LOAD
 * or expand left there. CANCEL is handled on the main thread in onStartCommand, not in the worker
 * queue.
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

public class Audio600825_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; setStatus keeps it in step with the saved
	 * preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Hold the most recent worker objects so the main-thread cancel paths can reach a load, save
	 * or expand that is in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand; checked by the load and expand paths.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	private static final String PREFS_BASE_NAME = "com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";
	
	/**
	 * Static, so it outlives a single service run and is shared with callers of getLoadedPlaylist;
	 * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setLoadedPlaylist replace it.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio600825_PlaylistManager() {
		super("Audio600825_PlaylistManager");
	}	
	
	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and passes the
	 * age check. Otherwise it returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or with the status left unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				// A missing file surfaces here as FileNotFoundException and ends up as NOT_FOUND,
				// not as a generic load error.
				loader.open(this, playlistFilename);
				
				if ((!loader.isCancelled()) && (!loader.isFailed())) {
					long modTime = loader.timestamp;
					long elapsedTime = (now - modTime);
					// A maxAgeMillis of 0 or less skips the age check. Otherwise a modification
					// time in the future (negative elapsed time) also counts as stale; for
					// example, with a max of 86400000 and a file 90000000 ms old, the file is
					// STALE.
					if (!((maxAgeMillis > 0) && ((elapsedTime < 0) || (elapsedTime > maxAgeMillis)))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the caller sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new loader and saved, and either PLAYLIST_SAVED or an error
	 * broadcast follows.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {

		if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFilename, null);
			return;
		}		
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistFilename);
				
				setStatus(PlaylistStatus.SAVED);
				
				this.broadcastPlaylistSaved(playlistFilename);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
			}
		} else {
			return;
		}
		
		// Reached after an IOException; the status is SAVED only when loader.save returned
		// normally.
		if (status != PlaylistStatus.SAVED) {
			this.broadcastError(playlistFilename, null);
		}
	}	
	
	/**
	 * Builds a new playlist from four string arrays whose resource ids come from the intent.
	 * Folder, source, shuffle and repeat modes are copied from the loaded playlist, which the
	 * caller has already checked is non-null.
	 */
	private void expandPlaylist(Intent intent) {
		
		Playlist expandedPlaylist = null;
		
		Playlist loadedPlaylist = getLoadedPlaylist();
		
		String playlistId = null;
		
		if (loadedPlaylist != null) {
			playlistId = loadedPlaylist.id;
		}

		// Each id defaults to 0 when its extra is absent, so the sender must supply all four.
		int filesResId = intent.getIntExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILES_RES_ID", 0);
		int titlesResId = intent.getIntExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TITLES_RES_ID", 0);
		int descriptionsResId = intent.getIntExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		int trackTypesResId = intent.getIntExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		String playlistFilename = intent.getStringExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME");
		// Only an empty filename turns the save off here; a null filename still allows saving, and
		// savePlaylist then reports ERROR_SAVING.
		boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		
		if (!cancelled) {
	
			if (loadedPlaylist != null) {
			
				Resources res = getResources();
				if (res != null) {
				
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
	
					expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
					
					if (expander != null) {
						
						files = res.getStringArray(filesResId);
						
						titles = res.getStringArray(titlesResId);
	
						descriptions = res.getStringArray(descriptionsResId);
	
						trackTypes = res.getStringArray(trackTypesResId);
	
						expander.path = loadedPlaylist.folder;
						expander.source = loadedPlaylist.source;
						expander.shuffleMode = loadedPlaylist.shuffleMode;
						expander.repeatMode = loadedPlaylist.repeatMode;
						
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						
					}
					
				}
				
			}
			
		} else {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			this.broadcastError(null, loadedPlaylist.id);
			return;
		}
		
		// A cancel that reaches the expander while it is building wins over any result, so
		// CANCELLED_EXPANDING is reported even if build() returned a playlist.
		if ((expander != null) && (expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			this.broadcastError(null, playlistId);
			return;
		}
		
		// On success, AudioService is told first, then the broadcast replaces the shared
		// loadedPlaylist, then the optional save writes that same playlist.
		if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			this.broadcastPlaylistExpanded(expandedPlaylist);
			
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, playlistFilename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, playlistId);
		}		
		
	}
	
	static Playlist getLoadedPlaylist() {
		return(loadedPlaylist);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when no status has ever been stored; otherwise it maps the stored enum
	 * name back to a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_BASE_NAME, MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains(STATUS_PREF_NAME))) {
			String statusName = sharedPreferences.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
			retrievedStatus = PlaylistStatus.valueOf(statusName);
		}
		return(retrievedStatus);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return(playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a LOAD or EXPAND request is marked as being in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * True while a SAVE or EXPAND request is marked as being in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static Intent getLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.action.LOAD", null, context, Audio600825_PlaylistManager.class);
		loadIntent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", playlistFilename);
		// a max age of 0 disables the staleness check
		loadIntent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return(loadIntent);
	}
	
	/**
	 * Appends a dot to the preferences name, for use as a key prefix.
	 */
	public static String getPrefix() {
		return(PREFS_BASE_NAME + ".");
	}
	
	/**
	 * Updates the field and the preference together, so readStatus in other components sees each
	 * transition.
	 */
	private void setStatus(PlaylistStatus updatedStatus) {
		status = updatedStatus;
		this.saveStatus(STATUS_PREF_NAME, status);
	}
	
	/**
	 * STATUS always carries the current status name, so receivers tell the cause apart by it;
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent intent = new Intent();
		intent.setAction("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Besides sending the broadcast, this makes the expanded playlist the shared loaded
		// playlist.
		loadedPlaylist = expandedPlaylist;
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Besides sending the broadcast, this stores the playlist as the shared loaded playlist
		// before receivers can read it.
		loadedPlaylist = playlist;
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
		broadcastManager.sendBroadcast(intent);
	}	

	private void broadcastPlaylistNotLoaded(String playlistFilename) {
		
		Intent intent = new Intent();
		intent.setAction("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the reason the load produced nothing, such as STALE or NOT_FOUND.
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", playlistFilename);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously on the calling thread, so the new status is stored before the
	 * next step runs.
	 */
	private void saveStatus(String propertyName, PlaylistStatus newStatus) {
		
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_BASE_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(propertyName, newStatus.name());
				editor.commit();
			}    	
		}
				
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any request is handled, because every broadcast helper uses this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		
		// A loader that is loading or saving is marked cancelled, except while the status is
		// SAVING, so a save already under way can finish. A pending or running expander is
		// cancelled either way.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading() || (loader.isSaving())))) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}	
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.action.LOAD".equals(action)) {
				// Stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				Playlist loadedPlaylist = null;
				
				final String playlistFilename = intent.getStringExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86400000 ms) when the extra is missing; getLoadIntent
				// passes 0 to skip the age check.
				final long maxAgeMillis = intent.getLongExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((playlistFilename != null) && !("".equals(playlistFilename))) {
					loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
	
					// If any cancel flag is set, CANCELLED_LOADING replaces whatever status
					// loadPlaylist left, and an error is broadcast instead of a result.
					if ((!cancelled) && ((loader == null)||(!loader.isCancelled())) && 
						((expander == null) || (!expander.isCancelled()))) {
						if (loadedPlaylist != null) {
							broadcastPlaylistLoaded(loadedPlaylist, playlistFilename);
						} else {
							broadcastPlaylistNotLoaded(playlistFilename);
						}
						
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistFilename, null);
					}
				
				} else {
					// A missing or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFilename, null);
				}

			} else if ("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist loadedPlaylist = getLoadedPlaylist();
				// EXPAND needs a playlist from an earlier load or expand; without one it reports
				// ERROR_EXPANDING with no filename or id.
				if (loadedPlaylist != null) {
					expandPlaylist(intent);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes the shared loaded playlist, which may be an expanded one.
				Playlist loadedPlaylist = getLoadedPlaylist();
				String playlistFilename = intent.getStringExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME");
				
				savePlaylist(loadedPlaylist, playlistFilename);
				
			} else if ("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.action.CANCEL".equals(action)) {
				//ignore extra START command
			}
		}		
		
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// Every intent, CANCEL included, still goes to the worker queue; onHandleIntent ignores
		// CANCEL there.
		return super.onStartCommand(intent, flags, startId);
	}		
	
}
