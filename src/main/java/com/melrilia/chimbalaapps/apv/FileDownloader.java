/*
 * Download requests arrive as intents and run one at a time on the service's worker thread, while
 * cancel intents are recorded on the main thread in onStartCommand before they are queued. Each
 * request writes to its path plus ".part" and renames that file to the path when the download is
 * complete. Each outcome goes out as a local broadcast carrying the request's extras. Cancels are
 * matched by URL and timestamp in a map that both threads share.
 */
package com.melrilia.chimbalaapps.apv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP(S) to a path, one request after another, and reports through local
 * broadcasts. A CANCEL is taken as soon as it arrives: it stops the running download of its URL
 * and any queued one requested before it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.melrilia.chimbalaapps.apv.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.melrilia.chimbalaapps.apv.FileDownloader.broadcast.";
    private static final String EXTRA = "com.melrilia.chimbalaapps.apv.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Cancel times by URL. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP counts as Long.MAX_VALUE and so stops every request of
            // that URL; a later cancel for the same URL replaces the earlier time.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        // The cancel intent is still queued, and onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long requestedAt) {
        Long cancelledAt = cancels.get(url);
        // Requests stamped at or before the cancel time count: a cancel at 150 stops requests
        // stamped 100 or 150, but not one stamped 200.
        return cancelledAt != null && requestedAt <= cancelledAt;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its URL stops it.
        long requestedAt = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(url, requestedAt)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        // Bytes go to a .part file first, so the final path only ever holds finished downloads.
        File partial = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any 2xx passes: 206 / 100 is 2, while 404 gives 4 and ends as ERROR.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(url + ": " + type);
            }
            // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled(url, requestedAt)) {
                        // The writer is closed before its file is deleted; the return below still
                        // runs the finally that disconnects.
                        out.close();
                        partial.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // lastProgress starts at 0, so the first chunk always reports; later chunks
                    // report at most every 500 ms.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS", null);
                    }
                }
            }
            // A failed rename is raised as an IOException, so the catch removes the partial file
            // and reports ERROR.
            if (!partial.renameTo(new File(path))) throw new IOException("Unable to write " + path);
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            partial.delete();
            broadcast(intent, "ERROR", e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Tells the request's outcome, with all the request's extras. */
    private void broadcast(Intent request, String what, String errorMessage) {
        // The action is the prefix plus the outcome, e.g. ...broadcast.DOWNLOADED; the copied
        // extras let receivers tell requests apart by URL and path.
        Intent out = new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request.getExtras());
        if (errorMessage != null) out.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
