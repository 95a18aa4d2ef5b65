/*
 * Runs playlist work on one IntentService worker thread, choosing by intent action: load a
 * playlist file, expand the current playlist with track arrays taken from string-array resources,
 * or save it. Progress is kept as a PlaylistStatus both in a field and in shared preferences, so
 * other components can query it through the static getStatus-based helpers without reaching the
 * service. Results go out as local broadcasts whose actions add a suffix to a common prefix, and
 * the loaded or expanded playlist is kept in a static field. Cancel requests arrive through
 * onStartCommand on the main thread and set volatile flags that the worker checks after loading or
 * expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1610732134_cbaf16cd98_PlaylistManager extends IntentService {
    /**
     * The action strings select the branch in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand instead, before the queue is reached.
     */
    private static final String ACTION_LOAD =
        "com.melrilia.chimbalaapps.apv.Audioplayer_1610732134_cbaf16cd98.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.melrilia.chimbalaapps.apv.Audioplayer_1610732134_cbaf16cd98.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
        "com.melrilia.chimbalaapps.apv.Audioplayer_1610732134_cbaf16cd98.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE =
    		"com.melrilia.chimbalaapps.apv.Audioplayer_1610732134_cbaf16cd98.PlaylistManager.action.SAVE";

    /**
     * Broadcast actions are this prefix plus a dot-led suffix: .PLAYLIST_LOADED,
     * .PLAYLIST_NOT_LOADED, .PLAYLIST_EXPANDED, .PLAYLIST_SAVED or .ERROR.
     */
    private static final String BROADCAST_ACTION_PREFIX = 
    		"com.melrilia.chimbalaapps.apv.Audioplayer_1610732134_cbaf16cd98.PlaylistManager.broadcast";
    
    
    private static final String EXTRA_FILENAME = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.STATUS";

    /**
     * Preferences file holding the last status under SP_STATUS_KEY as the enum constant name, so
     * the status outlives the service instance and can be read from any ContextWrapper.
     */
    static final String SHARED_PREFS_NAME = 
      "com.melrilia.chimbalaapps.apv.Audioplayer_1610732134_cbaf16cd98.PlaylistManager";    
    static final String SP_STATUS_KEY = "STATUS";

    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread mark these objects
     * cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last setStatus call; the error and not-loaded broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared in this class; stopSelf is called at the same
     * time.
     */
    private volatile boolean cancelled;
    
    /**
     * Shared with callers through getCurrentPlaylist and setCurrentPlaylist; replaced after a load
     * that passes the cancel check and after an expansion, and read as the input for expand and
     * save.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates the service; the name is used for the worker thread.
     */
    public Audioplayer_1610732134_cbaf16cd98_PlaylistManager() {
        super("Audioplayer_1610732134_cbaf16cd98_PlaylistManager");
    }
    
    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist; an intent without that extra gets one day instead.
     */
    static Intent getLoadIntent(Context ctx, String playlistFileName) {
		Intent it = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1610732134_cbaf16cd98_PlaylistManager.class);
		it.putExtra(EXTRA_FILENAME, playlistFileName);
		it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return it;		
    }
    
    /**
     * Opens the file, then reads it only when the open was neither cancelled nor failed and the
     * file is young enough. Only the FRESH path returns a playlist; every other outcome returns
     * null and leaves the reason in status. Example: max age 86,400,000 ms and a file stamped
     * 90,000,000 ms ago gives STALE and null; a timestamp in the future, a negative age, is STALE
     * as well.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field rather than a local so a cancel request can mark this loader cancelled
		// while open or read is running.
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// check timestamp if necessary
				long now = System.currentTimeMillis();
				
				playlistFile.open(this, filename);
				
				// A cancelled open leaves the status as set by the caller and returns null.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Age is measured against the time taken before the open; with a max age of 0
					// or less any age is accepted.
					long age = now - playlistFile.timestamp;
					
					if (maxAgeMillisecs > 0 && 
							(age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);						
					} else {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before currentPlaylist changes; onHandleIntent sets
						// currentPlaylist only after its cancel check.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
								
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
    
    /**
     * Reads the stored status rather than an instance field, so it works with no service running;
     * returns UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;       
        SharedPreferences settings = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        
        if (settings != null && settings.contains(SP_STATUS_KEY)) {
        	status = PlaylistStatus.valueOf(
        			settings.getString(SP_STATUS_KEY, 
        					PlaylistStatus.UNKNOWN.name()));        	
        }
        
        return status;
    }
    
    /**
     * Returns the shared prefix with a trailing dot; it lacks the .broadcast segment that
     * BROADCAST_ACTION_PREFIX carries, so it does not match broadcast actions as a whole.
     */
    public static String getPrefix() {
		return "com.melrilia.chimbalaapps.apv.Audioplayer_1610732134_cbaf16cd98.PlaylistManager.";
	}
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static boolean isExpanding(ContextWrapper ctx) {
    	return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as both loading and saving, matching an expand request that can end in
     * savePlaylist.
     */
    static boolean isLoading(ContextWrapper ctx) {
    	PlaylistStatus locStatus = getStatus(ctx);
    	return locStatus == PlaylistStatus.LOADING || locStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper ctx) {
    	PlaylistStatus locStatus = getStatus(ctx);
    	return locStatus == PlaylistStatus.SAVING || locStatus == PlaylistStatus.EXPANDING;    	
    }
    
    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1610732134_cbaf16cd98_PlaylistManager.currentPlaylist = playlist;
	}
    
    /**
     * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast without
     * touching any file. Otherwise the playlist is wrapped in a new loader held in playlistFile
     * and saved; success ends in SAVED plus a PLAYLIST_SAVED broadcast, while an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		
		
		// SAVING is set before playlistFile is replaced, and onDestroy skips marking the loader
		// cancelled while status is SAVING, so a save in progress is not cut short.
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistLoader(playlist);
		
		if (playlistFile == null) {
			return;
		}
		
		
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSavedBroadcast(filename);
			// Returning here means the error steps below run only after the catch.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);

	}
    
    private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);		
	}
    
    /**
     * commit writes synchronously on the worker thread, so a getStatus call made after setStatus
     * returns sees the new value.
     */
    private void putStatusPref(String key, PlaylistStatus val) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        
        if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        
	        if (editor != null) {
	        	editor.putString(key, val.name());
                editor.commit();	
	        }
        }
    }
    
    
    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		putStatusPref(SP_STATUS_KEY, status);		
	}
    
    /**
     * EXTRA_STATUS carries the current status name, so setStatus must run first for the broadcast
     * to report the right cause; filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ACTION_PREFIX + ".ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) 
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
    
    

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On teardown, marks an active load or save cancelled unless status is SAVING, and cancels an
     * expansion that is running or pending.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING &&
    			playlistFile != null &&
    			(playlistFile.isLoading() || playlistFile.isSaving())) {
    		playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	
    	if (playlistExpander != null && 
    			(playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }    
    

	/**
	 * Runs on the worker thread one intent at a time. Load, expand and save requests first set an
	 * in-progress status and end with a result status and a broadcast; cancel requests do nothing
	 * here because onStartCommand already acted on them.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the max age defaults to one day; getLoadIntent always sends
                // 0, which disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	sendErrorBroadcast(filename, null);
                	return;
                }
                
                // loadPlaylist also returns null on cancel, so the cancel check below runs before
                // the null check and reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                
                // only update things if we haven't been cancelled
                if (cancelled ||
                		(playlistFile != null && playlistFile.isCancelled()) ||
                		(playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	sendErrorBroadcast(filename, null);
                	return;
                }
                
                // If we were able to load the playlist, then broadcast it
                if (playlist != null ) {
                	if (playlist != null) {
                		Intent broadcastIntent = new Intent();

                		broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED");
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// Set only after the cancel check passed, so a cancelled load never
                		// replaces the current playlist.
                		currentPlaylist = playlist;
                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		
                		broadcastManager.sendBroadcast(broadcastIntent);
                	}
                } else {
                	Intent broadcastIntent = new Intent();
                	
                	broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED");
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Carries the reason loadPlaylist left, for example STALE or NOT_FOUND.
                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	
                	broadcastManager.sendBroadcast(broadcastIntent);                	
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// use the current playlist, if we don't have one, then abort
            	Playlist curPlaylist = currentPlaylist;
            	
            	if (curPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, null);
                	return;
            	}
            	
            	// Captured before expansion so the error broadcasts after it still name the source
            	// playlist.
            	String playlistId = curPlaylist.id;
            	
            	int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
            
                // A missing id extra reads as 0, which getStringArray rejects with
                // Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename does not, and savePlaylist
                // then rejects it with ERROR_SAVING.
                saveAfterExpanding = ("".equals(filename) ? 
                		false : 
                			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));                
            
                Resources resources;
                Playlist expandedPlaylist = null;
                                
                // A cancel that came in before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null, curPlaylist.id);
                	return;
                } else if (curPlaylist != null && 
                		(resources = getResources()) != null) {
                	// Stored in the field before tracks are added so onStartCommand and onDestroy
                	// can cancel it while it builds.
                	playlistExpander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
                	
                    if (playlistExpander != null) {
                    	String files[] = resources.getStringArray(filesResId);
                        String titles[] = 
                        	resources.getStringArray(titlesResId);
                    	
                    	String descriptions[] = 
                        	resources.getStringArray(descriptionsResId);
                        String trackTypes[] = 
                        	resources.getStringArray(trackTypesResId);
                        
                        // Folder, source, shuffle mode and repeat mode are copied so the expanded
                        // playlist keeps the current playlist's settings.
                        playlistExpander.path = curPlaylist.folder;
                        playlistExpander.source = curPlaylist.source;
                        playlistExpander.shuffleMode = curPlaylist.shuffleMode;
                        playlistExpander.repeatMode = curPlaylist.repeatMode;
                        
                        
                        expandedPlaylist =
                        	playlistExpander.addTracks(
                        			files,
                        			titles,
                        			descriptions,
                        			trackTypes)
                        	.build();
                        
                    }                	
                } 
                
                // only update things if we haven't been cancelled
                if (playlistExpander != null && 
                		playlistExpander.isCancelled())  {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null, playlistId);
                	return;
                }

                // Null means no expander was built, because getResources returned null, or build
                // returned null.
                if (expandedPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, playlistId);
                } else {
                	setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist; currentPlaylist is switched to it just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);                	
					
					// tell listeners we are done
                	if (expandedPlaylist != null) {
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED");
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                		                		
                		// Set before sendBroadcast, so a receiver that calls getCurrentPlaylist
                		// gets the expanded playlist.
                		currentPlaylist = expandedPlaylist;                		
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);                		
                		broadcastManager.sendBroadcast(broadcastIntent);
					}
					                	
                	// Saving runs after the EXPANDED broadcast; savePlaylist then moves the status
                	// to SAVING and on to SAVED or ERROR_SAVING.
                	if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}                	
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// already handled in onStartCommand()
            }            
        }
    }
    
    

	/**
	 * Runs on the main thread as each request arrives, ahead of the worker queue, so a cancel
	 * takes effect while an earlier intent is still being handled. A cancel sets the flag, marks
	 * the loader and expander cancelled and calls stopSelf; the intent still goes to super, which
	 * queues it for onHandleIntent to ignore.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
			
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
