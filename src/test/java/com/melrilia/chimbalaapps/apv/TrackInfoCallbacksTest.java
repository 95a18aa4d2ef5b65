/*
 * Drives the track-info action of the Audio screens under Robolectric and checks their private
 * fields by reflection. askTrackInfo selects the first context-menu item of a row and idles, and
 * awaitTrackInfo waits until the screen's showingTrackInfo field is true. field and set read and
 * write fields declared on the screen's own class. The tests cover four cases: a stream whose
 * status page failed is remembered in lastBadHtml and skipped on the next ask, a tagged remote
 * file, a screen recreated while a lookup runs, and every listener and callback class built by
 * name and fed statuses and tags directly.
 */
package com.melrilia.chimbalaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The track-info callbacks of the screens, a stream whose status page failed, and a tagged file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoCallbacksTest {

    /**
     * Made fresh before each test; each test calls its deliver once a screen is set up.
     */
    private Host.App app;

    @Before
    public void setUp() throws Exception {
        app = new Host.App();
    }

    private static void askTrackInfo(Activity screen, int row) throws Exception {
        MenuItem trackInfo = Host.contextMenu(screen, row).getItem(0); // the first action is track info
        screen.onContextItemSelected(trackInfo);
        Host.idle();
    }

    /**
     * getDeclaredField searches only the runtime class, not its superclasses, so the name must be
     * declared on that exact class or NoSuchFieldException is thrown.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * The reflection failure is wrapped in an AssertionError, so a wrong field name fails the test
     * instead of leaving the wait to time out.
     */
    private static void awaitTrackInfo(Activity screen) throws Exception {
        Host.await(() -> {
            try {
                return (Boolean) field(screen, "showingTrackInfo");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The second ask for a stream whose status page failed goes to the dialog without a fetch. */
    private void aFailedStreamIsNotFetchedAgain(Class<? extends Activity> type, int streamRow) throws Exception {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        app.deliver();
        // The stream row's URL comes from this resource, so the server below must listen at the
        // same address.
        String stream = screen.getString(R.string.live_stream_url);

        askTrackInfo(screen, streamRow); // nothing serves the stream here: its status page fails
        awaitTrackInfo(screen);
        // The first ask failed, so the stream URL is what the screen kept as its bad page.
        assertEquals(stream, field(screen, "lastBadHtml"));

        // Counts hits on the status page path; it must stay 0 to show the screen did not fetch
        // again.
        AtomicInteger requests = new AtomicInteger();
        // A server now answers at the stream's address with a readable status line, so any fetch
        // would succeed, and a dialog without a request proves the remembered failure was used.
        HttpServer server = Host.serve(stream, "/", "text/html", "1,1,1,1,1,1,Song".getBytes());
        server.createContext("/stream/7.html", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
        });
        try {
            set(screen, "showingTrackInfo", false);
            askTrackInfo(screen, streamRow);
            assertTrue((Boolean) field(screen, "showingTrackInfo")); // at once
            // With no fetch, the title comes from the row's own item.
            assertEquals("Live radio", field(screen, "trackInfoTitle"));
            assertEquals(0, requests.get());
        } finally {
            // In finally, so the stream's port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void audio600830SkipsTheFetchOfAFailedStream() throws Exception {
        // The stream sits at row 3 on this screen but at row 2 on Audio600827.
        aFailedStreamIsNotFetchedAgain(Audio600830.class, 3);
    }

    @Test
    public void audio600827SkipsTheFetchOfAFailedStream() throws Exception {
        aFailedStreamIsNotFetchedAgain(Audio600827.class, 2);
    }

    /** In each screen, a remote file's title tag follows its title, with no live-stream lines. */
    @Test
    public void trackInfoOfATaggedFileHasNoStreamLines() throws Exception {
        String file = Host.context().getString(R.string.remote_track_url);
        // Keys the title tag by the URL with empty headers, which must match how the screen hands
        // the URL to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Harbour bells");
        // Row of the remote file in each screen's list.
        Map<Class<? extends Activity>, Integer> fileRows = Map.of(Audio600825.class, 2, Audio600827.class, 3, Audio600830.class, 2);
        for (Map.Entry<Class<? extends Activity>, Integer> fileRow : fileRows.entrySet()) {
            Activity screen = Robolectric.buildActivity(fileRow.getKey()).setup().get();
            app.deliver();
            askTrackInfo(screen, fileRow.getValue());
            awaitTrackInfo(screen);
            // The row title, a blank line, then the tag: "Harbour" + "\n\n" + "Harbour bells".
            assertEquals("Harbour\n\nHarbour bells", field(screen, "trackInfoTitle"));
            // The screen's class name is the failure message; an empty value means no live-stream
            // lines were added.
            assertEquals(fileRow.getKey().getName(), "", field(screen, "trackInfoShoutcast"));
        }
    }

    /** Turned while a shipped track's info is read, each screen shows it before its playlist is back. */
    @Test
    public void trackInfoOfATrackOutlivesARecreatedScreen() throws Exception {
        Map<Class<? extends Activity>, String> firstTitles = Map.of(Audio600825.class, "Bell", Audio600827.class, "High", Audio600830.class, "Morning");
        for (Map.Entry<Class<? extends Activity>, String> first : firstTitles.entrySet()) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(first.getKey()).setup();
            app.deliver();
            // Selected without idling, so the lookup is still running when the screen is
            // recreated.
            controller.get().onContextItemSelected(Host.contextMenu(controller.get(), 0).getItem(0));

            // recreate destroys the activity and builds a new instance, which must still receive
            // the running lookup's result.
            Activity screen = controller.recreate().get();
            screen.showDialog(3); // Android restores the progress dialog (id 3): Robolectric leaves that to the test
            awaitTrackInfo(screen);
            // The expected value is the title of each screen's first shipped track, row 0.
            assertEquals(first.getKey().getName(), first.getValue(), field(screen, "trackInfoTitle"));
        }
    }

    @Test
    public void callbacksKeepOnlyAFailedPageAndFillTheTagsTheyGet() throws Exception {
        Audio600830 audio600830 = Robolectric.buildActivity(Audio600830.class).setup().get();
        Audio600827 audio600827 = Robolectric.buildActivity(Audio600827.class).setup().get();
        // A stream item whose description must end up in trackInfoDescription.
        AudioItem item = new AudioItem("http://localhost:8089/stream", "Live radio", "The live stream", AudioItem.TrackType.STREAM);
        String[] listeners = {"Audio600829_AudioItemListener", "Audio600830_AudioItemListener", "AudioplayerActivity_AudioItemListener", "Audioplayer_1610732087_62040ab8e7_AudioItemListener",
                "Audioplayer_1610732176_f6144ef979_AudioItemListener", "Audioplayer_1621235012_cd2f07a93e_AudioItemListener",
                "AudioItemTrackInfoListener", "TrackInfoLoadListener"};
        String[] callbacks = {"Audio600829_TrackInfoCallback", "Audio600830_TrackInfoCallback", "AudioplayerActivity_TrackInfoCallback", "Audioplayer_1610732087_62040ab8e7_TrackInfoCallback",
                "Audioplayer_1610732176_f6144ef979_TrackInfoCallback", "Audioplayer_1621235012_cd2f07a93e_TrackInfoCallback",
                "TrackInfoDisplayCallback", "DetailsCallback"};
        TrackInfo tags = new TrackInfo();
        tags.artist = "Artist";
        tags.album = "Album";
        tags.year = "1999";

        for (String name : listeners) {
            // Only AudioItemTrackInfoListener is built with Audio600827 as its owner; each other
            // listener is built with Audio600830.
            Object owner = name.equals("AudioItemTrackInfoListener") ? audio600827 : audio600830;
            Fetcher.AudioItemListener listener = (Fetcher.AudioItemListener) create(name, owner, item);
            set(owner, "lastBadHtml", null);
            listener.onStatus("http://a/-3", -3);
            assertEquals(name, "http://a/-3", field(owner, "lastBadHtml"));
            listener.onStatus("http://a/-1", -1);
            assertEquals(name, "http://a/-1", field(owner, "lastBadHtml"));
            listener.onStatus("http://a/404", 404);
            assertEquals(name, "http://a/-1", field(owner, "lastBadHtml"));
        }
        for (String name : callbacks) {
            Object owner = name.equals("TrackInfoDisplayCallback") ? audio600827 : audio600830;
            TrackInfoCallback callback = (TrackInfoCallback) create(name, owner, item);
            callback.onTrackInfo(tags);
            assertEquals(name, "Artist Album 1999 The live stream", field(owner, "trackInfoArtist") + " "
                    + field(owner, "trackInfoAlbum") + " " + field(owner, "trackInfoYear") + " " + field(owner, "trackInfoDescription"));
            // Null tags blank all three fields: three empty strings joined by single spaces give
            // exactly two spaces.
            callback.onTrackInfo(null);
            assertEquals(name, "  ", field(owner, "trackInfoArtist") + " " + field(owner, "trackInfoAlbum") + " " + field(owner, "trackInfoYear"));
            // Each callback also sets showingTrackInfo, whether or not it got tags.
            assertTrue(name, (Boolean) field(owner, "showingTrackInfo"));
        }
    }

    private static Object create(String name, Object owner, AudioItem item) throws Exception {
        // Index 0 is taken, so each named class is expected to declare one constructor, taking the
        // owning screen and then the item.
        Constructor<?> constructor = Class.forName("com.melrilia.chimbalaapps.apv." + name).getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance(owner, item);
    }
}
