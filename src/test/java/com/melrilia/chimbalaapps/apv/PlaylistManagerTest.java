/*
 * Tests the IntentService playlist managers as Android runs them, and the Playlist rules they rest
 * on. Manager tests save a playlist file with PlaylistLoader, run each intent on a fresh service
 * instance through Host.handle, and then check three things: the status the manager records, read
 * back through readStatus, the local broadcasts received, and the current playlist or the saved
 * file. Action and broadcast names are built from a prefix for each manager, while extras share
 * one common prefix. The remaining tests use Playlist alone: advancing under repeat and shuffle,
 * expandability and entry types, and a save-and-read round trip.
 */
package com.melrilia.chimbalaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The PlaylistManagers as Android runs them, and the Playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The prefix for Audio600830's actions and broadcasts; intent appends "action." plus a name,
     * and broadcasts are named "broadcast." plus a name under it.
     */
    private static final String M30 = "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.";
    /**
     * Extras carry the same names for every manager, so this prefix does not vary with the
     * manager.
     */
    private static final String EXTRA = "com.melrilia.chimbalaapps.apv.PlaylistManager.extra.";

    /**
     * The application context; status30 casts it to ContextWrapper, which an Application is,
     * because readStatus takes that type.
     */
    private final Context context = Host.context();

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * Builds a playlist without resources: each file name doubles as its own title and
     * description, every entry is typed asset, and the owner is a fixed string.
     */
    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, "owner").addTracks(files, files, files, types).build();
    }

    /**
     * For example, intent(M30, "LOAD", "p.json") gives the action M30 + "action.LOAD" with the
     * FILENAME extra set to p.json.
     */
    private static Intent intent(String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private PlaylistStatus status30() {
        return Audio600830_PlaylistManager.readStatus((ContextWrapper) context);
    }

    @Test
    public void loadIsFreshStaleOrNotFound() throws Exception {
        // The receiver is registered before any intent is handled, since only broadcasts sent
        // after registration are recorded.
        Host.Broadcasts broadcasts = new Host.Broadcasts(M30 + "broadcast.PLAYLIST_LOADED", M30 + "broadcast.PLAYLIST_NOT_LOADED");
        new Playlist.PlaylistLoader(playlist("saved", "a.wav", "b.wav")).save(context, "p.json");

        // The file was just saved, so a 60000 ms limit finds it fresh; the loaded broadcast
        // carries the saved id, and the current playlist has its two tracks.
        Host.handle(Audio600830_PlaylistManager.class, intent(M30, "LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(PlaylistStatus.FRESH, status30());
        assertEquals("saved", broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(2, Audio600830_PlaylistManager.getCurrentPlaylist().size());

        // After 20 ms of sleep the same file is older than the new 5 ms limit, so the load reports
        // STALE and broadcasts PLAYLIST_NOT_LOADED.
        Thread.sleep(20);
        Host.handle(Audio600830_PlaylistManager.class, intent(M30, "LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(PlaylistStatus.STALE, status30());
        assertEquals(M30 + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.last().getAction());

        // This load gives no age limit; the file does not exist, and the status appears both in
        // storage and as the enum's name in the STATUS extra.
        Host.handle(Audio600830_PlaylistManager.class, intent(M30, "LOAD", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status30());
        assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesThePodcastFeedThenSaves() throws Exception {
        // Two items, the second with no description or enclosure type, are enough to show that
        // both are appended.
        String feed = "<rss><channel><title>Show</title>"
                + "<item><title>Episode 1</title><description>First</description>"
                + "<enclosure url=\"http://localhost:8089/e1.wav\" type=\"audio/wav\"/></item>"
                + "<item><title>Episode 2</title><enclosure url=\"http://localhost:8089/e2.wav\"/></item>"
                + "</channel></rss>";
        String feedUrl = context.getString(R.string.podcast_feed_url);
        // The server listens on the port named in the feed URL setting, so the manager's fetch
        // reaches it at /podcast.rss.
        HttpServer server = Host.serve(feedUrl, "/podcast.rss", "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
        try {
            Host.Broadcasts broadcasts = new Host.Broadcasts(M30 + "broadcast.PLAYLIST_EXPANDED", M30 + "broadcast.PLAYLIST_SAVED");
            // A skeleton with only its path set becomes the current playlist that EXPAND works on.
            Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
            skeleton.path = "Audio600830/playlist_5";
            Audio600830_PlaylistManager.setCurrentPlaylist(skeleton.build());

            Host.handle(Audio600830_PlaylistManager.class, expandIntent(M30, "expanded.json"));

            // Expanding and saving are broadcast separately, expanded first.
            assertEquals(Arrays.asList(M30 + "broadcast.PLAYLIST_EXPANDED", M30 + "broadcast.PLAYLIST_SAVED"), broadcasts.actions());
            assertEquals(PlaylistStatus.SAVED, status30());
            Playlist expanded = Audio600830_PlaylistManager.getCurrentPlaylist();
            assertEquals(6, expanded.size()); // four entries and two episodes
            assertEquals("Episode 1", expanded.getItem(4).title);
            // Episodes keep their enclosure URL as their URI.
            assertEquals("http://localhost:8089/e2.wav", expanded.getUri(5));
            assertTrue(expanded.getItem(5).isCacheable());
            assertTrue(context.getFileStreamPath("expanded.json").exists());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Expands with the Audio600830 resource arrays and saves afterwards; a caller can add
     * SAVE_AFTER_EXPANDING again to replace the true value, as the loop over managers does.
     */
    private static Intent expandIntent(String prefix, String filename) {
        return intent(prefix, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio600830_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio600830_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio600830_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio600830_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void saveWithNoPlaylistIsAnError() {
        Host.Broadcasts broadcasts = new Host.Broadcasts(M30 + "broadcast.ERROR");
        // With no current playlist, SAVE has nothing to write.
        Audio600830_PlaylistManager.setCurrentPlaylist(null);

        Host.handle(Audio600830_PlaylistManager.class, intent(M30, "SAVE", "p.json"));

        assertEquals(PlaylistStatus.ERROR_SAVING, status30());
        assertEquals("ERROR_SAVING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        // The failed save leaves no file behind.
        assertFalse(context.getFileStreamPath("p.json").exists());
    }

    @Test
    public void cancelEndsTheLoadCancelled() throws Exception {
        new Playlist.PlaylistLoader(playlist("saved", "a.wav")).save(context, "p.json");
        Intent load = intent(M30, "LOAD", "p.json");
        IntentServiceController<Audio600830_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio600830_PlaylistManager.class, load).create();

        // CANCEL goes through onStartCommand before the queued load is handled, so the load ends
        // with CANCELLED_LOADING instead of FRESH.
        controller.get().onStartCommand(new Intent(M30 + "action.CANCEL"), 0, 1);
        controller.handleIntent();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, status30());
    }

    /** Each of the ten managers is declared and answers LOAD, EXPAND and SAVE under its own names. */
    @Test
    public void everyManagerLoadsExpandsAndSaves() throws Exception {
        // Each row pairs a class name with the name used in its action prefix; the two need not
        // match, as the AudioplayerPlaylistManager row shows.
        String[][] managers = {
                {"Audio600825_PlaylistManager", "Audio600825"},
                {"Audio600826_PlaylistManager", "Audio600826"},
                {"Audio600827_PlaylistManager", "Audio600827"},
                {"Audio600829_PlaylistManager", "Audio600829"},
                {"Audio600830_PlaylistManager", "Audio600830"},
                {"AudioplayerPlaylistManager", "Audioplayer_1610732087_62040ab8e7"},
                {"Audioplayer_1610732023_69f3047996_PlaylistManager", "Audioplayer_1610732023_69f3047996"},
                {"Audioplayer_1610732134_cbaf16cd98_PlaylistManager", "Audioplayer_1610732134_cbaf16cd98"},
                {"Audioplayer_1610732176_f6144ef979_PlaylistManager", "Audioplayer_1610732176_f6144ef979"},
                {"Audioplayer_1621235012_cd2f07a93e_PlaylistManager", "Audioplayer_1621235012_cd2f07a93e"},
        };
        // One AudioService is created for the whole loop; after each expand its playlist is
        // checked to confirm that the expanded list reached it.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        for (String[] manager : managers) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> service =
                    (Class<? extends IntentService>) Class.forName("com.melrilia.chimbalaapps.apv." + manager[0]);
            // resolveService finds the class only if the package declares it as a service; the
            // class name is used as the failure message.
            assertTrue(manager[0], context.getPackageManager().resolveService(new Intent(context, service), 0) != null);
            String prefix = "com.melrilia.chimbalaapps.apv." + manager[1] + ".PlaylistManager.";
            Host.Broadcasts broadcasts = new Host.Broadcasts(prefix + "broadcast.PLAYLIST_LOADED",
                    prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED");
            // An empty skeleton whose id and folder are both Audio600830/playlist_5 is saved under
            // a file named for each manager.
            Playlist skeleton = playlist("Audio600830/playlist_5");
            skeleton.folder = "Audio600830/playlist_5";
            new Playlist.PlaylistLoader(skeleton).save(context, manager[1] + ".json");

            Host.handle(service, intent(prefix, "LOAD", manager[1] + ".json"));
            // The expand leaves saving to the separate SAVE below, so the three broadcasts arrive
            // in the order LOAD, EXPAND, SAVE.
            Host.handle(service, expandIntent(prefix, manager[1] + ".json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
            // Four entries come from the Audio600830 arrays; no episodes are added, because no
            // feed is served in this test.
            assertEquals(manager[0], 4, audio.getPlaylist().size()); // the service plays the expanded list
            Host.handle(service, intent(prefix, "SAVE", manager[1] + ".json"));

            assertEquals(manager[0], Arrays.asList(prefix + "broadcast.PLAYLIST_LOADED",
                    prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"), broadcasts.actions());
            Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
            saved.open(context, manager[1] + ".json");
            // Reading the file back shows that SAVE wrote the expanded list of four.
            assertEquals(manager[0], 4, saved.read(context).size()); // the feed is not served here

            // An expand after a cancel ends once, as cancelled.
            Host.Broadcasts errors = new Host.Broadcasts(prefix + "broadcast.ERROR");
            IntentServiceController<? extends IntentService> cancelled =
                    Robolectric.buildIntentService(service, expandIntent(prefix, manager[1] + ".json")).create();
            cancelled.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            cancelled.handleIntent();
            // actions() is called only for its idle, which flushes pending broadcasts before the
            // count is read.
            errors.actions();
            // Exactly one error arrives, even though this expand would also have saved.
            assertEquals(manager[0], 1, errors.received.size());
            assertEquals(manager[0], "CANCELLED_EXPANDING", errors.last().getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // Three tracks: a, b and c at indexes 0 to 2.
        Playlist p = playlist("p", "a", "b", "c");
        // On a fresh list, the first manual next reports success and lands on index 0.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);

        // OFF: the list ends at its last track.
        assertFalse(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK repeats the track that ended, but a manual next moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // From index 0, a manual next under ONE_TRACK goes to index 1 rather than staying.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        // ALL_TRACKS wraps both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // Under OFF, previous from the first track stays at index 0.
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        // After a shuffle the current track comes first: Next reaches every other track once.
        Playlist shuffled = playlist("s", "a", "b", "c", "d", "e");
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // For each of the five start indexes, the shuffled order begins at the current track, so
        // four manual nexts visit the other tracks, none twice, before next returns false.
        for (int current = 0; current < 5; current++) {
            shuffled.setCurrentIndex(current);
            shuffled.shuffle();
            boolean[] seen = new boolean[5];
            seen[current] = true;
            while (shuffled.next(Playlist.AdvanceReason.MANUAL)) {
                assertFalse(seen[shuffled.getCurrentIndex()]);
                seen[shuffled.getCurrentIndex()] = true;
            }
            for (boolean track : seen) assertTrue(track);
        }
        // A fresh list with the same id and files shares the shuffled list's order, while one that
        // differs only in id does not.
        Playlist copy = playlist("s", "a", "b", "c", "d", "e");
        assertTrue(copy.sharesOrderWith(shuffled));
        assertFalse(copy.sharesOrderWith(playlist("other", "a", "b", "c", "d", "e")));
    }

    @Test
    public void onlyAPodcastEntryMakesAPlaylistExpandable() {
        // The shipped Audio600830 arrays count as expandable.
        assertTrue(Playlist.isExpandable(context, R.array.Audio600830_track_types, R.array.Audio600830_track_files));
        Playlist built = new Playlist.PlaylistExpander(context)
                .addTracks(new String[]{"a.wav", "http://localhost:1/s"}, new String[]{"A", "S"},
                        new String[]{"", ""}, new String[]{"asset", "stream"}).build();
        assertTrue(built.getItem(1).type.isLiveStream());
        assertFalse(built.getItem(1).isCacheable());
        assertTrue(built.getItem(0).isAsset());
    }

    @Test
    public void loaderRoundTripKeepsTracksModesAndIndex() throws Exception {
        Playlist p = playlist("round", "a", "b");
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        p.getItem(1).artist = "Artist";
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        // The saved playlist carries its repeat mode, current index and a per-track artist, so the
        // read-back can check each of them.
        saver.save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "round.json");
        Playlist read = loader.read(context);

        assertTrue(read.isSameAs(p));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertEquals("Artist", read.getCurrentItem().artist);
        // The loader's timestamp is in milliseconds and must fall within a minute of now, just
        // after the save.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        // A playlist built with no tracks and a null owner has no current item.
        assertNull(new Playlist.PlaylistExpander("x", null).build().getCurrentItem());
    }
}
