/*
 * Holds one Playlist and at most one MediaPlayer, and plays each track from assets, from a file
 * the audio cache holds, or straight from its URI. Progress goes out as local broadcasts of state,
 * track, now-playing text and errors. Commands arrive as started intents. When a PLAY names a
 * playlist the service doesn't hold, it sends that playlist's load PendingIntent and waits for
 * onPlaylistLoaded to hand the list over. play() releases the previous player before making a new
 * one, and setState keeps the playlist's playerState and the foreground notification in step with
 * the player.
 */
package com.melrilia.chimbalaapps.apv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist's tracks with MediaPlayer. The screens bind it (START) and drive it
 * with started intents; it reports through LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from setDataSource until onPrepared; Stopped also follows an error or the
     * end of the list.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.melrilia.chimbalaapps.apv.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * A PendingIntent fired to have a manager load the playlist that a PLAY names when the service
     * holds another.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    /**
     * Carries PlaybackState.name(), which receivers can turn back with valueOf.
     */
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Created in onCreate on Android O and later, for the playback notification.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /** The audio cache that the screens select, holding downloaded tracks. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, reached by the PlaylistManagers' static hooks. */
    private static volatile AudioService instance;

    /** Start offset in ms for the next track prepared; 0 for none. */
    public int resumePosition;

    /**
     * The static hooks post here, so the playlist hand-over runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * When true, play() starts a track at the position saved for it in the audio cache;
     * setRestorePosition turns this off.
     */
    private boolean restorePosition = true;
    /**
     * Set in play(): false for assets and cached files, true when the player reads the URI itself.
     */
    private boolean streaming;
    /**
     * -1 means no seek is queued; any value of 0 or more is what getCurrentPosition reports while
     * preparing.
     */
    private int pendingSeek = -1;
    private String nowPlayingText = "";
    /** The track last handed to the player: a PLAY for another track chooses a new one. */
    private AudioItem playedItem;
    /** The playlist id and track of a PLAY that waits for its playlist to be loaded. */
    private String awaitedPlaylistId;
    /**
     * Passed to choose and play as it came, including -1 for a PLAY with no index, which
     * onPlayIntent would have turned into the current index.
     */
    private int awaitedTrackIndex;

    /** A manager loaded a playlist: the service takes it if it holds or waits for the same one. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local so the posted task keeps this service even if onDestroy clears
        // instance meanwhile.
        final AudioService service = instance;
        if (service == null || loaded == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.playlistLoaded(loaded);
            }
        });
    }

    /** A manager expanded a playlist: the service takes the expanded one if it holds the same. */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service == null || expanded == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The held playlist may be null here; setPlaylist keeps the current track by
                // finding its item in the expanded list.
                if (expanded.isSameAs(service.playlist)) service.setPlaylist(expanded);
            }
        });
    }

    private void playlistLoaded(Playlist loaded) {
        // A PLAY waiting for this list comes first: the list replaces the held one, which stops
        // playback of a different list, and the awaited track starts.
        if (loaded.id.equals(awaitedPlaylistId)) {
            awaitedPlaylistId = null;
            setPlaylist(loaded);
            choose(awaitedTrackIndex);
            play(awaitedTrackIndex);
        } else if (playlist == null || (loaded.isSameAs(playlist) && state == PlaybackState.Stopped)) {
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only while it still refers to this service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent does nothing; START_NOT_STICKY keeps the system from
        // recreating the service just to redeliver one.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // No track is played when next() returns false.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous() returns nothing, so the current index is played again even when it
                // didn't change.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null playlistId stands for the held playlist; only a different id starts the
        // load-and-wait path.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not the playlist held: have its manager load it, and play once it is handed over.
            awaitedPlaylistId = playlistId;
            awaitedTrackIndex = index;
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                // With no load intent, the PLAY waits until a manager loads that list on its own.
                if (load != null) load.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent ends the wait, and this PLAY is dropped.
                awaitedPlaylistId = null;
            }
        } else if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
            resume();
        } else if (playlist != null) {
            choose(index);
            // With no index the current track starts over, or the first one when the current index
            // is below 0: -1 becomes 0.
            play(index == -1 ? Math.max(playlist.getCurrentIndex(), 0) : index);
        }
    }

    /** A PLAY chose another track than the one played: with shuffle on, a new play order starts from it. */
    private void choose(int index) {
        // Acts only in SHUFFLE mode, for a valid index whose item differs from playedItem;
        // replaying the same track keeps the current order.
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.isValidIndex(index)
                && !AudioItem.areSame(playlist.getItem(index), playedItem)) {
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
    }

    /** Prepares and plays track index of the playlist. */
    private void play(int index) {
        // Releasing first means an invalid index or a failure leaves no old player running.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Remembered so that choose() can tell a new pick from the track the player already has.
        playedItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // The position comes from the map registered under CACHE_FILE; with no map, or with
        // restore turned off, it is 0.
        int savedPosition = (restorePosition && cache != null) ? cache.getItem(item.uri).position : 0;
        // An explicit resumePosition wins and is used only once. With resumePosition 0 and 42000
        // saved, the player seeks to 42000 ms when prepared; with both 0 the result is -1 and no
        // seek.
        pendingSeek = resumePosition > 0 ? resumePosition : (savedPosition > 0 ? savedPosition : -1);
        resumePosition = 0;
        nowPlayingText = item.title;
        try {
            if (item.isAsset()) {
                // Asset tracks are found under the playlist's folder; the descriptor is closed
                // once setDataSource has taken it.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else if (cache != null && cache.hasFile(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
                player.setDataSource(cache.getFilePath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // State and track broadcasts go out before prepareAsync, so screens show the new track
            // while it buffers.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Unable to play " + item.uri, e);
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only a positive seek is applied, since 0 is already the start.
        if (pendingSeek > 0) mp.seekTo(pendingSeek);
        pendingSeek = -1;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // next() with END_OF_TRACK picks the following track; when it returns false, playback
        // stops and the notification goes.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        fail();
        return true;
    }

    private void fail() {
        // The title is read before the player is released, to go into the error message.
        String title = nowPlayingText;
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title)));
    }

    private void pause() {
        // Ignored unless playing, so a PAUSE that arrives while preparing is dropped.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Reached only from onPlayIntent in the Paused state, which pause() enters only while a
        // player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        // Playing puts the service in the foreground and Stopped takes it out; Preparing and
        // Paused leave the notification as it is.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        // This service always sends 0 as the player type.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        try {
            // The playlist's owner screen opens from the notification.
            Intent open = new Intent(this, Class.forName(playlist.name));
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (ClassNotFoundException | NullPointerException e) {
            // No owner screen to open.
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist; playback stops when it is another list. */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) return;
        // A different list, or null, stops playback. The same list as a new object keeps playing,
        // and its current index is set to where the held current item sits in it.
        if (newPlaylist == null || !newPlaylist.isSameAs(playlist)) {
            if (state != PlaybackState.Stopped) stop();
        } else {
            newPlaylist.setCurrentIndex(newPlaylist.indexOf(playlist.getCurrentItem()));
        }
        playlist = newPlaylist;
        // The new list gets the player's current state at once.
        if (playlist != null) playlist.playerState = state;
    }

    public void setRestorePosition(boolean restore) {
        restorePosition = restore;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean hasTrack() {
        return player != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from a file here. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Position in ms, the pending seek while preparing; -1 when unknown. */
    public int getCurrentPosition() {
        // Returns pendingSeek whenever a seek is queued or the player is preparing, so a seek
        // queued while stopped reads back as well: seekTo(5000) when stopped gives 5000.
        if (pendingSeek >= 0 || state == PlaybackState.Preparing) return pendingSeek;
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms; -1 unless playing or paused. */
    public int getDuration() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        } else {
            // A seek queued while preparing is applied in onPrepared; play() recomputes
            // pendingSeek from resumePosition and the cache, so a value set before play() is
            // replaced.
            pendingSeek = millis;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist this reports OFF, and setRepeatMode changes nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
