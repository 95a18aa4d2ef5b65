/*
 * Records a finished download in a cache file. It uses the map registered for that file if there
 * is one; otherwise it loads the file into a new map, or starts with an empty map when no file
 * exists. It then sets the item's file name, downloaded flag and DOWNLOADED state, and saves. It
 * broadcasts SAVED with all the request's extras, or ERROR with only the key.
 */
package com.melrilia.chimbalaapps.apv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Marks a finished download in an audio cache file other than the current one, and saves it. */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.melrilia.chimbalaapps.apv.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.melrilia.chimbalaapps.apv.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent done;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A map loaded here is never registered; only the file on disk changes.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A cache file not saved yet starts empty.
                }
            }
            // Only the name part of PATH is stored; getFilePath rebuilds the full path against the
            // cache directory.
            map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            // The map's status listener hears of this only if the state actually changes; a map
            // loaded here has no listener.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            done = new Intent(BROADCAST + "SAVED").putExtras(intent.getExtras());
        } catch (IOException e) {
            done = new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(done.addCategory(Intent.CATEGORY_DEFAULT));
        stopForeground(true);
    }
}
