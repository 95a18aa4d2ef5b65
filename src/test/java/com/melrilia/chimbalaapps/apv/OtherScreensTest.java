/*
 * Runs the Audio600825 and Audio600827 activities on the AudioService and AudioCacheService that
 * Host.App creates and binds. After a screen is set up, app.deliver hands the intents it started
 * to those services or to IntentServices, and Host.list lays out its list so that rows can be read
 * and tapped. The tests check the shipped rows, playback of a tapped row, a refresh against a feed
 * served on this machine, and the clearing of a failed stream through the track-info menu.
 */
package com.melrilia.chimbalaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens Audio600825 and Audio600827 on the same services as Audio600830. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * A new App for each test resets the broadcast singleton and creates both services again, so
     * no playback state carries over between tests.
     */
    private Host.App app;

    @Before
    public void setUp() throws Exception {
        app = new Host.App();
    }

    /** The screen lists its shipped playlist and plays its second track when it is tapped. */
    private Activity showsAndPlays(Class<? extends Activity> type, String first, String second) throws Exception {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        // Intents the screen started during setup are handled before the list is read, since the
        // rows are checked only after this delivery.
        app.deliver();
        RecyclerView recycler = Host.list(screen);
        assertEquals(first, ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // The tap only starts an intent; the second deliver passes it to the audio service, and
        // only after that is the service playing and the track title set.
        recycler.getChildAt(1).performClick();
        app.deliver();
        assertTrue(app.audio.isPlaying());
        assertEquals(second, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        return screen;
    }

    @Test
    public void audio600825ShowsAndPlaysItsPlaylist() throws Exception {
        showsAndPlays(Audio600825.class, "Bell", "Drum");
    }

    @Test
    public void audio600827ShowsAndPlaysItsPlaylist() throws Exception {
        showsAndPlays(Audio600827.class, "High", "Low");
    }

    @Test
    public void audio600825RefreshExpandsThePodcastServedHere() throws Exception {
        Activity screen = Robolectric.buildActivity(Audio600825.class).setup().get();
        app.deliver();
        app.refresh(screen, "Episode 1");
        RecyclerView recycler = Host.list(screen);
        // The fifth row is the single episode the local feed serves; it follows the four shipped
        // rows.
        assertEquals(5, recycler.getChildCount()); // Bell, Drum, Harbour, Live radio and the episode
        assertEquals("Episode 1", ((TextView) recycler.getChildAt(4).findViewById(R.id.row_title)).getText().toString());
    }

    /** Only Audio600825 forgets the stream whose status page failed once a track's info is shown. */
    @Test
    public void audio600825TrackInfoOfATrackClearsTheFailedStream() throws Exception {
        // The screen's own fields are read and written here, which needs the concrete type rather
        // than Activity.
        Audio600825 screen = Robolectric.buildActivity(Audio600825.class).setup().get();
        app.deliver();
        // Setting the field directly stands for a status page that has already failed for this
        // stream.
        screen.lastBadHtml = "http://localhost:8089/stream";
        // The first item of row 0's long-press menu is used as the Track info item.
        MenuItem trackInfo = Host.contextMenu(screen, 0).getItem(0);

        screen.onContextItemSelected(trackInfo);
        // The info shows on the main thread later, so the test polls up to 500 times at 10 ms
        // intervals, idling the looper each time.
        Host.await(() -> screen.showingTrackInfo);

        assertNull(screen.lastBadHtml);
    }
}
