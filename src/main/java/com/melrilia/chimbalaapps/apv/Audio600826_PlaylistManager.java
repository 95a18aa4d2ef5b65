/*
 * Runs playlist work on a background worker thread, one queued Intent at a time: it loads a
 * playlist file, expands the current playlist from string-array resources, and saves a playlist to
 * a file. onHandleIntent dispatches on the action, calls loadPlaylist or savePlaylist or builds an
 * expander, and reports outcomes as local broadcasts carrying a filename, a playlist id or a
 * status name. Each status is kept in a volatile field and also committed to private
 * SharedPreferences, so the static getStatus helpers can read it from any context. The loaded or
 * expanded playlist is kept in a static field that ACTION_EXPAND and ACTION_SAVE later read, so a
 * load has to come first. A cancel Intent is handled on the main thread in onStartCommand and
 * flags the running loader or expander.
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
 * As an IntentService, onHandleIntent runs each Intent in turn on one worker thread, and the
 * service stops itself when the queue is empty.
 */
public class Audio600826_PlaylistManager extends IntentService
{
    // Actions.
    private static final String ACTION_LOAD = "com.melrilia.chimbalaapps.apv.Audio600826.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.melrilia.chimbalaapps.apv.Audio600826.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.melrilia.chimbalaapps.apv.Audio600826.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.melrilia.chimbalaapps.apv.Audio600826.PlaylistManager.action.CANCEL";

    // Extended Data Status for broadcasting Intent.
    private static final String EXTRA_FILENAME = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.STATUS";
    
    // Class members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance for as long as the process lives, and it is the
     * input to ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned on the worker thread but cancelled from onStartCommand and onDestroy on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel Intent and never reset in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    
    static public String getPrefix()
    {
    	return "com.melrilia.chimbalaapps.apv.Audio600826.PlaylistManager.";
    }
    
