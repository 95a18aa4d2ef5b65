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
 * A class for doing playlist operations on a background thread - loading,
 * expanding, and saving.
 * 
 */
public class Audio600827_PlaylistManager extends IntentService
{
    /**
     * Set only from onStartCommand, which runs on the main thread while onHandleIntent runs on the
     * worker thread, hence volatile. It is never reset, so once a cancel arrives every later load
     * or expand on this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives this service instance, which stops itself once its queue is
     * empty. Later EXPAND and SAVE intents read it from here, and the load and expand broadcasts
     * replace it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /** Prefix for playlist manager application actions. */
    private static final String ACTION_PREFIX = "com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.";

    /**
     * Action to trigger a load of a playlist file.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    /**
     * Action to trigger expansion of the loaded playlist, using the string-array
     * resources passed as extras for file names, track titles, descriptions and
     * track types.  Optionally, the expanded playlist may be saved to the file
     * passed as the filename extra.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /**
     * Action to trigger saving the loaded playlist to a file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * Action to cancel any existing load, expand, or save
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /** Broadcast that playlist has been loaded. */
    private static final String ACTION_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast that playlist hasn't been loaded.  Includes the current status
     * as a status extra.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast that playlist has been expanded. */
    private static final String ACTION_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    /** Broadcast that playlist has been saved. */
    private static final String ACTION_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Broadcast that an error has occurred. */
    private static final String ACTION_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
    
    /** Name of extra that tells name of file loaded, expanded, or saved. */
    public static final String EXTRA_FILENAME =
        "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME";
    
    /** Name of extra that tells identifier of playlist loaded, expanded, or saved. */
    public static final String EXTRA_PLAYLIST_ID =
        "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.PLAYLIST_ID";
    
    /** Name of extra that tells status of playlist operation. */
    public static final String EXTRA_STATUS =
        "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.STATUS";
    
    /** 
     * Name of extra that tells resource ID of the string array of file names used by the EXPAND action.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Name of extra that tells resource ID of the string array of track titles used by the EXPAND action.
     */
    public static final String EXTRA_TITLES_RES_ID =
        "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Name of extra that tells resource ID of the string array of descriptions used by the EXPAND action.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** 
     * Name of extra that tells resource ID of track types being passed in the EXPAND command.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of an extra used to indicate that a list should be saved after expanding it 
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of an extra used to pass the maximum age in milliseconds of a playlist
     * file before a load treats it as stale.  Zero or less means no limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Returns the prefix for playlist manager actions.
     */
    public static String getPrefix()
    {
        return (ACTION_PREFIX);
    }

