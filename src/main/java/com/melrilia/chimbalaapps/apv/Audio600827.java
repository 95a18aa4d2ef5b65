/*
 * Runs an audio screen: a track list, a control bar with play, pause, previous, next, shuffle,
 * repeat and a seek bar, and per-track context actions. onStart binds AudioService for playback
 * and AudioCacheService for caching and registers local broadcast receivers, and onStop undoes all
 * of it, so service calls are guarded against null. The playlist field is the shared state, built
 * at once from resource arrays or loaded, expanded and saved by Audio600827_PlaylistManager, whose
 * broadcasts replace it and hand it to the service. The controls show live state only while the
 * service holds this same playlist, and once both services connect a background task reconciles
 * each track's cache state.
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

import com.melrilia.chimbalaapps.apv.CacheItem.CacheState;
import com.melrilia.chimbalaapps.apv.Playlist.AdvanceReason;
import com.melrilia.chimbalaapps.apv.Playlist.RepeatMode;
import com.melrilia.chimbalaapps.apv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio600827 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean initialFlag = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * style.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not yet looked up; onCreate fills it from AppInfo, and the share actions use it to
	 * get the app name.
	 */
	int themeId = -1;
	/**
	 * Sound mode waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 when nothing
	 * waits. The same number doubles as the runtime permission request code, which
	 * onRequestPermissionsResult maps back to a sound type.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the item waiting on a permission, or -1; set and cleared together with
	 * pendingRequestCode.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Last text put in the title, kept even when the view is missing so it survives recreation and
	 * can be compared with the "no track" string.
	 */
	private String statusText;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors start equal; applyThemeColors derives them from the toolbar theme, and the
	 * indicator methods pick active or inactive per mode.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
	private View trackInfoView;
	/**
	 * serviceBound is set on connect and cleared on disconnect or onStop. bindingInProgress is set
	 * whenever bindService is called and cleared only in onStop, so together they stop onStart
	 * from binding twice and tell onStop whether unbindService is needed.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Switches for the context-menu sound and share entries and for the toolbar share action; all
	 * start on here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Flipped on each blinkTimer tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so posted runnables run on its thread; showTrackInfo uses it to
	 * move fetch results onto that thread.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set when a configuration-change instance is retained and reset in onPause.
	 */
	private boolean retainingInstance;
	private int toolbarColor;
	/**
	 * Contents of the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog shows
	 * them, and onSaveInstanceState stores them so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog (id 3); non-null while a fetch is
	 * pending, saved in the instance state, and cleared when the result arrives or the dialog is
	 * cancelled.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running fetch task, kept so cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	InfoLoadTask infoTask;
	/**
	 * A stream uri; when an item's uri equals it, onPrepareDialog skips the network fetch and
	 * shows an empty result. Volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; played once when both
	 * playlist and service are present, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the track resources need expanding by the playlist manager; such playlists are
	 * then loaded, saved on stop and reloaded on restart instead of built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts once both the playlist and the service exist; cleared after that
	 * attempt.
	 */
	private boolean autoStartPending;
	/**
	 * Each receiver is non-null exactly while registered, between onStart and onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's playlist; onServiceConnected may swap it for the service's own instance when
	 * both describe the same list, so both then share one current index.
	 */
	private Playlist playlist;
	/**
	 * Null until the options menu exists or when the refresh item was removed; the refresh
	 * animation is deferred while it is null.
	 */
	private MenuItem refreshMenuItem;
	boolean showingTrackInfo;
	/**
	 * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
	 * starts it then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private AudioService audioService;
	/**
	 * Connection to the playback service. On connect it takes the service, refreshes the controls,
	 * and reconciles playlists before any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a LocalBinder holding a reference to the service; get() can yield
			// null, which the checks below guard against.
			audioService = (AudioService)((LocalBinder)binder).service.get();
			serviceBound = true;
			refreshPlayerUi();
			// A service already paused on this playlist gets the blinking time display at once, as
			// a Paused broadcast would have started it.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
				blinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds a non-empty playlist describing the same list, adopt the
				// service's instance so track index and order are shared; if it holds a different
				// non-empty one, ours stays separate and the controls show it as not playing. An
				// empty or missing service playlist is replaced by ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setRestorePosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setRestorePosition(false);
				}
				// An explicit track from the intent wins over autoStartPending; both are cleared
				// so refreshList does not play the track a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
			// Modes come first from the saved preferences, so the indicators are refreshed once
			// the service is available as a fallback source.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			// Only one of the two connections can be the last to arrive, so both callbacks try to
			// start the sync.
			startCacheSync();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioCacheApi cacheItemHandle;
	private CacheSyncTask cacheSyncTask;
	// Once both services are connected, the list's cache states are brought in line with them.
	private void startCacheSync() {
		// The task starts only with both services bound, and a non-null cacheSyncTask blocks a
		// second run; onStop cancels and clears it, so it runs at most once per start.
		if (serviceBound && cacheBound && (cacheSyncTask == null)) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Connection to the cache service; it points the service at the shared cache file, passes this
	 * screen's own file name to mergeAndDelete, then tries to start the cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((LocalBinder)binder).service.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio600827_cache.dat");
			startCacheSync();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheItemHandle = null;
		}
	};
	/**
	 * Alternates the current-time view between visible and invisible on each tick; started on
	 * Paused, and stopBlink halts it and leaves the view visible.
	 */
	private RepeatingRunner blinkTimer = new RepeatingRunner(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Refreshes the seek bar and time once per second; it re-posts itself only while the service
	 * reports playing, so it stops on pause or stop and when the service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int time = audioService.getCurrentPosition();
				// A position of -1 shows "0:00"; the raw -1 is still passed to the seek bar.
				if (time != -1) {
					seekBar.setProgress(time);
					setCurrentTime(TimeFormatter.format(time));
				} else {
					seekBar.setProgress(time);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Before Android 6.0 the WRITE_SETTINGS permission is granted at install, so only newer
	 * versions need the system check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * One listener handles both buttons, told apart by the which argument; the cancel listener
	 * covers back presses and taps outside, which fire neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the sound mode and index, then asks the user; on OK it opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * the flow. Cancel or back clears the pending request.
	 */
	private void requestWriteSettingsPermission(int mode, int index) {
		pendingRequestCode = mode;
		pendingItemIndex = index;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.melrilia.chimbalaapps.apv");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}});
	}

	/**
	 * Second permission step after write-settings. With storage write permission already granted
	 * the sound is set at once and the pending request cleared. Otherwise it shows a rationale
	 * dialog when Android suggests one, or asks directly, using the mode (1 to 3) as request code;
	 * onRequestPermissionsResult finishes the job with pendingItemIndex.
	 */
	private void setSoundWithPermission(int mode, int index) {
		pendingRequestCode = mode;
		pendingItemIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			switch (mode) {
				case 1: {
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio600827.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						mode);
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, updates the indicator and
	 * stores the enum name under "REPEAT_MODE", which getSavedRepeatMode reads back with valueOf.
	 * A null or empty message shows no toast, as the menu handlers pass.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffles the local playlist when turning shuffle on. The service's playlist is reshuffled
	 * only when sharesOrderWith says it does not already share our order, so one shuffle serves
	 * both when they agree. The mode is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean didSync = (playlist != null ? servicePlaylist.sharesOrderWith(playlist) : false);
				if (!didSync) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only recolors and keeps whatever drawable is shown; the other modes reset the plain
	 * shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon, so OFF and ALL_TRACKS must set the plain icon back.
	 * In the ALL_TRACKS case the second setColorFilter call is the one that takes effect.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (mode) {
				case OFF: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Pause is shown only when playback is on and the service holds this playlist; in every other
	 * case play is shown. For example, with the service playing another screen's list, this screen
	 * shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingOurPlaylist = (playing && isPlayingPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingOurPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingOurPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Leaves the view visible, so stopping mid-cycle never strands the time hidden.
	 */
	private void stopBlink() {
		if (blinkTimer == null || currentTimeView == null) {
			return;
		}
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Views are looked up lazily and cached; onStop clears some of these fields so the next start
	 * finds them again.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the title survives and comparisons
	 * with "no track" still work.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Compares playlists only; playback state is not checked, so a paused or stopped service still
	 * counts when it holds this playlist.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * One Toast is reused, so a rapid second message replaces the first instead of queuing behind
	 * it.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Reads from the activity-private preferences written by saveListPosition; index 0 when
	 * nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the
	 * activity-private file used for list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.melrilia.chimbalaapps.apv.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Since the saved lookup defaults to OFF, it returns null only when the preferences are
	 * unavailable; only then do the playlist, the service and finally OFF act as fallbacks. A
	 * stored name that is no enum constant makes valueOf throw.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = getSavedShuffleMode();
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

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * The playlist travels through the manager's static holder rather than the intent; the manager
	 * writes it to "Audio600827_playlist.json".
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.action.SAVE", null, this, Audio600827_PlaylistManager.class);
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", "Audio600827_playlist.json");
		Audio600827_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist from resources. An age of 0 is passed when the saved copy must
	 * not be reused.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.action.LOAD", null, this, Audio600827_PlaylistManager.class);
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", "Audio600827_playlist.json");
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row; NO_POSITION, as with an empty list, is saved as 0.
	 * Player state and current track are stored alongside for any later reader.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				if (playlist != null) {
					edit.putString("playerState", playlist.playerState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	// A color of -1 means: take the color from the toolbar theme.
	private void applyThemeColors(int color) {
		if (color == -1) {
			int theme = DisplayUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = DisplayUtils.getThemeColor(this, theme);
				color = DisplayUtils.getContrastColor(color);
				activeIconColor = color;
			}
		} else {
			activeIconColor = color;
		}
		inactiveIconColor = activeIconColor;
		int theme = DisplayUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			color = DisplayUtils.getThemeColor(this, theme);
			inactiveIconColor = DisplayUtils.blendColors(color, activeIconColor);
		}
		ImageView playImage = findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
		ImageView prevImage = findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a device reporting
	 * PHONE_TYPE_NONE is treated as having none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only the three RingtoneManager types are mapped; any other value throws, and the callers
	 * here pass only those three.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeName;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
	 * and telephony for ringtones; the first failure shows a toast and nothing is set. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the sound type, and reports
	 * back by broadcast.
	 */
	private void setRingtoneFromItem(int position, int purpose) {
		if (!isExternalStorageMounted()) {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(purpose));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(purpose)), Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony() && purpose == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.melrilia.chimbalaapps.apv.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.melrilia.chimbalaapps.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.melrilia.chimbalaapps.apv.SetRingtoneService.RINGTONE_TYPE", purpose);
						startService(intent);
					}
				}
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the scroll position. Pending auto-play runs only when the service is stopped, or paused on
	 * another playlist, so a session on this list is not interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio600827));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrack);
				}
				// The requested track is dropped even when it did not start, so it is never tried
				// again later.
				autoPlayTrack = -1;
			} else if (autoStartPending) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
			} else {
				// With nothing pending the method ends here, so the flag below is only cleared
				// after an attempt.
				return;
			}
			autoStartPending = false;
		}
	}

	/**
	 * Moves the playlist's cursor first, so the list shows the new track even when playback cannot
	 * start. Then it hands the playlist to the service and starts it with the track index; if not
	 * yet bound it binds, and the connection callback refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.resumePosition = 0;
		audioService.setRestorePosition(false);
		Intent resumeIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		resumeIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.TRACK_INDEX", index);
		startService(resumeIntent);
		// Cleared so the next title update looks the view up again.
		trackTitleView = null;
		if (!serviceBound) {
			bindingInProgress = true;
			bindService(resumeIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerUi();
		}
	}

	/**
	 * Can be called from a fetch callback, so the work is posted to the handler. It closes the
	 * progress dialog, fills the info fields and opens dialog 2. Artist, album and year are
	 * cleared here, so those rows stay hidden; the listener block is kept only for live streams.
	 */
	void showTrackInfo(final AudioItem item, final FetchResult result) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			Runnable cmd = new Runnable() {
				public void run() {
					removeDialog(3);
					String info;
					if (result == null || result == FetchResult.empty()) {
						trackInfoTitle = item.title;
						info = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The listener block takes one line per figure; a status of 0 reads as
						// offline and any other value as online.
						info = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = item.type.isLiveStream() ? info : "";
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			};
			handler.post(cmd);
		}
	}

	/**
	 * A null link gives false, so no fetch is started for an item without a uri.
	 */
	private boolean differsFromLastBad(String link) {
		return (link != null && !link.equals(lastBadHtml));
	}

	/**
	 * Looks the seek bar up on every call. Without a service holding this playlist the controls
	 * are reset to the idle state; otherwise the bar's maximum becomes the track duration and the
	 * position is shown.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text replaces the title only when none has been shown
				// yet, so a later update from a broadcast is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				position = audioService.getDuration();
				// A duration of -1 is shown as "0:00".
				setTotalTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the once-per-second updater; it keeps itself going while playback
					// lasts.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// User drags seek the service only when it plays this playlist; the time label follows
			// the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Builds an empty playlist carrying the path, source, modes and owner and passes it through
	 * the manager's static holder, along with the resource array ids to fill it from. The manager
	 * saves the result and answers with PLAYLIST_EXPANDED or ERROR; the refresh animation runs
	 * until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600827_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio600827/playlist_3";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio600827_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600827_track_files);
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600827_track_titles);
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600827_track_descriptions);
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600827_track_types);
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.FILENAME", "Audio600827_playlist.json");
		intent.putExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Swaps a progress view into the refresh item, or defers it through startProgressWhenReady
	 * while the menu item is missing.
	 */
	private void startRefreshAnimation() {
		startProgressWhenReady = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	// Hands the new playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist activePlaylist) {
		if (audioService != null && activePlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(activePlaylist)) {
						return;
					}
					int syncTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item being
					// played. Example: the service is on index 5, the new list gains an item at
					// the start, so index 5 is no longer that item and indexOf finds it at 6.
					if (syncTrack == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(syncTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							syncTrack = activePlaylist.indexOf(item);
							if (syncTrack == -1) {
								syncTrack = activePlaylist.indexOf(item.uri);
							}
						} else {
							syncTrack = -1;
						}
					}
					if (activePlaylist.isValidIndex(syncTrack)) {
						activePlaylist.setCurrentIndex(syncTrack);
					}
				}
				activePlaylist.playerState = audioService.getState();
			}
			// A service with no playlist also gets this one, without the state copy above.
			audioService.setPlaylist(activePlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio600827_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
		// Delegates to the shared checker with the "material" style.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Paints the control bar with the toolbar color unless it is -1, then recolors the icons from
	 * the body text color, where -1 means the theme fallback.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Request code 50 comes back from the system write-settings screen. If the permission is now
	 * held and a request is pending, the flow continues to the storage permission step; otherwise
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or index 0 without a
	 * playlist. Pause and stop go to the service as intents. Previous and next go to the service
	 * only when it plays this playlist; otherwise they just move the local cursor and redraw the
	 * list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent resumeIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int newTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
				resumeIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.TRACK_INDEX", newTrack);
				resumeIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYER_TYPE", 0);
				startService(resumeIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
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
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes and shows a toast.
			ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// at each step.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio600827_activity_title);
		// The control bar is inflated from a ViewStub into the music_controls layout.
		ViewStub vs = findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so the control bar keeps id music_controls
			// for onToolbarSwatchReady.
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (inflated == null) {
				vs.setVisibility(View.GONE);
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
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Rows keep a fixed size, so adapter changes do not resize the list.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = AppInfo.getThemeId(this);
		}
		boolean showProgress;
		// Restores dialog and title state; a pending info fetch also counts as a dialog in
		// progress, which affects the load age below.
		if (savedInstanceState != null) {
			showProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showProgress;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				showProgress = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showProgress = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// An auto-play track arrives as an intent extra; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoStartPending = false;
		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// reaches the receivers registered in onStart. After recreation the saved expandable flags
		// are kept, and a fresh start computes them again.
		if (!Audio600827_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio600827_track_types, R.array.Audio600827_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to one day old is reused,
				// unless a dialog was being restored, in which case age 0 forces it to be rebuilt.
				loadPlaylist(!showingTrackInfo && !showProgress ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// Non-expandable tracks are built straight from the resource arrays and shown at
				// once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio600827/playlist_3";
				expander.addTracks(this, R.array.Audio600827_track_files, R.array.Audio600827_track_titles,
						R.array.Audio600827_track_descriptions, R.array.Audio600827_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio600827_track_types, R.array.Audio600827_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resumes the refresh animation for an expansion that is still running.
			if (Audio600827_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}
		// Applies colors from the toolbar theme now; onToolbarSwatchReady may recolor later.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows fetch progress. Managed dialogs are created
	 * once and reused, so per-show content is set in onPrepareDialog. Cancelling dialog 3 cancels
	 * the running fetch and removes the dialog, so the next show builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progress;
		switch (id) {
			case 2: {
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}}).create();
				break;
			}
			case 3: {
				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * For dialog 2, each section is shown only when its text is non-empty, with heading, divider
	 * and text toggled together. For dialog 3, showing the dialog is what starts the fetch, using
	 * pendingInfoItem as set by the context menu or restored state.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or null title falls back to the "no title" text.
					String title = (trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
							getString(R.string.track_has_no_title) : trackInfoTitle);
					tv.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied after layout by posting, since
							// scrolling before the text is laid out would have no effect.
							Runnable cmd = new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}};
							scrollView.post(cmd);
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// Live streams are fetched with Fetcher unless the uri matches lastBadHtml, in
				// which case an empty result is shown at once.
				if (item.type.isLiveStream()) {
					if (differsFromLastBad(item.uri)) {
						pendingInfoItem = item;
						Fetcher.AudioItemListener callback = new AudioItemTrackInfoListener(this, item);
						Fetcher loader = new Fetcher(callback);
						infoTask = loader;
						loader.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, FetchResult.empty());
					}
				} else {
					pendingInfoItem = item;
					Fetcher.AudioItemListener callback = new Fetcher.AudioItemListener() {
						public void onFetched(FetchResult result) {
							showTrackInfo(item, result);
						}
						public void onStatus(String message, int code) {
						}};
					// Asset items are read through a file descriptor. The playlist folder is
					// prefixed when set: folder "tracks" and uri "a.mp3" open "tracks/a.mp3". If
					// opening fails, the info dialog still appears with a null result, so only
					// title and description show.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String name = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor afd = getAssets().openFd(name);
							assetTask.execute(new AssetFileDescriptor[] { afd });
							return;
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						infoTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							Runnable cmd = new Runnable() {
								public void run() {
									showTrackInfo(item, null);
								}};
							handler.post(cmd);
							return;
						}
					} else {
						// Other items are fetched from their uri by TrackInfoTask.
						TrackInfoTask task = new TrackInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
				}
			} else if (handler != null) {
				// With no pending item, as after a cancel followed by recreation, the progress
				// dialog is just removed.
				Runnable cmd = new Runnable() {
					public void run() {
						removeDialog(3);
					}};
				handler.post(cmd);
			}
		}
	}

	/**
	 * The share action is kept or removed by shareMenuEnabled. The refresh item stays only for
	 * expandable playlists, and a deferred refresh animation starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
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
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the service reference before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position, then rebuilds the playlist from resources. The shuffle
	 * entries leave handled false, so those selections also reach the superclass; the repeat
	 * entries act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		} else if (id == R.id.share) {
			// Share text prefers the service's now-playing title and sharable uri, then the
			// playlist's current track, and finally a line naming the app.
			String track = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					track = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasSharableUri()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += current.uri;
				}
			} else if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					AudioItem current = playlist.getCurrentItem();
					track = buildTrackDescription(current);
				}
			}
			if (track.length() == 0) {
				String appName = AppInfo.getAppName(this, themeId);
				track = getString(R.string.listening_to, appName);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, track);
			startActivity(sendIntent);
			handled = true;
		} else if (id == R.id.goto_current_track) {
			// Scrolling to the current track requires the service to hold this playlist and a
			// current index other than -1.
			if (isPlayingPlaylist() && (playlist.getCurrentIndex() != -1)) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the list position even if the process is ended while the activity is
		// not shown.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Checks the submenu item matching the current mode; any repeat mode other than ALL_TRACKS and
	 * ONE_TRACK checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem topItem = menu.findItem(R.id.shuffle_mode);
		if (topItem != null) {
			SubMenu subMenu = topItem.getSubMenu();
			if (subMenu != null) {
				int id = (getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		topItem = menu.findItem(R.id.repeat_mode);
		if (topItem != null) {
			SubMenu subMenu = topItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound modes sent by setSoundWithPermission; on a grant the sound is set
	 * for pendingItemIndex. The pending request is cleared afterwards in every case, including
	 * codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is refreshed: re-expanded when
	 * the manager's status is EXPANDED, or reloaded when SAVED with a saved copy up to one day
	 * old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio600827_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view, since the field only holds the last
	 * restored value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with the START action unless bound or already binding, binds the
	 * cache service, and registers the three local receivers, whose actions come from the playback
	 * service, the ringtone service and the playlist manager. Local broadcasts stay within this
	 * process.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent playIntent = new Intent("com.melrilia.chimbalaapps.apv.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.melrilia.chimbalaapps.apv.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrilia.chimbalaapps.apv.broadcast.STATE_CHANGED");
			filter.addAction("com.melrilia.chimbalaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melrilia.chimbalaapps.apv.broadcast.POSITION_CHANGED");
			filter.addAction("com.melrilia.chimbalaapps.apv.broadcast.TRACK_CHANGED");
			filter.addAction("com.melrilia.chimbalaapps.apv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrilia.chimbalaapps.apv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melrilia.chimbalaapps.apv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. The sync
	 * task is cancelled and cleared so the next start can run it again. Services are unbound,
	 * receivers unregistered and views dropped, so onStart rebuilds all of it.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio600827_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindingInProgress) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		stopBlink();
		stopRefreshAnimation();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles playback broadcasts; any broadcast is ignored unless the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.melrilia.chimbalaapps.apv.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.STATE");
				// valueOf throws if the state extra is missing or names no constant.
				AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);
				switch (stateEnum) {
					// Preparing shows the new title and the pause button and resets the time to
					// zero before playback begins.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					// Paused keeps the position and blinks the time display.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// Stopped blanks the title unless it already shows "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}
				// Each state change redraws the list so the rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.melrilia.chimbalaapps.apv.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.melrilia.chimbalaapps.apv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.melrilia.chimbalaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track". A non-empty text arriving while stopped is
				// blanked, unless the title currently shows "no track".
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							message = "";
						}
					}
				}
				setTrackTitle(message);
			} else if ("com.melrilia.chimbalaapps.apv.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.melrilia.chimbalaapps.apv.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.melrilia.chimbalaapps.apv.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. Loaded and expanded lists replace the field, keep
	 * the current shuffle and repeat modes rather than those stored with the list, and are synced
	 * into the service. A missing saved list triggers an expansion from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: true when the service has no playlist or
				// holds the one being replaced, in which case the service is switched to the new
				// list below.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio600827_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is written back right away, which an expanded list does not
					// need since the manager saves it after expanding.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				} else {
					// Without a loaded list nothing else changes, and the controls are not
					// refreshed.
					return;
				}
				refreshPlayerUi();
				if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
					blinkTimer.start();
				}
			} else if ("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio600827_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The animation stops whether or not an expanded list came back.
				stopRefreshAnimation();
			} else if ("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.melrilia.chimbalaapps.apv.Audio600827.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.melrilia.chimbalaapps.apv.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Only ERROR_EXPANDING has a handler, stopping the refresh animation; other
					// statuses are ignored.
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.melrilia.chimbalaapps.apv.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.melrilia.chimbalaapps.apv.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public void onListItemClick(int index) {
		// A negative index is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row index, which
	 * onContextItemSelected decodes. Track info needs a non-null item, and the ringtone entry also
	 * needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		} else {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the row index and the group id the action; -1 and unknown groups go to the
	 * superclass, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		boolean logEvent = false;
		switch (item.getGroupId()) {
			// Groups 1 to 3 set a ringtone, notification or alarm sound: when write-settings is
			// already held they go straight to the storage permission step, otherwise the user is
			// first sent to the system settings screen.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			// Shares the selected track's description, falling back to a line naming the app.
			case 4: {
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							String track = buildTrackDescription(selectedItem);
							if (track.length() == 0) {
								String appName = AppInfo.getAppName(this, themeId);
								track = getString(R.string.listening_to, appName);
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, track);
						}
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}
			// Stores the item and shows the progress dialog; onPrepareDialog then starts the
			// fetch.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Downloads a cacheable, non-live item and starts playback when done. The autoplay and
			// playlist-load PendingIntents get separate request codes, so they stay distinct even
			// though both target the service. The bound cache service is called directly;
			// otherwise a DOWNLOAD intent starts it.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodeGenerator.next();
						Playlist playlistSnapshot = playlist;
						String title = audioItem.title;
						Intent autoplayIntent = new Intent("com.melrilia.chimbalaapps.apv.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.TRACK_INDEX", index);
						autoplayIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYER_TYPE", 0);
						if (playlistSnapshot != null) {
							autoplayIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYLIST_ID", playlistSnapshot.id);
						}
						autoplayIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYLIST_MANAGER_PREFIX", Audio600827_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							autoplayIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Audio600827_PlaylistManager.getLoadIntent(this, "Audio600827_playlist.json");
						PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0);
						autoplayIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
						PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
						if (autoplayPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						} else {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.melrilia.chimbalaapps.apv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
								startService(downloadIntent);
							}
							logEvent = true;
						}
					}
				}
				break;
			}
			// Downloads without autoplay, through the bound service when present or a DOWNLOAD
			// intent otherwise.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.melrilia.chimbalaapps.apv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(index);
				logEvent = true;
				break;
			}
			// Groups 16 and 17 pause or stop only when the service plays this playlist and the row
			// is its current track.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isPlaying) {
						audioService.resumePosition = 0;
						audioService.setRestorePosition(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isPlaying) {
						audioService.resumePosition = 0;
						audioService.setRestorePosition(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			// Restarts a track from zero: a track playing on this list is sought to 0, and the
			// cache's stored progress for the uri is reset in either case when the cache service
			// is bound.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					boolean updateList = false;
					if (isPlaying) {
						audioService.resumePosition = 0;
						audioService.setRestorePosition(false);
						audioService.seekTo(0);
						updateList = true;
						if (cacheService != null) {
							String fromUri = playlist.getUri(index);
							cacheService.setProgress(fromUri, 0);
						}
					} else if (cacheService != null) {
						String fromUri = playlist.getUri(index);
						cacheService.setProgress(fromUri, 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy through the bound service, or by a DELETE intent when the
			// service is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent clearCacheIntent = new Intent("com.melrilia.chimbalaapps.apv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							clearCacheIntent.putExtra("com.melrilia.chimbalaapps.apv.extra.FROM_URI", audioItem.uri);
							startService(clearCacheIntent);
						} else {
							cacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		if (logEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Background pass that brings each track's cache record in line with files on disk,
	 * connectivity and playback. Cached flags are dropped when the file is gone or caching is not
	 * allowed; downloaded entries are flagged or reset to NONE; queued downloads start when
	 * allowed; stale playing states become STOPPED; and the current track gets PLAYING, STREAMING
	 * or PAUSED. Returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio600827 activity;
		@Override
		protected Object doInBackground(Object[] params) {
			boolean contentChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean wifiCanCache = ConnectivityUtils.canValidateCache();
				boolean wifiCanDownload = ConnectivityUtils.canStartDownloads();
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is not on this playlist an empty item stands in as current,
					// and nowPlaying only counts together with isPlaying, which is false then.
					AudioItem current = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = activity.playlist.size();
					// isCancelled is checked on every iteration, so onStop ends the loop early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						boolean nowPlaying = item.matches(current);
						if (activity.cacheService.isInCache(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							if (cacheItem.cached) {
								// A cached record stays flagged only if caching is allowed and its
								// named file exists in the cache directory; otherwise the flag is
								// cleared.
								boolean canSet = (wifiCanCache && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
								if (!canSet) {
									activity.cacheService.setFileFlag(fromUri, false);
									contentChanged = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean canSet = (wifiCanCache && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
								if (canSet) {
									activity.cacheService.setFileFlag(fromUri, true);
								} else {
									activity.cacheService.setStatus(fromUri, CacheState.NONE);
								}
								contentChanged = true;
							}
							CacheState state = cacheItem.state;
							if (wifiCanDownload && state == CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !(isPlaying && nowPlaying)) {
								activity.cacheService.setStatus(fromUri, CacheState.STOPPED);
								contentChanged = true;
							}
						}
						if (isPlaying && nowPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(fromUri, CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(fromUri, CacheState.PLAYING);
								}
								contentChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(fromUri, CacheState.PAUSED);
								contentChanged = true;
							}
						}
					}
				} else {
					// Without the playback service only the file checks run, with no playback
					// states touched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						if (!activity.cacheService.isInCache(fromUri)) {
							continue;
						}
						CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
						if (cacheItem.cached) {
							boolean canSet = (wifiCanCache && activity.cacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
							if (canSet) {
								continue;
							}
							activity.cacheService.setFileFlag(fromUri, false);
							contentChanged = true;
						} else if (cacheItem.state == CacheState.DOWNLOADED) {
							boolean canSet = (wifiCanCache && activity.cacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
							if (canSet) {
								activity.cacheService.setFileFlag(fromUri, true);
							} else {
								activity.cacheService.setStatus(fromUri, CacheState.NONE);
							}
							contentChanged = true;
						}
					}
				}
			}
			return contentChanged;
		}
		@Override
		protected void onCancelled() {
		}
		/**
		 * On the UI thread, redraws the list only when something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean contentChanged = (Boolean)result;
			if (!isCancelled()) {
				if (contentChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Title first, then artist, album and year in parentheses joined by commas, then the uri when
	 * sharable. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
	 * Without a title only the uri is used. The result always goes through the listening_to
	 * format, even with an empty description.
	 */
	private String buildTrackDescription(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String link = item.uri;
				if (link != null && link.length() > 0) {
					description = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				description = title;
				if (item.hasSharableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

}