    /**
     * Reads the persisted status rather than the field, so it answers even when no service
     * instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * A max age of 0 makes loadPlaylist skip its age check, so the file is accepted however old
     * its timestamp is.
     */
    static Intent getLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio600826_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    /**
     * Returns UNKNOWN if the key was never written; Enum.valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	// Grab the preferences for our status variable.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The same preference file and key that saveStatus writes.
    	SharedPreferences prefs = context.getSharedPreferences("com.melrilia.chimbalaapps.apv.Audio600826.PlaylistManager", Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains("STATUS"))
    	{
        	String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }
    
    public Audio600826_PlaylistManager()
    {
        super("Audio600826_PlaylistManager");
    }

    // implementation of the parent class virtual method:
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path uses this, and onCreate runs before any Intent is delivered to
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone; otherwise a loader that is loading or
		// saving is marked CANCELLED directly through its state field.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Opens the file, then reads it only if its timestamp lies within timeLimitMSecs of the time
	 * taken just before opening; a limit of zero or less accepts any age. Example: with a one-day
	 * limit of 86400000, a timestamp 2 hours old gives timeDiff 7200000, so the file is read and
	 * marked FRESH; a timestamp in the future gives a negative timeDiff and STALE. Returns null on
	 * cancel, failure, staleness or a missing or unreadable file.
	 */
	private Playlist loadPlaylist(String filename, long timeLimitMSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Captured before open, so the time spent opening is not added to the file's age.
				long timeNow = System.currentTimeMillis();
				loader.open(this, filename);
				
				// loader may be cancelled, even after it was created.
				if (loader.isCancelled())
					;
				else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else
				{
					long timeDiff = (timeNow - loader.timestamp);
					if (!(timeLimitMSecs > 0) || ((timeDiff >= 0) && (timeDiff <= timeLimitMSecs)))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it and
						// sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
		    catch (FileNotFoundException e)
		    {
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

	// Method used to cause a running loading to be cancelled through a Intent.
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action))
        	{
        		cancelled = true;
        		if (loader != null)
        			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        		if (expander != null)
        			expander.cancel();
        		// Once the service is destroyed, Intents still queued behind the running one are
        		// not handled, and onDestroy cancels again.
        		stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING before any loader is
     * created. A successful save ends in SAVED and PLAYLIST_SAVED; an IOException ends in
     * ERROR_SAVING and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// First, verify the playlist and filename.
    	if ((playlist != null) && (filename != null) && !"".equals(filename))
    	{
    		// Report that we are saving.
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Call PlaylistLoader to have it create and save a playlist file.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					// No error, report that we have saved the playlist.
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
    	}
    	else
    	{
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
    }

	/**
	 * The preference commit is synchronous, so getStatus callers see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
    	    // Process our Intent.
    		final String action = intent.getAction();
        	
    		if (ACTION_LOAD.equals(action))
    		{
    			setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the Intent has no such extra; Intents from
                // getLoadIntent always carry 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                	// Cancellation is checked three ways: the service flag, the loader state, and
                	// any expander left over from an earlier expand in this instance.
                	if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
                	{
               			if (playlist != null)
               			{
               				if (playlist != null)
               				{
           				        Intent newIntent = new Intent();
           				        newIntent.setAction("com.melrilia.chimbalaapps.apv.Audio600826.PlaylistManager.broadcast.PLAYLIST_LOADED");
           				        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
           				     	// Stored before broadcasting, so receivers that call
           				     	// getCurrentPlaylist see the new playlist.
           				     	setCurrentPlaylist(playlist);
           				     	newIntent.putExtra(EXTRA_FILENAME, filename);
           				     	newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
           				     	broadcastManager.sendBroadcast(newIntent);
               				}
               			}
               			else
               			{
           				    Intent newIntent = new Intent();
           				    newIntent.setAction("com.melrilia.chimbalaapps.apv.Audio600826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
           				    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
           			     	// Carries the reason loadPlaylist recorded, such as NOT_FOUND, STALE
           			     	// or ERROR_LOADING.
           			     	newIntent.putExtra(EXTRA_STATUS, status.name());
           				    newIntent.putExtra(EXTRA_FILENAME, filename);
           				    broadcastManager.sendBroadcast(newIntent);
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
    		else if (ACTION_EXPAND.equals(action))
    		{
    			setStatus(PlaylistStatus.EXPANDING);
    			// Uses whatever playlist an earlier load or expand stored; if there is none, the
    			// outer else reports ERROR_EXPANDING with no filename or id.
    			Playlist compressedPlaylist = currentPlaylist;
    			if (compressedPlaylist != null)
    			{
	    			Playlist expandedPlaylist = null;
	    			String playlistId = compressedPlaylist.id;
	        	    // Each id has to name a string-array resource; a missing extra yields 0, for
	        	    // which getStringArray throws Resources.NotFoundException.
	        	    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	    final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	    // A save needs a non-empty filename and the flag. A null filename passes this
	        	    // check and is then rejected by savePlaylist with ERROR_SAVING.
	        	    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	// A cancel that arrived before this point returns early, and the error
	            	// broadcast carries only the playlist id.
	            	if (cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, compressedPlaylist.id);
	            		return;
	            	}
	            	else if (compressedPlaylist != null)
	            	{
	            		final Resources r = getResources();
		        	    if (r != null)
		        	    {
		
			        	    // Create an expander and pass the playlist to it.
			        		expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.name);
			        		if (expander != null)
			        		{
			            	    // Build the expanded playlist in memory.
			            		final String[] compressedTracks = r.getStringArray(filesResId);
			            		final String[] compressedTitles = r.getStringArray(titlesResId);
			            		final String[] compressedDescriptions = r.getStringArray(descriptionsResId);
			            		final String[] compressedTypes = r.getStringArray(trackTypesResId);
			            		// Folder, source, shuffle and repeat modes are copied so that the
			            		// expanded playlist keeps the compressed one's settings.
			            		expander.path = compressedPlaylist.folder;
			            		expander.source = compressedPlaylist.source;
			            		expander.shuffleMode = compressedPlaylist.shuffleMode;
	                            expander.repeatMode = compressedPlaylist.repeatMode;
			            		expandedPlaylist = expander.addTracks(compressedTracks, compressedTitles,
			            			compressedDescriptions, compressedTypes).build();
			        		}
		        	    }
	            	}
	
	           		// Checked before the result, so a cancel that lands during build reports
	           		// CANCELLED_EXPANDING even if build returned a playlist.
	           		if ((expander != null) && expander.isCancelled())
	           		{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	               		broadcastError(null, playlistId);
	           		}
	            	else if (expandedPlaylist != null)
	            	{
	       			    setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is told before currentPlaylist is replaced and
	                	// PLAYLIST_EXPANDED is sent.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
	       			    if (expandedPlaylist != null)
	       			    {
	       				    Intent newIntent = new Intent();
	       				    newIntent.setAction("com.melrilia.chimbalaapps.apv.Audio600826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	       				    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       				    setCurrentPlaylist(expandedPlaylist);
	       				    newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	       				    broadcastManager.sendBroadcast(newIntent);
	       			    }
	       			    // Save the expanded one if so indicated.
	       			    if (save)
	       			    	savePlaylist(expandedPlaylist, filename);
	            	}
	            	else
	            	{
	            		// Reached when getResources returned null or build returned null.
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
    			}
    			else
    			{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		}
    		else if (ACTION_SAVE.equals(action))
    		{
    			// savePlaylist sets SAVING again and itself reports ERROR_SAVING for a null
    			// currentPlaylist or a bad filename.
    			setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
    		}
        }
    }
    
    // Helper method for saving the current status to SharedPreferences
    private void saveStatus(String key, PlaylistStatus value)
    {
    	// commit writes synchronously on the calling worker thread; the value is the enum's name,
    	// which getStatus turns back with valueOf.
    	SharedPreferences prefs = getSharedPreferences("com.melrilia.chimbalaapps.apv.Audio600826.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(key, value.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * The status extra comes from the field, so callers set the failing status first. The filename
     * and id extras are added only when non-null, so receivers have to cope without them.
     */
    private void broadcastError(String filename, String playlistId)
    {
	    Intent newIntent = new Intent();
	    newIntent.setAction("com.melrilia.chimbalaapps.apv.Audio600826.PlaylistManager.broadcast.ERROR");
	    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
     	newIntent.putExtra(EXTRA_STATUS, status.name());
     	if (filename != null)
     		newIntent.putExtra(EXTRA_FILENAME, filename);
     	if (playlistId != null)
     		newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(newIntent);
    }

	private void broadcastSaved(String filename)
	{
	    Intent newIntent = new Intent();
	    newIntent.setAction("com.melrilia.chimbalaapps.apv.Audio600826.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
     	newIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(newIntent);
	}

}