    /**
     * IntentService needs a worker thread name; intents are handled one at a time, in the order
     * received, on that thread.
     */
    public Audio600827_PlaylistManager()
    {
        super("Audio600827_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL has to be acted on here because onHandleIntent would only see it after the running
     * job ends. Setting the flags lets the running loader or expander stop early; the intent is
     * still passed to super, so it is queued and later reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf does not halt the current worker job; the cancel flags set above are
                // what end it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent for loading a playlist from the given file, with no
     * maximum age.
     */
    static Intent getLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio600827_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no age limit, which differs from the one-day default applied when the extra
        // is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return (loadIntent);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 h, so an intent without this extra rejects
                // files older than one day as stale.
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // This local hides the static field of the same name; the static one is only
                // updated through broadcastPlaylistLoaded.
                Playlist loadedPlaylist = null;
                
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the load returns, so a cancel arriving during the load is
                    // reported as CANCELLED_LOADING even when a playlist was read.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null result with no cancel means the status is NOT_FOUND, STALE or
                        // ERROR_LOADING, and is sent in the status extra so receivers can tell
                        // them apart.
                        if (loadedPlaylist == null)
                        {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                        else
                        {
                            broadcastPlaylistLoaded(filename, loadedPlaylist);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the playlist kept in the static field, so a LOAD
                // must have succeeded first; otherwise this ends in ERROR_EXPANDING with no
                // filename or id.
                Playlist originalPlaylist = loadedPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null)
                {
                	playlistId = originalPlaylist.id;
                
	                // A missing resource id defaults to 0, which getStringArray rejects with
	                // Resources.NotFoundException, so all four extras are in effect required.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test, and savePlaylist then reports
	                // ERROR_SAVING.
	                boolean saveAfterExpanding = (!"".equals(filename)) &&
	                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	                if (cancelled)
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    playlistId = originalPlaylist.id;
	                    broadcastError(null, playlistId);
	                    return;
	                }
	                else
	                {
		                if (originalPlaylist != null)
		                {
		                    Resources resources = getResources();
		                    if (resources != null)
		                    {
		                        // A fresh expander each time, so the cancel and onDestroy paths
		                        // only affect the current expansion.
		                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
			                    if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
			                        expander.path = originalPlaylist.folder;
			                        expander.source = originalPlaylist.source;
			                        expander.shuffleMode = originalPlaylist.shuffleMode;
			                        expander.repeatMode = originalPlaylist.repeatMode;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
		                    }
		                }
	                }
	                // The expander field may be left over from an earlier intent when this one was
	                // cancelled before a new expander was made.
	                if ((expander != null && expander.isCancelled()))
	                {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
	                }
	                else 
	                {
		                if (expandedPlaylist != null)
		                {
		                    setStatus(PlaylistStatus.EXPANDED);
		                    // broadcastPlaylistExpanded below replaces the static loadedPlaylist
		                    // with the expanded one.
		                    AudioService.onPlaylistExpanded(expandedPlaylist);
		                    broadcastPlaylistExpanded(expandedPlaylist);
		                    if (saveAfterExpanding)
		                    {
		                    	// Saving follows the broadcast, so receivers see EXPANDED first
		                    	// and then either a save broadcast or a save error.
		                    	savePlaylist(expandedPlaylist, filename);
		                    }
		                }
		                else
		                {
		                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                    broadcastError(null, playlistId);
		                }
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
                // savePlaylist sets SAVING itself and checks for a null playlist or filename,
                // sending ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when it was read, not cancelled or failed, and is fresh; otherwise
     * returns null with status NOT_FOUND, STALE or ERROR_LOADING. A cancelled load leaves the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
	        try
	        {
	    		// The time is taken before reading so a slow read does not age the file. For
	    		// example, a file stamped 90000000 ms ago with the 86400000 limit is STALE.
	    		long now = System.currentTimeMillis();
	    		loader.open(Audio600827_PlaylistManager.this, filename);
	        	if (!loader.isCancelled() && !loader.isFailed())
        		{
	        		long age = now - loader.timestamp;
	        		// A negative age, meaning a timestamp in the future, counts as stale unless
	        		// there is no limit.
	        		if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis))
	        		{
			        	loadedPlaylist = loader.read(Audio600827_PlaylistManager.this);
			        	setStatus(PlaylistStatus.FRESH);
			        	AudioService.onPlaylistLoaded(loadedPlaylist);
	        		}
	        		else
	        		{
	        			setStatus(PlaylistStatus.STALE);
	        		}
        		}
	        	else if (loader.isFailed())
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        }
	        catch (FileNotFoundException fnfe)
	        {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException ioe)
	        {
	            ioe.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return (loadedPlaylist);
    }
    
    /**
     * Saves through a new PlaylistLoader built around the playlist; this replaces the loader
     * field, so a later CANCEL or onDestroy acts on the save loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
	        setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        
	        if (loader != null)
	        {
	            try
	            {
	                loader.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                broadcastPlaylistSaved(filename);
	            }
	            catch (IOException ioe)
	            {
	                ioe.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(filename, null);
	            }
	        }
        }
    }
    static Playlist getLoadedPlaylist()
    {
    	return (loadedPlaylist);
    }
    
    static void setLoadedPlaylist(Playlist pl)
    {
    	loadedPlaylist = pl;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The static playlist is replaced before receivers are told, so code reacting to the
	        // broadcast reads the new playlist through getLoadedPlaylist.
	        loadedPlaylist = playlist;
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
    {
        if (expandedPlaylist != null)
        {
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        loadedPlaylist = expandedPlaylist;
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Callers set the status before calling, since the status extra is the only thing that tells
     * the error kind.
     */
    private void broadcastError(String filename, String id)
    {
    	// Could be one of several errors.  Use current status to say what it is
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * These checks read the stored preference rather than the field, so they work from other
     * components and reflect the last status written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = getStatus(context);
        return (storedStatus == PlaylistStatus.LOADING) ||
        		(storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = getStatus(context);
        return (storedStatus == PlaylistStatus.SAVING) ||
        		(storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = getStatus(context);
        return (storedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy()
    {
    	// A save in progress is left to finish so the file is not left half written.
    	if (status != PlaylistStatus.SAVING &&   // never cancel the loader during a save
    			loader != null && (loader.isLoading() || loader.isSaving()))
    	{
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name no longer in the enum makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        final String stateKey = "STATUS";
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null)
        {
            String currentStatusName = null;
            
            if (prefs.contains(stateKey))
            {
	            currentStatusName = prefs.getString(stateKey, PlaylistStatus.UNKNOWN.name());
	            currentStatus = PlaylistStatus.valueOf(currentStatusName);
            }
        }

        return (currentStatus);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void storeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs =
                getSharedPreferences("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit is synchronous, so the status is on disk before getStatus can run in
                // another component; apply would not promise this.
                editor.commit();
            }
        }
    }
    
}
