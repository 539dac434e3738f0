/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads and sharing through
 * two bound services: AudioService, which plays, and AudioCacheService, which records download and
 * playback status per URL. The playlist is built at once from resource arrays, or, when
 * expandable, loaded or expanded by Podcast26248_PlaylistManager, whose results come back as
 * broadcasts. onStart binds both services and registers four broadcast receivers, and onStop
 * unbinds and unregisters them. While the activity runs, CacheSyncTask reconciles cache records
 * with storage and with what the player is doing. Context-menu actions are keyed by group id with
 * the playlist index as item id; ringtone actions first pass a write-settings check and then a
 * storage permission check, carried across dialogs by pendingRequestType and pendingItemId.
 */
package com.mivorio.dev245803.app671607;

import android.Manifest;
import android.app.Dialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into this activity through onItemClick for row taps and
 * onCreateItemContextMenu for long presses, and View.OnClickListener receives the transport
 * buttons (play, pause, stop, prev, next, shuffle, repeat).
 */
public class Podcast26248 extends MivorioActivity implements View.OnClickListener,
		PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener {
	/**
	 * -1 means not yet looked up. onCreate fills it from ActivityIdLookup.lookupId, and the share
	 * actions later pass it to ActivityIdLookup.lookupName to get fallback text when no track can
	 * be described.
	 */
	int accentColor = -1;
	
	/**
	 * Static and false here, so onCreateItemContextMenu adds its download and download-and-play
	 * entries only if this is set to true.
	 */
	private static boolean downloadEnabled = false;

    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    @Override protected boolean isDetailActivity() { return false; }
    /**
     * The toolbar's up navigation to a parent activity is offered only when the theme helper
     * reports the "material" style.
     */
    @Override protected boolean isParentReachable() { return themeHelper.isThemeStyle(this, "material"); }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Override these to specify the toolbar style.
     */
    @Override protected boolean isToolbarEnabled() { return true; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }

    // Analytics to track usage patterns
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast";
    }

	//***************************************************************************************************************
	/**
	 * Permissions
	 */

    private boolean ringtoneAllowed = false;
    /**
     * Together with ringtoneAllowed above, these flags gate the ringtone, notification and alarm
     * context actions in onContextItemSelected. All three start false, and a false flag makes its
     * group do nothing.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled controls both the Share context entry and its handler. shareOptionVisible
     * decides in onCreateOptionsMenu whether the toolbar share item is kept or removed.
     */
    private boolean shareEnabled = false;
    private boolean shareOptionVisible = false;
    /**
     * -1 means no permission flow is in progress. Both values are set before a dialog or system
     * request is shown, read back when the answer arrives in onRequestPermissionsResult or
     * onActivityResult, and reset to -1 once the flow ends or is declined.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;

	/**
	 * These three codes serve as runtime-permission request codes and as the switch keys that map
	 * to a RingtoneManager type. The write-settings screen returns under the separate
	 * activity-result code 50.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Second step of the ringtone flow. It records the request, then checks
	 * WRITE_EXTERNAL_STORAGE. If the permission is held, it sets the tone at once. If not, it
	 * either shows a rationale dialog or asks directly, and the answer comes back in
	 * onRequestPermissionsResult under requestType as the request code.
	 */
	private void handleStoragePermission(int requestType, int itemId) {
		pendingRequestType = requestType;
		pendingItemId = itemId;
		
		boolean hasPermission = (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		// Without the grant, nothing is set here; the request type and item id wait in the pending
		// fields until the permission result arrives.
		if (!hasPermission) {
			// The system reports that a rationale should be shown after an earlier denial, so the
			// request is deferred until the user accepts the explanation.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why the permission is needed
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The click can arrive long after this method returned, so the request
							// code is read from pendingRequestType rather than from the parameter.
							ActivityCompat.requestPermissions(Podcast26248.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
							break;
						// A negative answer, or any other button, abandons the flow; clearing both
						// fields stops a later activity result from resuming it.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingItemId = -1;
							break;
						}
					}
				};
				// Dismissing the dialog by back or an outside touch abandons the request in the
				// same way as the negative button.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemId = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}
		} else {
			// Maps the request code to the tone kind. For example REQUEST_NOTIFICATION (2) becomes
			// RingtoneManager.TYPE_NOTIFICATION, and any unknown code does nothing.
			switch(requestType) {
			case REQUEST_RINGTONE:
				setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The tone was handled synchronously above, so the pending state is finished.
			pendingRequestType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * The one click listener is handed to the builder twice and tells the buttons apart by its
	 * which argument. The separate cancel listener covers dismissal without a button.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).b(msg).a(listener).b(listener).setOnCancelListener(cancelListener).b().show();
	}


	/**
	 * WRITE_SETTINGS became a special grant from API 23 (M) and is checked through
	 * Settings.System.canWrite; on older versions this returns true without any check.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Only the return from the system write-settings screen is handled here. The method re-reads
	 * the grant itself instead of trusting resultCode, then either resumes into the
	 * storage-permission step or drops the pending request. Other results go to the superclass.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			boolean canWriteSettings = canWriteSystemSettings();
			if (canWriteSettings == true) {
				// Both fields must still hold a request; -1 means the flow was abandoned while the
				// settings screen was open.
				if (pendingRequestType != -1 && pendingItemId != -1) {
					handleStoragePermission(pendingRequestType, pendingItemId);
				}
			} else {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * First step of the ringtone flow when the app may not change system settings. It explains why
	 * the grant is needed, and the positive button opens the system screen with
	 * startActivityForResult, so the user's choice comes back in onActivityResult under
	 * REQUEST_MANAGE_WRITE_SETTINGS.
	 */
	private void handleWriteSettingsPermission(int requestType, int itemId) {
		pendingRequestType = requestType;
		pendingItemId = itemId;

		// Explain to the user why the permission is needed
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// A package: URI makes the settings screen open on this app's own toggle.
					Uri uri = Uri.parse("package:com.mivorio.dev245803.app671607");
					permissionIntent.setData(uri);
					startActivityForResult(permissionIntent, REQUEST_MANAGE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingItemId = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	//***************************************************************************************************************

	private TextView trackTitleView;

	/**
	 * Keeps the text in statusText so onSaveInstanceState can persist it. The TextView is looked
	 * up lazily because onStop and playTrackAt clear the cached reference, and a missing view is
	 * tolerated.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * The time label is looked up lazily and cached, like the title view. It is written both by
	 * the progress updater and by POSITION_CHANGED broadcasts.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The base activity calls this to inflate its content, so onCreate can find the recycler and
	 * ad views right after super.onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The list shown to the user. It can be replaced by the service's copy when that is the same
	 * playlist, or by the manager's loaded or expanded playlist.
	 */
	private Playlist playlist;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered. onStart registers
	 * only when the field is null, and onStop unregisters and nulls it.
	 */
	private Podcast26248.AudioServiceReceiver audioReceiver;
	private Podcast26248.AudioCacheServiceReceiver cacheReceiver;
    private Podcast26248.SetRingtoneReceiver ringtoneReceiver;
    private Podcast26248.PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set when the track-info dialog is shown and cleared by its button or by cancelling. onCreate
	 * restores it from the saved bundle, and onPrepareDialog fills the dialog only while it is
	 * true.
	 */
	boolean showingTrackInfo;

	/**
	 * At most one sync task runs at a time: startCacheSync cancels the previous one, and onStop
	 * cancels and drops it.
	 */
	private Podcast26248.CacheSyncTask cacheTask;
	/**
	 * bindAudioService sets playerStarting before binding, and the connection callback sets
	 * playerBound. Together they stop duplicate binds, and onStop unbinds when either is set and
	 * clears both.
	 */
	private boolean playerBound = false;
	private boolean playerStarting = false;

	private View trackInfoView;
	/**
	 * Scroll offset of the track-info description. onSaveInstanceState reads it from the view, and
	 * onPrepareDialog reapplies it in a posted runnable.
	 */
	int trackInfoScrollY;
	
	/**
	 * The item whose info is being fetched. It is parcelled on save so a recreated activity knows
	 * a fetch was in progress, and it is cleared once results arrive or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	ItemInfoTask trackInfoTask;
	
	/**
	 * URL of the last live stream whose info came back empty. The same URL is then not fetched
	 * again; its dialog opens with empty info instead.
	 */
	volatile String lastBadHtml;
	
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate. While true, the next service connection or list refresh starts
	 * playback at index 0.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	protected RecyclerView episodeList;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * A refresh spinner requested before the options menu exists is remembered here and applied in
	 * onCreateOptionsMenu. needRefreshAction decides whether the refresh item is kept in the menu
	 * at all.
	 */
	private boolean refreshProgressPending;
	private boolean needRefreshAction;
	
	private AdapterDataHolder cacheSource;
	/**
	 * Set by cacheConnection once the cache service is connected; cacheBinding covers the interval
	 * between bindService and that callback.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * One Toast is reused so repeated repeat-mode taps replace the text on screen instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	private int pendingSeekPosition = -536870913;
	private int lastSeekPosition = -536870913;
	/**
	 * Flipped on each run of blinkTask to alternate the time label between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so its runnables run on the main thread; dialog changes after
	 * info fetches are posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Name of the shared-preferences file where applyRepeatMode stores the repeat mode; list
	 * position and play state go to the activity's own preferences instead.
	 */
	public static final String PREFS_AUDIO = "com.mivorio.dev245803.app671607.SoundBoardActivity";
	private String statusText;

	/**
	 * When the player connects, the service is taken from the binder's reference. If the service
	 * already holds a non-empty playlist that is the same as ours, the activity adopts the
	 * service's copy so the list reflects live playback state. If the service has no playlist, it
	 * is given ours. A different non-empty playlist is left untouched.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			playerBound = true;
			isLoggingEnabled();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist counts as free; a non-empty one belonging
				// to another list is neither replaced nor adopted.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's copy of this playlist
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheTracking(isCacheTrackingEnabled());
						isCacheTrackingEnabled();
						PodcastListAdapter adapter = (PodcastListAdapter) episodeList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheTracking(isCacheTrackingEnabled());
				}
				isCacheTrackingEnabled();
				// Syncing after connection lets CacheSyncTask mark the currently playing item,
				// because it needs the service to know what is playing.
				startCacheSync();
				// Playback that a refresh asked for before the service was bound starts here with
				// the first track.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// Rebuilding the menu reruns onPrepareOptionsMenu, so the go-to-current-track item can
			// appear now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			playerBound = false;
		}
	};

	/**
	 * When the cache connects, this loads the cache file, turns on cache tracking in the player if
	 * it plays our playlist, and gives the cache to the adapter as its data holder so rows can
	 * show download state. A disconnect reverses the adapter part.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Loading completes asynchronously; the LOADED broadcast for CACHE_FILENAME triggers
			// another sync and a list redraw in AudioCacheServiceReceiver.
			audioCacheService.loadCache(CACHE_FILENAME);
			isCacheTrackingEnabled();
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheTracking(true);
			}
			PodcastListAdapter adapter = (PodcastListAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setDataHolder(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSource = null;
			isCacheTrackingEnabled();
			PodcastListAdapter adapter = (PodcastListAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setDataHolder((AdapterDataHolder) null);
			}
		}
	};

	// Toggles the visibility of the current time text
	private final RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			// Does nothing until the time view has been found, so blinking starts only after the
			// first time update.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the player position into the seek bar and time label. A position of -1 shows "0:00".
	 * The runnable re-posts itself every 1000 ms only while the player reports playing, so after a
	 * pause or stop it must be posted again to resume.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast26248.this.progressUpdater, 1000L);
					}
				} else {
					isLoggingEnabled();
				}
			}
		}
	};

	/**
	 * These helpers return fixed values; for example cache tracking is handed to the service as
	 * true wherever isCacheTrackingEnabled() is passed in.
	 */
	private static boolean isLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return false;
	}

	private static boolean isCacheTrackingEnabled() {
		return true;
	}

	private static boolean isAutoPlayEnabled() {
		return false;
	}

	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Formats a player position for the time label by delegating to TimeFormatter.formatDuration.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.formatDuration(position);
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and a file exists at the
	 * path the cache service gives for it. CacheSyncTask uses this to clear downloaded flags whose
	 * files have gone.
	 */
	private boolean isFileCached(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getCacheFilePath(url)).exists();
	}

	/**
	 * The local starts as SEQUENTIAL, so the result is SEQUENTIAL; the fallback chain to the
	 * playlist and then the service runs only when that value is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
            shuffleMode = (playlist != null)
                   ? playlist.shuffleMode
                   : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}

	/**
	 * Holds the last valid toolbar swatch colour; a swatch of -1 leaves the previous value in
	 * place.
	 */
	private int toolbarColor;
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;	
		}
	}

	/**
	 * Applies a repeat mode to the bound service and to the local playlist, then persists it under
	 * PREFKEY_REPEATMODE with a synchronous commit. A null or empty message skips the toast, which
	 * the options-menu path uses.
	 */
	private void applyRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFKEY_REPEATMODE, newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Returns the localised label of a tone kind for the error toasts. Values other than the three
	 * RingtoneManager types throw IllegalArgumentException, so callers pass only those constants.
	 */
	private String getRingtoneTypeName(int type) {
        String description;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				description = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				description = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				description = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return description;
	}

	/**
	 * Validates everything before handing the work to SetRingtoneService: external storage must be
	 * mounted, a playlist must exist, pos must be a valid index, the item must not be a live
	 * stream, and a phone ringtone needs telephony. Each failure shows a toast and returns. The
	 * service receives the item, the playlist's asset folder and the type.
	 */
	private void setAsRingtone(int pos, int type) {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
			t.show();
			return;
		}

		AudioItem ringtoneItem = null;

		if (playlist != null) {

			if (playlist.isValidIndex(pos)) {
				ringtoneItem = playlist.getItem(pos);
			}

        } else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

		if (ringtoneItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

		if (ringtoneItem.type.isLiveStream()) {
			String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		} else {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// A missing TelephonyManager counts as a phone. Only a device that reports
			// PHONE_TYPE_NONE is refused, and then only for TYPE_RINGTONE; notification and alarm
			// sounds are still set there.
			boolean inPhone = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

        	if (inPhone || type != RingtoneManager.TYPE_RINGTONE) {

                Intent svcIntent = new Intent(this, SetRingtoneService.class);
                svcIntent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                svcIntent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                svcIntent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_TYPE", type);
                startService(svcIntent);

        	} else {
				Toast t = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
				t.show();
			}
		}
	}

	/**
	 * The three request codes finish the ringtone flow when the first grant result is
	 * PERMISSION_GRANTED. An empty result array means the request was interrupted, and nothing is
	 * set. The pending state is cleared afterwards in every case, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemId = -1;
	}

	/**
	 * Builds share text as "title (artist, album, date) url", wrapped in the listening_to string.
	 * For example, artist "A" and a publication date with no album give "Ep (A, <date>) <url>". A
	 * missing title falls back to the URL alone, and a null item yields listening_to with an empty
	 * argument.
	 */
	private String describeNowPlaying(final AudioItem item) {
		String shareText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
        
                String artist = item.artist;
				String album = item.album;
				String pubDate = item.pubDate;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean havePubDate = (pubDate != null && pubDate.length() > 0);
				
				// The parentheses are added only when at least one of the three details exists;
				// the branches below place ", " only between parts that are present.
				if (haveArtist || haveAlbum || havePubDate) {
					title += " (";

					if (haveArtist) {
						title += artist;

						if (haveAlbum) {
							title += ", " + album;
						}

						if (havePubDate) {
							title += ", "
									+ DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DATE_FLAGS);
						}

					} else if (haveAlbum) {
						title += album;

						if (havePubDate) {
							title += ", "
									+ DateUtils.formatDateTime(this, DateParser
											.parse(pubDate).getTime(), DATE_FLAGS);
						}

					} else if (havePubDate) {
						title += DateUtils.formatDateTime(this, DateParser.parse(pubDate)
								.getTime(), DATE_FLAGS);
					}

					title += ")";
				}

				// The title is non-empty in this branch, so a single space always separates the
				// description from the URL.
				if (title.length() > 0) {
					title += " ";
				}

				title += item.url;

				shareText = title;

			} else {
				String url = item.url;

				if (url != null && url.length() > 0) {
					shareText = item.url;
				} else {
					shareText = "";
				}
			}
		}
		
		String message = getString(R.string.listening_to, shareText);
		
		return message;
	}
	
	/**
	 * Builds a context menu for playlist index id. Each entry's group id names the action and its
	 * item id carries the index, so onContextItemSelected can dispatch on both. When the cache
	 * service is unbound, only the header and Share can appear.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id) {
		if (playlist != null && playlist.isValidIndex(id)) {
		    boolean playingThis = true;
			AudioItem item;

			//
			// Context menu header
			//
			item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Every playback and download entry depends on cache status, so all of them are
			// skipped until the cache service is connected.
			if (audioCacheService != null) {
				// Remote downloadable items not yet in the cache get download and stream choices.
				// Local files, non-downloadable items and cached items fall to the play, pause and
				// stop branch below.
				if (item != null
					&& item.isDownloadable()
					&& !item.isLocalFile()
					&& !audioCacheService.isCached(item.url)) {
					if (downloadEnabled) {
						String url = item.url;
						CacheItem.Status status;
						// Queueing is offered unless the URL is already queued, downloading,
						// downloaded or playing. A streaming item still gets Download, but the
						// download-and-play entry is left out for it.
						boolean canQueue = (audioCacheService != null
								&& (status = audioCacheService.getStatus(url)) != CacheItem.Status.QUEUED
								&& status != CacheItem.Status.DOWNLOADING
								&& status != CacheItem.Status.DOWNLOADED
								&& status != CacheItem.Status.PLAYING);
						if (canQueue) {
							if (audioCacheService.getStatus(item.url) != CacheItem.Status.STREAMING) {
								menu.add(GROUP_DOWNLOAD_AND_PLAY, id, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_DOWNLOAD, id, 0, R.string.audio_context_menu_download);
						}
					}

					String url = item.url;
					boolean isDownloading = (audioCacheService != null && audioCacheService
							.getStatus(url) == CacheItem.Status.DOWNLOADING);
					if (isDownloading) {
						menu.add(GROUP_CANCEL_DOWNLOAD, id, 0,
								R.string.audio_context_menu_cancel_download);
					}

					url = item.url;
					CacheItem.Status state;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean isNotPlayingOrPending = (audioCacheService != null
							&& (state = audioCacheService.getStatus(url)) != CacheItem.Status.STREAMING
							&& state != CacheItem.Status.DOWNLOADING
							&& state != CacheItem.Status.DOWNLOADED && state != CacheItem.Status.PLAYING);
					if (isNotPlayingOrPending) {
						menu.add(GROUP_STREAM, id, 0, R.string.audio_context_menu_stream);
					}

					// Listening to current playlist?
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(id)) {
						// playingThis is true only when the service is bound, plays this playlist
						// and has id as its current index. Because a null service makes it false,
						// the later audioService calls run only after that check.
						playingThis = false;
					}
					if (playingThis && audioService.isPlaying()) {
						menu.add(GROUP_PAUSE, id, 0,
								R.string.audio_context_menu_pause);
					}

					if (playingThis && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUP_STOP, id, 0,
								R.string.audio_context_menu_stop);
									
						// Rewind appears for the active item once its position is past 0, and for
						// other items when the cache holds a saved seek position above 0.
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(GROUP_REWIND, id, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSeekPosition(item.url) > 0) {
						menu.add(GROUP_REWIND, id, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Listening to current playlist?
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(id)) {
						playingThis = false;
					}
					// This branch reads the playlist's own playbackState rather than asking the
					// service.
					AudioService.PlaybackState playbackState = playlist.playbackState;

					// Play is offered unless this exact item is the one currently playing.
					if (!playingThis || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(GROUP_PLAY, id, 0, R.string.audio_context_menu_play);
					}

					if (playingThis) {

						// Pause is offered while the item is playing or preparing, and Stop
						// whenever it is not stopped.
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(GROUP_PAUSE, id, 0,
									R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(GROUP_STOP, id, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(GROUP_REWIND, id, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSeekPosition(item.url) > 0) {
						menu.add(GROUP_REWIND, id, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items whose URL the cache reports as cached.
					if (item != null && audioCacheService.isCached(item.url)) {
						menu.add(GROUP_DELETE_CACHE, id, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			//
			// Share
			//
			if (shareEnabled) {
				menu.add(GROUP_SHARE, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast26248_activity_title);

		episodeList = (RecyclerView) findViewById(R.id.recycler);
		// Rows are given a fixed size so content changes do not resize the RecyclerView.
		episodeList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		episodeList.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = ActivityIdLookup.lookupId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// On recreation this restores the track-info fields, the status text and the refresh
			// flags that onSaveInstanceState wrote under the same keys.
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // restoringTrackInfo is true when a fetch was in progress (a pendingItem was
            // parcelled) or the info dialog was open. It decides the playlist max age below.
            restoringTrackInfo = pendingItem != null ? true : wasShowingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshProgressPending = savedInstanceState.getBoolean(STATE_REFRESH_PROGRESS_PENDING);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		refreshPending = false;
		// Starts a playlist job only when the manager is not already loading or expanding. An
		// expandable playlist is loaded from its file, and its result arrives as a broadcast.
		// Otherwise the playlist is built at once from the four resource arrays and shown.
		if (Podcast26248_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast26248_track_types, R.array.Podcast26248_track_files);
			if (playlistExpandable == true) {
				needRefreshAction = true;
				// The file may be up to MILLISECS_PER_DAY (86,400,000 ms, 24 hours) old in the
				// normal case. When track info is shown or being restored, 0 is passed instead.
				long maxAgeMilliSecs = 0L;
				if (!showingTrackInfo && !restoringTrackInfo) {
					maxAgeMilliSecs = MILLISECS_PER_DAY;
				}
				loadPlaylistFile(maxAgeMilliSecs);

			} else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Podcast26248/podcast_playlist_671607_245803_26248";
                Playlist.PlaylistBuilder fromResBuilder = playlistBuilder.fromResources(this,
                    R.array.Podcast26248_track_files,
                    R.array.Podcast26248_track_titles,
                    R.array.Podcast26248_track_descriptions,
                    R.array.Podcast26248_track_types
                );
				// Resource playlists are manual-fill with repeat off, and they name
				// Podcast26248_Episode as the detail screen for their items.
				fromResBuilder.fillMode = Playlist.FillMode.MANUAL;
				fromResBuilder.shuffleMode = getShuffleMode();
				fromResBuilder.repeatMode = Playlist.RepeatMode.OFF;
				fromResBuilder.detailActivityClassName = "com.mivorio.dev245803.app671607.Podcast26248_Episode";
				this.playlist = fromResBuilder.build();

				refreshEpisodeList();
			}
		} else {
			// When the manager is busy, the flags are recomputed only on a fresh start; after
			// recreation they came from the bundle. The pending manager broadcast delivers the
			// playlist.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast26248_track_types, R.array.Podcast26248_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already in progress shows the spinner at once, or marks it pending
			// until the menu exists.
			if (Podcast26248_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Place ads
		LinearLayout adLayout;
		adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.placeAds(this, adLayout);

		// The current display rotation is recorded in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

	}

	/**
	 * Opens the episode detail screen for the tapped row. The playlist is published through the
	 * manager's static current playlist so the detail screen reads the same object, and CLEAR_TOP
	 * reuses an existing detail instance. Negative positions are ignored.
	 */
	@Override public void onItemClick(int position) {
		if (position >= 0) {
			Intent activityIntent = new Intent(this, Podcast26248_Episode.class);
			
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activityIntent.putExtra("TRACK_INDEX", position);
			Podcast26248_PlaylistManager.setCurrentPlaylist(this.playlist);
			AdManager.launch(this, new AdActivityIntent(this, activityIntent));
		}
	}

	@Override
	public void onClick(View view) {
		// A null view is ignored. Play, pause and stop need a bound service; prev and next also
		// work on the local playlist when another list is playing.
		if (view == null) {
			return;
		}
		Intent i;
		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				// Playing from the list always makes this playlist the service's playlist,
				// starting at the playlist's current index, or 0 when there is no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				// Start service with play intent so it doesn't die after the
				// activity unbinds
				i = new Intent(
						this.audioService.getPlayAction(), null,
						this, this.audioService
								.getClass());
				int trackIndex = 0;
				if (this.playlist != null) {
					trackIndex = this.playlist.getCurrentIndex();
				}
				i.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX",
						trackIndex);
				i.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
				startService(i);
			}

		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				// Start service with pause intent
				i = new Intent(
						this.audioService.getPauseAction(),
						null, this, this.audioService
								.getClass());
				startService(i);
			}

		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				// Start service with stop intent
				i = new Intent(
						this.audioService.getStopAction(),
						null, this, this.audioService
								.getClass());
				startService(i);
			}

		} else if (id == R.id.prev) {
			// When the service plays this playlist, the skip is sent to it. Otherwise only the
			// local cursor moves and the list redraws, so the next Play starts from the new index.
			if (isPlayingThisPlaylist()) {
				// Start service with prev intent
				i = new Intent(
						this.audioService.getPreviousAction(),
						null, this, this.audioService
								.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				// Start service with next intent
				i = new Intent(
						this.audioService.getNextAction(),
						null, this, this.audioService
								.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}

		} else if (id == R.id.indicator_repeat) {
			// Toggle repeat
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing playlist or
			// mode counts as OFF.
			switch (repeatMode) {
			case OFF:
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				applyRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		// Managed dialogs are created once per id. The track-info view is kept in trackInfoView so
		// onPrepareDialog can fill it every time the dialog is shown.
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			d = new AlertDialog.Builder(this).a()
					.a(trackInfoView).a(
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).b();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			d = progressDialog;
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog stops the fetch and forgets the item.
							// removeDialog then makes the next showDialog build a fresh progress
							// dialog, which starts a new fetch.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			
			break;
		default:
			// Ids not handled here are passed to the superclass.
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The info dialog is filled only while showingTrackInfo is set. Each section hides its
			// heading, line and text together when its value is null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View heading;
				View line;

				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the track_has_no_title string instead of a blank line.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null
						|| trackInfoShoutcast.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null
						|| trackInfoDescription.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description text has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView
											.scrollTo(
													0,
													trackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;
			
		case DIALOG_GETTING_TRACK_INFO: {
            // Showing the progress dialog is what starts an info fetch; the item comes from
            // pendingItem, which the Track Info context action sets.
            final AudioItem item = pendingItem;

			// With no item there is nothing to fetch, so the progress dialog's removal is posted
			// through the handler.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}
			
			if (item.type.isLiveStream()) {
				// A live stream is fetched remotely unless its URL last returned nothing; in that
				// case the dialog opens at once with empty info.
				if (isNewHtml(item.url)) {
                    pendingItem = item;

					ItemInfoTask.Listener listener = new ItemInfoTask.Listener() {
						@Override
						public void onTrackInfo(ShoutcastInfo info) {
							// An empty or null result records this URL in lastBadHtml, so
							// reopening the dialog for the same stream skips the network.
							if (info == null || info == ShoutcastInfo.empty()) {
								lastBadHtml = item.url;
							}
							showTrackInfoDialog(item, info);
						}
					};

					RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
					this.trackInfoTask = task;
					task.execute(new String[] { item.url });
					
				} else { // Don't refetch html, doesn't seem to be playing
					showTrackInfoDialog(item, ShoutcastInfo.empty());
				}
				
			} else {
                pendingItem = item;

                ItemInfoTask.Listener listener = new ItemInfoTask.Listener() {
					@Override
					public void onTrackInfo(ShoutcastInfo info) {
						showTrackInfoDialog(item, info);
					}
				};

				// Asset items are read from the app's assets. With assetFolder "audio" and url
				// "ep1.mp3", the file opened is "audio/ep1.mp3"; a null or empty folder uses the
				// url alone.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String fileName = item.url;
						String folder = this.playlist.assetFolder;

						if (folder != null && !"".equals(folder)) {
							fileName = folder + "/" + fileName;
						}

						task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
					} catch (IOException e) {
						e.printStackTrace();
						// If the asset cannot be opened, the fetch is dropped and the info dialog
						// is posted with empty info, so the user still sees the title and
						// description.
						trackInfoTask = null;
                        pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfoDialog(item, ShoutcastInfo.empty());
								}
							});
						}
					}
				} else {
					// Any other item has its info read from its URL by StreamTrackInfoTask.
					StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] { item.url });
				}
			}
			break;
		}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Turns fetched info into the dialog fields. With real info, the song title follows the item
	 * title after a blank line, and the stream section lists status, listener counts and bitrate.
	 * Artist, album and year are always set empty here, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine
						+ newLine + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A non-zero status is shown as online, and 0 as offline.
			String streamName = info.status != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline);
			trackInfoShoutcast = streamName + newLine
					+ getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
					+ newLine
					+ getString(R.string.metadata_peak_listeners,
                            info.peakListeners)
					+ newLine
					+ getString(R.string.metadata_max_listeners,
                            info.maxListeners)
					+ newLine
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clearing the task and pending item first means a later cancel or save no longer acts on the
	 * finished fetch. The posted runnable then swaps the progress dialog for the info dialog,
	 * resetting the scroll to 0 for the new content.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// An empty result for a URL not yet recorded is remembered here as well,
					// covering paths that do not go through the live-stream listener.
					if ((info == null || info == ShoutcastInfo.empty()) && isNewHtml(item.url)) {
						lastBadHtml = item.url;
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// Share is kept as an always-visible action only when shareOptionVisible is set; otherwise
		// the item is removed from the menu.
		if (shareOptionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists. A spinner requested while the
		// menu was missing is applied now that refreshMenuItem is set.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is visible only when the bound service plays this playlist and the
		// playlist has a current index other than -1.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				item.setVisible(playingThisPlaylist && currentTrack != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * With the menu item present, its action view becomes an indeterminate spinner. Otherwise the
	 * request is kept in refreshProgressPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Removing the action view restores the refresh icon, and the pending flag is cleared either
	 * way so a later menu build does not show a stale spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshProgressPending = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		boolean handled;
		switch (item.getItemId()) {
		case R.id.preferences:
			// Launch preferences activity
			i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
			handled = true;
			break;
		case R.id.share: {
			String shareText = "";
			// An active service supplies its now-playing text, unless that is empty or the
			// no_track placeholder, followed by the current item's URL. For example a text of "X"
			// gives listening_to("X") plus " " plus the URL.
			if (audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();
				boolean haveTrackTitle
				    = trackTitle != null && trackTitle.length() > 0
				      && !trackTitle.equals(getString(R.string.no_track));

				if (haveTrackTitle) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without an active service, the playlist's current item is described with
				// describeNowPlaying.
				shareText = describeNowPlaying(playlist.getCurrentItem());
			}
			// When nothing could be described, the text names the app entry looked up from
			// accentColor.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ActivityIdLookup.lookupName(this, accentColor));
			}
			i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(i);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				// Start service with stop intent
				i = new Intent(
						this.audioService.getStopAction(),
						null, this, this.audioService
								.getClass());
				startService(i);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position and play state are saved before the playlist is rebuilt, so
			// refreshEpisodeList can scroll back afterwards.
			savePlaybackState();
			expandPlaylist();
			
			handled = true; 
			break;
			
		// The shuffle items report themselves unhandled, so they fall through to the superclass.
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.repeat_mode_off:
			// Without a playlist the repeat items report unhandled and go to the superclass;
			// otherwise the mode is applied silently, without a toast.
			if (playlist == null) {
				handled = false;
				break;
			}
			applyRepeatMode(Playlist.RepeatMode.OFF, null);
			handled = true;
			break;
		case R.id.repeat_mode_single:
			if (playlist == null) {
				handled = false;
				break;
			}
			applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist == null) {
				handled = false;
				break;
			}
			applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			handled = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// The detail screen opens only for a track that the service is actually playing
				// from this playlist; otherwise a no_current_track toast is shown.
				if (playingThisPlaylist && currentTrack != -1) {
					Intent activityIntent = new Intent(this, Podcast26248_Episode.class);
					
					activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activityIntent.putExtra("TRACK_INDEX",
							currentTrack);
					Podcast26248_PlaylistManager.setCurrentPlaylist(this.playlist);
					startActivity(activityIntent);
				} else {
					Toast.makeText(this,
							R.string.no_current_track, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		
		// The superclass sees the item only when no case above handled it.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode is read from PodcastPreferences into playMode on every start.
		this.playMode = PodcastPreferences.getPlayMode(this);
		
		bindAudioService();
		
		// Start AudioCacheService
		if (!cacheBound && !cacheBinding) {
			// The flag is set before bindService so a second onStart before onStop cannot bind
			// twice; onStop clears it when it unbinds.
			cacheBinding = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev245803.app671607.AudioCache.action.START", null, this,
					AudioCacheService.class);
			// BIND_AUTO_CREATE creates the cache service if needed; its START action accompanies
			// the bind.
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register AudioCacheService receiver
		if (cacheReceiver == null) {
			// The cache receiver subscribes to the download, status, deletion, load, cancel and
			// error broadcasts of the cache service.
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
			intentFilter
					.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter
					.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
			// The category is added to the filter alongside the actions.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Register AudioService receiver
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		
		// Register ringtoneReceiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register playlistReceiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	private void bindAudioService() {
		// Returns at once while a bind is pending or established, so the playback paths may call
		// this freely.
		if (playerBound || playerStarting) {
			return;
		}
		playerStarting = true;

		Intent startIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.START",
				null, this, AudioService.class);
		// The player type extra accompanies the bind.
		startIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
		
		bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to a stopped activity, an expandable playlist is refreshed according to the
		// manager's saved status: EXPANDED triggers a new expansion, and SAVED reloads the file if
		// it is at most a day old.
		if (playlistExpandable == true) {
			AdManager.onActivityRestart();

			PlaylistStatus playlistStatus = Podcast26248_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(MILLISECS_PER_DAY);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// pendingItem is written only while a fetch is in progress, so onCreate can tell from its
		// presence that one must be restored.
		if (pendingItem != null) {
			bundle.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		bundle.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the field keeps its last value.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(STATE_REFRESH_PROGRESS_PENDING, refreshProgressPending);
		bundle.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		bundle.putString(STATE_STATUS_TEXT, statusText);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Saves the first completely visible row. -1, which occurs when no row is fully
			// visible, is stored as 0.
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == -1) {
				firstVisibleItemIndex = 0;
			}
			// Save list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// The play state is stored by enum name, together with the current index, and written
			// synchronously with commit.
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREFKEY_LIST_INDEX, firstVisibleItemIndex);
					// Save play state
					if (playlist != null) {
						editor.putString(PREFKEY_PLAY_STATE, playlist.playbackState.name());
						editor.putInt(PREFKEY_CURRENT_TRACK, playlist.getCurrentIndex());
	                }
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving on every pause keeps the list position current before any stop or recreation.
		savePlaybackState();
		
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written back to its file on stop, unless the manager is
		// already saving one.
		if (playlistExpandable && !Podcast26248_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding covers a bind that has not yet connected, because playerStarting is set before
		// bindService.
		if (playerBound || playerStarting) {
			unbindService(playerConnection);
			playerBound = false;
			playerStarting = false;
		}

		// The adapter drops the cache before the cache service is unbound, so rows do not query a
		// disconnected service.
		PodcastListAdapter adapter = (PodcastListAdapter) episodeList.getAdapter();
		if (adapter != null) {
			adapter.setDataHolder((AdapterDataHolder) null); // Removes dependency on cache
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped; setStatusText re-finds the title view lazily on the next
		// update.
		trackTitleView = null;
		seekBar = null;
		
		// Any spinner is cleared so the refresh item comes back as an icon when the activity
		// restarts.
		hideRefreshProgress();
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both the service and the playlist exist and the service plays the same
		// playlist.
		boolean playingThisPlaylist = this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		return playingThisPlaylist;
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	"com.mivorio.dev245803.app671607.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the broadcast action. STATUS_CHANGE redraws the list; DOWNLOADED and
			// ALREADY_IN_CACHE may start playback; DELETED and ERROR show toasts; LOADED resyncs.
			// The CANCELLED test in the last branch does not change the outcome, because only
			// ERROR matches it.
			isCacheTrackingEnabled();
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// Refresh list
				RecyclerView.Adapter adapter = episodeList
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String urlStr = intent
						.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (urlStr != null && urlStr.length() > 0) {
					boolean doPlay;
					int playlistIndex;

					if (playlist != null) {
						playlistIndex = playlist.indexOf(urlStr);
					} else {
						playlistIndex = -1;
					}
					// Playback starts only if the URL is in this playlist and the broadcast
					// carries AUTOPLAY true. A URL found at index 3 plays track 3; a URL that is
					// not found gives -1 and nothing plays.
					if (playlistIndex != -1
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev245803.app671607.extra.AUTOPLAY", false)) {
						doPlay = true;
					} else {
						doPlay = false;
					}

					if (doPlay == true) {
						if (audioService != null) {
							// The service is given this playlist first so the track index in the
							// PLAY intent refers to this list.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService
									.setCacheTracking(isCacheTrackingEnabled());
						}

						// Start audio playing
						Intent i = new Intent(
								"com.mivorio.dev245803.app671607.audio.action.PLAY", null, Podcast26248.this,
								AudioService.class);
						i.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX",
								playlistIndex);
						i.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
						startService(i);

						// Binds only if no bind exists yet, so the activity can follow the
						// playback it just started.
						bindAudioService();
					}
				}
				
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
				// The deletion toast appears only for a URL in this playlist.
				String urlStr = intent
						.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (urlStr != null && urlStr.length() > 0 && playlist != null
						&& playlist.indexOf(urlStr) != -1) {
					Toast.makeText(Podcast26248.this, R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
				 
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");

				// Only the load of this screen's own cache file triggers a sync and redraw.
				if (fileName != null
						&& fileName.equals(CACHE_FILENAME)) {

					startCacheSync();

					// Refresh list
					RecyclerView.Adapter adapter = episodeList
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				
			} else if (!"com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
				
				// The error toast is shown only when the broadcast carries a non-empty message.
				String errorMessage = intent.
						getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
						
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast t = Toast.makeText(Podcast26248.this, errorMessage, Toast.LENGTH_LONG);
					t.show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every player broadcast is ignored unless the service plays this playlist, so another
            // list's playback never changes these rows.
            if (isPlayingThisPlaylist()) {

                if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update seek bar
                    if (seekBar != null) {
                        // The seek bar follows POSITION_CHANGED broadcasts; a missing extra moves
                        // it to 0.
                        int seekPosition = intent
                                .getIntExtra(
                                        "com.mivorio.dev245803.app671607.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        isLoggingEnabled();
                    }

                } else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                } else if (!"com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
                    // An error message replaces the status text shown in the track title view.
                    String errorMessage = intent
                            .getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

	/**
	 * Set in onCreate from the default display's rotation; -1 until then.
	 */
	private int displayRotation = -1;

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, apply the default repeat mode and the current shuffle mode, hand it to the player
     * and redraw; LOADED also writes it back to the file. NOT_LOADED starts an expansion, and an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if ("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
				// Evaluated before the playlist is replaced. It is true when the service is bound
				// and either has no playlist or plays the same list, so the setPlaylist call below
				// runs only with a bound service.
				boolean restartPending = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					restartPending = false;
				}
				
				// Refresh list
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's static current playlist holds the loaded result; a null result
				// leaves the activity unchanged.
				Playlist newPlaylist = Podcast26248_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshEpisodeList();
					
					// A freshly loaded list is saved straight back to the file.
					savePlaylistFile();

					if (restartPending) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isAutoPlayEnabled();
					isLoggingEnabled();
					isCacheTrackingEnabled();
					Podcast26248.this.supportInvalidateOptionsMenu();

				}
			} else if ("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
				// A missing or outdated file is not an error; the playlist is rebuilt by
				// expansion, which also saves the result.
				expandPlaylist();

			} else if ("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
				boolean restartPending = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					restartPending = false;
				}

				// Refresh list
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast26248_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshEpisodeList();
					
					if (restartPending) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					isCacheTrackingEnabled();
					Podcast26248.this.supportInvalidateOptionsMenu();
				}

				// The spinner is hidden after expansion even if the manager returned no playlist.
				hideRefreshProgress();
				
			} else if (!"com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)
					&& "com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.ERROR".equals(actionName)) {
				String statusName = intent.
						getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
					// not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track if possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service. When the service holds an older copy of the
		// same playlist, the track position is carried over: the old index is kept if it still
		// points at the service's current item, otherwise that item is searched in the new list,
		// first as an item and then by URL. A different playlist in the service makes the method
		// return without handing over.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.clearCache();
				// Both callers assign the new list to the playlist field before calling, so this
				// compares the service's copy with the incoming list; equal lists skip the index
				// transfer.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that was not found (-1) or is out of range is not set, so the new
					// list keeps its own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copying the service's playback state makes the rows show playing or paused
				// correctly straight away.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void refreshEpisodeList() {
		if (episodeList != null) {
			// The adapter is created on the first refresh; later refreshes only swap its playlist
			// and attach the cache service when it is bound.
			if (episodeList.getAdapter() == null) {
				episodeList.setAdapter(new PodcastListAdapter(this, this, this,
						this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast26248));
			} else {
				PodcastListAdapter oldAdapter = (PodcastListAdapter)episodeList.getAdapter();
				if (oldAdapter != null) {
					oldAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						oldAdapter.setDataHolder(audioCacheService);
					}
				}
			}

			// Restore list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls back to the row index that savePlaybackState stored, or to the top when
				// none was saved.
				int newIndex = prefs.getInt(PREFKEY_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(newIndex);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				boolean playingThisPlaylist
				  = playlist.isSamePlaylist(this.audioService.getPlaylist());
				// A pending refresh auto-plays the first track only when the player is stopped, or
				// paused on another playlist; it never interrupts playback of this list.
				if (audioService.isStopped()
						|| (audioService.isPaused()
								&& !playingThisPlaylist)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The current index is set before the item is read, so the playlist and the intent
			// agree on the track.
			playlist.setCurrentIndex(index);
		}
		PodcastListAdapter adapter = (PodcastListAdapter) episodeList.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}
		// Nothing plays unless the adapter returns an item and the service is bound.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheTracking(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// A saved position of 0 or more is sent as SEEK_TO, so playback resumes where the
				// cache recorded it; a rewound item resumes from 0.
				int seekPosition = audioCacheService.getSeekPosition(item.url);
				if (seekPosition >= 0) {
					intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);
			// The cached title view is dropped so the next status update looks it up again.
			trackTitleView = null;
			// The same PLAY intent is used for binding when no binding exists, so the activity
			// follows the playback it started.
			if (!playerBound) {
				playerStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void startCacheSync() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		// A new task is started after cancelling the old one; a cancelled task skips its redraw
		// because onPostExecute checks isCancelled.
		cacheTask = new CacheSyncTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// An unfinished info fetch is cancelled so its listener no longer posts dialogs for this
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}
 
	/**
	 * Context-menu group ids, one per action. The menu item id carries the playlist index, and
	 * onContextItemSelected switches on the group.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE_CACHE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId;
        AudioItem audioItem;
        Intent audioServiceIntent;

        itemId = item.getItemId();
        // An item id of -1 carries no playlist index, so the selection goes to the superclass.
        if (itemId == -1) {
            // No selected item
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId()) {
            case (GROUP_RINGTONE):
            	// Each tone action checks the write-settings grant first. With the grant, the
            	// storage step runs now; without it, the write-settings flow runs and
            	// onActivityResult resumes into the storage step.
            	if (ringtoneAllowed) {
					if (canWriteSystemSettings()) {
						handleStoragePermission(REQUEST_RINGTONE, itemId);
						break;
					}
					handleWriteSettingsPermission(REQUEST_RINGTONE, itemId);
            	}
            	break;

            case (GROUP_NOTIFICATION):
            	if (notificationAllowed) {
					if (canWriteSystemSettings()) {
						handleStoragePermission(REQUEST_NOTIFICATION, itemId);
						break;
					}
					handleWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
            	}
            	break;

            case (GROUP_ALARM):
            	if (alarmAllowed) {
					if (canWriteSystemSettings()) {
						handleStoragePermission(REQUEST_ALARM, itemId);
						break;
					}
					handleWriteSettingsPermission(REQUEST_ALARM, itemId);
            	}
            	break;

            case (GROUP_SHARE):
            	if (shareEnabled) {
	        		Intent i = null;
	            	if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = describeNowPlaying(audioItem);
							// describeNowPlaying wraps its text in the listening_to string, and an
							// empty result falls back to the app name.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ActivityIdLookup.lookupName(this, accentColor));
							}
							
						    i = new Intent(Intent.ACTION_SEND);
						    i.setType("text/plain");
						    i.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
	            	} else {
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
		
					if (i != null) {
						startActivity(i);
					}
            	}
            	break;

            case (GROUP_TRACK_INFO):
            	if (playlist != null) {
	            	audioItem = playlist.getItem(itemId);
	            	if (audioItem != null) {
	            		audioItem.type.isLiveStream();
		            	// The fetch itself starts in onPrepareDialog when the progress dialog is
		            	// shown.
		            	pendingItem = audioItem;
		            	showDialog(DIALOG_GETTING_TRACK_INFO);
	            	}
            	}
            	break;

            case (GROUP_DOWNLOAD_AND_PLAY):
				if (playlist != null) {
	            	AudioItem audioItem3 = playlist.getItem(itemId);
	                // Only downloadable items that are not live streams are downloaded.
	                if (audioItem3 != null && audioItem3.isDownloadable()
	                		&& !audioItem3.type.isLiveStream()) {
	                    // A bound cache service is called directly. Otherwise a DOWNLOAD intent
	                    // with AUTOPLAY true starts it, and the later DOWNLOADED broadcast starts
	                    // playback through AudioCacheServiceReceiver. The direct call here differs
	                    // from the plain download case only in its last argument.
	                    if (audioCacheService != null) {
	                    	audioCacheService.download(audioItem3.url,
									false, true);
	                    	break;
	                    }
	                    Intent cacheServiceIntent = new Intent(
	                            "com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null,
	                            this.getApplicationContext(), AudioCacheService.class);
	                    cacheServiceIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", audioItem3.url);
						cacheServiceIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
	                    startService(cacheServiceIntent);
	                }
				}
                break;

            case (GROUP_DOWNLOAD):
				if (playlist != null) {
					AudioItem audioItem2 = playlist.getItem(itemId);
	                if (audioItem2 != null && audioItem2.isDownloadable()
	                		&& !audioItem2.type.isLiveStream()) {
	                    if (audioCacheService != null) {
	                    	audioCacheService.download(audioItem2.url,
									false, false);
	                    	break;
	                    }
	                    Intent cacheServiceIntent = new Intent(
	                            "com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null,
	                            this.getApplicationContext(), AudioCacheService.class);
	                    cacheServiceIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", audioItem2.url);
						cacheServiceIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
	                    startService(cacheServiceIntent);
	                }
				}
                break;

            case (GROUP_CANCEL_DOWNLOAD):
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem4 = playlist.getItem(itemId);

                    if (audioItem4 != null) {
                        audioCacheService.cancelDownload(audioItem4.url);
                    }
                }

                break;

            case (GROUP_STREAM):
                // Stream and Play both go through playTrackAt, which also applies any saved seek
                // position.
                playTrackAt(itemId);
                break;

            case (GROUP_PLAY):
                playTrackAt(itemId);
                break;
                
            case (GROUP_PAUSE):
                if (audioService != null && playlist != null) {
                	// Pause and Stop act only when this row is the current track of the playlist
                	// the service is playing.
                	boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist())
                			&& playlist.isCurrentIndex(itemId);
                	
		            if (playingThis) {
		                audioService.playerType = 2;
		                audioService.setCacheTracking(true);
		                // Start service with pause intent
		                audioServiceIntent = new Intent(
		                        audioService.getPauseAction(), null,
		                        this, audioService.getClass());
		                startService(audioServiceIntent);
                	}
                }

                break;

            case (GROUP_STOP):
                if (audioService != null && playlist != null) {
                	boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist())
                			&& playlist.isCurrentIndex(itemId);

	                if (playingThis) {
	                    audioService.playerType = 2;
	                    audioService.setCacheTracking(true);
	                    // Start service with stop intent
	                    audioServiceIntent = new Intent(
	                            audioService.getStopAction(), null, this,
							audioService.getClass());
	                    startService(audioServiceIntent);
	                }
                }
                
                break;
                
            case (GROUP_REWIND):
                if (audioService != null && playlist != null) {
                	boolean rewound;
                	// For the active track, the player seeks to 0 and the saved position is reset.
                	// For any other track only the saved position is reset, so its next
                	// playTrackAt sends SEEK_TO 0.
                	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
	                    audioService.playerType = 2;
	                    audioService.setCacheTracking(true);
	                    audioService.seekTo(0);
	                    if (audioCacheService != null) {
	                    	audioCacheService.setSeekPosition(playlist.getUrl(itemId), 0);
	                    }
	                    rewound = true;
                	} else if (audioCacheService != null) {
                		// playlist.getUrl(itemId) gives the URL whose saved seek position is reset
                		// to 0.
                		audioCacheService.setSeekPosition(playlist.getUrl(itemId), 0);
                		rewound = true;
                	} else {
                		rewound = false;
                	}

                	if (rewound) {
		                RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
			                adapter.notifyDataSetChanged();
						}
                	}
                }

                break;
                
            case (GROUP_DELETE_CACHE):
                if (playlist != null) {
                    AudioItem audioItem6 = playlist
                            .getItem(itemId);
                    
                    // If audioCacheService is unavailable, send the delete intent to the service
                    if (audioItem6 != null) {
                        // With the cache service bound the file is deleted directly; otherwise a
                        // DELETE intent starts the service with the URL.
                        if (audioCacheService != null) {
                        	audioCacheService.deleteFile(audioItem6.url);
                        	break;
                        }
	                    Intent cacheServiceIntent = new Intent(
	                            "com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null,
	                            this.getApplicationContext(), AudioCacheService.class);
	                    cacheServiceIntent.putExtra(
	                    		"com.mivorio.dev245803.app671607.extra.FROM_URI",
	                    		audioItem6.url);
	                    startService(cacheServiceIntent);
                    }
                }
                break;
            	
            default:
                return super.onContextItemSelected(item);
        }
        
        // Every group handled by the switch reports the selection as consumed.
        return true;
    }

	/**
	 * Background pass over the playlist that reconciles cache records. Downloaded flags whose
	 * files are gone are cleared, queued items restart downloading when allowed, stale playing or
	 * streaming marks become STOPPED, and the current item is marked from the player's state. It
	 * returns whether anything changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean cacheChanged;
			// The playlist reference is captured once, so the whole pass runs over one list even
			// if the field is replaced meanwhile.
			final Playlist playlist = Podcast26248.this.playlist;
			if (playlist != null && Podcast26248.this.audioCacheService != null) {
				// Storage and download availability are read once per pass rather than for every
				// item.
				boolean externalStorage = StorageUtils.isExternalStorageAvailable();
				boolean canDownload = StorageUtils.canDownload();
				AudioService audioSvc = Podcast26248.this.audioService;
				if (audioSvc != null) {
					boolean listening = playlist.isSamePlaylist(audioSvc
							.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item and listening is false.
					AudioItem currentItem = listening ? audioSvc.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();
					cacheChanged = false;
					// Each loop checks isCancelled per item, so cancel(true) from startCacheSync
					// or onStop ends the pass early.
					for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
		                    String url = audioItem.url; 
							boolean playing = audioItem.isSameItem(currentItem);
							if (Podcast26248.this.audioCacheService.contains(url)) {
								CacheItem cacheItem = Podcast26248.this.audioCacheService
										.getItem(url);

								// If not in storage remove from database too
								if (cacheItem.downloaded && !(externalStorage && isFileCached(url))) {
									// Example: a record marked downloaded whose file no longer
									// exists, or any downloaded record while external storage is
									// unavailable, is set to not downloaded and flags a redraw.
									Podcast26248.this.audioCacheService.setDownloaded(url, false);
									cacheChanged = true;
								}

								// The status is read from the CacheItem fetched before the
								// downloaded flag was changed.
								CacheItem.Status state = cacheItem.status;
								if (canDownload && state == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										Podcast26248.this.audioCacheService.download(audioItem.url, false, false);
									}

								} else if ((state == CacheItem.Status.PLAYING
										|| state == CacheItem.Status.STREAMING) && (!listening || !playing)) {
									// An item still marked playing or streaming is set to STOPPED
									// unless it is the one the service is playing from this
									// playlist.
									Podcast26248.this.audioCacheService.setStatus(url,
											CacheItem.Status.STOPPED);
									cacheChanged = true;
								}
							}

							// The current item is marked STREAMING or PLAYING while the player
							// plays it, according to isStreaming, and PAUSED while paused. A
							// stopped player leaves its status unchanged.
							if (listening && playing) {
								if (audioSvc.isPlaying()) {
									if (audioSvc.isStreaming()) {
										Podcast26248.this.audioCacheService.setStatus(url,
												CacheItem.Status.STREAMING);
										cacheChanged = true;
									} else {
										Podcast26248.this.audioCacheService.setStatus(url,
												CacheItem.Status.PLAYING);
										cacheChanged = true;
									}
								} else if (audioSvc.isPaused()) {
									Podcast26248.this.audioCacheService.setStatus(url,
											CacheItem.Status.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else { // Audio service not bound
					// Without the player, only stale downloaded flags are corrected; playback
					// statuses are left as they are.
					int itemCount = playlist.size();
					cacheChanged = false;
					for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
		                    String url = audioItem.url;
		                    if (Podcast26248.this.audioCacheService.contains(url)
		                    		&& Podcast26248.this.audioCacheService.getItem(url).downloaded
		                    		&& !(externalStorage && isFileCached(url))) {
								// If not in storage remove from database too
								Podcast26248.this.audioCacheService.setDownloaded(url, false);
								cacheChanged = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService cacheService = Podcast26248.this.audioCacheService;
				}
				cacheChanged = false;
			}
			// The flag is boxed because the untyped AsyncTask passes its result as an Object.
			return new Boolean(cacheChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updateNeeded = (Boolean) result;
			// The redraw is skipped for a cancelled task, for no changes, and when the list view
			// is gone.
			if (!isCancelled() && updateNeeded && episodeList != null) {
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty manual-fill playlist that carries this screen's playlist id
	 * and modes, then asks it to build the episodes from the four resource arrays.
	 * SAVE_AFTER_EXPANDING makes the manager save the result to the playlist file. The result
	 * arrives as PLAYLIST_EXPANDED, which hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent i = new Intent(
				"com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Podcast26248_PlaylistManager.class);

		// Copy unexpanded playlist to manager
		Playlist.PlaylistBuilder playlistBuilder
		  = new Playlist.PlaylistBuilder(this);
		playlistBuilder.playlistId = "Podcast26248/podcast_playlist_671607_245803_26248";
		playlistBuilder.fillMode = Playlist.FillMode.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.detailActivityClassName = "com.mivorio.dev245803.app671607.Podcast26248_Episode"; 
        // The manager reads this static playlist as the starting point for expansion, so it must
        // be set before the intent is sent.
        Podcast26248_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		i.putExtra(
				"com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Podcast26248_track_files);
		i.putExtra(
				"com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Podcast26248_track_titles);
		i.putExtra(
				"com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Podcast26248_track_descriptions);
		i.putExtra(
				"com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast26248_track_types);

		i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);
		
		showRefreshProgress();
	}

	/**
	 * Asks the manager to read the playlist file if it is no older than maxAgeMilliSecs. The
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylistFile(long maxAgeMilliSecs) {
		// Launch service to load the playlist
		Intent i = new Intent(
				"com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.action.LOAD", null, this,
			Podcast26248_PlaylistManager.class);
		
		i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(i);
	}

	private void savePlaylistFile() {
		Intent i = new Intent(
				"com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.action.SAVE", null, this,
			Podcast26248_PlaylistManager.class);
		i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves its static current playlist, so the activity's list is published there
		// before the SAVE intent starts.
		Podcast26248_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(i);
	}
	
	/**
	 * Ids of the two managed dialogs that onCreateDialog and onPrepareDialog switch on.
	 */
	public static final int DIALOG_TRACK_INFO = 2;
	public static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; changing a key loses that value on
	 * the next restore.
	 */
	public static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	
	public static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    public static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	public static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	public static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist"; 
	public static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";	
	public static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	public static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	public static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	public static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_REFRESH_PROGRESS_PENDING = "StartProgressWhenActionReady";

	public static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * File name passed to loadCache and compared against the LOADED broadcast's FILENAME extra.
     */
    protected static final String CACHE_FILENAME = "Podcast26248_cache.dat";
    /**
     * File the playlist manager loads from and saves to for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Podcast26248_playlist.json";

    /**
     * 24 × 60 × 60 × 1000 ms, the default maximum age for loading the saved playlist.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Keys in the activity's own preferences: savePlaybackState writes all three, and
     * refreshEpisodeList reads back the list index.
     */
    public static final String PREFKEY_LIST_INDEX = "listIndex";
    public static final String PREFKEY_PLAY_STATE = "playerState";
    public static final String PREFKEY_CURRENT_TRACK = "currentTrack";

    /**
     * Stored in the PREFS_AUDIO file rather than the activity preferences used by the keys above.
     */
    private static final String PREFKEY_REPEATMODE = "REPEAT_MODE";

	/**
	 * Dates in share text show the date only, with month and weekday names abbreviated.
	 */
	private static final int DATE_FLAGS = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

}
