/*
 * Drives a bound AudioService under Robolectric, with a receiver that records its state,
 * now-playing and error broadcasts. setUp clears the shared local broadcast manager, makes every
 * MediaPlayer source report 1000 ms, reaches the service instance through its binder and builds
 * the Audio600830 playlist from resource arrays. Each test hands that playlist to the service and
 * sends commands through onStartCommand, idling the main looper so queued callbacks and broadcasts
 * land before any assertion reads them. playToEnd moves the clock past one track so that
 * completion and the repeat mode take effect.
 */
package com.melrilia.chimbalaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** AudioService as Android starts and binds it; MediaPlayer knows every track as one second long. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * One constant serves both to register the receiver and to pick state broadcasts out of
     * everything recorded.
     */
    private static final String STATE = AudioService.BROADCAST_STATE_CHANGED;

    private AudioService service;
    private Playlist playlist;
    private Host.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // This must run before the receiver is registered at the end of setUp; otherwise receivers
        // left by earlier tests would still be attached to the same singleton.
        Host.reset();
        // MediaInfo takes a duration and a preparation delay, so each track lasts 1000 ms and
        // prepares at once; the duration assertion in the first test reads this value back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent bind = new Intent("com.melrilia.chimbalaapps.apv.audio.action.START", null, Host.context(), AudioService.class);
        // The binder returned for the START intent is cast to LocalBinder, and its service
        // reference gives the running instance, so tests call its methods directly.
        service = (AudioService) ((LocalBinder) Robolectric.buildService(AudioService.class).create().get().onBind(bind)).service.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Host.context());
        expander.path = "Audio600830/playlist_5";
        playlist = expander.addTracks(Host.context(),
                R.array.Audio600830_track_files, R.array.Audio600830_track_titles,
                R.array.Audio600830_track_descriptions, R.array.Audio600830_track_types).build();
        // Only these three actions are recorded, so index 0 of the recorded list is the first of
        // them that the service sends.
        broadcasts = new Host.Broadcasts(STATE, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_ERROR);
    }

    /**
     * A track index of -1 is passed for commands that take no track, such as pause, next and stop.
     */
    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex), 0, 1);
        Host.idle();
    }

    /**
     * Scans every recorded intent and keeps the state extra of the last state broadcast, skipping
     * now-playing and error intents; it returns null if no state has been sent.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts.received) {
            if (STATE.equals(intent.getAction())) state = intent.getStringExtra(AudioService.EXTRA_STATE);
        }
        return state;
    }

    /**
     * 1100 ms is past one 1000 ms track but short of two, so exactly one completion fires per
     * call.
     */
    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playPreparesThenPlaysAndTellsTheTitle() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);

        // The state goes to Preparing before the title of track 1 is announced, and only after
        // that does it reach Playing.
        assertEquals("Preparing", broadcasts.received.get(0).getStringExtra(AudioService.EXTRA_STATE));
        assertEquals("Evening", broadcasts.received.get(1).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals("Playing", lastState());
        assertEquals("Evening", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    }

    @Test
    public void pausePlayStopNextAndPrevious() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        // Play after a pause resumes the same track; the index stays 0 and does not move to the
        // track index sent with the command.
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals("Evening", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals("Morning", service.getNowPlayingText());
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Under the default repeat mode, the end of track 0 moves on to track 1 and keeps playing.
        playToEnd();
        assertEquals(1, playlist.getCurrentIndex()); // on to the next track
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        // Index 3 is the last of four tracks, so ALL_TRACKS wraps to index 0 and OFF ends in
        // Stopped.
        send(service.getPlayAction(), 3); // the last track
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getPlayAction(), 3);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playToEnd();
        assertEquals("Stopped", lastState());
    }

    @Test
    public void aTrackThatFailsToPrepareGivesAnError() {
        // Preparing this URI now throws, so playing index 2 fails instead of reaching Playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("unreachable"));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);

        assertEquals("Stopped", lastState());
        // The error broadcast comes after the Stopped state, and its message names the track's
        // title.
        assertEquals(AudioService.BROADCAST_ERROR, broadcasts.last().getAction());
        assertEquals("Unable to play Harbour", broadcasts.last().getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void playForAnotherPlaylistPlaysItOnceItsManagerHasLoadedIt() throws Exception {
        // The manager's load reads this file, so it has to exist before the play command is sent.
        new Playlist.PlaylistLoader(playlist).save(Host.context(), "Audio600830_playlist.json");
        Intent load = Audio600830_PlaylistManager.getLoadIntent(Host.context(), "Audio600830_playlist.json");
        // The service was never given a playlist, so a play for this playlist id cannot start; it
        // fires the pending load intent, which Robolectric records as a started service.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(Host.context(), 7, load, 0)), 0, 1);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Audio600830_PlaylistManager.ACTION_LOAD_PLAYLIST, started.getAction());
        // The load runs on a new manager instance; once it finishes, the service holds the same
        // playlist and plays index 1, so the title is Evening and the state is Playing.
        Host.handle(Audio600830_PlaylistManager.class, started);

        assertTrue(service.getPlaylist().isSameAs(playlist));
        assertEquals(Arrays.asList("Evening", "Playing"), Arrays.asList(service.getNowPlayingText(), lastState()));
    }
}
