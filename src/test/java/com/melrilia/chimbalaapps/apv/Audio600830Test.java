/*
 * Drives the Audio600830 screen under Robolectric. Each test launches the activity, acts through
 * its views, options menu or row context menus, and calls app.deliver before asserting. The screen
 * field holds the latest activity, which the row, text and menu helpers read. The tests cover the
 * shipped list, playback controls, shuffle and repeat, podcast refresh, scrolling to the current
 * track, sharing, track info, ringtone and cache actions, and the case with no playlist. Some
 * tests serve content from local HTTP servers, which are stopped in finally blocks.
 */
package com.melrilia.chimbalaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Each job of the screen Audio600830, through the real activity and its real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio600830Test {

    private Host.App app;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // Mounted external storage is set before each test, so code that writes to shared storage,
        // such as the ringtone copy, finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = new Host.App();
    }

    private <T extends Activity> T launch(Class<T> type) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        app.deliver();
        return controller.get();
    }

    private RecyclerView list() {
        return Host.list(screen);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = list();
        // Only rows laid out as children are read, so this lists the visible rows rather than
        // every adapter position.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tapRow(int row) throws Exception {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so tapRow
        // works only on visible rows.
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        app.deliver();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        app.deliver();
    }

    /** Long-presses a row and picks the context-menu action of that group. */
    private boolean contextAction(int row, int group) throws Exception {
        ContextMenuBuilder menu = Host.contextMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Items are matched by group id, and the first item in that group is chosen; false
                // tells the caller the menu had no such group.
                screen.onContextItemSelected(item);
                app.deliver();
                return true;
            }
        }
        return false;
    }

    private List<Intent> menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        // Returns deliver's result, which shareSendsTheNowPlayingText reads as the intents the
        // menu action sent.
        return app.deliver();
    }

    @Test
    public void theListShowsTheShippedPlaylist() throws Exception {
        launch(Audio600830.class);
        assertEquals(List.of("Morning", "Evening", "Harbour", "Live radio"), rows());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        launch(Audio600830.class);
        tapRow(1);

        assertEquals("Evening", text(R.id.track_title));
        assertTrue(app.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:01", text(R.id.time_total));
        // The test relies on child index matching adapter position, which holds while the whole
        // list is laid out from the top.
        assertTrue(list().getChildAt(1).isActivated());
    }

    @Test
    public void pauseStopPreviousAndNext() throws Exception {
        launch(Audio600830.class);
        tapRow(0);

        click(R.id.pause);
        assertTrue(app.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(app.audio.isPlaying());
        click(R.id.next);
        assertEquals("Evening", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(app.audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndByMenu() throws Exception {
        launch(Audio600830.class);
        tapRow(0);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The filter from before any toggle is kept so the test can show that the indicator's tint
        // changes when shuffle turns on.
        ColorFilter off = shuffle.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, app.audio.getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter()); // "off" is dimmer than "on"
        tapRow(2); // after a tapped row, Next reaches every other track once
        Set<String> played = new HashSet<>(List.of(text(R.id.track_title)));
        // With four tracks, the tapped one plus three Nexts fill the set to 4 only if no track
        // repeats, for example 2 then 0, 3, 1.
        for (int next = 0; next < 3; next++) {
            click(R.id.next);
            played.add(text(R.id.track_title));
        }
        // The played set serves as the failure message, so a failing run shows which titles came
        // up.
        assertEquals(played.toString(), 4, played.size());
        click(R.id.indicator_repeat);
        assertEquals("Repeating this track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audio.getRepeatMode());

        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, app.audio.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.audio.getRepeatMode());
        // The modes are kept for the next start.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.melrilia.chimbalaapps.apv.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void refreshExpandsThePodcastServedHere() throws Exception {
        launch(Audio600830.class);
        // One served episode lands after the four shipped tracks, at index 4.
        app.refresh(screen, "Episode 1");
        assertEquals(List.of("Morning", "Evening", "Harbour", "Live radio", "Episode 1"), rows());

        // A new episode comes first while Episode 1 plays: the playing track stays current and lit.
        tapRow(4);
        app.refresh(screen, "Episode 2", "Episode 1");
        assertEquals("Episode 1", app.audio.getCurrentItem().title);
        // The new episode takes index 4, which pushes the still-playing Episode 1 to index 5; the
        // activated mark must follow the track, not stay on the old index.
        assertTrue(list().getChildAt(5).isActivated());
        assertFalse(list().getChildAt(4).isActivated());

        // After Stop, a refresh keeps the stopped track current.
        menu(R.id.stop);
        app.refresh(screen, "Episode 3", "Episode 2", "Episode 1");
        assertEquals("Episode 1", app.audio.getCurrentItem().title);
        // With three episodes listed ahead of it, Episode 1 now sits at index 6.
        assertTrue(list().getChildAt(6).isActivated());
    }

    /** In each screen, go to current track scrolls the playing row back into view. */
    @Test
    public void gotoCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        // Each pass launches a new screen, so screen and list() refer to that type's activity.
        for (Class<? extends Activity> type : List.of(Audio600825.class, Audio600827.class, Audio600830.class)) {
            launch(type);
            tapRow(0);
            RecyclerView recycler = list();
            // The list is then laid out one row high, so after scrolling to the last position, row
            // 0 is out of view.
            int rowHeight = recycler.getChildAt(0).getHeight();
            recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
            layOut(recycler, rowHeight);
            // A null holder shows that row 0 is not laid out.
            assertNull(recycler.findViewHolderForAdapterPosition(0));

            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            layOut(recycler, rowHeight);
            // The type name is the failure message, naming the screen that failed.
            assertNotNull(type.getName(), recycler.findViewHolderForAdapterPosition(0));
        }
    }

    private static void layOut(RecyclerView recycler, int height) {
        // Zero specs are UNSPECIFIED with size 0; layout then fixes the list at 1000 by height
        // pixels.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, height);
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        launch(Audio600830.class);
        tapRow(0);

        Intent share = menu(R.id.share).get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private String trackInfoDialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is not showing, before its text is read.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoForAnAssetAndForAStream() throws Exception {
        launch(Audio600830.class);
        // Group 6 is the track-info action. The test waits on showingTrackInfo because the dialog
        // appears only once the info has arrived.
        contextAction(0, 6);
        Host.await(() -> ((Audio600830) screen).showingTrackInfo);
        assertEquals("Morning", trackInfoDialogText(R.id.title_text));
        assertEquals("A tone at 440 Hz", trackInfoDialogText(R.id.description_text));

        // The live stream's URL is served locally with a 7.html page; its body supplies the song
        // title and the listener counts asserted at the end.
        HttpServer shoutcast = Host.serve(screen.getString(R.string.live_stream_url), "/stream/7.html", "text/html",
                "<html><body>2,1,9,100,5,64,Night Song</body></html>".getBytes());
        try {
            launch(Audio600830.class); // a new screen: Robolectric prepares a dialog only when it creates it
            contextAction(3, 6);
            Host.await(() -> ((Audio600830) screen).showingTrackInfo);
        } finally {
            shoutcast.stop(0);
        }
        // The stream row's title and the served song are joined by a blank line.
        assertEquals("Live radio\n\nNight Song", trackInfoDialogText(R.id.title_text));
        assertTrue(trackInfoDialogText(R.id.shoutcast_text).contains("2 listening now, 5 unique"));
    }

    @Test
    public void setAsRingtoneWithThePermissionGrantedOrRefused() throws Exception {
        launch(Audio600830.class);
        // The ringtone action (group 1) runs with the permission denied. The refusal, delivered
        // under request code 1, must leave no default ringtone set.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(contextAction(0, 1));
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        app.deliver();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, the same action sets the ringtone with no permission
        // result needed.
        contextAction(0, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void downloadATrackFromTheContextMenu() throws Exception {
        // Serves 3000 zero bytes typed audio/wav at the remote track's URL, so the download runs
        // against this machine.
        HttpServer media = Host.serve(Host.context().getString(R.string.remote_track_url), "/media/", "audio/wav", new byte[3000]);
        try {
            launch(Audio600830.class);
            assertEquals(List.of(11, 12, 13, 15, 18), cacheActions(2)); // download, download and play, cancel, stream
            // Group 12 is download-and-play. The server is stopped right after, so the download
            // must have finished within the action's deliver.
            assertTrue(contextAction(2, 12));
        } finally {
            media.stop(0);
        }
        String url = Host.context().getString(R.string.remote_track_url);
        assertTrue(app.cache.hasCachedFile(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, app.cache.getCacheItem(url).state);
        assertEquals(List.of(13, 14, 19, 18), cacheActions(2)); // cancel, play and delete the downloaded file
    }

    /** The groups of a row's cache and playback actions (11 to 19), in menu order. */
    private List<Integer> cacheActions(int row) {
        ContextMenuBuilder menu = Host.contextMenu(screen, row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Groups below 11, such as 1 and 6 used above, are left out so only cache and playback
            // actions are compared.
            if (menu.getItem(i).getGroupId() >= 11) groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void previousAndNextWithNoPlaylistSayThereIsNone() throws Exception {
        // The shared current playlist is cleared first, so no playlist from an earlier test is in
        // place.
        Audio600830_PlaylistManager.setCurrentPlaylist(null);
        screen = Robolectric.buildActivity(Audio600830.class).create().get(); // its playlist not loaded yet
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        assertFalse(app.audio.isPlaying());
    }
}
