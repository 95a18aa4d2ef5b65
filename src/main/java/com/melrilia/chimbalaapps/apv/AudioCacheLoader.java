/*
 * On the IntentService worker thread, reads the cache file named in the intent into a new map
 * sized by AudioCacheService.getDefaultCacheSize() and registers it under that name. It then
 * broadcasts locally, with an action of BROADCAST plus LOADED, FILE_NOT_FOUND or ERROR, carrying
 * the file name and the merge-and-delete flag copied from the request.
 */
package com.melrilia.chimbalaapps.apv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads an audio cache file into a new map, registers it with the cache service and says so. */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.melrilia.chimbalaapps.apv.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.melrilia.chimbalaapps.apv.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.melrilia.chimbalaapps.apv.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // With no delete callback, items trimmed past capacity during load have their files
            // deleted without notice.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.load(this, filename);
            // Only a fully loaded map is registered; on an exception the registry is left as it
            // was.
            AudioCacheService.putCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
