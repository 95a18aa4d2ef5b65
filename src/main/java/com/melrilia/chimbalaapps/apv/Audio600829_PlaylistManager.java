/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. A load reads a file through Playlist.PlaylistLoader and
 * can reject it by age. On success the playlist is stored in the static sharedPlaylist, and the
 * expand and save actions work on that playlist, so a load must come first. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, which the static is... helpers
 * read. Results go out as local broadcasts, and cancel requests are handled in onStartCommand on
 * the main thread.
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

public class Audio600829_PlaylistManager extends IntentService
{	
	/**
	 * Holds the last status set by setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	/**
	 * Playlist handed between requests: written when a load or expand succeeds and read by the
	 * expand and save actions. Being static, it outlives this service instance.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * The loader and expander of the current request are volatile so that onStartCommand and
	 * onDestroy, on the main thread, see the objects the worker thread created and can cancel
	 * them.
	 */
	private volatile Playlist.PlaylistLoader ioTask;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel intent on the main thread. The load path checks it after loadPlaylist
	 * returns, and the expand path checks it before building.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * The actions and broadcasts share the prefix returned by getPrefix. The extra keys below use
	 * a shorter prefix without Audio600829.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.melrilia.chimbalaapps.apv.Audio600829.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.melrilia.chimbalaapps.apv.Audio600829.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.melrilia.chimbalaapps.apv.Audio600829.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = "com.melrilia.chimbalaapps.apv.Audio600829.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melrilia.chimbalaapps.apv.Audio600829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.melrilia.chimbalaapps.apv.Audio600829.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.melrilia.chimbalaapps.apv.Audio600829.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.melrilia.chimbalaapps.apv.Audio600829.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = "com.melrilia.chimbalaapps.apv.Audio600829.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Builds a load request with a max age of 0, which turns off the freshness check in
	 * loadPlaylist, so a file of any age is read.
	 */
	static Intent getLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio600829_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}	
	
	/**
	 * This method should be called in a separate thread than the UI one (AsyncTask or Intent).
	 * 
	 * @param filename    Name of the playlist file to open
	 * @param maxAgeMs    Max age (in millisecs) of the file to accept. If it is older than this the operation fails.
	 * 
	 * @return    null if an error occurred or the playlist couldn't be loaded (max age exceeded)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		long now;
		Playlist playlist = null;
		
		ioTask = new Playlist.PlaylistLoader();
		
		if (ioTask != null)
		{
			try
			{
				now = System.currentTimeMillis();
				
				ioTask.open(this, filename);
				// A cancel during open returns null with the status still LOADING. onHandleIntent
				// then sees the cancelled loader and reports CANCELLED_LOADING.
				if ( ! ioTask.isCancelled() && ! ioTask.isFailed())	// if not being cancelled
				{
					// check freshness
					long playlistAge = now - ioTask.timestamp;
					// A negative age means the stored timestamp is ahead of now. Example: with
					// maxAgeMs 86400000 and a file stamped 90000000 ms ago, the age is over the
					// limit, so the status becomes STALE and null is returned.
					if (maxAgeMs > 0 && (playlistAge < 0 || playlistAge > maxAgeMs))
					{
						// max age specified and playlist's old or negative (might be a future date...)
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a file that is fresh, or that was not checked, is read.
						// AudioService gets the playlist before onHandleIntent sends the loaded
						// broadcast.
						playlist = ioTask.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// Set loaded playlist as AudioService's one
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (ioTask.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, not ERROR_LOADING, so receivers of the
				// not-loaded broadcast can tell the two cases apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return playlist;
	}
	
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// Bad input fails before SAVING is set. The error broadcast carries ERROR_SAVING, plus the
    	// filename when it is not null.
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
   		// While the status is SAVING, onDestroy does not cancel ioTask, so stopping the service
   		// leaves the write running.
   		setStatus(PlaylistStatus.SAVING);
    	
		ioTask = new Playlist.PlaylistLoader(playlist);
		if (ioTask == null)
		{
			return;
		}
		
    	try
		{
			ioTask.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Names the written file. Unlike the error broadcast, it carries no status extra.
	 */
	private void broadcastSaved(String filename)
	{
		Intent savedIntent = new Intent();
		
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		savedIntent.putExtra(Audio600829_PlaylistManager.EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * The status extra is whatever status was set last, so callers must set the failure status
	 * before calling this. A null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Besides setSharedPlaylist, sharedPlaylist is set only here and in broadcastExpanded, so
	 * expand and save act on the last playlist announced.
	 */
	private void broadcastLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent loadedIntent = new Intent();
			
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			sharedPlaylist = playlist;
			
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	/**
	 * The status extra, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers why nothing was
	 * loaded.
	 */
	private void broadcastNotLoaded(Playlist playlist, String filename)
	{
		Intent notLoadedIntent = new Intent();
		
		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if ( playlist != null )
		{
			Intent expandedIntent = new Intent();
			
			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			sharedPlaylist = playlist;
			
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}

	
    /**
     * Each status change is copied to preferences so the static helpers, which have no service
     * instance, can read it.
     */
    private void setStatus(PlaylistStatus stat)
    {
    	status = stat;
    	
    	saveStatus("STATUS", stat);
	}
	
    /**
     * commit writes synchronously, so a readStatus that runs after this returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
    	SharedPreferences prefs = getSharedPreferences("com.melrilia.chimbalaapps.apv.Audio600829.PlaylistManager", MODE_PRIVATE);
    	if (prefs == null)
		{
    		return;
		}
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	if (editor == null)
		{
    		return;
		}
    	
    	editor.putString(key, value.name());
    	editor.commit();
	}

	/**
	 * Returns UNKNOWN when no status has ever been saved. The stored string must be a
	 * PlaylistStatus name, as setStatus writes it, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences("com.melrilia.chimbalaapps.apv.Audio600829.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
		{
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
    	
    	return status;    	
	}
	
	/**
	 * Matches the prefix of the action and broadcast names, not the prefix of the extra keys.
	 */
	public static String getPrefix()
	{
		return "com.melrilia.chimbalaapps.apv.Audio600829.PlaylistManager.";
	}
	
    static Playlist getSharedPlaylist()
    {
    	return sharedPlaylist;
    }    

	static void setSharedPlaylist(Playlist sharedPlaylist)
	{
		Audio600829_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, which keeps its last written value after the service
	 * stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	public Audio600829_PlaylistManager()
    {
        // IntentService uses this name for its single worker thread, which handles all queued
        // intents one after another.
        super("Audio600829_PlaylistManager");
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created before any intent is handled, because every broadcast helper sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While SAVING, the loader is left alone so a file write is not abandoned. Otherwise a
		// loader that is loading or saving is marked CANCELLED, and a running or pending expander
		// is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (ioTask != null && (ioTask.isLoading() || ioTask.isSaving()))
			{
				ioTask.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
        		setStatus(PlaylistStatus.LOADING);

            	String filename = intent.getStringExtra(EXTRA_FILENAME);

            	// When the extra is absent, a one-day limit (86400000 ms) applies;
            	// getLoadIntent always passes 0.
            	long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);			
            	// A missing or empty filename skips loading and reports ERROR_LOADING.
            	if (filename != null && ! "".equals(filename))
        		{
            		Playlist playlist = loadPlaylist(filename, maxAgeMs);            		
            		// Any of the three cancel signals turns the result into CANCELLED_LOADING,
            		// even when a playlist was read. Otherwise a null playlist becomes a
            		// not-loaded broadcast carrying the status that loadPlaylist set.
            		if ( ! cancelled && (ioTask == null || ! ioTask.isCancelled()) && (expander == null || ! expander.isCancelled()))
            		{
            			if (playlist != null)
            			{
            				broadcastLoaded(playlist, filename);
            			}
            			else
            			{
            				broadcastNotLoaded(playlist, filename);
            			}
            		}
            		else
            		{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);

                		broadcastError(filename, null);
            		}
        		}
            	else
            	{
                	setStatus(PlaylistStatus.ERROR_LOADING);

                	broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
        		setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist newPlaylist = null;
            	// Expansion needs a playlist from an earlier load or expand. Without one, the
            	// request ends as ERROR_EXPANDING with no playlist id.
            	Playlist shared = getSharedPlaylist();
            	String currentPlaylistId = (shared != null ? shared.id : null);
            	
        		if (shared != null)
        		{
        			// All four resource ids must be supplied. The default of 0 is not a valid
        			// resource id, and getStringArray throws for it.
        			int playlistFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			int playlistTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			int playlistDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int playlistTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			
        			String savePlaylistTo = intent.getStringExtra(EXTRA_FILENAME);
        			
        			// Saving needs the flag to be set. A null filename passes this test but then
        			// ends as ERROR_SAVING inside savePlaylist.
        			boolean saveMutated = ! "".equals(savePlaylistTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                	Resources resources = null;
                	
            		// Load and mutate playlist
                	if (cancelled)
                	{
        	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	        	
        	        	broadcastError(null, shared.id);
        	        	return;
                	}
                	else if (shared == null || (resources = this.getResources()) == null)
                	{
            		}
                	else if ((expander = new Playlist.PlaylistExpander(shared.id, shared.name)) != null)
                	{
        				// Arrays of pre-defined parts of the playlist
        	    		String[] files = resources.getStringArray(playlistFilesId);
        	    		String[] titles = resources.getStringArray(playlistTitlesId);
        	    		String[] descriptions = resources.getStringArray(playlistDescriptionsId);
        	    		String[] trackTypes = resources.getStringArray(playlistTrackTypesId);
        				
        				// The new playlist takes id, name, folder, source, shuffle and repeat
        				// settings from the shared one, so it replaces that playlist under the
        				// same id.
        				expander.path = shared.folder;
        				expander.source = shared.source;
        				expander.shuffleMode = shared.shuffleMode;
        				expander.repeatMode = shared.repeatMode;
        				
        				newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                	}
            		
            		// Checked after building so a cancel during addTracks discards the result and
            		// skips the save.
            		if (expander != null && expander.isCancelled())
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			
            			broadcastError(null, currentPlaylistId);
            			return;
            		}
            		
            		if (newPlaylist != null)
            		{
                		// On success, AudioService is told first, then the broadcast replaces
                		// sharedPlaylist, then the optional save runs.
                		setStatus(PlaylistStatus.EXPANDED);
            			
                		AudioService.onPlaylistExpanded(newPlaylist);
                		
            			broadcastExpanded(newPlaylist);
            			
            			// Save it to disk if specified
                		if (saveMutated)
                		{
                			savePlaylist(newPlaylist, savePlaylistTo);
                		}
            		}
            		else
            		{
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
            			
                		// Make it known
                		broadcastError(null, currentPlaylistId);
            		}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		
            		// Make it known
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
            	Playlist shared;
            	
        		// Uses sharedPlaylist, so the save ends as ERROR_SAVING if nothing has been loaded
        		// or expanded yet.
        		setStatus(PlaylistStatus.SAVING);
        		
            	shared = Audio600829_PlaylistManager.getSharedPlaylist();
            	savePlaylist(shared, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            
            // Runs on the main thread before the intent is queued. This lets a cancel reach the
            // request the worker thread is busy with, rather than waiting behind it.
            if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
				cancelled = true;
            	
    			if (ioTask != null)
    			{
    				ioTask.state = Playlist.PlaylistLoader.State.CANCELLED;
    			}
    			
    			if (expander != null)
    			{
    				expander.cancel();
    			}
    			
    			stopSelf();
            }
        }
	    
		return super.onStartCommand(intent, flags, startId);
	}
}
