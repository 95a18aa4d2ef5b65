/*
 * Drives a playlist screen that lists audio tracks, controls playback through a bound AudioService
 * and tracks per-file download state through a bound AudioCacheService. The playlist is either
 * built straight from resource arrays or, when it is expandable, requested from
 * Audio600825_PlaylistManager, which loads a saved copy or expands the arrays and answers with
 * local broadcasts. Both service bindings and three local broadcast receivers are set up in
 * onStart and released in onStop. Playback events from the service flow through
 * AudioServiceReceiver into the seek bar, play/pause buttons, title text and list rows. When the
 * service already holds the same list, the activity adopts the service's instance so the current
 * index and shuffle order stay shared.
 */
package com.melrilia.chimbalaapps.apv;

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

import com.melrilia.chimbalaapps.apv.Playlist.PlaylistSource;
import com.melrilia.chimbalaapps.apv.Playlist.RepeatMode;
import com.melrilia.chimbalaapps.apv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio600825 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop, so the
     * screen only reacts to playback events while it is started; each event is applied straight to
     * the cached views and the list adapter.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingThisPlaylist needs audioService and playlist to be non-null and the same
            // list, so until the service connects every broadcast, ERROR included, is dropped
            // here.
            if (!isPlayingThisPlaylist()) {
                // ignore broadcasts sent by the service not for this playlist
                return;
            }

            if ("com.melrilia.chimbalaapps.apv.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the sender must always
                // include a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                String text = "";

                switch (state) {
                    // A new track is being prepared: the title is taken from the service, and
                    // progress is reset to zero so the previous track's position is not shown
                    // while the new one loads.
                    case Preparing:
                        if (audioService != null) {
                            text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // updateSeekBarState re-reads duration and position from the service and,
                    // while playing, schedules progressUpdater for one-second ticks.
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // The paused cue is the blinking current-time label; it keeps toggling until
                    // stopTitleBlink is called by a later Preparing, Playing or Stopped event.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped event arriving after a restart
                        // looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // The title is blanked only when it is not the no_track placeholder.
                        // Example: a title of the listening_to text becomes empty, while an
                        // existing no_track placeholder stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                            setTrackTitle(text);
                        }

                        break;

                    default:
                        break;
                }

                // Rows draw per-track play state, so every state change redraws the whole list;
                // recyclerView is set in onCreate and is assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrilia.chimbalaapps.apv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0; the progress is in the same unit as the maximum
                    // that updateSeekBarState sets from getDuration, and TimeFormatter renders the
                    // label from the same number.
                    int position = intent.getIntExtra("com.melrilia.chimbalaapps.apv.extra.SEEK_POSITION", 0);

                    // update current position
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.melrilia.chimbalaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.NOW_PLAYING_TEXT");

                // An empty or null text falls back to the no_track placeholder; a non-empty text
                // is still blanked when the service is stopped and the title is not already the
                // placeholder, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if (!"com.melrilia.chimbalaapps.apv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melrilia.chimbalaapps.apv.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch: the first test merely excludes TRACK_CHANGED,
                // which the filter also delivers and no branch handles. A null message leaves the
                // current title in place.
                String text = intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the replies that loadPlaylist, expandPlaylist and savePlaylist provoke from the
     * playlist manager; the list itself is not carried in the intent but fetched through the
     * static getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Audio600825_PlaylistManager loaded a saved playlist
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // autoPlay, computed just above, compares against the list held before the swap
                // below, so it must be evaluated first. The current repeat and shuffle modes are
                // also captured here and stamped onto the loaded list, so modes stored in the
                // saved file never override the user's choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio600825_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before refreshList so the service is moved to the
                    // new instance, keeping its current track, before the adapter is repointed at
                    // it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Rewrites the saved file so it carries the modes just stamped on;
                    // savePlaylist also publishes this instance as the manager's loaded playlist.
                    savePlaylist();

                    // if playing this list, pass it to the service
                    if (autoPlay) {
                        // Only reached when the service had no list or was on this one;
                        // resumePosition is reset to 0 as in every other handover in this class.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBarState();

                    // After the swap and the seek bar refresh, a service that is paused on this
                    // list gets its blinking time label started again so the paused cue matches
                    // the service.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // LOAD produced no list, so the playlist is rebuilt from the resource arrays; the
                // manager then answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, but without savePlaylist here, because
                // expandPlaylist asked the manager to save after expanding; the seek bar and blink
                // are not refreshed on this path.
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio600825_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // if playing this list, pass it to the service
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Runs even when no list came back, so the refresh spinner always ends when an
                // expansion reply arrives.
                hideRefreshItem();
            } else if (!"com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; PLAYLIST_SAVED is excluded by the first test and
                // ignored. Of the statuses, only ERROR_EXPANDING acts, by stopping the spinner;
                // valueOf throws for a name PlaylistStatus does not contain.
                String statusName = intent.getStringExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // stop the refresh action
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrilia.chimbalaapps.apv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melrilia.chimbalaapps.apv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * both service fields through this reference on a background thread.
         */
        Audio600825 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // Both connectivity checks are read once per run, not per item.
                boolean networkAvailable = ConnectivityUtils.canValidateCache();
                boolean autoDownload = ConnectivityUtils.canStartDownloads();

                if (owner.audioService != null) {
                    // When another list is playing, playingItem is AudioItem.empty(), giving
                    // matches() a non-null argument for every item.
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();

                    // isCancelled is checked on each pass, so cancel(true) from onStop ends the
                    // walk early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isPlayingItem = audioItem.matches(playingItem);

                            // Items without a cache entry are only touched by the play-state
                            // update further down.
                            if (owner.cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);

                                // A cached flag whose file is gone is cleared. fileExists stays
                                // false unless ConnectivityUtils.canValidateCache() returned true,
                                // and a cleared flag counts as a change.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if (networkAvailable) {
                                        fileExists = (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    }

                                    if (!fileExists) {
                                        // clear flag
                                        owner.cacheService.setFileFlag(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (networkAvailable) {
                                        fileExists = (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    }

                                    if (fileExists) {
                                        // convert to flag
                                        owner.cacheService.setFileFlag(fromUri, true);
                                    } else {
                                        // reset state
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above and decides the second step: QUEUED entries resume
                                // downloading when downloads may start, and a PLAYING or STREAMING
                                // state left on an item that is not the one playing becomes
                                // STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // resume downloads
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // clear invalid playing status
                                    if (!playingThisPlaylist || !isPlayingItem) {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // Runs after the reset above, so the playing item ends up with the
                            // service's live state: STREAMING or PLAYING depending on isStreaming,
                            // or PAUSED; a stopped service writes nothing here.
                            if (playingThisPlaylist && isPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = (owner.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                    owner.cacheService.setStatus(fromUri, cacheState);
                                    dataChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // no service: only check the downloaded files
                    int itemCount = owner.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (owner.cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);

                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if (networkAvailable) {
                                        fileExists = (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    }

                                    if (!fileExists) {
                                        // clear flag
                                        owner.cacheService.setFileFlag(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (networkAvailable) {
                                        fileExists = (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    }

                                    if (fileExists) {
                                        // convert to flag
                                        owner.cacheService.setFileFlag(fromUri, true);
                                    } else {
                                        // reset state
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean because the raw AsyncTask passes an Object to onPostExecute.
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // post on return to UI thread
            Boolean dataChanged = (Boolean) result;

            if (!isCancelled()) {
                // One notifyDataSetChanged covers every row the background pass changed; nothing
                // is redrawn when no entry changed.
                if (dataChanged && (owner.recyclerView != null)) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean DEBUG = true;

    private static String getBroadcastEventName() {
        // Lowercases the type name and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ids for the managed dialogs: DIALOG_PROGRESS is shown while track info is fetched and
     * triggers the fetch in onPrepareDialog, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * File name sent with every LOAD, EXPAND and SAVE request so the manager reads and writes the
     * same saved copy.
     */
    private static final String PLAYLIST_FILENAME = "Audio600825_playlist.json";
    /**
     * One day, sent as the maximum age for LOAD; onCreate sends 0 instead while a track-info
     * dialog is being restored.
     */
    private static final long MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Group ids tell onContextItemSelected which action was chosen while the item id carries the
     * track position. onCreateItemContextMenu here adds TRACK_INFO, RINGTONE, NOTIFICATION, ALARM
     * and SHARE; the remaining groups are handled in onContextItemSelected as well.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CACHED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Keys in the PREFS_NAME file holding enum names; getRepeatMode and getShuffleMode read them
     * back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Request codes: the write-settings code comes back through onActivityResult, while the three
     * storage codes double as pendingPermissionType values that pick the sound type in
     * checkPermissionThenSet and onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static final int REQUEST_WRITE_STORAGE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM_PERMISSION = 3;

    /**
     * Named file shared by the mode preferences; the list position uses getPreferences, a file
     * private to this activity, instead.
     */
    private static final String PREFS_NAME = "com.melrilia.chimbalaapps.apv.AudioActivity";

    /**
     * Keys written by saveListPosition into the activity's own preferences; restoreListPosition
     * reads back the list index.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys for onSaveInstanceState and onCreate, covering the track-info dialog, the
     * refresh action state and the title text.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extra with the index of a track to start on launch; a missing extra reads as -1,
     * which means no auto-play.
     */
    private static final String INTENT_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Turns a RingtoneManager type into the label shown in error toasts; any type other than
     * alarm, notification or ringtone throws, so setAsSound must only be called with those three.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * -1 until onCreate resolves it through AppInfo.getThemeId; later passed to AppInfo.getAppName
     * for share text.
     */
    int themeId = -1;
    /**
     * Chooses the manager-backed list: when true onCreate loads through the manager, onStop saves
     * and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    private boolean configRetained;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Track-info dialog state, kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can redraw it after rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; non-null means DIALOG_PROGRESS is in flight, and it is
     * saved so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * A live stream whose uri equals this value skips the network fetch and shows an empty result;
     * volatile because fetch callbacks may touch it off the main thread.
     */
    volatile String lastBadHtml;
    InfoLoadTask infoTask;
    private View trackInfoView;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * progressPending records a spinner request made before that item existed.
     */
    private boolean needRefreshAction;
    private boolean progressPending;
    private MenuItem refreshMenuItem;

    /**
     * pendingPermissionType and pendingItemIndex survive the permission and settings round trips.
     * -1 means nothing is pending, and every exit path resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    private String statusText;

    /**
     * Consumed by whichever of refreshList or onServiceConnected first has both a playlist and a
     * service, then reset to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;

    /**
     * May be swapped for the service's own instance when both hold the same list; null until the
     * manager replies when the list is expandable.
     */
    private Playlist playlist;

    private int toolbarColor;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so rapid toggles replace its text rather than queueing several toasts.
     */
    private Toast toast = null;

    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * bindPending marks a bind that was issued but has not connected; together with serviceBound
     * it stops onStart from binding twice and tells onStop whether unbindService is needed.
     */
    private boolean bindPending = false;
    private boolean serviceBound = false;
    /**
     * Direct reference taken from the LocalBinder; null before connection and cleared in
     * onDestroy, so every caller checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean cacheBound;
    private AudioCacheService cacheService;

    private AudioCacheApi pendingAction;

    private ImageButton pauseButton;
    private ImageButton playButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    /**
     * The cache sync starts from this callback as well as from the audio connection, because the
     * two services can connect in either order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // this is called when the connection with the service has been established, giving us the object
            // we can use to interact with the service. We have bound to a known implementation of the service,
            // so we can cast the IBinder to that implementation and return a direct reference to the service
            cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            // The shared cache file name is set first, then mergeAndDelete is given the older
            // per-screen file name; the sync starts only after both calls.
            cacheBound = true;
            String audioCacheFilename = "audio_cache.dat";

            cacheService.setCurrentFile(audioCacheFilename);
            String oldCacheFilename = "Audio600825_cache.dat";

            cacheService.mergeAndDelete(oldCacheFilename);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // this is called when the connection with the service has been unexpectedly disconnected --
            // that is, it crashed
            cacheBound = false;
            // Any queued cache action is dropped along with the lost connection.
            pendingAction = null;
        }
    };
    /**
     * Playlist handover runs here because the list and the service can become ready in either
     * order.
     */
    // Once both services are connected, the list's cache states are brought in line with them.
    private void startCacheSync() {
        // Needs both services; cacheTask stays set after the task finishes and is cleared only in
        // onStop, so the sync runs at most once per start even though both connection callbacks
        // call this.
        if (serviceBound && cacheBound && (cacheTask == null)) {
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * On connection the UI is refreshed, the paused cue restored, the playlist handed over or
     * adopted, and any auto-play request carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // this is called when the connection with the service has been established, giving us the object
            // we can use to interact with the service. We have bound to a known implementation of the service,
            // so we can cast the IBinder to that implementation and return a direct reference to the service
            audioService = (AudioService) ((LocalBinder) binder).service.get();
            serviceBound = true;
            // Runs first so the seek bar, buttons and title reflect the service before the list
            // handover below.
            updateSeekBarState();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist trackList = audioService.getPlaylist();

                // A service with no list or an empty one simply takes this one; restoring a saved
                // position is turned off so playback would start from the beginning.
                if ((trackList == null) || (trackList.size() == 0)) {
                    // the service has no list yet, give it this one
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                } else {
                    // update list
                    if (playlist.isSameAs(trackList)) {
                        playlist = trackList;
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);

                        // update display
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(trackList);
                        }
                    }
                }

                // An explicit track from the launching intent wins over pendingAutoPlay, which
                // plays track 0; both flags are cleared so refreshList will not start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    // play the track requested by the starting intent
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // play first track in list
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are redrawn from getShuffleMode and getRepeatMode, which read the saved
            // preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // this is called when the connection with the service has been unexpectedly disconnected --
            // that is, it crashed
            serviceBound = false;
        }
    };
    /**
     * Gates for context-menu entries and the share action; all are true here, and each menu entry
     * and handler checks its flag.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Each run flips the current-time label between visible and invisible; since titleBlinkOn
     * starts false, the first tick hides the label and the second shows it again.
     */
    private RepeatingRunner titleBlinker = new RepeatingRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = (titleBlinkOn) ? View.VISIBLE : View.INVISIBLE;

                currentTimeView.setVisibility(visibility);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that builds the activity, so fetch callbacks can post dialog work back
     * to it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Updates progress once a second while the service plays: each run re-posts itself with a 1000
     * ms delay only if isPlaying is still true, and stops when seekBar was cleared by onStop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" and appends the uri when the item allows sharing
     * it. With no title it uses the uri alone. Example: title "A", artist "B", year "C" gives
     * "A (B, C)". The result is always wrapped in the listening_to string, so it is never empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String itemTitle = audioItem.title;

            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
                boolean first = true;

                // Parentheses are added only when at least one of artist, album or year is
                // present; with none the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";

                    if (hasArtist) {
                        itemTitle += itemArtist;
                        first = false;

                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }

                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else {
                        // Without an artist, first tracks whether a comma is needed before the
                        // year. Example: album "X" and year "Y" give "A (X, Y)", year "Y" alone
                        // gives "A (Y)".
                        if (hasAlbum) {
                            itemTitle += itemAlbum;
                            first = false;
                        }

                        if (hasYear) {
                            if (!first) {
                                itemTitle += ", ";
                            }

                            itemTitle += itemYear;
                        }
                    }

                    itemTitle += ")";
                }

                String nowPlaying = itemTitle;

                // The uri is appended after a space, so a title "A" with a sharable uri u gives "A
                // u".
                if (audioItem.hasSharableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }

                nowPlayingText = nowPlaying;
            } else {
                // With no title the text is the uri, or stays empty when the uri is also empty;
                // either way it is still passed through listening_to.
                String itemUri = audioItem.uri;

                if ((itemUri != null) && (itemUri.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * position is the track index that setAsSound later uses.
     * Without storage permission, it asks the user and defers to onRequestPermissionsResult.
     */
    private void checkPermissionThenSet(int requestCode, final int position) {
        // Stored before the check so the rationale dialog, onActivityResult and
        // onRequestPermissionsResult can all read them later.
        pendingPermissionType = requestCode;
        pendingItemIndex = position;
        boolean granted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

        if (!granted) {
            // ActivityCompat returns true here when the user has denied the permission before, so
            // an explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask for the permission
                                ActivityCompat.requestPermissions(Audio600825.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // clear settings and close the menu
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // clear settings and close the menu
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the request goes out at once and the pending fields stay
                // set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // write directly to the file
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_RINGTONE_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // clear settings and close the menu
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read the saved file no older than maxAgeMillis; the answer arrives
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.action.LOAD", null, this, Audio600825_PlaylistManager.class);

        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(AudioItem item, FetchResult fetchResult) {
        // Task references are cleared at once, even off the main thread, while the dialog work is
        // posted to the handler. Example: item title "T" with song title "S" gives "T", two line
        // separators, then "S".
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            Runnable task = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    if ((fetchResult == null) || (fetchResult == FetchResult.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lf = System.getProperty("line.separator");

                        trackInfoTitle = (fetchResult.getSongTitle().length() > 0) ? (item.title + lf + lf + fetchResult.getSongTitle()) : item.title;

                        // A non-zero status reads as online. The listener, bitrate and status
                        // block is built only for live streams, and artist, album and year are
                        // always blanked here, so onPrepareDialog hides those sections.
                        int statusResId = (fetchResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(statusResId);
                        String current = getString(R.string.metadata_current_listeners, fetchResult.currentListeners, fetchResult.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, fetchResult.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, fetchResult.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, fetchResult.bitrate);

                        trackInfoShoutcast = item.type.isLiveStream() ? status + lf + current + lf + peak + lf + max + lf + bitrate : "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            };

            handler.post(task);
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and
        // any other mode reset the drawable and use the secondary tint.
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int tintColor;

            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryColor;
                    break;

                case SHUFFLE:
                    tintColor = accentColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, redraws the indicator and
     * persists the choice; the saved preference is what getShuffleMode reads back when the
     * indicator is next tapped.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        // update playback list
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                // begin shuffle
                playlist.shuffle();
            }
        }

        // update service
        Playlist playbackList = audioService != null ? audioService.getPlaylist() : null;

        if (playbackList != null) {
            playbackList.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled on its own only when there is no list here or
                // sharesOrderWith(playlist) reports false.
                if ((playlist == null) || !playbackList.sharesOrderWith(playlist)) {
                    // begin shuffle
                    playbackList.shuffle();
                }
            }
        }

        // update indicator
        updateShuffleIndicator(mode);

        // save preference
        SharedPreferences sharedPrefs = getPrefs();

        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the next getShuffleMode call already sees the
                // new mode.
                prefsEditor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon with the accent tint, ALL_TRACKS uses the
        // plain repeat icon with the accent tint, and OFF uses the plain icon with the secondary
        // tint.
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int tintColor;

            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setter while this screen's list is
     * updated directly; the preference is then saved and read back by getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        // update service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // update playback list
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update indicator
        updateRepeatIndicator(mode);

        // save preference
        SharedPreferences sharedPrefs = getPrefs();

        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing with back goes to cancelListener instead, so callers handle both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();

        dialog.show();
    }

    /**
     * The pause button is shown only when playing and this list is the one playing. In every
     * other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = ((isPlaying) && isPlayingThisPlaylist());

        // Views are looked up lazily and cached, because this can be called from broadcasts before
        // or after onStop cleared other cached views.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A null uri never counts as new, so a live stream without a uri shows empty info without
        // fetching.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Opens the system write-settings screen for this package; the result arrives in
     * onActivityResult, which resumes through checkPermissionThenSet using the stored pending
     * fields.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int position) {
        pendingPermissionType = requestCode;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // URI of app's package
                        intent.setData(Uri.parse("package:com.melrilia.chimbalaapps.apv"));

                        // open settings
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // clear settings and close the menu
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                // clear settings and close the menu
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // hands the given playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service is on another list entirely it is left alone. If it is on an older copy
        // of this list, the service's current track is located in the new copy: first by reusing
        // the index when the item there is still the service's current item, then by item, then by
        // uri. Example: the service is on index 3 and the new copy moved that track to 5, so the
        // uri search gives 5.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playbackList = audioService.getPlaylist();

            if (playbackList != null) {
                if (!playbackList.matches(playlist)) {
                    if (!playbackList.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = playbackList.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(playbackList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new copy takes the service's playback state before it is handed over,
                // whether or not its index was moved.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With -1 the accent becomes the contrast color of the toolbar theme color, or keeps its
     * previous value when the theme has none; the secondary color blends the theme color with the
     * accent and tints the shuffle and repeat indicators, while the accent tints the transport
     * buttons and time labels.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resId = DisplayUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                color = DisplayUtils.getContrastColor(DisplayUtils.getThemeColor(this, resId));

                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        secondaryColor = accentColor;

        int resId = DisplayUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            secondaryColor = DisplayUtils.blendColors(DisplayUtils.getThemeColor(this, resId), accentColor);
        }

        ImageView imageView = findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void setAsSound(int position, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and telephony present for ringtones; only then is SetRingtoneService started, whose
        // reply goes to SetRingtoneReceiver.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // a device without telephony can't use a ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.melrilia.chimbalaapps.apv.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.melrilia.chimbalaapps.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melrilia.chimbalaapps.apv.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The item is taken from the adapter, so nothing plays until refreshList has set one. The list
     * is handed to the service before the play intent, so TRACK_INDEX refers to this list.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? ((AudioItem) adapter.getItem(position)) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrilia.chimbalaapps.apv.extra.TRACK_INDEX", position);

            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            if (serviceBound) {
                updateSeekBarState();
            } else {
                // Binding with the play intent when unbound; bindPending lets onStop unbind and
                // stops onStart binding a second time.
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the title even when the view is missing; it is saved with the
        // instance state and compared with the no_track placeholder elsewhere.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // The builder gets path, modes and owner but no addTracks call, and is published as the
        // loaded playlist; the manager fills it from the four resource arrays, saves it, and
        // answers with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600825_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio600825/playlist_1";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio600825_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600825_track_files);
        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600825_track_titles);
        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600825_track_descriptions);
        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600825_track_types);

        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shown now, or deferred through progressPending when the options menu has not been
        // created yet.
        showRefreshItem();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and repointed afterwards, so scroll state and view holders
        // survive list swaps.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600825));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play only starts when the service is stopped, or paused on a different
                // list, so music already playing is never interrupted. Example: the service is
                // playing another list, so nothing starts, but both flags are still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    // start playback
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                // first track in playlist
                boolean same = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    // start playback
                    playTrackAt(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        // The saved preference wins whenever the preferences file is available, because a missing
        // key defaults to OFF; the list and service fallbacks are only used without a preferences
        // file.
        RepeatMode mode = loadSavedRepeatMode(); // use preset first

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadSavedShuffleMode(); // use preset first

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private RepeatMode loadSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences sharedPrefs = getPrefs();

        if (sharedPrefs != null) {
            // valueOf throws if the stored name is not a RepeatMode constant.
            String modeName = sharedPrefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());

            mode = RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences sharedPrefs = getPrefs();

        if (sharedPrefs != null) {
            String modeName = sharedPrefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());

            mode = ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    private void restoreListPosition() {
        // get saved position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // Defaults to the top row when nothing was saved.
            int lastListIndex = preferences.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }
    }

    private void saveListPosition() {
        // Besides the first fully visible row, the playlist's player state and current index are
        // stored in the same file.
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, and it is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // save position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // return true if the playlist for this activity is active
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no separate write-settings permission, so true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony, so ringtone entries are offered
        // in that case.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return (state != null) && state.equals(Environment.MEDIA_MOUNTED);
    }

    private void showRefreshItem() {
        // When the refresh item exists, its action view becomes the progress layout; otherwise
        // progressPending makes onCreateOptionsMenu start it later.
        boolean needStart = true;

        // start later if the menu item isn't there yet
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needStart = false;
        }

        progressPending = needStart;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    private void updateSeekBarState() {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Not playing this list: everything falls back to placeholders, the title becomes
            // no_track, and the list is redrawn.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Max comes from the duration; the title is taken from the service only when
                    // there is none yet or it is the placeholder, so an error message already
                    // shown is not overwritten.
                    seekBar.setMax(audioService.getDuration());

                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String itemTitle = audioService.getNowPlayingText();

                        setTrackTitle(itemTitle);
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progressUpdater chain only while the service is
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser keeps the setProgress calls from the receiver and
                        // progressUpdater from echoing back as seeks; the label still follows the
                        // finger even when another list is playing.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                // only seek when this playlist is the one playing
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        // The list object goes to the manager through the static setLoadedPlaylist before the
        // service starts, because the intent only carries the file name.
        Intent intent = new Intent("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.action.SAVE", null, this, Audio600825_PlaylistManager.class);

        intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio600825_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void stopTitleBlink() {
        // Makes the time label visible again, since a blink may have left it hidden.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onListItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getBroadcastEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the track position as its item id so onContextItemSelected can find the
        // track; the ringtone entry also needs telephony.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio600825_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // checkPermissionThenSet continues with the storage permission; otherwise the pending
        // fields are cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // came back from settings
            if (canWriteSettings()) {
                // permission granted
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
                    // execute deferred action
                    checkPermissionThenSet(pendingPermissionType, pendingItemIndex);
                }
            } else {
                // permission denied, clear settings
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the list to the service on every tap and starts at the list's current
            // index, or 0 without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melrilia.chimbalaapps.apv.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getBroadcastEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this list plays, prev and next go through the service; otherwise only this
                // list's cursor moves and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // the new mode.
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the item id holds the track position
        int position = item.getItemId();

        // Every group but TRACK_INFO runs through the switch below; unknown groups go to the
        // superclass.
        if (position != -1) {
            int groupId = item.getGroupId();

            // Setting pendingItem before showDialog matters: onPrepareDialog for DIALOG_PROGRESS
            // reads it to decide which fetch to start.
            if (groupId == MENU_GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                return true;
            }

            Intent shareIntent = null;

            switch (groupId) {
                // Each sound type first needs write-settings access, then storage permission; the
                // request code carries the sound type through both round trips.
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(REQUEST_WRITE_STORAGE_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_RINGTONE_PERMISSION, position);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(REQUEST_WRITE_STORAGE_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_NOTIFICATION_PERMISSION, position);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(REQUEST_WRITE_STORAGE_ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_ALARM_PERMISSION, position);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_SHARE: {
                    if (shareAllowed) {
                        int messageResId = -1;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String itemStatus = buildNowPlayingText(audioItem);

                                if (itemStatus.length() == 0) {
                                    String appName = AppInfo.getAppName(this, this.themeId);

                                    itemStatus = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemStatus);
                            } else {
                                messageResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageResId = R.string.error_no_playlist;
                        }

                        if (messageResId != -1) {
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    return true;
                }

                // Builds a PendingIntent that plays this track in AudioService and hands it to the
                // cache service with the download, so playback can start once the file is ready. A
                // second PendingIntent reloads the saved playlist; both take fresh request codes
                // from RequestCodeGenerator, so earlier ones with equal intents are not reused.
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.melrilia.chimbalaapps.apv.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYLIST_MANAGER_PREFIX", Audio600825_PlaylistManager.getPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio600825_PlaylistManager.getLoadIntent(this, PLAYLIST_FILENAME);

                            playIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts the service with the same uri and autoplay intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.melrilia.chimbalaapps.apv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY", true);
                                    intent.putExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }

                                getBroadcastEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                }

                case MENU_GROUP_DOWNLOAD: {
                    // Same eligibility as download-and-play: cacheable and not a live stream;
                    // otherwise nothing happens.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.melrilia.chimbalaapps.apv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    return true;
                }

                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    return true;
                }

                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_CACHED: {
                    playTrackAt(position);
                    getBroadcastEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }

                case MENU_GROUP_PAUSE: {
                    // pause if it's the current track of the playing list
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    return true;
                }

                case MENU_GROUP_STOP: {
                    // stop if it's the current track of the playing list
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    return true;
                }

                case MENU_GROUP_RESET_PROGRESS: {
                    // The current track of the playing list is also sought to zero; any other
                    // track only has its stored progress cleared, which needs the cache service.
                    if ((audioService != null) && (playlist != null)) {
                        boolean dataChanged = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            dataChanged = true;
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            dataChanged = true;
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        if (dataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                }

                case MENU_GROUP_DELETE_CACHE: {
                    // A bound cache service is called directly; otherwise a DELETE intent starts
                    // it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.melrilia.chimbalaapps.apv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, then either starts a manager request
        // or builds the playlist directly; service binding waits for onStart.
        super.onCreate(savedInstanceState);

        // local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // initialize activity
        setToolbarTitle(R.string.Audio600825_activity_title);

        // show buttons
        ViewStub musicControlsStub = findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady later looks up.
            musicControlsStub.setInflatedId(View.NO_ID);

            View stubView = musicControlsStub.inflate();

            if (stubView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton imageButton = findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // initialize list
        recyclerView = findViewById(R.id.recycler);

        // The layout must contain the recycler view; later code calls it without null checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.themeId == -1) {
            this.themeId = AppInfo.getThemeId(this);
        }

        boolean showingInfo;

        // restore instance state
        if (savedInstanceState != null) {
            // A restored pendingItem means a fetch was in flight, which also counts as showing
            // info.
            showingInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);

            if (pendingItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            // status
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        } else {
            showingInfo = false;
        }

        // get sent info
        Intent intent = this.getIntent();

        if (intent != null) {
            // Read on every create, so a recreated activity keeps the original launch request.
            autoPlayTrack = intent.getIntExtra(INTENT_AUTO_PLAY_TRACK, -1);
        }

        // load or expand a playlist
        pendingAutoPlay = false;

        // if not already loading or expanding a list
        if (!Audio600825_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio600825_track_types, R.array.Audio600825_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0L;

                // While the info dialog is being restored the saved copy is accepted at any age
                // (0); otherwise it must be at most a day old.
                if (!showingTrackInfo && !showingInfo) {
                    maxAgeMillis = MAX_PLAYLIST_AGE;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // build the list from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio600825/playlist_1";

                builder.addTracks(this, R.array.Audio600825_track_files, R.array.Audio600825_track_titles, R.array.Audio600825_track_descriptions, R.array.Audio600825_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are recomputed here; after
            // recreation they come from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio600825_track_types, R.array.Audio600825_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio600825_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colors from the theme; onToolbarSwatchReady may recolor the controls later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog builds a new one.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            case DIALOG_TRACK_INFO:
                // Built once per activity instance; its text and section visibility are filled in
                // by onPrepareDialog each time it is shown.
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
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

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            // keep reference
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                // start if already requested
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so it does not post dialog work to a destroyed activity.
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
        // Shuffle items leave handled false, so they are also passed to the superclass; the repeat
        // items only count as handled when a playlist exists.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the current track only while the service plays this list; otherwise a
                // toast is shown.
                if (isPlayingThisPlaylist() && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            }

            case R.id.refresh: {
                // save settings along with playlist
                saveListPosition();
                expandPlaylist();
                getBroadcastEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.share: {
                String text = "";

                // Prefers the service's now-playing text unless it is the placeholder, then
                // appends a sharable uri. Example: text "Song" and uri u give listening_to("Song")
                // followed by " u"; with nothing available the app name is used.
                if ((audioService != null) && audioService.hasTrack()) {
                    String itemTitle = audioService.getNowPlayingText();

                    if ((itemTitle != null) && (itemTitle.length() > 0) && !itemTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, itemTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.hasSharableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += audioItem.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeId);

                    text = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");

                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // save position, etc.
        saveListPosition();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream status, description) is shown only when its
        // text is non-empty; the header, divider and text are hidden together.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                final TextView titleLabel = trackInfoView.findViewById(R.id.title_text);

                if (titleLabel != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleLabel.setText(trackInfoTitle);
                    } else {
                        titleLabel.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView;
                View lineView;

                TextView contentView;
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                contentView = trackInfoView.findViewById(R.id.artist_text);

                // show/hide all parts of artist section
                if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                contentView = trackInfoView.findViewById(R.id.album_text);

                // show/hide all parts of album section
                if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                contentView = trackInfoView.findViewById(R.id.year_text);

                // show/hide all parts of year section
                if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                contentView = trackInfoView.findViewById(R.id.description_text);

                // show/hide all parts of description section
                if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll happens after layout has measured the
                            // description; scrolling earlier would be clamped to the unmeasured
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Chooses the fetch by item type: live streams use Fetcher unless the uri matches
            // lastBadHtml, asset files use AssetInfoTask, and anything else uses TrackInfoTask;
            // without an item, empty info is shown.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;

                        Fetcher.AudioItemListener listener = new Fetcher.AudioItemListener() {

                            @Override
                            public void onFetched(FetchResult fetchResult) {
                                // showTrackInfo posts its own work to the handler, so the
                                // live-stream callback calls it directly.
                                showTrackInfo(audioItem, fetchResult);
                            }

                            @Override
                            public void onStatus(String message, int code) {
                            }
                        };

                        Fetcher task = new Fetcher(listener);

                        infoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, FetchResult.empty());
                    }
                } else {
                    pendingItem = audioItem;

                    Fetcher.AudioItemListener listener = new Fetcher.AudioItemListener() {
                        @Override
                        public void onFetched(FetchResult fetchResult) {
                            if (handler != null) {
                                Runnable task = new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, fetchResult);
                                        lastBadHtml = null;
                                    }
                                };

                                handler.post(task);
                            }
                        }

                        @Override
                        public void onStatus(String message, int code) {
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String fromUri = audioItem.uri;
                            // The asset path gets the playlist folder as prefix. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            boolean hasFolder = (playlist != null) && (playlist.folder != null) && (playlist.folder.equals("") == false);

                            if (hasFolder) {
                                fromUri = playlist.folder + "/" + fromUri;
                            }

                            AssetFileDescriptor desc = getAssets().openFd(fromUri);
                            task.execute(desc);
                        } catch (IOException ioe) {
                            // A missing asset still closes the progress dialog, by posting an
                            // empty info result.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, FetchResult.empty());
                                    }
                                };

                                handler.post(runnable);
                            }
                        }
                    } else {
                        TrackInfoTask task = new TrackInfoTask(listener);
                        infoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(AudioItem.empty(), FetchResult.empty());
                        }
                    };

                    handler.post(task);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu radio items to match the current modes; repeat falls back to the off
        // item for any mode other than ONE_TRACK or ALL_TRACKS.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;

        if (shuffleModeItem != null) {
            submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode playlistMode = getShuffleMode();
                int resId = (playlistMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(resId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(resId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was cancelled, so nothing is set; the pending
        // fields are cleared afterwards in every case.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE_PERMISSION: {
                // if request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, run deferred action
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_WRITE_STORAGE_NOTIFICATION_PERMISSION: {
                // if request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, run deferred action
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_WRITE_STORAGE_ALARM_PERMISSION: {
                // if request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, run deferred action
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear settings
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For manager-backed lists, an EXPANDED status triggers a new expansion and a SAVED status
        // reloads the saved copy; other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio600825_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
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
        // Marks a configuration change; onPause sets the flag back to false.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // A fetch still in flight is saved so onCreate knows to treat the dialog as showing.
        if (pendingItem != null) {
            state.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        }

        state.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

        // save dialog scroll pos
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // save dialog text
        state.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // progress and refresh action
        state.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        state.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);

        // status text
        state.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        // Binds both services, registers the three receivers, then refreshes the seek bar, which
        // shows placeholders until the audio service connects.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // attach to service
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.melrilia.chimbalaapps.apv.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // cacheBound only turns true inside onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent("com.melrilia.chimbalaapps.apv.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // attach listeners
        if (audioReceiver == null) {
            // create service broadcast receiver
            IntentFilter filter = new IntentFilter("com.melrilia.chimbalaapps.apv.broadcast.STATE_CHANGED");

            filter.addAction("com.melrilia.chimbalaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrilia.chimbalaapps.apv.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrilia.chimbalaapps.apv.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrilia.chimbalaapps.apv.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // create set ringtone broadcast receiver
            IntentFilter filter = new IntentFilter("com.melrilia.chimbalaapps.apv.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.melrilia.chimbalaapps.apv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // create playlist manager broadcast receiver
            IntentFilter filter = new IntentFilter("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrilia.chimbalaapps.apv.Audio600825.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding, which would write
        // the file anyway.
        if (playlistExpandable && !Audio600825_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled and cleared so the next onStart can start a new one.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // detach service
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // detach listeners
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // release resources
        trackTitleView = null;
        seekBar = null;
        stopTitleBlink();

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int titleColor) {
        // -1 means no swatch color, so the control bar background is left unchanged; the title
        // color still goes to applyThemeColors.
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
