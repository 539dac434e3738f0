/*
 * Shows a podcast episode list in a RecyclerView and drives playback, download caching, sharing
 * and ringtone actions through AudioService, AudioCacheService, SetRingtoneService and
 * Podcast26244_PlaylistManager. The playlist is built directly from resource arrays, or, when
 * expandable, loaded or expanded by the playlist manager service, which answers through broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * four receivers, and onStop saves the list, unbinds and unregisters them, so every service
 * reference is valid only between those two calls. After each service connection and each cache
 * LOADED broadcast, a CacheSyncTask reconciles cache entries with files on disk and with the item
 * being played. Ringtone requests pass through a WRITE_SETTINGS step and a storage permission
 * step, with the request parked in pendingType and pendingItemId while those asynchronous screens
 * are open.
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
 * Implements the adapter's callbacks, so a tap on a row reaches onItemClick and a long press
 * reaches onCreateItemContextMenu, where the menu is built from this activity's playlist and
 * service state.
 */
public class Podcast26244 extends MivorioActivity
		implements View.OnClickListener, PodcastListAdapter.ItemClickListener,
		PodcastListAdapter.ContextMenuListener {

	/**
	 * -1 means the theme has not been looked up yet; onCreate fills it from ActivityIdLookup, and
	 * both share paths pass it to getAppName for the fallback share text.
	 */
	int themeIndex					= -1;

	// Context menu group IDs
	private static final int MENU_GROUP_SET_RINGTONE						= 1;
	private static final int MENU_GROUP_SET_NOTIFICATION					= 2;
	private static final int MENU_GROUP_SET_ALARM							= 3;
	private static final int MENU_GROUP_SHARE								= 4;
	private static final int MENU_GROUP_GET_TRACK_INFO						= 6;

	/**
	 * These values are used as menu group ids, not item ids: onCreateItemContextMenu passes one as
	 * the group and the row position as the item id, and onContextItemSelected switches on the
	 * group. They do not overlap the MENU_GROUP_ values, so a single switch covers both sets.
	 */
	public static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY					= 11;
	public static final int CONTEXT_MENU_DOWNLOAD							= 12;
	public static final int CONTEXT_MENU_CANCEL_DOWNLOAD					= 13;
	public static final int CONTEXT_MENU_STREAM								= 14;
	public static final int CONTEXT_MENU_PLAY								= 15;
	public static final int CONTEXT_MENU_PAUSE								= 16;
	public static final int CONTEXT_MENU_STOP								= 17;
	public static final int CONTEXT_MENU_REWIND								= 18;
	public static final int CONTEXT_MENU_DELETE								= 19;

	/**
	 * While this is false, onCreateItemContextMenu adds neither the download nor the
	 * download-and-play entry, though cancel, stream and rewind entries can still appear.
	 */
	private static boolean downloadEnabled 									= false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and is saved in the instance state so it survives recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner was asked for before refreshMenuItem existed;
	 * onCreateOptionsMenu replays showRefreshProgress when it finds this set.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;

	/**
	 * When true, the next updateList or audio service connection starts track 0 and then clears
	 * it; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * True when the track resources describe a list the playlist manager must expand; it selects
	 * the load/expand path in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Shared across all instances of this activity and used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper parentChecker	= new MivorioActivity.ActivityHelper();

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

    /////////////////////////////////////////////////////////////////////////////
	// Permission management stuff
    /////////////////////////////////////////////////////////////////////////////

	private static final int REQUEST_SET_RINGTONE				= 1;
	/**
	 * Each REQUEST_SET_ value is used both as the runtime permission request code and as
	 * pendingType, which lets onRequestPermissionsResult map the answer back to a ringtone type;
	 * REQUEST_WRITE_SETTINGS is the startActivityForResult code for the system settings screen.
	 */
	private static final int REQUEST_SET_NOTIFICATION			= 2;
	private static final int REQUEST_SET_ALARM					= 3;
	private static final int REQUEST_WRITE_SETTINGS				= 50;

	/**
	 * -1 in either field means no request is waiting. Permission dialogs and the settings screen
	 * answer asynchronously, so the action and the playlist position are kept here until the
	 * answer arrives, and every answer path resets both to -1.
	 */
	private int pendingType										= -1;
	private int pendingItemId									= -1;

    /////////////////////////////////////////////////////////////////////////////
	// End of Permission management stuff
    /////////////////////////////////////////////////////////////////////////////


	private final Handler handler					= new Handler();


	/**
	 * Inflated once in onCreateDialog and refilled by onPrepareDialog each time the info dialog is
	 * shown; onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description area, restored after layout in onPrepareDialog and reset to
	 * 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog is open; onPrepareDialog fills the views only when it is set, and
	 * the dialog's button and cancel listeners clear it.
	 */
	boolean showingTrackInfo;

    /////////////////////////////////////////////////////////////////////////////
	// Variables for dealing with track info stuff
    /////////////////////////////////////////////////////////////////////////////
	AudioItem pendingTrack;
	/**
	 * The running lookup for pendingTrack; the wait dialog's cancel listener and onDestroy cancel
	 * it.
	 */
	ItemInfoTask pendingTrackTask;
	/**
	 * Holds the value last recorded for a live-stream lookup: an HTML reply on failure, or the
	 * stream URI when the lookup came back with empty info. A later request for the same URI then
	 * skips the network and shows empty info at once; a successful lookup resets it to null.
	 */
	volatile String lastErrorHtml;
	/**
	 * Null counts as not new, so a null value never starts a remote lookup; any other value is new
	 * unless it equals lastErrorHtml.
	 */
	private boolean isNewTrackHtml(String newHtml) {
		return (newHtml != null) && (!newHtml.equals(lastErrorHtml));
	}

    /////////////////////////////////////////////////////////////////////////////
	// End of variables for dealing with track info stuff
    /////////////////////////////////////////////////////////////////////////////


	private String getNowPlayingText(AudioItem audioItem) {
		// Builds the share text for one item. With a title it gives the title, an optional
		// parenthesised group of artist, album and formatted date joined by ", ", then a space and
		// the URI; without a title it gives the URI alone. For title "Intro", artist "Host", no
		// album or date and URI "u", the inner text is "Intro (Host) u", which is then wrapped by
		// the listening_to string.
		String trackText = "";
		if (audioItem != null) {
			if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
				trackText = audioItem.title;
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String date = audioItem.date;
				final boolean hasArtist = ((artist != null) && (artist.length() > 0));
				final boolean hasAlbum = ((album != null) && (album.length() > 0));
				final boolean hasDate = ((date != null) && (date.length() > 0));
				// The parentheses are written only when at least one of the three parts is
				// present, and each separator is added only after an earlier part, so no leading
				// comma appears.
				if (hasArtist || hasAlbum || hasDate) {
					trackText += " (";
					if (hasArtist) {
						trackText += artist;
					}
					if (hasAlbum) {
						if (hasArtist) {
							trackText += ", ";
						}
						trackText += album;
					}
					if (hasDate) {
						if (hasArtist || hasAlbum) {
							trackText += ", ";
						}
						// The stored date string is parsed with DateParser and shown as a date
						// with an abbreviated month in the device locale.
						trackText += DateUtils.formatDateTime(Podcast26244.this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					trackText += ")";
				}
				// The URI follows after a space even when no artist, album or date was written.
				trackText += " " + audioItem.uri;
			} else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
				trackText = audioItem.uri;
			}
		}
		// A null item or one with neither title nor URI still yields the listening_to text with an
		// empty argument.
		return getString(R.string.listening_to, trackText);
	}

    /////////////////////////////////////////////////////////////////////////////
	// Permission management stuff
    /////////////////////////////////////////////////////////////////////////////

    private void handleStorageAction(final int requestCode, final int itemId) {
		// Parks the request first, so the rationale dialog's positive button and
		// onRequestPermissionsResult can find it. When storage write is already granted, the
		// ringtone is set at once and the request cleared; otherwise the permission is asked for,
		// with or without a rationale dialog first.
		pendingType = requestCode;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Only the positive button moves on to the system permission prompt,
							// using pendingType as its request code; the negative button, any
							// other button and cancelling the dialog all drop the parked request.
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingItemId = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast26244.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingType);
									break;
								default:
									pendingType = -1;
									pendingItemId = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialogInterface) {
							pendingType = -1;
							pendingItemId = -1;
						}
					});
			} else {
				// No explanation needed--we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// An unknown request code sets nothing, but the parked request is still cleared below.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingItemId = -1;
		}
	}


	///////////////////////////////////////////////////////////////////////
	// Playback Controls and service binding
	///////////////////////////////////////////////////////////////////////


	private Playlist playlist;

	/**
	 * Null until onServiceConnected runs and cleared in onDestroy; most playback actions check it
	 * and do nothing while it is null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true after the connection callback, serviceBindRequested after bindService
	 * has been called; checking both keeps startAudioService from binding twice, and onStop
	 * unbinds whenever either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate the share and ringtone cases in onContextItemSelected and the share entry
	 * in the context menu; while false, those actions are skipped.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = false;
	/**
	 * onCreateOptionsMenu keeps the share item as an always-shown action when this is set and
	 * removes it otherwise.
	 */
	private boolean showShareAction = false;

	/**
	 * On connect, a service that already holds a non-empty equal list wins: the activity adopts
	 * the service's instance so both share one current index and state, and the adapter is
	 * switched to it. A service with no list, or an empty one, is given this activity's list
	 * instead; a service playing a different non-empty list is left alone. In each case with a
	 * playlist, the cache sync restarts and a pending refresh starts track 0.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			final ServiceBinder binder =
					(ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// The service holds the same playlist, so use its copy
					if (playlist.isSameList(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setPlaylistActive(true);
						PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
				}
				// Cancelling the previous task keeps only one sync running against the cache.
				if (cacheTask != null) {
					cacheTask.cancel(true);
				}
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Rebuilding the menu lets onPrepareOptionsMenu recompute the goto-current-track item
			// now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference, so code that checks it
			// for null still treats the service as present.
			serviceBound = false;
		}
	};

	/**
	 * The bound cache service, valid while cacheBound is true; cacheBindPending marks a bind in
	 * progress, and onStart and onStop use both flags the same way as the audio service flags.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindPending;
	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * On connect, asks the service to load this activity's cache file, whose LOADED broadcast
	 * later triggers another sync. It also marks the playlist active when the service already
	 * plays this list, gives the adapter the cache as its data source, and restarts the sync task.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			final ServiceBinder binder =
					(ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.requestFile("Podcast26244_cache.dat");
			if ((audioService != null) && (playlist != null)
					&& (playlist.isSameList(audioService.getPlaylist()))) {
				audioService.setPlaylistActive(true);
			}
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}

			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		// The adapter loses its cache source, so rows stop reading download state until the
		// service is bound again.
		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			cacheBound = false;
			pendingCacheIndex = null;
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((AdapterDataHolder)null);
			}
		}
	};

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	// Toggles the current time display on each tick
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Flipped on every blink tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private int lastSeekPosition						= -536870913;
	private int lastProgress							= -536870913;
	private String statusText;
	private Toast toast = null;
	private int toolbarColor;

    // Seek bar tracking
    private Runnable progressUpdater = new Runnable() {
        // Reads the position from the service, puts it on the seek bar and the current-time label,
        // and posts itself again after 1000 ms only while the service is playing. A position of -1
        // still goes to the seek bar but shows "0:00". Once playback stops, nothing reschedules
        // it, so it must be posted again to resume.
        @Override
		public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null)
                        {
                            // The label is looked up lazily and cached, since onStop drops some
                            // view references and this can run before the view is found.
                            timeCurrentView = ((TextView) findViewById(R.id.time_current));
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(pos));
                        }
                    }
                    else {
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null)
                        {
                            timeCurrentView = ((TextView) findViewById(R.id.time_current));
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


	/**
	 * Stores the text in statusText before showing it, so onSaveInstanceState keeps it and
	 * onCreate can show it again after recreation.
	 */
	private void showTrackTitle(final String newTitle) {
		statusText = newTitle;
		if (trackTitleView == null)
		{
			trackTitleView = ((TextView)findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}


	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist slot, not the intent,
	 * so it must be set before startService; the manager writes it to the JSON file named in the
	 * extra.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.action.SAVE", null,
				this, Podcast26244_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26244_playlist.json");
		Podcast26244_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Moves the playlist cursor first, then looks the item up through the adapter at the same
	 * index. Nothing is sent unless both the item and the audio service exist. The cache's stored
	 * percentage for the URI goes along as SEEK_TO when it is 0 or more, so a partly played
	 * episode resumes.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(trackIndex);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast26244.this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int cachePercent = audioCacheService.getPercent(audioItem.uri);
				if (cachePercent >= 0) {
					intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", cachePercent);
				}
			}
			startService(intent);
			// Clearing the cached title view forces showTrackTitle to look it up again.
			trackTitleView = null;
			// Binds when the connection callback has not run yet, so the activity learns of the
			// service started above.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * True only when the service is known and holds a list equal to this activity's playlist;
	 * prev, next and the service receiver depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist.isSameList(audioService.getPlaylist())));
	}

	/**
	 * Checks each precondition in turn and reports the first failure with a toast: mounted
	 * storage, a playlist, a valid index with an item, and a non-live track. The work itself is
	 * done by SetRingtoneService, which receives the item, the asset folder and the type, and
	 * answers with a broadcast.
	 */
	private void setAsRingtone(final int trackIndex, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						final TelephonyManager phoneMgr =
								(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone; only a device reporting
						// PHONE_TYPE_NONE is refused, and then only for the ringtone type, since
						// notification and alarm sounds still apply.
						final boolean gsmDevice = ((phoneMgr == null) || (phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
						if (!gsmDevice && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class and throws
	 * IllegalArgumentException for anything else.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}


	/**
	 * Builds an empty model playlist that carries only the id, modes and player class name, hands
	 * it over through the static slot, and asks the manager to fill it from the four resource
	 * arrays and save it afterwards. The manager answers with PLAYLIST_EXPANDED, or with an ERROR
	 * status of ERROR_EXPANDING, and both handlers hide the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast26244_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Podcast26244/podcast_playlist_671607_245803_26244";
		builder.fillMode = Playlist.FillMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// This concatenation gives "com.mivorio.dev245803.app671607.Podcast26244_Episode", the
		// same class that onItemClick and the goto-current-track item open.
		final String playerName = "com.mivorio.dev245803.app671607" + "." + "Podcast26244" + "_" + "Episode";
		builder.playerClassName = playerName;
		Playlist modelPlaylist = builder.build();
		Podcast26244_PlaylistManager.setCurrentPlaylist(modelPlaylist);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26244_track_files);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26244_track_titles);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26244_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26244_track_types);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26244_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * The first call creates the adapter with this activity as both click and context menu
	 * listener; later calls only swap in the current playlist and cache source. The scroll
	 * position saved by saveListState is then restored. A pending refresh starts track 0 only when
	 * the service is stopped, or paused on a different list, so it does not cut into playback of
	 * this list.
	 */
	private void updateList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PodcastListAdapter(this, this, this,
								playlist, audioCacheService,
								R.layout.podcast_list_row_podcast26244));
			} else {
				PodcastListAdapter listAdapter = (PodcastListAdapter)recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						listAdapter.setCacheSource(audioCacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// The "listIndex" key must match saveListState; 0 is used when nothing was saved.
				int listIndex = prefs.getInt("listIndex", 0);  // default to first position
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && (playlist != null) && (audioService != null)) {
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				final boolean isServiceIdle = audioService.isStopped();
				if ((isServiceIdle) || ((audioService.isPaused()) && (!sameList))) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}
	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION), together
	 * with the playback state name and current index. commit writes synchronously, so the values
	 * are stored before onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
                    prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * When the menu item does not exist yet, only the request is remembered, and
	 * onCreateOptionsMenu applies it once the item is created.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			final int layoutResource = R.layout.actionbar_indeterminate_progress;
			MenuItemCompat.setActionView(refreshMenuItem, layoutResource);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * The pending flag is cleared even when there is no menu item, so a later menu build does not
	 * show a stale spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		progressPending = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean reachable = parentChecker.isParentReachable(this, "material");
		return reachable;
	}

	@Override
	protected boolean isDetailActivity() {
		boolean detailsActivity = false;
		return detailsActivity;
	}

	@Override
	protected boolean isToolbarEnabled() {
		// return false for old-style action bar for this activity
		return true;
	}

	/**
	 * On return from the write-settings screen the permission is checked again. If it is now
	 * granted and a request is parked, the request continues through handleStorageAction, which
	 * may still ask for storage permission; otherwise the parked request is dropped. The result
	 * code is not used, only the current permission state.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if ((pendingType != -1) && (pendingItemId != -1)) {
						handleStorageAction(pendingType, pendingItemId);
					}
				} else {
					pendingType = -1;
					pendingItemId = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service only when it is known. Prev and next go to the
	 * service when it is playing this list; otherwise they move only this playlist's cursor and
	 * redraw the rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist,
	 * the mode is read as OFF, so the first tap selects ONE_TRACK.
	 */
	@Override
	public void onClick(final View button) {
		if (button != null) {
			int buttonID = button.getId();
			if (buttonID == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, Podcast26244.this,
							audioService.getClass());
					// With no playlist, the index falls back to 0, and player type 2 is sent so
					// the service knows which kind of player issued the request.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (buttonID == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast26244.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (buttonID == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast26244.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (buttonID == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast26244.this,
							audioService.getClass());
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
			} else if (buttonID == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Podcast26244.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (buttonID == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode;
				String toastMessage;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}
			} else if (buttonID == R.id.indicator_repeat) {

				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String toastMessage = null;
				switch (repeatMode) {
					case OFF:
						toastMessage = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
						break;
					case ONE_TRACK:
						toastMessage = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
						break;
					case ALL_TRACKS:
						toastMessage = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then saves its enum name under REPEAT_MODE
	 * in a preferences file shared by that file name. A single Toast is kept and its text
	 * replaced, so fast repeated taps update one message instead of queuing several. A null or
	 * empty message skips the toast, as the options menu entries do.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev245803.app671607.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null){
				prefsEditor.putString("REPEAT_MODE",
						repeatMode.name());
				prefsEditor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			if ((toastMessage != null) && (toastMessage.length() > 0)) {
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id is the playlist position chosen when the menu was built, and the group id
		// selects the action; an item id of -1 and unknown groups go to the superclass.
		boolean consumed = true;
		Intent intent = null;
		final int menuID = menuItem.getItemId();
		if (menuID != -1) {
			int groupID = menuItem.getGroupId();
			switch (groupID) {
				// The item's share text is sent with ACTION_SEND; when no text comes back, the app
				// name is used instead.
				case MENU_GROUP_SHARE:
					if (canShare) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(menuID);
							if (audioItem != null) {
								String shareMessage = getNowPlayingText(audioItem);
								if (shareMessage.length() == 0) {
									String appName = ActivityIdLookup.getAppName(this, themeIndex);
									shareMessage = getString(R.string.listening_to, appName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Only parks the item and opens the wait dialog; the lookup itself is started by
				// onPrepareDialog for that dialog.
				case MENU_GROUP_GET_TRACK_INFO:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(menuID);
						if (item != null) {
							item.trackType.isLiveStream();
							pendingTrack = item;
							showDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
						}
					}
					break;
				// Only remote, non-live items are downloaded. A bound cache service is called
				// directly; otherwise a DOWNLOAD intent starts the service with AUTOPLAY true, and
				// the DOWNLOADED broadcast later starts playback through
				// AudioCacheServiceReceiver.
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(menuID);
						if ((item != null) && (item.isRemote()) && !item.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					break;
				// The same path as download-and-play, but without autoplay, so the file is only
				// cached.
				case CONTEXT_MENU_DOWNLOAD:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(menuID);
						if ((item != null) && (item.isRemote()) && !item.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, false);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; without one, the choice is ignored.
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if ((playlist != null) && (audioCacheService != null)) {
						final AudioItem item = playlist.getItem(menuID);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				// Stream and play share playTrack; whether the file is streamed or read from the
				// cache is left to the service.
				case CONTEXT_MENU_STREAM:
					playTrack(menuID);
					break;
				case CONTEXT_MENU_PLAY:
					playTrack(menuID);
					break;
				// Pause, and stop below, act only when the service plays this list and the chosen
				// row is its current track, so another track's row cannot pause playback.
				case CONTEXT_MENU_PAUSE:
					if ((audioService != null) && (playlist != null)) {
						boolean sameList = playlist.isSameList(audioService.getPlaylist());
						if (sameList) {
							if (playlist.isCurrentIndex(menuID)) {
								audioService.playerType = 2;
								audioService.setPlaylistActive(true);
								Intent intent2 = new Intent(audioService.getPauseAction(), null, Podcast26244.this,
										audioService.getClass());
								startService(intent2);
							}
						}
					}
					break;
				case CONTEXT_MENU_STOP:
					if ((audioService != null) && (playlist != null)) {
						boolean sameList = playlist.isSameList(audioService.getPlaylist());
						if (sameList) {
							if (playlist.isCurrentIndex(menuID)) {
								audioService.playerType = 2;
								audioService.setPlaylistActive(true);
								Intent intent2 = new Intent(audioService.getStopAction(), null, Podcast26244.this,
										audioService.getClass());
								startService(intent2);
							}
						}
					}
					break;
				// For the current track, playback seeks to 0 and the cache's stored percentage is
				// reset. For any other track, only the stored percentage is reset, which is the
				// value playTrack sends as SEEK_TO, so the next play starts from the beginning.
				// The rows are redrawn only when something changed.
				case CONTEXT_MENU_REWIND:
					if ((audioService != null) && (playlist != null)) {
						boolean updatePlaylistView = false;
						boolean sameList = playlist.isSameList(audioService.getPlaylist());
						if (sameList && playlist.isCurrentIndex(menuID)) {
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPercent(
										playlist.getUri(menuID), 0);
							}
							updatePlaylistView = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPercent(
									playlist.getUri(menuID), 0);
							updatePlaylistView = true;
						}
						if (updatePlaylistView) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file directly when the cache service is bound, or through a
				// DELETE intent otherwise; the DELETED broadcast then shows a toast if the URI is
				// in this list.
				case CONTEXT_MENU_DELETE:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(menuID);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(item.uri);
							} else {
								intent = new Intent(
										"com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				// The WRITE_SETTINGS check comes before the storage permission; when it is
				// missing, the settings screen path resumes the request from onActivityResult.
				case MENU_GROUP_SET_RINGTONE:
					if (canSetRingtone) {
						if (canWriteSettings()) {
							handleStorageAction(REQUEST_SET_RINGTONE, menuID);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, menuID);
						}
					}
					break;
				case MENU_GROUP_SET_NOTIFICATION:
					if (canSetNotification) {
						if (canWriteSettings()) {
							handleStorageAction(REQUEST_SET_NOTIFICATION, menuID);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, menuID);
						}
					}
					break;
				case MENU_GROUP_SET_ALARM:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							handleStorageAction(REQUEST_SET_ALARM, menuID);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM, menuID);
						}
					}
					break;
				default:
					consumed = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			consumed = super.onContextItemSelected(menuItem);
		}
		return consumed;
	}

	/**
	 * Parks the request, then explains why; the positive button opens the system screen for this
	 * package, whose result comes back to onActivityResult with REQUEST_WRITE_SETTINGS. Other
	 * buttons and cancelling drop the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
		pendingType = requestCode;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								final Intent permissionsIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionsIntent.setData(Uri.parse("package:com.mivorio.dev245803.app671607"));
								startActivityForResult(permissionsIntent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingType = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						pendingType = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * Below API 23 there is no runtime check for writing system settings, so the answer is true
	 * there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < 23) || (Settings.System.canWrite(this));
	}

	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener okListener,
									  final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a(this)
				.b(message)
				.a(okListener)
				.b(okListener)
				.a(cancelListener)
				.b().show();
	}

	/**
	 * Ids for showDialog, removeDialog and the two dialog callbacks.
	 */
	final static int DIALOG_TRACK_INFORMATION				= 2;
	final static int DIALOG_WAIT_GETTING_TRACK_INFO			= 3;

	/////////////////////////////////////////////////////////////////////////////
	// Wait, Message and Info dialogs
	/////////////////////////////////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(final int id) {
		// The info dialog's view is inflated once and kept in trackInfoView so onPrepareDialog can
		// fill it; both the listeners handed to the builder clear showingTrackInfo. The wait
		// dialog is an indeterminate ProgressDialog whose cancel stops the lookup.
		Dialog dlg = null;
		switch (id) {
			case DIALOG_TRACK_INFORMATION:
				LayoutInflater factory = LayoutInflater.from(this);
				final int layoutResourceID = R.layout.audio_track_info;
				trackInfoView = factory.inflate(layoutResourceID, null);
				dlg = new android.support.v7.app.c.a(this)
						.a()
						.a(trackInfoView)
						.a(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int whichButton) {
								showingTrackInfo = false;
							}
						})
						.a(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.b();
				break;
			case DIALOG_WAIT_GETTING_TRACK_INFO:
				ProgressDialog waitDialog = new ProgressDialog(Podcast26244.this);
				dlg = waitDialog;
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);
				waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface interfaceObj) {
						// Cancelling stops the task and forgets the track, so a late callback
						// finds pendingTrack null and returns; the dialog is removed so the next
						// request builds and prepares it fresh.
						if (pendingTrackTask != null) {
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Runs on every showDialog. For the info dialog, it copies the stored fields into the
		// views, hiding each optional section together with its heading and divider when the value
		// is null or empty. For the wait dialog, it starts the lookup for pendingTrack: live
		// streams go to RemoteTrackInfoTask, assets to StorageInfoTask through an
		// AssetFileDescriptor, and all other tracks to StreamTrackInfoTask.
		super.onPrepareDialog(id, dialog);
		TextView textViewToSet;
		if (id == DIALOG_TRACK_INFORMATION) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				textViewToSet = ((TextView)trackInfoView.findViewById(R.id.title_text));
				if (textViewToSet != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textViewToSet.setText(trackInfoTitle);
					} else {
						// The title row is never hidden; a missing title shows the
						// track_has_no_title text.
						textViewToSet.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist, album, year, stream status and description all follow the same pattern:
				// VISIBLE with the text set, or GONE for heading, divider and text together.
				int visibility;
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textViewToSet = ((TextView)trackInfoView.findViewById(R.id.artist_text));
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					visibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (textViewToSet != null) {
						textViewToSet.setText(trackInfoArtist);
						textViewToSet.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (textViewToSet != null) {
						textViewToSet.setVisibility(visibility);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textViewToSet = ((TextView)trackInfoView.findViewById(R.id.album_text));
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					visibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (textViewToSet != null) {
						textViewToSet.setText(trackInfoAlbum);
						textViewToSet.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (textViewToSet != null) {
						textViewToSet.setVisibility(visibility);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textViewToSet = ((TextView)trackInfoView.findViewById(R.id.year_text));
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					visibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (textViewToSet != null) {
						textViewToSet.setText(trackInfoYear);
						textViewToSet.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (textViewToSet != null) {
						textViewToSet.setVisibility(visibility);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textViewToSet = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					visibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (textViewToSet != null) {
						textViewToSet.setText(trackInfoShoutcast);
						textViewToSet.setVisibility(visibility);
					}
				} else {
					visibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (textViewToSet != null) {
						textViewToSet.setVisibility(visibility);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textViewToSet = ((TextView)trackInfoView.findViewById(R.id.description_text));
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					visibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (textViewToSet != null) {
						textViewToSet.setText(trackInfoDescription);
						textViewToSet.setVisibility(visibility);
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling right away could be clamped to the old content height.
						final ScrollView scrollView = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					visibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(visibility);
					}
					if (lineView != null) {
						lineView.setVisibility(visibility);
					}
					if (textViewToSet != null) {
						textViewToSet.setVisibility(visibility);
					}
				}
			}
		} else if (id == DIALOG_WAIT_GETTING_TRACK_INFO) {
			// The track is copied into a final local because the listener and posted runnables run
			// later, when pendingTrack may already be cleared.
			final AudioItem trackToGetInfo = pendingTrack;
			if (trackToGetInfo != null) {
				if (trackToGetInfo.trackType.isLiveStream()) {
					// A stream whose URI matches lastErrorHtml already came back empty, so empty
					// info is shown at once instead of querying again.
					if (isNewTrackHtml(trackToGetInfo.uri)) {
						pendingTrack = trackToGetInfo;
						final RemoteTrackInfoTask.TrackInfoListener listener =
								new RemoteTrackInfoTask.TrackInfoListener() {
									@Override
									public void collectedInfo(final AudioItem audioItem,
															  final ShoutcastInfo scInfo,
															  final String html) {
										// pendingTrack is null once the wait dialog was cancelled
										// or another result was handled, so a late result is
										// ignored.
										if (pendingTrack == null) {
											return;
										}
										// A result for a different item counts as a failure: the
										// pending state is cleared, any HTML is kept in
										// lastErrorHtml, and the UI work is posted to the handler.
										if ((audioItem != null) && (audioItem.isSameItem(pendingTrack))) {
											lastErrorHtml = null;
											showTrackInfo(audioItem, scInfo);
										} else {
											pendingTrackTask = null;
											pendingTrack = null;
											if (html != null) {
												lastErrorHtml = html;
											}
											if (handler != null) {
												handler.post(new Runnable() {
													@Override
													public void run() {
														removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
														showTrackTitle(getString(R.string.error_getting_remote_info));
													}
												});
											}
										}
									}
								};
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						pendingTrackTask = remoteTask;
						remoteTask.execute(new String[]{trackToGetInfo.uri});
					} else {
						showTrackInfo(trackToGetInfo, ShoutcastInfo.empty());
					}
				} else {
					pendingTrack = trackToGetInfo;
					// The same listener serves both the asset and stream tasks. The wait dialog is
					// removed by a posted runnable, and a result for the pending item fills the
					// info fields and shows the info dialog.
					final ItemInfoTask.TrackInfoListener listener = new ItemInfoTask.TrackInfoListener() {
						@Override
						public void collectedInfo(final AudioItem audioItem, final String title,
												  final String artist, final String album, final String year) {
							if (pendingTrack == null) {
								return;
							}
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
									}
								});
							}
							pendingTrackTask = null;
							if ((audioItem != null) && (audioItem.isSameItem(pendingTrack))) {
								trackInfoTitle = title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								lastErrorHtml = null;
								trackInfoShoutcast = "";
								pendingTrack = null;
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFORMATION);
							} else {
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(Podcast26244.this,
													getString(R.string.error_getting_remote_info),
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
					};
					// Asset paths are joined with "/" only when a folder is set: folder "audio"
					// and URI "ep1.mp3" give "audio/ep1.mp3", and an empty or null folder leaves
					// "ep1.mp3".
					if (trackToGetInfo.isAsset()) {
						StorageInfoTask storageTask = new StorageInfoTask(listener);
						pendingTrackTask = storageTask;
						try {
							final String uri = trackToGetInfo.uri;
							final String folder = playlist.assetFolder;
							final String assetPath = ((folder != null) && !"".equals(folder))
									? folder + "/" + uri
									: uri;
							storageTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTrackTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
										Toast.makeText(Podcast26244.this,
												getString(R.string.error_resource_not_found,
														trackToGetInfo.uri),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
						pendingTrackTask = streamTask;
						streamTask.execute(new String[]{trackToGetInfo.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
						Toast.makeText(Podcast26244.this,
							getString(R.string.no_current_track),
							Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// End of Wait, Message and Info dialogs
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Sets up the list, restores the dialog and status state, then chooses where the playlist
		// comes from. If the manager is already loading or expanding, that work is not started
		// again. An expandable list is loaded from its saved JSON when stale. A fixed list is
		// built here from four resource arrays and shown at once.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast26244_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1)
		{
			themeIndex = ActivityIdLookup.getThemeIndex(this);
		}
		boolean needToGetTrackInfo = false;
		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem pendingTrackLocal = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
			pendingTrack = pendingTrackLocal;
			// A track restored mid-lookup means the wait dialog will run again, which in turn
			// changes the maximum age passed below.
			if (pendingTrackLocal != null) {
				needToGetTrackInfo = true;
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
				showTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// While the manager is busy, a fresh start only works out whether the list is expandable;
		// the spinner is shown only for expansion, since a load gives no progress to show.
		if (Podcast26244_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast26244_track_types,
						R.array.Podcast26244_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast26244_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast26244_track_types,
					R.array.Podcast26244_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; 0 is passed instead while the
				// info dialog is showing or its lookup is pending.
				final long MAX_AGE_MILLISECS = showingTrackInfo || needToGetTrackInfo
						? 0
						: 1000 * 60 * 60 * 24;
				loadPlaylistIfStale(MAX_AGE_MILLISECS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Podcast26244/podcast_playlist_671607_245803_26244";
				builder = builder.addTracks(this,
						R.array.Podcast26244_track_files,
						R.array.Podcast26244_track_titles,
						R.array.Podcast26244_track_descriptions,
						R.array.Podcast26244_track_types);
				builder.fillMode = Playlist.FillMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				final String playerName = "com.mivorio.dev245803.app671607" + "." + "Podcast26244" + "_" + "Episode";
				builder.playerClassName = playerName;
				playlist = builder.build();
				updateList();
			}
		}
		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the list instead.
	 */
	private void loadPlaylistIfStale(final long MAX_AGE_MILLISECS) {
		Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.action.LOAD", null,
				this, Podcast26244_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26244_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);
		startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is forced into the action bar with its icon only when showShareAction is
		// set, and removed from the menu otherwise.
		if (showShareAction) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept only while the refresh action exists, which is what
		// showRefreshProgress relies on; a spinner requested earlier is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The goto item is visible only when the service plays this list and the list has a
		// current index; supportInvalidateOptionsMenu calls bring it up to date.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				gotoItem.setVisible((sameList) && (trackIndex != -1));
			} else {
				gotoItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String permissions[], final int[] grantResults) {
		// The parked position is used because the permission result carries only the request code.
		// A denial does nothing, and the parked request is cleared after every answer.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingItemId = -1;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean consumed = true;
		final int menuID = menuItem.getItemId();
		switch (menuID) {
			case R.id.preferences:
				Intent callPrefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(callPrefsIntent);
				break;
			case R.id.share:
			{
				// The service's title is preferred while playback is active, unless it equals the
				// no_track text, and the current item's URI is appended. Failing that, the
				// playlist's current item is used, and the app name is the last fallback.
				String textToShare = "";
				if ((audioService != null) && (audioService.isPlaybackActive())) {
					String playbackTitle = audioService.getNowPlayingTitle();
					if ((playbackTitle != null) && (playbackTitle.length() > 0) &&
							(!playbackTitle.equals(getString(R.string.no_track)))) {
						textToShare = getString(R.string.listening_to, playbackTitle);
					}
					AudioItem playbackItem = audioService.getCurrentItem();
					if (playbackItem != null) {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += playbackItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					textToShare = getNowPlayingText(playlist.getCurrentItem());
				}
				if (textToShare.length() == 0) {
					String appName = ActivityIdLookup.getAppName(this, themeIndex);
					textToShare = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(intent);
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so updateList can restore it when
				// the expanded list arrives.
				saveListState();
				expandPlaylist();
				break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				consumed = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				consumed = false;
				break;
			}
			// The repeat entries pass a null message, so no toast is shown, and without a playlist
			// they fall through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.goto_current_track:
				// Opens the episode screen at the current index with CLEAR_TOP, handing the list
				// over through the static slot as onItemClick does.
				if ((playlist != null) && (audioService != null)) {
					boolean sameList = playlist.isSameList(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if ((sameList) && (trackIndex != -1)) {
						Intent intent = new Intent(this, Podcast26244_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast26244_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				break;
			default:
				consumed = false;
				break;
		}
		if (consumed) {
			return true;
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Only binds, with BIND_AUTO_CREATE; it sets serviceBindRequested first so a second call
	 * before the connection callback does nothing.
	 */
	private void startAudioService() {
		if ((!serviceBound) && (!serviceBindRequested)) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so it is stored even if the activity is
		// killed while in the background.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on restart: a manager status of EXPANDED triggers
		// another expansion, and SAVED reloads the file if it is older than one day.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus mgrStatus = Podcast26244_PlaylistManager.readStatus(this);
			if (mgrStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (mgrStatus == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(1000 * 60 * 60 * 24);  // max age, milliseconds
			}
		}
	}

	private PlayerMode playerMode = PlayerMode.STREAM;

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle save) {
		// When the info dialog is open, the scroll offset is read from the live view, so the
		// description reopens where it was left.
		super.onSaveInstanceState(save);
		if (pendingTrack != null) {
			save.putParcelable("GettingTrackInfo", pendingTrack);
		}
		save.putString("LastBad7Html", lastErrorHtml);
		save.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				save.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		save.putString("TrackInfoTitle", trackInfoTitle);
		save.putString("TrackInfoAlbum", trackInfoAlbum);
		save.putString("TrackInfoArtist", trackInfoArtist);
		save.putString("TrackInfoYear", trackInfoYear);
		save.putString("TrackInfoShoutcast", trackInfoShoutcast);
		save.putString("TrackInfoDescription", trackInfoDescription);
		save.putBoolean("StartProgressWhenActionReady", progressPending);
		save.putBoolean("NeedRefreshAction", needRefreshAction);
		save.putBoolean("PlaylistIsExpandable", playlistExpandable);
		save.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds both services and registers the four receivers. Each receiver is registered only
		// while its field is null, and onStop nulls the fields after unregistering, so a receiver
		// is never registered twice.
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();

		if ((!cacheBound) && (!cacheBindPending)) {
			cacheBindPending = true;
			Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START", null,
					this, AudioCacheService.class);
			// The cache bind is marked pending before bindService so a repeated onStart does not
			// bind again before the callback runs.
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		// Saves an expandable list unless the manager is already saving or expanding it, then
		// cancels the sync task, unbinds both services, unregisters the receivers and drops cached
		// views.
		super.onStop();
		if ((playlistExpandable) && (!Podcast26244_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbindService is called even when only a bind was requested, because bindService was
		// already made and must be matched.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The adapter loses its cache source before the cache service is unbound, so rows do not
		// read from a service that is going away.
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((AdapterDataHolder)null);
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindPending = false;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		// The spinner is removed, and its pending flag cleared, so a restart does not show it
		// unless a new request comes in.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A lookup still running is cancelled so its listener does not act on a destroyed
		// activity.
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * With stream info, the title gains two line separators and the current song title, which
	 * makes a paragraph break, and the status block lists online state, listeners, peak, maximum
	 * and bitrate one per line. A non-zero streamStatus reads as online. Artist, album and year
	 * are cleared on both paths.
	 */
	private void setTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
		// ShoutcastInfo.empty() is compared by reference, so only that exact object counts as no
		// info.
		if ((scInfo != null) && (scInfo != ShoutcastInfo.empty())) {
			final String LINE_SEP = System.getProperty("line.separator");
			// Two newlines create a paragraph break
			if (scInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title +
						LINE_SEP + LINE_SEP + scInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast =
					((scInfo.streamStatus != 0)
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)) +
					LINE_SEP +
					getString(R.string.metadata_current_listeners,
							scInfo.currentListeners, scInfo.uniqueListeners) +
					LINE_SEP +
					getString(R.string.metadata_peak_listeners,
							scInfo.peakListeners) +
					LINE_SEP +
					getString(R.string.metadata_max_listeners,
							scInfo.maxListeners) +
					LINE_SEP +
					getString(R.string.metadata_bitrate,
							scInfo.bitrate);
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
	 * Clears the pending state at once, then posts the dialog work to the handler made on the
	 * activity's thread. If the info is null or empty, the stream URI is recorded in lastErrorHtml
	 * so the next request for it skips the lookup.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
		pendingTrackTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
					setTrackInfo(item, scInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFORMATION);
					if ((scInfo == null || scInfo == ShoutcastInfo.empty()) && isNewTrackHtml(item.uri)) {
						lastErrorHtml = item.uri;
					}
				}
			});
		}
	}

	// Hands the new playlist to the service, carrying over the playback position
	// when the service is playing an equivalent list
	private void syncPlaylistWithService(final Playlist newListInstance) {
		// Moves the service's current position onto the new list instance. When the service holds
		// a different list, it returns without touching the service. Otherwise the new list takes
		// the service's index when that index still points at the playing item. Failing that, it
		// takes the index of the playing item, found first by the whole item and then by URI. For
		// example, if the service's index 2 no longer holds the playing item and the new list has
		// that item at 5, the new list's current index becomes 5.
		if ((audioService != null) && (newListInstance != null)) {
			final Playlist playbackList = audioService.getPlaylist();
			if (playbackList != null) {
				Playlist.ensureLoaded();
				if (!playbackList.isSameInstance((Object)playlist)) {
					if (!playbackList.isSameList(newListInstance)) {
						return;
					}
					int position = playbackList.getCurrentIndex();
					if ((position == -1) || (!AudioItem.same(playbackList.getItem(position),
							audioService.getCurrentItem()))) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = newListInstance.indexOf(currentItem);
							if (position == -1) {
								// Fall back to the URI rather than the whole item
								position = newListInstance.indexOf(currentItem.uri);
							}
						} else {
							position = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newListInstance.isValidIndex(position)) {
						newListInstance.setCurrentIndex(position);
					}
				}
				// The playback state is copied so the context menu, which reads
				// playlist.playbackState, matches the service.
				newListInstance.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newListInstance);
			audioService.playerType = 2;
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int darkMutedColor, final int darkVibrantColor) {
		// -1 means no colour was extracted, and the previous toolbar colour is kept.
		if (darkMutedColor != -1) {
			toolbarColor = darkMutedColor;
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored; valid ones open the episode screen through an
		// interstitial ad, with the list handed over through the static slot.
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast26244_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast26244_PlaylistManager.setCurrentPlaylist(playlist);
			AdActivityIntent adActivityIntent = new AdActivityIntent(this, intent);
			AdManager.startWithInterstitial(this, adActivityIntent);
		}
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Entries depend on where the item lives. A remote, non-stream item not yet cached gets
		// download, cancel, stream and playback entries derived from its cache state and the audio
		// service. Any other item gets play, pause, stop, rewind and delete based on the
		// playlist's state. Without a bound cache service, only the share entry can appear.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.isStream()) &&
						(!audioCacheService.hasFile(audioItem.uri))) {
					if (downloadEnabled) {
						boolean allow = false;
						if (audioCacheService != null) {
							CacheItem.CacheState cacheState = audioCacheService.getStatus(audioItem.uri);
							// Download is offered only when the item is not already queued,
							// downloading, downloaded or playing; download-and-play is also hidden
							// while it streams.
							allow = ((cacheState != CacheItem.CacheState.QUEUED) &&
									(cacheState != CacheItem.CacheState.DOWNLOADING) &&
									(cacheState != CacheItem.CacheState.DOWNLOADED) &&
									(cacheState != CacheItem.CacheState.PLAYING));
						}
						if (allow) {
							if (audioCacheService.getStatus(audioItem.uri)
									!= CacheItem.CacheState.STREAMING) {
								menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD, position, 0,
									R.string.audio_context_menu_download);
						}
					}
					if ((audioCacheService != null) &&
							(audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)) {
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					boolean allowStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheState cacheState = audioCacheService.getStatus(audioItem.uri);
						allowStream = ((cacheState != CacheItem.CacheState.STREAMING) &&
								(cacheState != CacheItem.CacheState.DOWNLOADING) &&
								(cacheState != CacheItem.CacheState.DOWNLOADED) &&
								(cacheState != CacheItem.CacheState.PLAYING));
					}
					if (allowStream) {
						menu.add(CONTEXT_MENU_STREAM, position, 0,
								R.string.audio_context_menu_stream);
					}
					// A row is current only when the service plays this list and the row is its
					// current index; pause, stop and rewind depend on it.
					final boolean isCurrent = (audioService != null)
							&& (playlist.isSameList(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(position));
					if (isCurrent && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPercent(audioItem.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					final boolean isCurrent = (audioService != null)
							&& (playlist.isSameList(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(position));
					final AudioService.PlaybackState playbackState = playlist.playbackState;
					// Play is offered unless this row is the current one and already playing;
					// pause also covers Preparing, and stop covers any state except Stopped.
					if ((!isCurrent) || (playbackState != AudioService.PlaybackState.Playing)) {
						menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if ((playbackState == AudioService.PlaybackState.Playing)
								|| (playbackState == AudioService.PlaybackState.Preparing)) {
							menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPercent(audioItem.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					if ((audioItem != null) && (audioCacheService.hasFile(audioItem.uri))) {
						menu.add(CONTEXT_MENU_DELETE, position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (canShare) {
				menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Brings cache entries in line with the disk and with playback. A completed entry whose file
	 * is missing, or whose storage is unreadable, is marked incomplete. A queued entry resumes
	 * downloading when storage is writable. A playing or streaming entry that is not the current
	 * item is set to STOPPED, and the current item gets PLAYING, STREAMING or PAUSED from the
	 * service. The result reports whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {

		@Override
		protected Boolean doInBackground(final Void... arg0) {
			boolean somethingChanged = false;
			// The fields are read once at the start, because the main thread can replace or clear
			// them while this runs.
			final Playlist playlist = Podcast26244.this.playlist;
			final AudioCacheService audioCacheService = Podcast26244.this.audioCacheService;
			final AudioService audioService = Podcast26244.this.audioService;

			if ((playlist == null) || (audioCacheService == null)) {
				return somethingChanged;
			}

			final boolean diskIsReady = StorageUtils.isStorageReadable();
			final boolean diskIsWriteable = StorageUtils.isStorageWritable();
			if (audioService != null) {
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				AudioItem playbackItem;
				if (sameList) {
					playbackItem = audioService.getCurrentItem();
				} else {
					// When the service plays another list, sameList is false, so the status
					// updates for the current item below are skipped.
					playbackItem = AudioItem.empty();
				}
				int playlistItems = playlist.size();
				// isCancelled is checked on each pass, so a cancel from onStop or a newer sync
				// ends the loop early.
				for (int i = 0; (i < playlistItems) && !isCancelled(); i++) {
					final AudioItem audioItem = playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					final String source = audioItem.uri;
					final boolean nowPlaying = audioItem.isSameItem(playbackItem);
					if (audioCacheService.contains(source)) {
						final CacheItem cacheItem = audioCacheService.getItem(source);
						if (cacheItem.completed) {
							// The empty branch means the file is present and the entry stays
							// completed; every other case marks it incomplete.
							if (diskIsReady && (audioCacheService != null) && (source != null) &&
									(source.length() > 0) &&
									(new File(audioCacheService.getFilePath(source))).exists()) {
							} else {
								audioCacheService.setCompleted(source, false);
								somethingChanged = true;
							}
						}

						final CacheItem.CacheState cacheState = cacheItem.status;
						if (diskIsWriteable && cacheState == CacheItem.CacheState.QUEUED) {
							if ((audioItem.isRemote()) && (!audioItem.trackType.isLiveStream())) {
								audioCacheService.download(audioItem.uri, false, false);
							}
						} else if ((cacheState == CacheItem.CacheState.PLAYING)
								|| (cacheState == CacheItem.CacheState.STREAMING)) {
							if ((!nowPlaying) || (!sameList)) {
								audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
								somethingChanged = true;
							}
						}
					}
					if ((sameList) && (nowPlaying)) {
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								audioCacheService.setStatus(source, CacheItem.CacheState.STREAMING);
								somethingChanged = true;
							} else {
								audioCacheService.setStatus(source, CacheItem.CacheState.PLAYING);
								somethingChanged = true;
							}
						} else if (audioService.isPaused()) {
							audioCacheService.setStatus(source, CacheItem.CacheState.PAUSED);
							somethingChanged = true;
						}
					}
				}
			} else {
				// Without an audio service, only the file check runs; download and playback states
				// are left as they are.
				final int playlistItemCount = playlist.size();
				for (int i = 0; (i < playlistItemCount) && !isCancelled(); i++) {
					final AudioItem audioItem = playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					final String uri = audioItem.uri;
					if (audioCacheService.contains(uri)) {
						final CacheItem cacheItem = audioCacheService.getItem(uri);
						if (cacheItem.completed) {
							if (diskIsReady && (audioCacheService != null) && (uri != null) &&
									(uri.length() > 0) &&
									(new File(audioCacheService.getFilePath(uri))).exists()) {
							} else {
								audioCacheService.setCompleted(uri, false);
								somethingChanged = true;
							}
						}
					}
				}
			}
			return somethingChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean somethingChanged) {
			// The rows are redrawn only when the task finished uncancelled and changed something.
			if ((isCancelled()) || (!somethingChanged)) {
				return;
			}
			final RecyclerView recyclerView = Podcast26244.this.recyclerView;
			if (recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private AdapterDataHolder pendingCacheIndex;



	/////////////////////////////////////////////////////////////////////////////
	// Nested receiver classes
	/////////////////////////////////////////////////////////////////////////////

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Redraws on STATUS_CHANGE, autostarts playback after a download flagged AUTOPLAY, reports
		 * deletions of this list's files, restarts the sync when this activity's cache file
		 * finishes loading, and shows error messages.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
					// The finished URI is matched against this playlist; an unknown URI, or no
					// AUTOPLAY flag, does nothing.
					final String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
					if ((uri != null) && (uri.length() > 0)) {
					int trackIndex = -1;
					if (playlist != null) {
						trackIndex = playlist.indexOf(uri);
					}
					if (trackIndex != -1) {
						final boolean autostart = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
						if (autostart) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setPlaylistActive(true);
							}
							// A PLAY intent with the track index starts playback, and
							// startAudioService binds afterwards if no bind exists or is pending,
							// so the activity can follow the new playback.
							Intent intent2 = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null,
									Podcast26244.this, AudioService.class);
							intent2.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
							intent2.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
							startService(intent2);
							startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
					CharSequence uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
					if ((uri != null) && (uri.length() > 0)) {
						if ((playlist != null) && (playlist.indexOf((String)uri) != -1)) {
							Toast.makeText(Podcast26244.this, R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
				CharSequence filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
				// Other activities' cache files are ignored; only this one's load restarts the
				// sync and redraws the rows.
				if ((filename != null) && (filename.equals("Podcast26244_cache.dat"))) {
					if (cacheTask != null) {
						cacheTask.cancel(true);
					}
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
				if ((error != null) && (error.length() > 0)) {
					Toast.makeText(Podcast26244.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Drops every broadcast unless the service plays this list, so playback of another list
		 * does not change these rows or the title. State changes redraw the rows, position changes
		 * move the seek bar and time label, and errors replace the title text.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {
				final String newState = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
				intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (timeCurrentView == null)
					{
						timeCurrentView = ((TextView)findViewById(R.id.time_current));
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
				if (error != null) {
					showTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			boolean error = false;
			if ("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR".equals(action)) {
				error = true;
			} else {
				error = true;
			}
		}
	}

	/**
	 * Adopts the playlists that the manager loads or expands, expands when no saved list could be
	 * loaded, and hides the spinner when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service holds the old list is worked out before the playlist field
				// is replaced; afterwards the comparison would use the new list. A service with no
				// list counts as matching.
				boolean sameList = ((audioService != null) &&
							((audioService.getPlaylist() == null) ||
									(audioService.getPlaylist().isSameList(playlist))));
				final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				final Playlist newPlaylist = Podcast26244_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncPlaylistWithService(playlist);
					updateList();
					// A loaded list is written back at once; after expansion there is no save
					// here, since the expand request already asks the manager to save.
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameList = ((audioService != null) &&
							((audioService.getPlaylist() == null) ||
							(audioService.getPlaylist().isSameList(playlist))));
				final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				final Playlist newPlaylist = Podcast26244_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncPlaylistWithService(playlist);
					updateList();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusText = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING hides the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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


}
