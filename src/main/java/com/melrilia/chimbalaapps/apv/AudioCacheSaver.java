/*
 * Writes the cache map registered under the intent's file name to the app-private file of that
 * name, then broadcasts SAVED or ERROR with the file name. The service runs in the foreground
 * while it saves, through a startForeground helper that AudioCacheUpdater also calls.
 */
package com.melrilia.chimbalaapps.apv;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Saves a registered audio cache map to its file and says so. */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.melrilia.chimbalaapps.apv.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.melrilia.chimbalaapps.apv.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, a saving service shows that it works. */
    static void startForeground(Service service) {
        // From Android O a service started with startForegroundService must call startForeground
        // promptly or the system stops it; older versions show no notification here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A file name with no registered map also reports ERROR, so receivers can't tell it from a
        // failed write.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
        // Passing true removes the notification that startForeground put up.
        stopForeground(true);
    }
}
