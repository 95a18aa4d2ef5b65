package com.melrilia.chimbalaapps.apv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Whether the network and the storage allow the cache's work. */
public final class ConnectivityUtils {

    private static Context context;

    private ConnectivityUtils() {
    }

    /** Called by the cache service; until then the network counts as up. */
    static void init(Context appContext) {
        // Keeps the application context rather than the caller's, so this static field doesn't
        // hold a service or activity.
        context = appContext.getApplicationContext();
    }

    public static boolean isOnline() {
        if (context == null) return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        return network != null && network.isConnected();
    }

    /** Cached files can be checked on disk: the storage is there. */
    public static boolean canValidateCache() {
        String state = Environment.getExternalStorageState();
        // Read-only storage still counts, because checking files needs no writing.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued downloads may start. */
    public static boolean canStartDownloads() {
        return isOnline();
    }
}
