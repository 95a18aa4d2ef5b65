/*
 * Builds the cache service through Robolectric, serves audio from a local HTTP server and sends
 * the service intents. Host.runStartedServices then runs the services those intents start, and the
 * tests check the cache map, the files on disk and the local broadcasts that Host.Broadcasts
 * records. Every service made by start is kept in started so tearDown can destroy it. The static
 * map under audio_cache.dat is set back to null so one test's entries do not leak into the next.
 * The last test checks eviction by capacity on AudioCacheMap alone.
 */
package com.melrilia.chimbalaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService as Android starts it, with its helpers, against HTTP servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "com.melrilia.chimbalaapps.apv.AudioCache.";
    private static final String EXTRA = "com.melrilia.chimbalaapps.apv.extra.";

    /**
     * Downloaded file lengths are compared against these 40000 bytes.
     */
    private final byte[] audio = new byte[40000];
    private HttpServer server;
    private String url;
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();
    private AudioCacheService service;
    private Host.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        server = Host.serve(0, "/media/", "audio/wav", audio);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/harbour.wav";
        service = start();
        // The recorder listens only for these four actions, so last() and actions() see nothing
        // else.
        broadcasts = new Host.Broadcasts(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED");
    }

    /** A cache service as Android creates it; stopped after the test, as the support library's broadcasts outlive it. */
    private AudioCacheService start() {
        started.add(Robolectric.buildService(AudioCacheService.class).create());
        return started.get(started.size() - 1).get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (ServiceController<AudioCacheService> controller : started) controller.destroy();
        // Clears the static map so the next test starts with no cache entries.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private void send(String action, String fileUrl) throws Exception {
        // Each send uses start id 1, then runs the started services so the request finishes before
        // send returns.
        service.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + "FROM_URI", fileUrl), 0, 1);
        Host.runStartedServices();
    }

    @Test
    public void downloadCachesTheFileAndFiresAutoplay() throws Exception {
        Intent play = new Intent(AudioService.ACTION_PLAY, null, Host.context(), AudioService.class);
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(Host.context(), 3, play, 0)), 0, 1);
        List<Intent> others = Host.runStartedServices();

        assertEquals(CACHE + "broadcast.DOWNLOADED", broadcasts.last().getAction());
        assertTrue(service.hasCachedFile(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertEquals(audio.length, new File(service.getFilePath(url)).length());
        // The path stored for the URL must equal the one rebuilt from the item's fileName.
        assertEquals(service.getFilePath(url), service.getCachePath(service.getCacheItem(url).fileName));
        assertEquals(AudioService.ACTION_PLAY, others.get(0).getAction());

        send("DOWNLOAD", url);
        assertEquals(CACHE + "broadcast.ALREADY_IN_CACHE", broadcasts.last().getAction());

        send("DELETE", url);
        // Deletion is reported asynchronously, so the test waits for DELETED rather than checking
        // at once.
        Host.await(() -> broadcasts.actions().contains(CACHE + "broadcast.DELETED"));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.hasCachedFile(url));

        // A delete that ends after the service is destroyed is still reported.
        send("DOWNLOAD", url);
        String path = service.getFilePath(url);
        broadcasts.received.clear();
        service.deleteCache(url);
        // remove(0) takes the only started service, so tearDown does not destroy it a second time.
        started.remove(0).destroy();
        Host.await(() -> broadcasts.actions().contains(CACHE + "broadcast.DELETED"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void anHtmlPageIsNotTakenForAudio() throws Exception {
        // A .wav name served as text/html must end in ERROR and leave no file in the cache
        // directory.
        HttpServer html = Host.serve(0, "/", "text/html; charset=utf-8", "<html>Not found</html>".getBytes());
        try {
            String page = "http://127.0.0.1:" + html.getAddress().getPort() + "/track.wav";
            send("DOWNLOAD", page);

            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
            assertEquals(CACHE + "broadcast.ERROR", broadcasts.last().getAction());
            assertFalse(new File(service.getCacheDirectory(), service.getCacheItem(page).fileName).isFile());
        } finally {
            html.stop(0);
        }
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        // The download intent is taken off the queue by hand, so the downloader is built now but
        // runs only after cancel.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();

        service.cancelDownload(url);
        // The next started service, sent by cancelDownload, reaches the downloader as start id 2,
        // before the queued download is handled.
        downloader.get().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        downloader.handleIntent();
        Host.idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(service.hasCachedFile(url));
    }

    @Test
    public void theCacheIsSavedAndLoadedBack() throws Exception {
        send("DOWNLOAD", url); // before any cache file is chosen: merged into the first one
        service.setCurrentFile("audio_cache.dat");
        Host.runStartedServices(); // nothing saved yet
        assertTrue(service.hasCachedFile(url));
        // SAVE_CACHE writes the map to the app's private file, checked through getFileStreamPath.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 2);
        Host.runStartedServices();
        assertTrue(Host.context().getFileStreamPath("audio_cache.dat").exists());

        // A file already in the cache starts no download and leaves no notification; the next
        // download is saved as it ends.
        send("DOWNLOAD", url);
        assertNull(shadowOf(service).getLastForegroundNotification());
        String next = url.replace("harbour", "tide");
        send("DOWNLOAD", next);
        // A fresh map loads the file to show that the tide download was written without a
        // SAVE_CACHE.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(Host.context(), "audio_cache.dat");
        assertTrue(saved.hasFile(next));

        // Clearing the static map makes the restarted service load from the file instead of
        // reusing memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = start();
        restarted.setCurrentFile("audio_cache.dat");
        Host.runStartedServices();

        assertTrue(restarted.hasCachedFile(url));
        // The cached file keeps the same path across the restart.
        assertEquals(service.getFilePath(url), restarted.getFilePath(url));
    }

    @Test
    public void aLegacyCacheFileIsMergedThenDeleted() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap(10, null);
        legacy.setFilePath("http://old/track.wav", "/x/old.wav");
        legacy.setState("http://old/track.wav", CacheItem.CacheState.DOWNLOADED);
        // The old-named file holds one downloaded entry that the merge must carry over.
        legacy.save(Host.context(), "Audio600830_cache.dat");
        service.setCurrentFile("audio_cache.dat");
        Host.runStartedServices();
        // A queued entry in the current map must survive the merge alongside the old entry.
        service.setStatus(url, CacheItem.CacheState.QUEUED);

        service.mergeAndDelete("Audio600830_cache.dat");
        Host.runStartedServices();
        // The old file is deleted asynchronously, so the test waits for it to disappear.
        Host.await(() -> !Host.context().getFileStreamPath("Audio600830_cache.dat").exists());

        assertTrue(service.isInCache("http://old/track.wav"));
        assertTrue(service.isInCache(url));
        assertFalse(Host.context().getFileStreamPath("Audio600830_cache.dat").exists());
        service.mergeAndDelete("Audio600830_cache.dat"); // marked not found: no second load
        // null here means the second merge started no service.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void pastItsCapacityTheMapDropsTheOldestAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap.init(Host.context());
        // Capacity 2. The listener records each evicted key, adding " failed" when its file could
        // not be deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? "" : " failed")));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[]{"http://a/1.wav", "http://a/2.wav"}) {
            // Each entry gets a real empty file, so eviction has a file to delete.
            String path = map.createFilePath(key);
            new FileOutputStream(path).close();
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
        }
        String oldest = map.getFilePath("http://a/1.wav");
        map.setProgress("http://a/2.wav", 1500);

        map.setState("http://a/3.wav", CacheItem.CacheState.QUEUED);

        assertEquals(List.of("http://a/1.wav"), deleted);
        assertFalse(new File(oldest).exists());
        assertFalse(map.contains("http://a/1.wav"));
        assertEquals(1500, map.getItem("http://a/2.wav").position);
        // An evicted key reads back as NONE.
        assertEquals(CacheItem.CacheState.NONE, map.getState("http://a/1.wav"));
    }
}
