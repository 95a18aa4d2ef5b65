/*
 * Runs an Android service that keeps one active in-memory audio cache map, keyed by file URL and
 * chosen among several named cache files. It drives separate loader, saver, downloader and updater
 * services through intents, and learns their outcomes from local broadcasts. Callers use the
 * AudioCacheApi methods or start actions on this service. download() marks an entry queued, raises
 * a counted foreground notification and starts a downloader; the FileDownloaderReceiver and
 * AudioCacheUpdaterReceiver then update state, broadcast results and remove the notification once
 * foregroundCount returns to zero. Cache maps are exchanged by file name through the static
 * cacheMaps registry. Each status change stamps lastChangeTime, which saveIfChanged compares with
 * lastSaveTime.
 */
package com.melrilia.chimbalaapps.apv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class allows background downloading and maintains a cache of audio files
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Assigned in onCreate and used by every broadcast helper and by every receiver registration
     * below, so none of those can run before onCreate has set it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Empty means no cache file is selected yet; setCurrentFile uses that to merge the current
     * in-memory cache into the first file chosen instead of saving it first.
     */
    private String currentFileName=""; // filename of current cache
    /**
     * Lets startSaver refuse a second save of a file whose save is still running. The saver
     * receiver sets it to empty on a SAVED, CANCELLED or ERROR reply for that name, and onCreate
     * and onDestroy also set it to empty.
     */
    private String savingFileName; // currently saving this file
    /**
     * loadCache skips a request whose name equals this one, so repeated load requests for one file
     * start only one loader. The loader receiver empties it when the matching load finishes, is
     * cancelled or fails.
     */
    private String loadingFileName; // currently loading this file
    /**
     * Read by the saver receiver, which calls loadCache on it after any save outcome and then
     * empties it. loadCache also empties it when it starts loading that same name, so the chained
     * load cannot run twice.
     */
    private String nextFileName=""; // will load this file after the saving of savingFileName
    /**
     * Both timestamps are wall-clock milliseconds, and hasChangedSinceSave only compares them, so
     * only their order matters and not their absolute values.
     */
    private long lastChangeTime=0; // the last time a change was made to the current cache
    /**
     * Stamped only when the saver reports SAVED for the file being saved, not when the save is
     * started.
     */
    private long lastSaveTime=0; // the last time the current cache was saved
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so progress updates edit the same
     * builder and notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented for every download that is started, and decremented on
     * each matching completion, cancel or error; when it reaches zero the foreground notification
     * is removed and pending changes are saved.
     */
    private int foregroundCount; // number of simultaneous file downloads
    /**
     * Keyed by cache file name and created on the first putCacheMap call. Because it is static it
     * is reachable through the static accessors without a service instance, and it outlives any
     * single instance of this service.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Created by the first trackDownload call and set back to null whenever a removal leaves it
     * empty, which is why isDownloading checks it for null before calling contains.
     */
    private Set<String> downloadingUrls;  //keys of items currently being downloaded

    /**
     * Handed to every cache map this service creates or adopts. When a map reports a deleted file,
     * success becomes a DELETED broadcast with the key and path; failure becomes an ERROR
     * broadcast carrying the unable_to_delete_file text filled in with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback=new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,path));
            }
        }
    };  // callback for deleting files when cleaning up cache

    //listen for cache status changes
    private AudioCacheApi.StatusListener cacheStatusListener=new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fileUrl,CacheItem.CacheState state) {
            lastChangeTime=System.currentTimeMillis();

            //broadcast via local broadcast manager
            Intent statusIntent=new Intent();
            statusIntent.setAction("com.melrilia.chimbalaapps.apv.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.STATUS",state.name());
            statusIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FILE", fileUrl);
            broadcastManager.sendBroadcast(statusIntent);

            //also notify service status listeners
            if (statusListener!=null) {
                statusListener.onStatusChanged(fileUrl,state);
            }
        }
    };

    /**
     * Optional second receiver of each state change, called after the STATUS_CHANGE broadcast has
     * been sent; null means nothing else is told.
     */
    private AudioCacheApi.StatusListener statusListener;  // listener for status changes

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and set to null in onDestroy, so a field value shows whether that receiver is
     * registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The map that every AudioCacheApi query and setter acts on. It starts as a fresh map of the
     * default size without a status listener, and onCreate attaches cacheStatusListener. Field
     * initializers run in textual order, so deleteCallback must stay declared above this line or a
     * null callback would be passed here.
     */
    private AudioCacheMap currentCache=new AudioCacheMap(getDefaultCacheSize(),deleteCallback);

    /**
     * Each call counts one more active download and reuses one notification id, so parallel
     * downloads share a single notification. Each completion, cancel or error handler lowers the
     * count and calls stopForeground only once the count reaches zero.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * Uses the audio_cache channel that onCreate registers on Android O and later. The builder is
     * shared, so text and progress set for one download stay in later build() results until
     * overwritten; download() resets the content text to empty before each new notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service").setSmallIcon(
                            android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: a change stamped at 5000 ms after a save stamped at 4000 ms returns true; once a
     * SAVED reply at 6000 ms moves lastSaveTime past it, the result is false until the next
     * change. Equal times count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime>lastSaveTime;
    }
    
    /**
     * The collection is a set, so adding a URL that is already tracked has no effect; download()
     * and the DOWNLOADING broadcast both track the same URL.
     */
    private void trackDownload(String fileUrl) {
        if (downloadingUrls==null) {
            downloadingUrls=new ArraySet<>();
        }
        downloadingUrls.add(fileUrl);
    }
    
    /**
     * Returns false when nothing is tracked or the URL is null, so callers need no null checks of
     * their own.
     */
    final boolean isDownloading(String fileUrl) {
        return (downloadingUrls!=null && fileUrl!=null && downloadingUrls.contains(fileUrl));
    }
    
    /**
     * All the broadcast helpers below add CATEGORY_DEFAULT and send through LocalBroadcastManager,
     * so only receivers registered inside this app process with a matching filter get them. This
     * one carries both the URL and the local path of the finished file.
     */
    final void broadcastDownloaded(String fileUrl, String path) {
        Intent downloadedIntent=new Intent();
        downloadedIntent.setAction("com.melrilia.chimbalaapps.apv.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI",fileUrl);
        downloadedIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastDownloading(String fileUrl, String path) {
        Intent downloadingIntent=new Intent();
        downloadingIntent.setAction("com.melrilia.chimbalaapps.apv.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI",fileUrl);
        downloadingIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastDeleted(String fileUrl,String path) {
        //broadcast via local broadcast manager
        Intent deletedIntent=new Intent();
        deletedIntent.setAction("com.melrilia.chimbalaapps.apv.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI", fileUrl);
        deletedIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastErrorMessage(String fileUrl,String errorMessage) {
        //broadcast message via local broadcast manager
        Intent errorIntent=new Intent();
        errorIntent.setAction("com.melrilia.chimbalaapps.apv.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.ERROR_MESSAGE",errorMessage);
        errorIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FILE",fileUrl);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE extra; used where a failure has no
     * specific detail to report, such as a failed save or load.
     */
    final void broadcastError() {
        //broadcast error message via local broadcast manager
        Intent errorIntent=new Intent();
        errorIntent.setAction("com.melrilia.chimbalaapps.apv.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FILE","");
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastAlreadyInCache(String fileUrl,String path) {
        //broadcast via local broadcast manager
        Intent cachedIntent=new Intent();
        cachedIntent.setAction("com.melrilia.chimbalaapps.apv.AudioCache.broadcast.ALREADY_IN_CACHE");
        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cachedIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI", fileUrl);
        cachedIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(cachedIntent);
    }

    final void broadcastLoaded(String fileName) {
        //broadcast via broadcast manager
        Intent loadedIntent=new Intent();
        loadedIntent.setAction("com.melrilia.chimbalaapps.apv.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Called for both saver and loader cancellations with the cache file name, so a listener
     * cannot tell from the action alone which of the two operations was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent=new Intent();
        cancelledIntent.setAction("com.melrilia.chimbalaapps.apv.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Starts the loader service for a non-empty name unless that same file is already loading. The
     * result is handled by AudioCacheLoaderReceiver, which is registered for LOADED,
     * FILE_NOT_FOUND, CANCELLED and ERROR replies.
     */
    final void loadCache(String fileName) {
        if (fileName!=null && fileName.length()>0 && !fileName.equals(loadingFileName)) {
            Intent loadIntent=new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME", fileName);
            // Recorded before the service starts, so a second call for the same name made before
            // the loader replies is skipped by the check above.
            loadingFileName=fileName;
            startService(loadIntent); //start a background thread to load its audio cache
            // Clears a pending chained load for this same name, so the saver receiver does not
            // start it a second time after a save.
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Makes fileName the active cache. If no map is held in memory for it, a new map is
     * registered right away and filled by an asynchronous load; the LOADED handler then comes back
     * here with mergeCaches true. If a map is already held, it is reattached to this service's
     * callbacks and, when mergeCaches is set, the outgoing cache's entries are merged into it.
     */
    private void switchCache(String fileName, boolean mergeCaches) {
        AudioCacheMap cache=getCacheMap(fileName);
        if (cache==null) {
            // Registered before the load starts, so getCacheMap returns this placeholder while the
            // load is in progress. With mergeCaches it takes the outgoing cache's entries, which
            // the LOADED handler then merges into the loaded map.
            AudioCacheMap outgoing=currentCache;
            currentCache=new AudioCacheMap(getDefaultCacheSize(),deleteCallback);
            currentCache.statusListener=cacheStatusListener;
            if (mergeCaches && outgoing!=null) {
                currentCache.merge(outgoing);
            }
            putCacheMap(fileName,currentCache);
            loadCache(fileName);
        }
        else {
            cache.deleteCallback=deleteCallback;
            cache.statusListener=cacheStatusListener;
            // The identity check keeps a map from being merged into itself, which is the case when
            // the registry already holds the map that is current.
            if (mergeCaches && currentCache!=null && cache!=currentCache) {
                cache.merge(currentCache);
            }
            currentCache=cache;
        }
        // Set after the swap in both branches, so once this returns currentFileName names the map
        // now held in currentCache.
        currentFileName=fileName;
    }

    /**
     * Re-registers currentCache under its name before saving, so the registry holds the live map
     * that the save request refers to rather than an older one.
     */
    private void saveCurrentCache() {
        putCacheMap(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Skips the save when no status change has been stamped since the last successful save, and
     * otherwise saves the current cache under its current name.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Pairs the given name with currentCache; the SAVE_CACHE action passes its requested or
     * fallback name through here.
     */
    private void saveCache(String fileName) {
        startSaver(fileName,currentCache);
    }

    /**
     * Skips empty or null names, a null map, and a name that is already being saved. A second
     * request for the same file while its save runs is dropped, not queued, and the saver
     * receiver's reply reopens it.
     */
    private void startSaver(String fileName,AudioCacheMap cache) {
        if (fileName!=null && fileName.length()>0 && cache!=null &&
                !fileName.equals(savingFileName)) {
            Intent saverIntent=new Intent(this,AudioCacheSaver.class);
            putCacheMap(fileName,cache); // cache to save (in case it changes)
            saverIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME",fileName);
            // Set before the service starts, so a duplicate request made before the saver replies
            // is rejected by the check above; the saver receiver empties it on any outcome.
            savingFileName=fileName;

            // From Android O on, background services are restricted, so the saver is started as a
            // foreground service there and as a plain service on older releases.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                startForegroundService(saverIntent);
            }
            else {
                startService(saverIntent);
            }
        }
    }

    /**
     * Ignores null or empty names. A null map removes the entry rather than storing it, since
     * ConcurrentHashMap does not accept null values.
     */
    public static void putCacheMap(String filename,AudioCacheMap audioCacheMap) {
        if (filename!=null && filename.length()>0) {
            if (cacheMaps==null) {
                cacheMaps=new ConcurrentHashMap<>();
            }
            if (cacheMaps!=null) {
                if (audioCacheMap!=null) {
                    cacheMaps.put(filename, audioCacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has ever been put, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cache=null;
        if (filename!=null && filename.length()>0 && cacheMaps!=null) {
            cache=cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Stores a boolean under "notfound_" plus the name in the AudioCacheService preferences, so
     * "a.cache" becomes the key "notfound_a.cache". mergeAndDelete reads it and then never tries
     * that file again. apply() writes the change in the background without waiting.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length()>0) {
            SharedPreferences settings=context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings!=null) {
                SharedPreferences.Editor editor=settings.edit();
                if (editor!=null) {
                    editor.putBoolean("notfound_"+filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes; it is false when the key was never set or the name
     * is empty.
     */
    private static boolean isMarkedNotFound(Context context,String filename) {
        boolean notFound=false;
        if (filename!=null && filename.length()>0) {
            SharedPreferences settings=context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (settings!=null) {
                notFound=settings.getBoolean("notfound_"+filename,false);
            }
        }
        return notFound;
    }

    /**
     * Called for a LOADED reply flagged MERGE_AND_DELETE. It folds the current cache's entries
     * into the map registered under filename, makes that map current under currentFileName,
     * deletes the file on disk, marks it not found and drops its registry entry. It returns false
     * and changes nothing for the current file name or when no map is registered under filename.
     */
    private boolean deleteMergedCache(String filename) {
        boolean okay=false;
        if (filename!=null && filename.length()>0) {
            if (!filename.equals(currentFileName)) { // don't merge current cache into itself!
                AudioCacheMap cache = getCacheMap(filename);
                if (cache != null) {
                    // merge with current cache
                    if (cache != null) {
                        cache.deleteCallback = deleteCallback;
                        cache.statusListener = cacheStatusListener;
                        if (cache != currentCache && currentCache != null) {
                            cache.merge(currentCache);
                        }
                        // From here on the loaded map serves as the current cache, registered
                        // under the current file name, while its own name's entry is removed
                        // below.
                        currentCache = cache;
                        putCacheMap(currentFileName, currentCache);
                    }

                    // delete the merged cache file from disk
                    File delFile = getFileStreamPath(filename);
                    String path = delFile.getAbsolutePath();
                    if (delFile.exists()) {
                        // The delete runs asynchronously and its result is ignored; the not-found
                        // mark below is written whether or not the delete succeeds.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                //do nothing
                            }
                        });
                        deleteTask.execute(path);
                    }

                    // make sure merged cache file will not be merged again
                    markNotFound(this, filename);

                    // release cache from memory
                    if (filename!=null && filename.length()>0 && cacheMaps!=null) {
                        cacheMaps.remove(filename);
                    }

                    okay = true;
                }
            }
        }
        return okay;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // support rebinding
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager=LocalBroadcastManager.getInstance(this);
        // Run before the channel setup and the cache map work below.
        ConnectivityUtils.init(this);
        AudioCacheMap.init(this);
        
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id audio_cache matches the one
        // getNotificationBuilder uses; low importance, with no lights, vibration, badge or
        // lock-screen display, keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel =
                    new NotificationChannel("audio_cache", name, importance);

            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            // no badge for this channel
            mChannel.setShowBadge(false);

            // disable lights for this channel
            mChannel.enableLights(false);

            // disable vibration for this channel
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already built a map, so this only replaces null or
        // AudioCacheMap.EMPTY.
        if (currentCache==null || currentCache==AudioCacheMap.EMPTY) {
            currentCache=new AudioCacheMap(getDefaultCacheSize(),deleteCallback);
        }
        // Without this listener, state changes would neither stamp lastChangeTime nor reach the
        // STATUS_CHANGE broadcast.
        currentCache.statusListener=cacheStatusListener;

        // register broadcast receiver for downloads
        if (downloaderReceiver==null) {
            IntentFilter intentFilter=new IntentFilter("com.melrilia.chimbalaapps.apv.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.melrilia.chimbalaapps.apv.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.melrilia.chimbalaapps.apv.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.melrilia.chimbalaapps.apv.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.melrilia.chimbalaapps.apv.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver=new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                broadcastManager.registerReceiver(downloaderReceiver,intentFilter);
            }
        }

        // register broadcast receiver for saves
        if (saverReceiver==null) {
            IntentFilter intentFilter=new IntentFilter("com.melrilia.chimbalaapps.apv.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.melrilia.chimbalaapps.apv.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.melrilia.chimbalaapps.apv.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver=new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                broadcastManager.registerReceiver(saverReceiver,intentFilter);
                // Resetting savingFileName here, and loadingFileName below, makes sure the first
                // save and load requests after creation pass the duplicate checks.
                savingFileName="";
            }
        }

        // register broadcast receiver for loads
        if (loaderReceiver==null) {
            IntentFilter intentFilter=new IntentFilter("com.melrilia.chimbalaapps.apv.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.melrilia.chimbalaapps.apv.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.melrilia.chimbalaapps.apv.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.melrilia.chimbalaapps.apv.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver=new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                broadcastManager.registerReceiver(loaderReceiver,intentFilter);
                loadingFileName="";
            }
        }

        // register broadcast receiver for updaters
        if (updaterReceiver==null) {
            IntentFilter intentFilter=new IntentFilter("com.melrilia.chimbalaapps.apv.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.melrilia.chimbalaapps.apv.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.melrilia.chimbalaapps.apv.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver=new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                broadcastManager.registerReceiver(updaterReceiver,intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // unregister broadcast receiver for downloads
        if (downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }

        // unregister broadcast receiver for saves
        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFileName="";
        }

        // unregister broadcast receiver for loads
        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFileName="";
        }

        // unregister broadcast receiver for updates
        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }

        saveIfChanged(); //save any pending changes (not guaranteed to happen if service killed!)

        // Detaching the listener and callback means a map that stays in the static registry after
        // this service is gone no longer calls back into it.
        if (currentCache!=null) {
            currentCache.statusListener=null;
            currentCache.deleteCallback=null;
        }
        // Set last; the cache query methods and setters check it for null and then return empty
        // values or false, or do nothing.
        currentCache=null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action, with each action mapped to one method of this class.
     * START_NOT_STICKY means the system does not restart the service after killing it while no
     * start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        String action=intent.getAction();

        if (action.equals("com.melrilia.chimbalaapps.apv.AudioCache.action.START")) {
            // do nothing; we have already started the service by just asking it to start
        }
        else if (action.equals("com.melrilia.chimbalaapps.apv.AudioCache.action.SAVE_CACHE")) {
            String filename=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current cache name; if that is
            // also empty, the name stays null or empty and startSaver ignores it.
            if (filename==null || filename.length()==0) {
                if (currentFileName!=null && currentFileName.length()>0) {
                    filename=currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save happens only when a status change has been
            // stamped after the last successful save; without it the save always starts, subject
            // to startSaver's checks.
            boolean onlyIfChanged=intent.getBooleanExtra("com.melrilia.chimbalaapps.apv.extra.ONLY_IF_CHANGED",false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.melrilia.chimbalaapps.apv.AudioCache.action.LOAD_CACHE")) {
            String filename=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME");
            // Same fallback as for saving; loadCache ignores a name that is still null or empty.
            if (filename==null || filename.length()==0) {
                if (currentFileName!=null && currentFileName.length()>0) {
                    filename=currentFileName;
                }
            }
            loadCache(filename);
        }
        else if (action.equals("com.melrilia.chimbalaapps.apv.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.melrilia.chimbalaapps.apv.AudioCache.action.DOWNLOAD")) {
            String fileUrl=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI");
            boolean overwrite=intent.getBooleanExtra("com.melrilia.chimbalaapps.apv.extra.OVERWRITE",false);
            boolean autoplay=intent.getBooleanExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY",false);
            // The PendingIntent travels with the download request and is sent by the downloader or
            // updater receiver when the file arrives with AUTOPLAY set.
            PendingIntent autoplayIntent=intent.getParcelableExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY_INTENT");
            download(fileUrl,overwrite,autoplay,autoplayIntent);
        }
        else if (action.equals("com.melrilia.chimbalaapps.apv.AudioCache.action.DELETE")) {
            String fileUrl = intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI");
            deleteCache(fileUrl);
        }

        return START_NOT_STICKY;
    }

// data, state, properties

    @Override
    public String getCacheDirectory() {
        // Empty when there is no current cache map.
        String cacheDirectory= "";
        if (currentCache!=null) {
            cacheDirectory = currentCache.getDirectory();
        }
        return cacheDirectory;
    }

    @Override
    public CacheItem getCacheItem(String fileUrl) {
        if (currentCache!=null) {
            return currentCache.getItem(fileUrl);
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public void cancelDownload(String fileUrl) {
        // Only entries that are QUEUED or DOWNLOADING get a cancel request. Bookkeeping for the
        // URL is settled later, when a CANCELLED broadcast for it reaches FileDownloaderReceiver.
        if (currentCache!=null && fileUrl!=null && fileUrl.length()>0) {
            CacheItem.CacheState state = currentCache.getState(fileUrl);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.melrilia.chimbalaapps.apv.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI", fileUrl);
                cancelIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.TIMESTAMP",System.currentTimeMillis());
                // Tags the request with the current cache file name, as download() does when
                // starting a download.
                cancelIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public boolean isInCache(String fileUrl) {
        if (currentCache != null) {
            return currentCache.contains(fileUrl);
        } else {
            return false;
        }
    }

    @Override
    public boolean hasCachedFile(String fileUrl) {
        if (currentCache!=null) {
            return currentCache.hasFile(fileUrl);
        }
        else {
            return false;
        }
    }

    @Override
    public String getFilePath(String fileUrl) {
        if (currentCache!=null) {
            return currentCache.getFilePath(fileUrl);
        }
        else {
            return "";
        }
    }

    @Override
    public String getPartialPath(String fileUrl) {
        if (currentCache!=null) {
            return currentCache.getPartialPath(fileUrl);
        }
        else {
            return "";
        }
    }

    /** Path of a file of the cache folder, from its bare name (CacheItem.fileName). */
    public String getCachePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Passed as the size of every new AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

// functions

    /**
     * Cache a file to the file system.  If file is already in the media cache, it will not be
     * overwritten unless ovewrite is true.
     *
     * @param fileUrl string containing the URL of the file to cache
     * @param overwrite boolean indicating whether to overwrite the file if it already exists in the cache
     * @param autoplay boolean indicating whether to resume play ASAP
     * @return true if success, false if failure
     */
    @Override
    public boolean download(String fileUrl, boolean overwrite, boolean autoplay,PendingIntent autoplayIntent) {
        // if are already downloading, then no need to start another download
        if (isDownloading(fileUrl)) {
            return true;
        }
        if (currentCache!=null && fileUrl!=null && fileUrl.length()>0) {
            // When the map has a file for the URL and that file still exists on disk, no download
            // starts: the entry is set READY and ALREADY_IN_CACHE is broadcast. If the recorded
            // file is gone, it falls through to a fresh download.
            if (!overwrite && currentCache.hasFile(fileUrl)) {
                String path = currentCache.getFilePath(fileUrl);
                if (new File(path).exists()) {
                    currentCache.setState(fileUrl, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fileUrl, path);
                    return true;
                }
            }

            // When offline the method returns false and leaves the entry's state untouched.
            if (ConnectivityUtils.isOnline()) {
                // mark cache queued
                currentCache.setState(fileUrl, CacheItem.CacheState.QUEUED);

                // make sure Audio cache directory exists
                new File(currentCache.getDirectory()).mkdirs();

                //start a file downloader to put a local copy into the cache
                String outFilePath = currentCache.createFilePath(fileUrl);
                currentCache.setFilePath(fileUrl,outFilePath); // set destination path before download
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI", fileUrl);
                download.putExtra("com.melrilia.chimbalaapps.apv.extra.TO_PATH", currentCache.getFilePath(fileUrl)); // set destination file path in intent
                download.putExtra("com.melrilia.chimbalaapps.apv.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY",autoplay);
                download.putExtra("com.melrilia.chimbalaapps.apv.extra.AUDIO_CACHE_FILENAME",currentFileName); // associate this download with current cache map, so its status changes end up in correct cache
                download.putExtra("com.melrilia.chimbalaapps.apv.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent!=null) {
                    download.putExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                download.putExtra("com.melrilia.chimbalaapps.apv.extra.OVERWRITE", false); // don't overwrite; we already checked above!
                // Lists text/html as a MIME type the downloader is told not to accept for this
                // request.
                ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
                unacceptableMIMETypes.add("text/html");
                download.putStringArrayListExtra("com.melrilia.chimbalaapps.apv.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);

                // The foreground notification is raised and counted before the downloader starts,
                // and the URL is tracked right after, so the completion handlers see it as a
                // tracked download.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(download);
                trackDownload(fileUrl);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean downloadFile(String fileUrl) {
        // Shorthand for download with no overwrite, no autoplay and no autoplay intent.
        return download(fileUrl,false,false,null);
    }

    @Override
    public void mergeAndDelete(String filename) {
        // merge only if cache has not previously been determined unavailable!
        if (filename.length()==0 || isMarkedNotFound(this,filename)) {
            // do nothing
        }
        else {
            if (!filename.equals(currentFileName)) {  // don't merge current cache file into itself!
                // Unlike loadCache, this sets no loadingFileName, so repeated calls are not
                // deduplicated. The loader receiver routes a LOADED reply flagged MERGE_AND_DELETE
                // to deleteMergedCache.
                Intent loadIntent = new Intent(this,AudioCacheLoader.class);
                loadIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME",filename);
                loadIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.MERGE_AND_DELETE",true);
                startService(loadIntent); // start a background thread to load its audio cache; after merge, its cache file is deleted
            }
        }
    }

    @Override
    public void setCurrentFile(String filename) {
        if (filename.length()>0) {
            if (currentCache!=null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName==null || currentFileName.length()<=0) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrentCache(); // save the current cache before switching to another one
            }
            switchCache(filename, false);
        }
    }

    /**
     * Delete a file from the media cache, if it exists.
     *
     * @param fileUrl string containing the URL of the file to delete
     * @return true if the file was in the cache, false otherwise
     */
    @Override
    public boolean deleteCache(String fileUrl) {
        boolean okay = false;

        if (currentCache!=null && fileUrl!=null && fileUrl.length()>0) {

            // Only entries that have a downloaded file are touched; the method still returns true
            // when the stored path is empty and nothing is deleted.
            if (currentCache.hasFile(fileUrl)) {
                String path = currentCache.getFilePath(fileUrl);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        final AudioCacheMap cache = currentCache;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // Runs later, after the task has finished, when currentCache may
                                    // have been switched or cleared: the map that held the file is
                                    // updated.
                                    cache.setDownloaded(fileUrl, false);
                                    cache.setState(fileUrl, CacheItem.CacheState.READY);
                                    broadcastDeleted(fileUrl,path);
                                } else {
                                    broadcastErrorMessage(fileUrl, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        currentCache.setDownloaded(fileUrl, false);
                        currentCache.setState(fileUrl, CacheItem.CacheState.READY); //not downloaded anymore (did not exist in cache)
                    }
                }
                okay=true;
            }
        }

        return okay;
    }

    // functions for setting certain variables

    /**
     * Set the downloaded flag for the given file.
     *
     * @param fileUrl string containing the URL of the file (key)
     * @param value the new flag value
     */
    @Override
    public void setFileFlag(String fileUrl, boolean value) {
        if (currentCache != null) {
            currentCache.setDownloaded(fileUrl, value);
        }
    }

    /**
     * Set the status for the given file.
     *
     * @param fileUrl string containing the URL of the file (key)
     * @param status the status of the file
     */
    @Override
    public void setStatus(String fileUrl, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setState(fileUrl, status);
        }
    }

    /**
     * Set the progress for the given file.
     *
     * @param fileUrl string containing the URL of the file (key)
     * @param progress the download progress of the file
     */
    @Override
    public void setProgress(String fileUrl, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fileUrl, progress);
        }
    }

    @Override
    public void setProgressWithStatus(String fileUrl, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            // Sets progress and state together through a single call to the map.
            currentCache.setProgress(fileUrl, progress,status);
        }
    }

    /**
     * Acts only on replies whose FILENAME equals savingFileName, so replies for other saves, or
     * ones that arrive after onCreate emptied it, are ignored. Every handled outcome empties
     * savingFileName, so that file can be saved again, and then starts any chained load waiting in
     * nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrilia.chimbalaapps.apv.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME");
                if (filename!=null && filename.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime; CANCELLED and ERROR leave the
                    // cache marked as changed, so a later saveIfChanged tries again.
                    lastSaveTime=System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName="";
                    if (nextFileName!=null && nextFileName.length()>0) { // if needed, continue chain to load next cache
                        loadCache(nextFileName);
                        nextFileName="";
                    }
                }
            }
            else if ("com.melrilia.chimbalaapps.apv.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME");
                if (filename!=null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName="";
                    if (nextFileName!=null && nextFileName.length()>0) { // if needed, continue chain to load next cache
                        loadCache(nextFileName);
                        nextFileName="";
                    }
                }
            }
            else if ("com.melrilia.chimbalaapps.apv.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME");
                if (filename!=null && filename.equals(savingFileName)) {
                    broadcastError(); // general errors, won't say specifically what error was.
                    savingFileName="";
                    if (nextFileName!=null && nextFileName.length()>0) { // if needed, continue chain to load next cache
                        loadCache(nextFileName);
                        nextFileName="";
                    }
                }
            }
        }
    }

    /**
     * A LOADED reply flagged MERGE_AND_DELETE merges that file into the current cache. A plain
     * LOADED reply is adopted only while its name is still the current file, so a load that
     * finishes after setCurrentFile moved to another file is ignored. FILE_NOT_FOUND, ERROR and
     * CANCELLED replies for the file being loaded are reported and empty loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrilia.chimbalaapps.apv.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.melrilia.chimbalaapps.apv.extra.MERGE_AND_DELETE",false)) {
                        // A successful merge counts as a change, so the stamped time makes the
                        // next saveIfChanged write the combined cache.
                        if (deleteMergedCache(filename)) {
                            lastChangeTime=System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        if (filename.equals(currentFileName)) {
                            // switchCache picks up the map now registered under filename and, if
                            // it differs from the current map, merges the current map's entries
                            // into it.
                            switchCache(filename, true);
                            if (filename.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            lastChangeTime=System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.melrilia.chimbalaapps.apv.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME");
                if (filename!=null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName="";
                }
            }
            else if ("com.melrilia.chimbalaapps.apv.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME");
                // A missing file in a merge load is remembered, so mergeAndDelete skips it next
                // time; for a normal load, only the file being loaded produces an ERROR broadcast.
                if (intent.getBooleanExtra("com.melrilia.chimbalaapps.apv.extra.MERGE_AND_DELETE",false)) {
                    markNotFound(AudioCacheService.this,filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError(); // general errors, won't say specifically what error was.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.melrilia.chimbalaapps.apv.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME");
                // Merge-load errors are neither remembered nor reported, so a later mergeAndDelete
                // for the same file tries again.
                if (intent.getBooleanExtra("com.melrilia.chimbalaapps.apv.extra.MERGE_AND_DELETE",false)) {
                    //do nothing
                }
                else {
                    if (filename!=null && filename.equals(loadingFileName)) {
                        broadcastError(); // general errors, won't say specifically what error was.
                        loadingFileName="";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache other than the current one. SAVED sends the autoplay intent if requested
     * and broadcasts DOWNLOADED. For tracked URLs, SAVED, CANCELLED and ERROR each also untrack
     * the URL and release one unit of foregroundCount, while untracked URLs leave the count alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrilia.chimbalaapps.apv.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileUrl=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.KEY");
                if (fileUrl!=null && fileUrl.length()>0) {
                    String path=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.PATH");
                    if (intent.getBooleanExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent=intent.getParcelableExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY_INTENT");
                        if (pendingIntent!=null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished below.
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    if (isDownloading(fileUrl)) {
                        if (downloadingUrls!=null) {
                            downloadingUrls.remove(fileUrl);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls=null;
                            }
                        }
                        broadcastDownloaded(fileUrl,path);
                        foregroundCount--;
                        // Clamped at zero so that extra replies cannot push the count negative;
                        // reaching zero saves pending changes and removes the notification, since
                        // true asks stopForeground to remove it.
                        if (foregroundCount<=0) {
                            foregroundCount=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fileUrl,path);
                    }
                }
            }
            else if ("com.melrilia.chimbalaapps.apv.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileUrl=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.KEY");
                // Cancel and error replies only settle the tracking and the notification count;
                // nothing is broadcast here.
                if (fileUrl!=null && fileUrl.length()>0 && isDownloading(fileUrl)) {
                    if (downloadingUrls!=null) {
                        downloadingUrls.remove(fileUrl);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls=null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount<=0) {
                        foregroundCount=0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.melrilia.chimbalaapps.apv.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileUrl=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.KEY");
                if (fileUrl!=null && fileUrl.length()>0 && isDownloading(fileUrl)) {
                    if (downloadingUrls!=null) {
                        downloadingUrls.remove(fileUrl);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls=null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount<=0) {
                        foregroundCount=0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    final void broadcastSaved(String fileName) {
        //broadcast via broadcast manager
        Intent savedIntent=new Intent();
        savedIntent.setAction("com.melrilia.chimbalaapps.apv.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * A reply counts for the current cache when its AUDIO_CACHE_FILENAME equals currentFileName or
     * its URL is a key of currentCache, and only then is currentCache updated. A DOWNLOADED reply
     * tagged with another cache name is also forwarded to AudioCacheUpdater, whose replies the
     * updater receiver handles.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentCacheFile=false;
            String cacheFileName=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while cache "a" was current and finished after a switch
            // to "b" carries "a", so this flag stays false and the tag no longer matches.
            if (cacheFileName!=null && cacheFileName.equals(currentFileName)) {
                isCurrentCacheFile=true;
            }

            if ("com.melrilia.chimbalaapps.apv.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI");

                if (fileUrl!=null && fileUrl.length()>0 && (isCurrentCacheFile ||
                        currentCache.contains(fileUrl))) { // must be in current cache!
                    String path = intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.TO_PATH");
                    currentCache.setState(fileUrl, CacheItem.CacheState.DOWNLOADING);
                    trackDownload(fileUrl);
                    broadcastDownloading(fileUrl,path);
                }
            }
            if ("com.melrilia.chimbalaapps.apv.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUrl=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI");
                if (fileUrl!=null && fileUrl.length()>0) {
                    if (isCurrentCacheFile || currentCache.contains(fileUrl)) {
                        String path=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.TO_PATH");
                        currentCache.setDownloaded(fileUrl,true);
                        currentCache.setState(fileUrl, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent=intent.getParcelableExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY_INTENT");
                            if (pendingIntent!=null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // Computed before the URL is removed below, because after removal
                        // isDownloading would return false and the foreground count would not be
                        // released.
                        boolean isDownloadingFile=(isCurrentCacheFile || isDownloading(fileUrl));
                        if (downloadingUrls!=null) {
                            downloadingUrls.remove(fileUrl);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls=null;
                            }
                        }
                        broadcastDownloaded(fileUrl,path);
                        if (isDownloadingFile) {
                            foregroundCount--;
                            if (foregroundCount<=0) {
                                foregroundCount=0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // if download not associated with current cache file, let the updater
                    // add it to the audio cache it belongs to
                    if (!isCurrentCacheFile) {
                        String filePath=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.TO_PATH");
                        // Requires a cache name, a URL and a destination path; without all three
                        // the download is not forwarded to the updater.
                        if (cacheFileName != null && cacheFileName.length() > 0 && fileUrl!=null &&
                                fileUrl.length()>0 && filePath!=null && filePath.length()>0) {
                            Intent updaterIntent = new Intent("com.melrilia.chimbalaapps.apv.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied onto the updater intent; the updater receiver reads those
                                // two from the SAVED reply.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.KEY", fileUrl);
                            updaterIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PATH", filePath);
                            // Started as a foreground service from Android O on, for the same
                            // reason as the saver.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(updaterIntent);
                            }
                            else {
                                startService(updaterIntent);
                            }
                        }
                    }
                }
            }
            else if ("com.melrilia.chimbalaapps.apv.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI");
                if (fileUrl!=null && fileUrl.length()>0 && (isCurrentCacheFile ||
                        currentCache.contains(fileUrl))) {
                    long progressBytes=intent.getLongExtra("com.melrilia.chimbalaapps.apv.extra.PROGRESS_BYTES",0);
                    long totalBytes=intent.getLongExtra("com.melrilia.chimbalaapps.apv.extra.TOTAL_BYTES",0);
                    String path=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.TO_PATH");
                    // Shows only the last path segment. For example, /data/audio/song.mp3 gives
                    // song.mp3; a path with no '/' is split at its last '\', and one with neither
                    // is shown whole.
                    String filename="";
                    if (path!=null) {
                        int slashPos=path.lastIndexOf('/');
                        if (slashPos<0) {
                            slashPos=path.lastIndexOf('\\');
                        }
                        if (slashPos>=0) {
                            filename=path.substring(slashPos+1);
                        }
                        else {
                            filename=path;
                        }
                    }
                    Notification progressNotification=getNotificationBuilder().setContentText(filename).
                            setProgress((int)totalBytes,(int)progressBytes,false).build();
                    // Posted under the same id as the foreground notification, so it updates that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification,progressNotification);
                }
            }
            else if ("com.melrilia.chimbalaapps.apv.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI");

                if (fileUrl!=null && fileUrl.length()>0 && (isCurrentCacheFile ||
                        currentCache.contains(fileUrl))) {
                    // Marks the entry CANCELLED, then releases one foreground unit only when the
                    // reply is tagged with the current cache or the URL is still tracked.
                    currentCache.setState(fileUrl, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCacheFile || isDownloading(fileUrl)) {
                        if (downloadingUrls!=null) {
                            downloadingUrls.remove(fileUrl);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls=null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.melrilia.chimbalaapps.apv.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI");

                if (fileUrl!=null && fileUrl.length()>0 && (isCurrentCacheFile ||
                        currentCache.contains(fileUrl))) {
                    currentCache.setState(fileUrl, CacheItem.CacheState.ERROR);
                    String message=intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded as ERROR_MESSAGE with the URL; without
                    // one, the generic broadcastError is sent with an empty FILE.
                    if (message!=null && message.length()>0) {
                        Intent errorIntent=new Intent();
                        errorIntent.setAction("com.melrilia.chimbalaapps.apv.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.ERROR_MESSAGE",message);
                        errorIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FILE",fileUrl);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (isCurrentCacheFile || isDownloading(fileUrl)) {
                        if (downloadingUrls!=null) {
                            downloadingUrls.remove(fileUrl);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls=null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
