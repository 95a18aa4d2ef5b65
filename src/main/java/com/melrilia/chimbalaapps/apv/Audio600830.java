/*
 * Shows a playlist in a RecyclerView with a playback control bar. Playback runs through a bound
 * audio service, download and cache state through a bound cache service, and loading, expanding
 * and saving of the list through a playlist manager service. onStart binds both services and
 * registers local broadcast receivers for the audio service, the playlist manager and the ringtone
 * service; onStop saves an expandable list, cancels the cache sync, unbinds and unregisters. A
 * list is either built directly from resource arrays or requested from the manager, whose result
 * arrives by broadcast and is reconciled with the list the service already holds before the
 * adapter shows it. Shuffle and repeat modes are stored in shared preferences and applied to both
 * the local and the service list, while context menu actions set sounds, share, show track details
 * in managed dialogs and manage cached downloads.
 */
package com.melrilia.chimbalaapps.apv;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrilia.chimbalaapps.apv.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Activity used to display the playlist and playback controls for the Audio app.
 */
public class Audio600830 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the indeterminate progress shown while a track's details are
     * fetched, and DIALOG_TRACK_INFO replaces it with the result once showTrackInfo runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume or drop the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu group ids: onCreateItemContextMenu stores the action in the group id and the
     * playlist position in the item id. The three sound values are also passed as the runtime
     * permission request code, which lets onRequestPermissionsResult map a result back to the
     * ringtone, notification or alarm case.
     */
    private static final int CONTEXTMENU_REQUEST_RINGTONE = 1;
    private static final int CONTEXTMENU_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTMENU_REQUEST_ALARM_SOUND = 3;
    private static final int CONTEXTMENU_REQUEST_SHARE = 4;
    private static final int CONTEXTMENU_REQUEST_TRACK_INFO = 6;

    /**
     * Group ids for the cache and playback entries. They share one switch in onContextItemSelected
     * with the constants above, so every value in both sets must stay distinct.
     */
    private static final int MENUITEMID_CONTEXTMENU_CACHE = 11;
    private static final int MENUITEMID_CONTEXTMENU_DOWNLOAD = 12;
    private static final int MENUITEMID_CONTEXTMENU_CANCEL = 13;
    private static final int MENUITEMID_CONTEXTMENU_PLAY_CACHE = 14;
    private static final int MENUITEMID_CONTEXTMENU_PLAY_STREAM = 15;
    private static final int MENUITEMID_CONTEXTMENU_PAUSE = 16;
    private static final int MENUITEMID_CONTEXTMENU_STOP = 17;
    private static final int MENUITEMID_CONTEXTMENU_CLEAR_SAVED_POSITION = 18;
    private static final int MENUITEMID_CONTEXTMENU_DELETE_CACHE = 19;

    /**
     * FILE_PLAYLIST is the file name handed to the playlist manager for load, save and expand
     * requests. FILE_CACHE names this activity's own cache file, which is merged and deleted as
     * soon as the cache service connects.
     */
    private static final String FILE_PLAYLIST = "Audio600830_playlist.json";
    private static final String FILE_CACHE = "Audio600830_cache.dat";

    /**
     * Actions matched by AudioServiceReceiver. The receiver is registered with
     * LocalBroadcastManager, so only in-process broadcasts carrying exactly these strings reach
     * it.
     */
    private static final String BROADCAST_AUDIO_SERVICE_STATE_CHANGED =
            "com.melrilia.chimbalaapps.apv.broadcast.STATE_CHANGED";
    private static final String BROADCAST_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED =
            "com.melrilia.chimbalaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_AUDIO_SERVICE_POSITION_CHANGED =
            "com.melrilia.chimbalaapps.apv.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_AUDIO_SERVICE_TRACK_CHANGED =
            "com.melrilia.chimbalaapps.apv.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_AUDIO_SERVICE_ERROR =
            "com.melrilia.chimbalaapps.apv.broadcast.ERROR";

    /**
     * Results of playlist manager requests, handled by PlaylistManagerReceiver. A load either
     * delivers a playlist or reports that none was loaded, an expansion delivers a rebuilt
     * playlist, and an error carries a PlaylistStatus name.
     */
    private static final String BROADCAST_AUDIO_PLAYLIST_LOADED =
            "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_AUDIO_PLAYLIST_NOT_LOADED =
            "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_AUDIO_PLAYLIST_SAVED =
            "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_AUDIO_PLAYLIST_EXPANDED =
            "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_AUDIO_PLAYLIST_ERROR =
            "com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.broadcast.ERROR";

    /**
     * Outcome actions of the ringtone service; the receiver for them is registered only while the
     * activity is started.
     */
    private static final String BROADCAST_RINGTONE_SET =
            "com.melrilia.chimbalaapps.apv.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR =
            "com.melrilia.chimbalaapps.apv.SetRingtoneService.ERROR";

    /**
     * Extra keys put on intents sent to the audio and cache services; the track index travels with
     * every play request.
     */
    private static final String EXTRA_TRACK_INDEX = "com.melrilia.chimbalaapps.apv.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.melrilia.chimbalaapps.apv.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.melrilia.chimbalaapps.apv.extra.FROM_URI";

    private static boolean firstRun = true;

    /**
     * One checker shared by all instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;

    private String statusText;

    /**
     * Last toolbar color reported by onToolbarSwatchReady, which also paints the control bar with
     * it.
     */
    private int toolbarColor;

    /**
     * The list shown by the adapter. When the service already holds a playlist that isSameAs this
     * one, this field is pointed at the service's instance, so index and mode changes made here
     * are seen by the service as well.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when the audio service connects and cleared in onDestroy. Every use checks it for null
     * because UI callbacks can run before the connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connecting until onStop or a disconnect; startCacheSync needs
     * both this and serviceConnected.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheApi audioHelper;
    /**
     * The running cache reconciliation, if any. startCacheSync starts one only while this is null,
     * and onStop cancels and clears it, so at most one runs per started period.
     */
    private CacheSyncTask cacheSyncTask;

    // UI:
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Content of the track info dialog: filled by showTrackInfo, written to the saved state, read
     * back in onCreate, and rendered section by section in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set from the context menu, read by
     * onPrepareDialog to start the fetch, saved as a parcelable so a recreated activity fetches
     * again, and cleared when the result is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task; it is cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    InfoLoadTask infoTask;
    /**
     * Compared with a live stream's URI before fetching: when they are equal, or the URI is null,
     * no fetch starts and an empty result is shown at once. It is volatile so a write from another
     * thread is seen by the UI thread, and it survives recreation through the saved state.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is loaded and expanded through the playlist manager rather than built
     * directly from the resource arrays. In that case onStop saves it and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit track was requested, track 0 is played once both a playlist and the
     * service are available; each path that can autoplay clears it.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null before the menu is built or when the refresh action was removed.
     * startRefreshAnimation falls back to startProgressOnReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner asked for before the menu item existed, so onCreateOptionsMenu
     * can start it; it is also saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Keeps the refresh action in the options menu; it is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be shown. A saved true value also makes
     * onCreate load the playlist with a max age of zero.
     */
    boolean showingTrackInfo;

    /**
     * Theme id, fetched once in onCreate and used to name the app in fallback share text.
     */
    int themeId = -1;

    /**
     * The sound request waiting on a permission round trip: the type is one of the three sound
     * group ids and the index a playlist position, with -1 meaning none. Both are set before any
     * dialog or settings screen opens and reset once the request runs or is refused.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the visible one instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * ARGB control colors. The defaults are white with alpha 0xdf (223 of 255) until
     * applyThemeColors derives the real values from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * bindPending marks a bind that was requested but has not yet connected. It keeps onStart from
     * binding twice and tells onStop that unbindService is needed even before onServiceConnected
     * has run.
     */
    private boolean serviceConnected = false;
    private boolean bindPending = false;

    /**
     * Switches for the context menu and share actions; each sound entry is offered, and acted on,
     * only while its switch is on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Visibility that the blink timer applies on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the main thread with the activity, so everything posted to it, including the
     * dialog work in showTrackInfo, runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is played
     * once a playlist and the service are both available, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Called on the main thread when a bind from onStart or playTrack completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the app's LocalBinder; the service it yields is checked against null
            // before the playlist work below.
            audioService = (AudioService) ((LocalBinder) service).service.get();
            serviceConnected = true;

            // Refreshing the controls first makes the seek bar and title match whatever the
            // service is already doing.
            updateControls();

            // Paused playback of this list resumes the blinking time, for example after the
            // activity was recreated while paused.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Connect the playlist to the service:
            if ((playlist != null) && (audioService != null)) {
                // The service may still hold a playlist from an earlier screen or session.
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service's non-empty list is the same list, its instance is adopted
                    // so both sides share one current index and state, and the adapter is pointed
                    // at it too. A non-empty service list that is a different list is left alone,
                    // so that list keeps playing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);

                        // Give the adapter the new playlist object:
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is replaced by this one, with no resume
                    // position restored.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                }

                // Now that we're connected, auto play the track if needed:
                if (autoPlayTrack >= 0) {
                    // An explicit track from the intent wins over autoPlayPending. Both are
                    // cleared afterwards so a later reconnection does not replay the track.
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // The icons are updated after the playlist adoption, since resolveShuffleMode and
            // resolveRepeatMode can fall back to the playlist's values.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
            // Whichever of the two service connections completes second satisfies startCacheSync's
            // condition and starts the sync.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset here; audioService keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio service; the flag lets startCacheSync and onStop
            // see that the binding exists.
            cacheService = (AudioCacheService) ((LocalBinder) service).service.get();
            cacheServiceBound = true;

            // The shared cache file is selected before this activity's older file is passed to
            // mergeAndDelete.
            cacheService.setCurrentFile("audio_cache.dat");

            // Merge and delete the previous cache file for this activity:
            cacheService.mergeAndDelete(FILE_CACHE);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the bound flag stops startCacheSync from starting a new sync and tells
            // onStop that no unbind is needed.
            cacheServiceBound = false;
            audioHelper = null;
        }
    };

    // Blinks the current time while playback is paused.
    private RepeatingRunner blinkTimer = new RepeatingRunner(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time between visible and invisible; nothing happens
            // while the view has not been looked up. stopBlinking restores it to visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second. It reschedules itself only while the service is
     * playing, so a pause or stop ends the loop after one more run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Posted runs can outlive the service reference, which onDestroy sets to null.
            if (audioService == null) return;

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();

                // A position of -1 means the service has none to report; the bar is given that
                // value and the label shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Broadcast receiver for receiving status updates from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless this activity's playlist is the one the service
            // plays, so playback started from another list never changes this screen.
            if (!isPlayingThisPlaylist()) return;

            if (BROADCAST_AUDIO_SERVICE_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.STATE");

                // The state extra must name a PlaybackState constant; valueOf throws on any other
                // name and on null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // A new track is loading: show its text, switch to the pause button, stop
                        // blinking and reset the position to zero.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Make sure the seek bar has been retrieved:
                        if (seekBar == null) {
                            // onStop clears seekBar, so it may need to be looked up again here.
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked unless it already shows the no-track text, which is
                        // kept. Only setTrackTitle writes statusText.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn so the list reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if (BROADCAST_AUDIO_SERVICE_POSITION_CHANGED.equals(action)) {
                // A missing position extra counts as zero.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melrilia.chimbalaapps.apv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if (BROADCAST_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String newTitle = intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows the no-track string. Otherwise, while the service is
                // stopped and the current title is not the no-track text, the new text is dropped:
                // with title "Song A", the service stopped, and new text "Song B", the title
                // becomes blank.
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                }
                else {
                    // If playback has stopped, clear the status text.
                    if ((audioService != null) && (audioService.getState()
                            == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    }
                }

                setTrackTitle(newTitle);
            }
            else if (BROADCAST_AUDIO_SERVICE_TRACK_CHANGED.equals(action)) {
            }
            else if (BROADCAST_AUDIO_SERVICE_ERROR.equals(action)) {
                // The error replaces the title. Because statusText now differs from the no-track
                // text, updateControls will not overwrite it while the title view is held.
                String error = intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_AUDIO_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. The new list is handed to the service below only if the
                // service had none or was playing this list.
                boolean updateServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Preserve the current savable state:
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // The modes are read before the replacement because resolveRepeatMode and
                // resolveShuffleMode can fall back to the current playlist. They are then copied
                // onto the new list so the user's choice survives a reload.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // The manager publishes its result through a static current playlist rather than
                // in the broadcast itself.
                Playlist newPlaylist = Audio600830_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new list is reconciled with the service before the adapter gets it, so
                    // any current index taken over from the service is already set when the list
                    // is shown.
                    syncServicePlaylist(playlist);

                    // Set up the adapter:
                    refreshPlaylistAdapter();

                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // Save the loaded playlist, so that the extension values are updated:
                    savePlaylist();

                    // Now update the service playlist:
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Controls and blinking are refreshed only for a load; the expansion branch
                    // below leaves them as they are.
                    updateControls();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if (BROADCAST_AUDIO_PLAYLIST_NOT_LOADED.equals(action)) {
                // Expand the playlist from scratch:
                expandPlaylist();
            }
            else if (BROADCAST_AUDIO_PLAYLIST_EXPANDED.equals(action)) {
                // Same sequence as a load, minus the save, since expandPlaylist already asks the
                // manager to save after expanding.
                boolean updateServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Preserve the current savable state:
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio600830_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Set up the adapter:
                    refreshPlaylistAdapter();

                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops whether or not an expanded list arrived.
                stopRefreshAnimation();
            }
            else if (BROADCAST_AUDIO_PLAYLIST_SAVED.equals(action)) {
            }
            else if (BROADCAST_AUDIO_PLAYLIST_ERROR.equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
                // stopping the spinner that expandPlaylist started.
                String status = intent.getStringExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_RINGTONE_SET.equals(action)) {

            }
            else if (BROADCAST_RINGTONE_ERROR.equals(action)) {

            }
        }
    }

    // Called by the adapter when an item is selected in the list.
    @Override
    public final void onListItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;

        // Start playing the track:
        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    // Called when an item in the list is long-clicked.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position gets no entries at all, so nothing can be chosen for it.
        if ((playlist == null) || !playlist.isValidIndex(position)) return;

        // Set the menu header:
        AudioItem item = playlist.getItem(position);

        // The track info entry needs a real item; without one only a generic header is set.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXTMENU_REQUEST_TRACK_INFO, position,
                    0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add menu options for setting this item as the current ringtone, notification sound, and/or alarm:
        if (ringtoneEnabled && hasTelephony()) {
            // hasTelephony also returns true when no TelephonyManager is available, so the
            // ringtone entry is hidden only on devices that report PHONE_TYPE_NONE.
            menu.add(CONTEXTMENU_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(CONTEXTMENU_REQUEST_NOTIFICATION_SOUND, position,
                    0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXTMENU_REQUEST_ALARM_SOUND, position,
                    0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXTMENU_REQUEST_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        // The cache and playback actions, for the items that their handlers take; the downloaded
        // file's entries only when it is in the cache, the others only when it is not:
        boolean cached = (item != null) && (cacheService != null) && cacheService.hasCachedFile(item.uri);
        if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
            if (!cached) {
                menu.add(MENUITEMID_CONTEXTMENU_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENUITEMID_CONTEXTMENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            if (cacheService != null) {
                menu.add(MENUITEMID_CONTEXTMENU_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (cached) {
                menu.add(MENUITEMID_CONTEXTMENU_PLAY_CACHE, position, 0, R.string.audio_context_menu_play_cached);
                menu.add(MENUITEMID_CONTEXTMENU_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
        // The stream entry covers any non-asset item that is not in the cache, live streams
        // included.
        if ((item != null) && !item.isAsset() && !cached) {
            menu.add(MENUITEMID_CONTEXTMENU_PLAY_STREAM, position, 0, R.string.audio_context_menu_play_stream);
        }
        // Pause and stop are offered only on the row the service is currently playing from this
        // list.
        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
            menu.add(MENUITEMID_CONTEXTMENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(MENUITEMID_CONTEXTMENU_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Clearing a saved position only needs the audio service; onContextItemSelected decides
        // whether a seek is done as well.
        if (audioService != null) {
            menu.add(MENUITEMID_CONTEXTMENU_CLEAR_SAVED_POSITION, position, 0, R.string.audio_context_menu_clear_saved_position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingItemIndex != -1)) {
                    runWithStoragePermission(pendingType, pendingItemIndex);
                }
            }
            else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }

        // The base class is called in every case so other request codes still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Back button
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Called when one of the onscreen buttons is clicked.
    @Override
    public void onClick(View view) {
        if (view == null) return;

        final int id = view.getId();

        // Play hands this playlist to the service, replacing whatever it held, and starts at the
        // playlist's current index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX,
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));

                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getEventAction();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When this list is the one playing, the service moves to the previous track.
            // Otherwise only the local current index moves and the list redraws, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Mirrors the previous button: the service skips when it plays this list, otherwise
            // only the local index advances, with MANUAL as the reason.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE, and any other mode switches back to SEQUENTIAL, with
            // a toast naming the new state.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each press moves repeat one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
            // toasting the new mode.
            Playlist.RepeatMode repeatMode = resolveRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem mItem) {
        // The item id is the playlist position. Only -1 is treated as not belonging to this menu
        // and is passed to the base class.
        int clickedItem = mItem.getItemId();
        boolean handled = (clickedItem != -1);

        if (handled) {
            int groupID = mItem.getGroupId();

            // The group id selects the action, and the item id is the playlist position stored by
            // onCreateItemContextMenu.
            switch (groupID) {
                // Sound requests pass two gates in turn. The first is the write-settings
                // permission, granted on the system screen if missing; the second is the storage
                // permission in runWithStoragePermission, which finally calls setSoundFromItem.
                case CONTEXTMENU_REQUEST_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(CONTEXTMENU_REQUEST_RINGTONE, clickedItem);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXTMENU_REQUEST_RINGTONE, clickedItem);
                        }
                    }
                    break;

                case CONTEXTMENU_REQUEST_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(CONTEXTMENU_REQUEST_NOTIFICATION_SOUND, clickedItem);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXTMENU_REQUEST_NOTIFICATION_SOUND, clickedItem);
                        }
                    }
                    break;

                case CONTEXTMENU_REQUEST_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(CONTEXTMENU_REQUEST_ALARM_SOUND, clickedItem);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXTMENU_REQUEST_ALARM_SOUND, clickedItem);
                        }
                    }
                    break;

                case CONTEXTMENU_REQUEST_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(clickedItem);

                            if (item != null) {
                                // An item whose text formats to nothing is shared as the
                                // listening-to message with the app's name.
                                String shareText = formatNowPlayingText(item);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case CONTEXTMENU_REQUEST_TRACK_INFO:
                    // Get the track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(clickedItem);

                        if (item != null) {
                            // The fetch itself starts in onPrepareDialog, which reads pendingItem
                            // when the progress dialog is shown.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENUITEMID_CONTEXTMENU_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(clickedItem);

                        if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodeGenerator. PendingIntents whose intents differ only in
                            // extras count as the same one, and with flags 0 the existing one
                            // would be returned with its old extras.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            // Intent used to start playback once the download has completed:
                            Intent playIntent = new Intent("com.melrilia.chimbalaapps.apv.audio.action.PLAY",
                                    null, this, AudioService.class);
                            // The play request carries what is needed to start this track after
                            // the download: its index, the playlist id, the manager prefix, the
                            // title when present, and a pending load request for this activity's
                            // playlist file.
                            playIntent.putExtra(EXTRA_TRACK_INDEX, clickedItem);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio600830_PlaylistManager.getPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio600830_PlaylistManager.getLoadIntent(this, FILE_PLAYLIST);
                            playIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent starts the service with the same autoplay intent attached.
                            if (service != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, service);
                                }
                                else {
                                    Intent intent = new Intent("com.melrilia.chimbalaapps.apv.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra(EXTRA_FROM_URI, item.uri);
                                    intent.putExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY", true);
                                    intent.putExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY_INTENT", service);

                                    startService(intent);
                                }

                                getEventAction();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENUITEMID_CONTEXTMENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(clickedItem);

                        if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                            // A plain download without autoplay, sent through the bound service
                            // when there is one and by a DOWNLOAD intent otherwise.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.melrilia.chimbalaapps.apv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(EXTRA_FROM_URI, item.uri);
                                intent.putExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            else {
                                cacheService.downloadFile(item.uri);
                            }
                        }
                    }
                    break;

                case MENUITEMID_CONTEXTMENU_CANCEL:
                    // Cancelling needs the bound service; without it the choice does nothing.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(clickedItem);

                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case MENUITEMID_CONTEXTMENU_PLAY_CACHE:
                // Both entries start the track through playTrack in the same way.
                case MENUITEMID_CONTEXTMENU_PLAY_STREAM:
                    // Start playing the track:
                    playTrack(clickedItem);

                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;

                case MENUITEMID_CONTEXTMENU_PAUSE:
                    // Checked again because playback may have moved on since the menu opened. The
                    // saved resume position is cleared before pausing.
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(clickedItem)) {
                        // Clear the saved resume position:
                        audioService.resumePosition = 0;

                        audioService.setRestorePosition(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case MENUITEMID_CONTEXTMENU_STOP:
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(clickedItem)) {
                        // Clear the saved resume position:
                        audioService.resumePosition = 0;

                        audioService.setRestorePosition(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case MENUITEMID_CONTEXTMENU_CLEAR_SAVED_POSITION:
                    // When this row is the service's current track, the service also seeks to 0.
                    // Otherwise only the cache's stored progress is reset, which needs the cache
                    // service. The list redraws only if one of these ran.
                    if ((audioService != null) && (playlist != null)) {
                        boolean success = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedItem)) {
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(clickedItem), 0);
                            }

                            success = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(clickedItem), 0);
                            success = true;
                        }

                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case MENUITEMID_CONTEXTMENU_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(clickedItem);

                        if (item != null) {
                            // Deletion goes through the bound service or, when it is unbound,
                            // through a DELETE intent that starts it.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.melrilia.chimbalaapps.apv.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(EXTRA_FROM_URI, item.uri);

                                startService(intent);
                            }
                            else {
                                cacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Groups this activity does not own go to the base class.
                    handled = super.onContextItemSelected(mItem);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(mItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Must be set before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio600830_activity_title);

        // Instantiate the controls container view stub, so that we can get references to its children
        ViewStub controlsStub = findViewById(R.id.music_controls);

        if (controlsStub != null) {
            // The stub is inflated with the controls layout. NO_ID keeps the root's own id from
            // that layout, which onToolbarSwatchReady later looks up.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View viewControls = controlsStub.inflate();

            if (viewControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Get references to the controls:
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The recycler is expected in the layout; several methods use it without a null check.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean gotTrackInfo = false;

        // These keys must match the ones written in onSaveInstanceState.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");

            pendingItem = savedState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was in progress when the state was
            // saved.
            if (pendingItem != null) gotTrackInfo = true;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");

            // The title is restored before the services connect, so an error message survives
            // recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // Retrieve the playlist
        if (!Audio600830_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable list is loaded from its saved file; any other
            // list is built right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio600830_track_types,
                    R.array.Audio600830_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;

                // The max age is zero when a track info dialog was showing or loading, and one day
                // (86,400,000 ms) otherwise.
                if (showingTrackInfo || gotTrackInfo) {
                    maxAge = 0;
                }
                else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(maxAge);
            }
            else {
                // Expand synchronously:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Synchronous build: the tracks come from the four resource arrays and the modes
                // from resolveShuffleMode and resolveRepeatMode.
                expander.path = "Audio600830/playlist_5";
                expander = expander.addTracks(this,
                        R.array.Audio600830_track_files,
                        R.array.Audio600830_track_titles,
                        R.array.Audio600830_track_descriptions,
                        R.array.Audio600830_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.ownerClass = getClass().getName();

                playlist = expander.build();

                // Set up the adapter:
                refreshPlaylistAdapter();
            }
        }
        else {
            // If this is the first time the activity has been started,
            // check the playlist to see if it's expandable:
            if (savedState == null) {
                // While the manager is busy, its result arrives later through
                // PlaylistManagerReceiver. On a fresh start the expandable flag is worked out
                // here; otherwise it was already restored from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio600830_track_types,
                        R.array.Audio600830_track_files);
            }

            // The spinner is shown only while an expansion, not a load, is running.
            if (Audio600830_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume rocker controls music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Handle in-content ads:
        final LinearLayout contentAdLayout =
                findViewById(R.id.contentAdLayout);

        AdLoader.loadContentAd(this, contentAdLayout);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            // Current rotation of the default display.
            lastRotation = defaultDisplay.getRotation();
        }

        // Passing -1 asks applyThemeColors to derive the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later state save does
                                // not restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // showDialog builds and prepares a fresh one. Nothing happens if no task
                        // is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is always shown in the action bar with its icon; otherwise
        // it is removed.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action stays only when needed. A spinner asked for before the menu existed
        // is started now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressOnReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout =
                findViewById(R.id.contentAdLayout);

        // The content ad is loaded again into the same layout used in onCreate.
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch and drops the pending item and the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list;
                // refreshPlaylistAdapter restores it afterwards.
                saveScrollPosition();

                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // Scrolls only when the service is playing this list and the list has a current
                // index.
                if (isPlayingThisPlaylist() && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle entries, so the base class also receives
                // them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat entries need a playlist; without one the base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                break;

            case R.id.share:
                String shareText = "";

                // Share prefers what the service is playing: its now-playing text, unless empty or
                // the no-track text, goes into the listening-to message, followed by a space and
                // the item's URI when that is sharable. Without a service track, the local current
                // item is formatted instead, and an empty result falls back to the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();

                    if ((status != null) && (status.length() > 0) &&
                            !status.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, status);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasSharableUri()) {
                        if (shareText.length() > 0) shareText += " ";

                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = formatNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                break;

            default:
                handled = false;
                break;
        }

        // A false handled lets the base class see the item.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are saved each time the activity leaves the
        // foreground.
        saveScrollPosition();

        configRetained = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu checks are re-applied from the resolved modes each time the menu is about to
        // show.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleSubmenu = item.getSubMenu();

            if (shuffleSubmenu != null) {
                item = shuffleSubmenu.findItem(
                        (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubmenu = item.getSubMenu();

            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatEnabled = resolveRepeatMode();

                // Any mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
                int itemID = R.id.repeat_mode_off;

                switch (repeatEnabled) {
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                item = repeatSubmenu.findItem(itemID);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the sound type passed by runWithStoragePermission. A denial, or an
        // empty result as when the request is interrupted, sets nothing.
        switch (requestCode) {
            case CONTEXTMENU_REQUEST_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXTMENU_REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXTMENU_REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed to the base class.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart. A manager status of EXPANDED triggers a
        // new expansion and SAVED a reload with a one-day max age; other statuses leave the list
        // as it is.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio600830_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while it is showing. Otherwise no value is
        // written and onCreate's default of 0 applies.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Lets onCreate restore the title text.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service:
        if (!serviceConnected && !bindPending) {
            // bindPending is set before binding, so a second onStart or a playTrack call does not
            // bind again while the connection is pending.
            bindPending = true;

            Intent intent = new Intent("com.melrilia.chimbalaapps.apv.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The cache service is bound through its own connection; startCacheSync waits for
            // both.
            bindService(new Intent("com.melrilia.chimbalaapps.apv.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up an IntentFilter to handle the various broadcasts sent by the audio service:
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when not already held. onStop unregisters and nulls
            // them, so the next onStart registers fresh ones.
            IntentFilter AudioServiceIntentFilter = new IntentFilter(BROADCAST_AUDIO_SERVICE_STATE_CHANGED);
            AudioServiceIntentFilter.addAction(BROADCAST_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED);
            AudioServiceIntentFilter.addAction(BROADCAST_AUDIO_SERVICE_POSITION_CHANGED);
            AudioServiceIntentFilter.addAction(BROADCAST_AUDIO_SERVICE_TRACK_CHANGED);
            AudioServiceIntentFilter.addAction(BROADCAST_AUDIO_SERVICE_ERROR);

            AudioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, AudioServiceIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter SetRingtoneIntentFilter =
                    new IntentFilter(BROADCAST_RINGTONE_SET);

            SetRingtoneIntentFilter.addAction(BROADCAST_RINGTONE_ERROR);

            SetRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, SetRingtoneIntentFilter);
            }
        }

        // Set up an IntentFilter to handle the various broadcasts sent by the playlist manager:
        if (playlistReceiver == null) {
            IntentFilter PlaylistManagerIntentFilter = new IntentFilter(BROADCAST_AUDIO_PLAYLIST_LOADED);
            PlaylistManagerIntentFilter.addAction(BROADCAST_AUDIO_PLAYLIST_NOT_LOADED);
            PlaylistManagerIntentFilter.addAction(BROADCAST_AUDIO_PLAYLIST_SAVED);
            PlaylistManagerIntentFilter.addAction(BROADCAST_AUDIO_PLAYLIST_EXPANDED);
            PlaylistManagerIntentFilter.addAction(BROADCAST_AUDIO_PLAYLIST_ERROR);

            PlaylistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, PlaylistManagerIntentFilter);
            }
        }

        // Initialize the UI:
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable &&
                !Audio600830_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running sync is cancelled; its loops check isCancelled before each track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens once a bind was asked for. Once unbound, the receivers stop
        // delivering, and the cleared view fields are looked up again on next use.
        if (serviceConnected || bindPending) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // stopBlinking acts only while currentTimeView is held. onStop leaves that field set, so
        // the time is made visible again here.
        stopBlinking();

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // A toolbar color of -1 means none was found, so the bar keeps its background; the text
        // color is applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlLayout = findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio600830_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView titleText = trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                // An empty or missing title shows the no-title string.
                titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = trackInfoView.findViewById(R.id.artist_text);

            // Each section's heading, divider and text are shown together when its value is
            // non-empty and hidden together otherwise. The same pattern repeats for album, year,
            // stream info and description.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the scroll position:
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The kind of fetch depends on the item type.
            final AudioItem item = pendingItem;

            if (item != null) {
                Fetcher.AudioItemListener listener;

                if (item.type.isLiveStream()) {
                    // Live streams are fetched with Fetcher unless the URI matches lastBadHtml or
                    // is null; in that case an empty result is shown without fetching.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;

                        listener = new Audio600830_AudioItemListener(this, item);

                        Fetcher fetcher = new Fetcher(listener);

                        infoTask = fetcher;

                        fetcher.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, FetchResult.empty());
                    }
                }
                else {
                    pendingItem = item;

                    // For other items, a fetched result is shown as it is, and any status report
                    // shows the item with no result.
                    listener = new Fetcher.AudioItemListener() {
                        @Override
                        public void onFetched(FetchResult result) {
                            showTrackInfo(item, result);
                        }

                        @Override
                        public void onStatus(String message, int code) {
                            showTrackInfo(item, null);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);

                        this.infoTask = infoTask;

                        // Use the AssetManager to get an AssetFileDescriptor for the track:
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder: folder "music" and
                            // URI "a.mp3" open "music/a.mp3", while a null or empty folder opens
                            // the URI as given.
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;

                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // On an IOException the task and the pending item are dropped, and the
                            // item is shown with no result through a post to mainHandler.
                            e.printStackTrace();

                            this.infoTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Every remaining item is fetched by URI with TrackInfoTask.
                        TrackInfoTask infoTask = new TrackInfoTask(listener);

                        this.infoTask = infoTask;

                        infoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item, the progress dialog is removed through a post to
                // mainHandler rather than during preparation.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    // Once both services are connected, the list's cache states are brought in line with them.
    private void startCacheSync() {
        // The task is given the activity itself and reads its fields from its background thread.
        if (serviceConnected && cacheServiceBound && (cacheSyncTask == null)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The same-list test used throughout this class: it needs a bound service, a playlist, and
        // isSameAs against the service's list.
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio600830_PlaylistManager.class);

        // The manager is given a list built with no tracks, only its path, source, modes and
        // owner. The tracks come from the resource array ids put on the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio600830/playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio600830_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio600830_track_files);

        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio600830_track_titles);

        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio600830_track_descriptions);

        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio600830_track_types);

        // The manager saves the expanded list to the same file that loads read from.
        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Set up the animated refresh indicator:
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.action.SAVE",
                null, this, Audio600830_PlaylistManager.class);

        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);

        // The manager reads the list through this static slot, so the slot is set before the save
        // request starts.
        Audio600830_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Brings the given playlist in line with the playlist currently held by the audio service,
    // then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list. Both callers assign the playlist field to
        // newPlaylist first, and matches below is checked against that field.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // A matching service list needs no index search. A non-matching service list that
                // is not even the same list ends the method without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentItem = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if its slot holds the item actually
                    // playing. Otherwise the new list is searched for that item, then for its URI:
                    // if the service's index 2 holds Y while X plays, and X sits at 4 in the new
                    // list, the index becomes 4.
                    if ((currentItem == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(currentItem),
                            audioService.getCurrentItem())) {
                        // Look for the item anyway - it might not be in the expected slot:
                        AudioItem trackFromService = audioService.getCurrentItem();

                        if (trackFromService != null) {
                            currentItem = newPlaylist.indexOf(trackFromService);

                            if (currentItem == -1) {
                                // If the item has changed, the URI might be the same:
                                currentItem = newPlaylist.indexOf(trackFromService.uri);
                            }
                        }
                        else {
                            currentItem = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentItem)) {
                        newPlaylist.setCurrentIndex(currentItem);
                    }
                }

                // The service's playback state is copied whenever the service had a list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private boolean isDifferentFromLastHtml(String html) {
        // A null URI counts as not different, so no fetch is started for it.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or a file name; otherwise checks whether the service's
        // path for that name exists on disk.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Listener callbacks may call this off the UI thread. The task references are cleared at once
     * and the dialog work is posted to mainHandler.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio600830.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String description;

                    // FetchResult.empty() stands for "nothing fetched" and is treated like a
                    // failure. Only a real result adds the stream title, and only for a live
                    // stream are the listener lines shown.
                    if ((result != null) && (result != FetchResult.empty())) {
                        final String br = System.getProperty("line.separator");
                        // Example: item title "Radio" and stream song "Live set" give "Radio", a
                        // blank line, then "Live set", joined with the platform line separator.
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + br + br + result.getSongTitle()
                                : item.title;
                        // A nonzero status selects the online string and zero the offline one,
                        // followed by listener and bitrate lines.
                        description = getString(
                                result.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + br +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + br +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    // Stream details are kept only for live streams. Artist, album and year are
                    // always blank here, so onPrepareDialog hides those sections.
                    trackInfoShoutcast = item.type.isLiveStream() ? description : "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    Audio600830.this.showingTrackInfo = true;
                    Audio600830.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private String formatNowPlayingText(AudioItem item) {
        // Example: title "T", artist "A", no album and year "1999" give "T (A, 1999)", and a
        // sharable URI is appended after a space. Without a title only the URI is used. The text
        // is wrapped in the listening-to string, and an item that yields nothing gives "".
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if ((title != null) && (title.length() > 0)) {
                nowPlayingText = title;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) nowPlayingText += ", " + year;
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasYear) nowPlayingText += ", " + year;
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.hasSharableUri()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // Without a menu item, the request is remembered in startProgressOnReady for
            // onCreateOptionsMenu.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressOnReady = false;
        }
        else {
            startProgressOnReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        // The flag is cleared in both cases, so a remembered request does not start the spinner
        // later.
        startProgressOnReady = false;
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        // The first call creates the adapter; later calls swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio600830));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is re-applied each time the list is set up.
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            // The user clicked on a specific track to play:
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay never interrupts this list: it plays only when the service is stopped,
                // or paused on another list.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The explicit index is consumed even when it was not played.
                autoPlayTrack = -1;
            }
            // The user selected the app and didn't indicate a track:
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // autoPlayPending is cleared whenever both a playlist and a service exist, whether or
            // not a track was played.
            autoPlayPending = false;
        }
    }

    /**
     * Reconciles the cache service's records with this list off the UI thread. File flags are
     * checked against files on disk, queued downloads are started, stale playing marks become
     * stopped, and the current track's mark follows the service's state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio600830 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean contentChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // ConnectivityUtils decides whether existing files may be checked and whether new
                // downloads may start.
                boolean validateExisting = ConnectivityUtils.canValidateCache();
                boolean startNewDownloads = ConnectivityUtils.canStartDownloads();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.isPlayingThisPlaylist();

                    // Items are compared with the service's current item only when this list is
                    // playing, and with AudioItem.empty() otherwise.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; !isCancelled() && (i < trackCount); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A cached entry keeps its file flag only if validation is allowed
                                // and its file exists.
                                if (cacheItem.cached) {
                                    boolean isValid = validateExisting &&
                                            activity.cachedFileExists(cacheItem.fileName);

                                    if (!isValid) {
                                        activity.cacheService.setFileFlag(uri, false);
                                        contentChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean isValid = validateExisting &&
                                            activity.cachedFileExists(cacheItem.fileName);

                                    if (isValid) {
                                        activity.cacheService.setFileFlag(uri, true);
                                    }
                                    else {
                                        // Reset the state:
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    contentChanged = true;
                                }

                                CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (startNewDownloads && (cacheState == CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheState.PLAYING) ||
                                        (cacheState == CacheState.STREAMING)) {
                                    // PLAYING or STREAMING marks on anything but the current item
                                    // of a playing list become STOPPED.
                                    if (!isPlaying || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        contentChanged = true;
                                    }
                                }
                            }

                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }

                                    contentChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    contentChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; !isCancelled() && (i < trackCount); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean isValid = validateExisting &&
                                            activity.cachedFileExists(cacheItem.fileName);

                                    if (!isValid) {
                                        activity.cacheService.setFileFlag(uri, false);
                                        contentChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean isValid = validateExisting &&
                                            activity.cachedFileExists(cacheItem.fileName);

                                    if (isValid) {
                                        activity.cacheService.setFileFlag(uri, true);
                                    }
                                    else {
                                        // Reset the state:
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    contentChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned as a boxed Boolean, which onPostExecute unboxes.
            return contentChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object contentChanged) {
            // This method runs on the UI thread.
            boolean refreshUI = (Boolean) contentChanged;

            // The list redraws only after a completed, uncancelled sync that changed something.
            if (!isCancelled() && refreshUI && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the repeat and shuffle modes, separate from the
        // per-activity file that getPreferences uses for the scroll position.
        return getSharedPreferences("com.melrilia.chimbalaapps.apv.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        // A saved mode wins. getSavedRepeatMode supplies OFF when nothing was stored, so the
        // playlist, service and OFF fallbacks apply only if getPrefs returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // Same order as resolveRepeatMode; getSavedShuffleMode supplies SEQUENTIAL when nothing
        // was stored.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            // The stored string must name a RepeatMode constant. setRepeatMode writes mode.name(),
            // which valueOf reads back unchanged.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            // The stored string must name a ShuffleMode constant, as written by setShuffleMode.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.melrilia.chimbalaapps.apv.Audio600830.PlaylistManager.action.LOAD",
                null,
                this,
                Audio600830_PlaylistManager.class);

        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
        // maxAge is sent as the manager's max-age extra: 0 or one day from onCreate, and one day
        // from onRestart.
        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void setTrackTitle(String annotation) {
        // statusText is updated even when the view cannot be found, so the saved state and the
        // no-track checks see the latest text.
        statusText = annotation;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(annotation);
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up on first use.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void runWithStoragePermission(int type, int index) {
        // The request is recorded first so the dialog and permission callbacks can find it.
        pendingType = type;
        pendingItemIndex = index;

        boolean runNow = false;

        // Make sure that the app has permission to write to external storage:
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier refusal, the user is asked first: OK requests the permission
                // with pendingType as the request code, while Cancel, any other button, or
                // dismissal drops the request.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio600830.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission has already been granted
            runNow = true;
        }

        // With storage permission already granted, the sound is set now and the request is
        // cleared; otherwise onRequestPermissionsResult finishes it.
        if (runNow) {
            switch (type) {
                case CONTEXTMENU_REQUEST_RINGTONE:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXTMENU_REQUEST_NOTIFICATION_SOUND:
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXTMENU_REQUEST_ALARM_SOUND:
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingItemIndex = index;

        // OK opens the system screen that manages write-settings access for this package, with the
        // result arriving in onActivityResult; Cancel or dismissal drops the request.
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(
                                        Uri.parse("package:com.melrilia.chimbalaapps.apv"));
                                startActivityForResult(settingsIntent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Saves the list scroll position and the playlist state.
    private void saveScrollPosition() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, returned when no row is fully visible, is stored as 0.
        if (index == RecyclerView.NO_POSITION) index = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", index);

        if (playlist != null) {
            // The player state and current index are stored with the scroll index, and commit
            // writes them synchronously.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) return;
        // Only the list index is read back, defaulting to 0 when nothing was saved.
        int index = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    private boolean canWriteSettings() {
        boolean hasWriteSettingsPermission = true;

        // The write-settings permission only exists from Android M on; older versions always count
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettingsPermission = Settings.System.canWrite(this);
        }

        return hasWriteSettingsPermission;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        return (telephonyService == null) ||
                (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // True only while external storage is reported as mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The mode goes to the service, the local list, the icon and the preferences, so
        // resolveRepeatMode returns it from then on; a non-empty message is toasted.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    // Sets the given playlist item as the ringtone, notification sound or alarm sound.
    private void setSoundFromItem(int index, int dest) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for ringtones. The first failing check shows its message and nothing is
        // set.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;

                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(dest));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (dest == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Run the SetRingtoneService:
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The ringtone service gets the item, the playlist folder and the
                        // RingtoneManager type; its outcome arrives as a local broadcast.
                        intent.putExtra("com.melrilia.chimbalaapps.apv.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.melrilia.chimbalaapps.apv.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.melrilia.chimbalaapps.apv.SetRingtoneService.RINGTONE_TYPE", dest);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(dest));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String message = "";

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return message;
    }

    // A text color of -1 means the color is derived from the toolbar theme.
    private void applyThemeColors(int textColor) {
        // Given -1, the contrast color of the toolbar theme's color becomes the active color. With
        // no toolbar theme the active color is left as it was, initially the default white.
        if (textColor == -1) {
            int toolbarTheme = DisplayUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                textColor = DisplayUtils.getContrastColor(DisplayUtils.getThemeColor(this, toolbarTheme));
                activeColor = textColor;
            }
        }
        else {
            activeColor = textColor;
        }

        // The secondary color is the toolbar theme's color blended with the active color, or equal
        // to the active color when there is no toolbar theme.
        secondaryColor = activeColor;

        int toolbarTheme = DisplayUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = DisplayUtils.blendColors(DisplayUtils.getThemeColor(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next, the title and both times use the active color; the shuffle
        // and repeat indicators use the secondary color.
        ImageView imageView = findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imageView = findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The Toast is created once and only its text changes afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Turning shuffle on reshuffles the local list. The service's list also takes the mode,
        // and is reshuffled only when there is no local list or the two do not share an order.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this list, and the play button shows
        // otherwise, so exactly one of the two is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Make sure the playButton has been retrieved:
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Make sure the pauseButton has been retrieved:
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int color;

            // Sequential shows the plain icon in the secondary color; shuffle keeps the current
            // drawable and uses the active color.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int color;

            // OFF uses the plain icon in the secondary color; ONE_TRACK uses the repeat-one icon
            // and ALL_TRACKS the plain icon, both in the active color.
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventAction() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local index changes even if playback cannot start below.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            // The item comes through the adapter; without an adapter item or a bound service
            // nothing is sent.
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        // Start playing the track:
        if ((item != null) && (audioService != null)) {
            // The service takes this list with no resume position, then receives a play intent for
            // the index.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestorePosition(false);

            // Start the audio service:
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);

            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // Activate UI elements:
            if (!serviceConnected) {
                // When not yet connected, the play intent is reused to bind, and the connection
                // callback updates the controls; otherwise they are updated now.
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    // Sets up the UI to synchronize with an audio service currently playing the current playlist:
    private void updateControls() {
        // The seek bar is looked up on every call, since onStop clears it.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so its progress values are positions
                    // in the same units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // Don't erase an existing error message here:
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The title takes the service's text only if no title view is held yet, no
                        // status was set, or the status is still the no-track text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeString;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();

                    // A duration of -1 shows 0:00.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // The once-per-second progress loop starts only while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // No track to display
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only user drags seek, and only while this list is playing; the
                                // time label follows the drag either way.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // With no service, or with another list playing, every control returns to the idle
            // state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    private void startBlinking() {
        // Starts the repeating blink of the current time.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stops only when the time view is held, and forces the view visible so it is not left
        // hidden mid-blink.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
