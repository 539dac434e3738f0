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
 * An activity that shows a playlist
 */
public class Podcast26246 extends MivorioActivity implements View.OnClickListener,
		PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener {

	/**
	 * Argument to the parent activity check.
	 */
	protected static final String PARENT_CHECKER_SALT = "material";

	/**
	 * If true, this activity's context menu includes items for downloading
	 * audio. If false, the items are not present.
	 */
	private static boolean downloadMenuEnabled = false;

	/**
	 * Used to determine whether the parent activity can be reached
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Brings the cache status of each playlist item in line with the files on
	 * storage and with the track the audio service is playing.
	 */
	class CacheCheckTask extends AsyncTask {
		public CacheCheckTask() {
			super();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Walks the playlist while not cancelled and returns Boolean true if it changed any cache
		 * entry. With a bound AudioService it also compares each item with the service's current
		 * item: PLAYING or STREAMING left on other items becomes STOPPED, and the current item of
		 * this playlist gets STREAMING, PLAYING or PAUSED from the service. Without the service
		 * only the downloaded-file check runs. Example: the service streams item 1 of this list
		 * while item 0 still says PLAYING, so item 0 becomes STOPPED, item 1 STREAMING, and the
		 * result is true.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean updatedCache = false;
			// The scan works on one playlist and one service even if the fields change meanwhile.
			final Playlist playlist = Podcast26246.this.playlist;
			final AudioService audioService = Podcast26246.this.audioService;
			// Without a playlist or a bound cache service nothing is scanned and the task returns
			// false.
			if (playlist != null && audioCacheService != null) {
				final boolean extStorageOk = StorageUtils.isStorageAvailable();
				final boolean autoDL = StorageUtils.isAutoDownloadEnabled();
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					// When the service plays some other playlist, playingThisPlaylist is false, so
					// neither the reset below nor the live-state branch treats any item as the
					// current track.
					final boolean playingThisPlaylist = playlist.matches(p);
					final AudioItem currentItem = playingThisPlaylist ?
							audioService.getCurrentItem() : AudioItem.empty();
					final int size = playlist.size();
					// isCancelled is checked on every step, so a newer startCacheCheck or onStop
					// ends an old scan between items.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService
										.getItem(uri);
								// An entry flagged downloaded whose file is gone, or whose storage
								// is unreadable (filePresent treats both as missing), is reset so
								// its row stops showing it as downloaded.
								if (cacheItem.downloaded
										&& !filePresent(extStorageOk, uri)) {
									audioCacheService.setDownloaded(uri, false);
									updatedCache = true;
								}

								CacheItem.CacheState status = cacheItem.status;
								// Auto-download starts queued remote, non-live tracks; starting a
								// download here does not set updatedCache.
								if (autoDL && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										audioCacheService.download(item.uri,
												false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& !(playingThisPlaylist && isCurrentTrack)) {
									// A PLAYING or STREAMING state left on an item the service is
									// not currently playing from this list is reset to STOPPED.
									audioCacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									updatedCache = true;
								}
							}
							// Only the track the service is on, and only when it plays this very
							// playlist, gets its live state; a stopped service leaves the entry as
							// it is.
							if (playingThisPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										updatedCache = true;
									} else {
										audioCacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										updatedCache = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									updatedCache = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound the playback state is unknown, so only the
					// file-presence check is done.
					final int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService
										.getItem(uri);
								if (cacheItem.downloaded
										&& !filePresent(extStorageOk, uri)) {
									audioCacheService.setDownloaded(uri, false);
									updatedCache = true;
								}
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can read it from the untyped AsyncTask result.
			return new Boolean(updatedCache);
		}

		/**
		 * Redraws every row only when the scan changed an entry; a cancelled task leaves the list
		 * alone because startCacheCheck or onStop has already replaced or dropped it.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * BroadcastReceiver for handling actions originated from the
	 * AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		AudioCacheServiceReceiver() {
		}

		/**
		 * Dispatches on the cache service's broadcasts. DOWNLOADED and ALREADY_IN_CACHE matter
		 * only for a uri in this playlist whose intent has AUTOPLAY set, the flag the
		 * download-and-play context entry puts on its DOWNLOAD intent when the cache service is
		 * not bound; the track is then started by index. STATUS_CHANGE redraws rows, DELETED and
		 * ERROR show toasts, LOADED reacts only to this screen's metadata file, and CANCELLED is
		 * ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(uri);
					}
					// indexOfUri gives -1 for a uri outside this playlist, and such broadcasts are
					// ignored.
					if (index != -1) {
						if (intent.getBooleanExtra(
								"com.mivorio.dev245803.app671607.extra.AUTOPLAY", false)) {
							// The playlist is handed to a bound service first so that TRACK_INDEX
							// in the PLAY intent refers to this list's order.
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}
							Intent playIntent = new Intent(
									"com.mivorio.dev245803.app671607.audio.action.PLAY", null,
									Podcast26246.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX",
									index);
							playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE",
									2);
							// startService delivers the PLAY action, and startAudioService then
							// binds unless this screen is already bound or binding.
							startService(playIntent);
							startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						int index = playlist.indexOfUri(uri);
						// Only deletions of tracks in this playlist are announced.
						if (index != -1) {
							Toast.makeText(
									Podcast26246.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
				// Only a LOADED broadcast for Podcast26246_cache.dat, the file cacheConnection
				// passes to loadMetadata, starts a fresh cache check and redraws the rows.
				if (filename != null
						&& filename.equals("Podcast26246_cache.dat")) {
					startCacheCheck();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent
						.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast26246.this, msg, Toast.LENGTH_LONG)
							.show();
				}
			}
		}

	}

	/**
	 * BroadcastReceiver for handling actions originated from the AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		AudioServiceReceiver() {
		}

		/**
		 * Every action is ignored unless the bound service is playing this screen's playlist, so
		 * broadcasts about another playlist never touch these rows. STATE_CHANGED redraws the
		 * rows, POSITION_CHANGED moves the seek bar and time label, ERROR puts the message in the
		 * track title view, and TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED change nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE",
							0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// Position updates need the seek bar; without it the time label is left
					// unchanged as well.
					if (seekBar != null) {
						int seekTo = intent.getIntExtra(
								"com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekTo);
						showCurrentTime(TimeFormatter.format(seekTo));
					}
				} else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					// Do nothing
				} else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
					String msg = intent
							.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
					if (msg != null) {
						setStatusText(msg);
					}
				}
			}
		}

	}

	/**
	 * BroadcastReceiver for handling actions originated from the
	 * PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		PlaylistManagerReceiver() {
		}

		/**
		 * Takes up the manager's results. LOADED and EXPANDED both replace playlist with the
		 * manager's static playlist, force repeat OFF and the getPlayOrder shuffle mode, sync it
		 * with the service and rebind the adapter; LOADED then asks the manager to save it, while
		 * EXPANDED hides the refresh spinner. NOT_LOADED falls back to an expansion from
		 * resources, and an ERROR_EXPANDING status also hides the spinner. PLAYLIST_SAVED needs no
		 * action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it tells whether the service was on
				// the list shown until now; a service with no playlist at all also counts and
				// receives the new list below.
				boolean playingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlayOrder();
				// The list comes through the manager's static slot, not the intent; a null there
				// leaves the current playlist in place.
				Playlist p = Podcast26246_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs before refreshAdapter so the new list already carries the
					// service's current index and playback state when rows are bound.
					syncPlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilding the options menu makes onPrepareOptionsMenu recompute
					// goto_current_track for the new list.
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No stored list could be used, so an expansion from the resource arrays is
				// started; refreshPlaylist also shows the spinner that the EXPANDED and
				// ERROR_EXPANDING branches hide.
				refreshPlaylist();
			} else if ("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist p = Podcast26246_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshAdapter();
					// No save request is sent here, unlike the LOADED branch: refreshPlaylist
					// already set SAVE_AFTER_EXPANDING on the expand intent.
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException if the extra is not the name of a
					// PlaylistStatus constant; only ERROR_EXPANDING needs handling, as it must end
					// the spinner started by refreshPlaylist.
					PlaylistStatus error = PlaylistStatus.valueOf(status);
					switch (error) {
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

	/**
	 * BroadcastReceiver for handling actions originated from the
	 * SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Bundle keys for the track info dialog's texts and scroll offset, written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private static final String TRACK_INFO_FIELD_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_FIELD_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_FIELD_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_FIELD_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_FIELD_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_FIELD_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_FIELD_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keys in this activity's own preferences from getPreferences; saveListPosition writes them
	 * and refreshAdapter scrolls back to the stored listIndex.
	 */
	private static final String PREF_KEY_SAVED_LIST_INDEX = "listIndex";
	private static final String PREF_KEY_PLAYER_STATE = "playerState";
	private static final String PREF_KEY_CURRENT_TRACK_INDEX = "currentTrack";

	/**
	 * Instance-state keys for the dialog flags, the status line and the refresh-action state,
	 * paired between onSaveInstanceState and onCreate.
	 */
	private static final String FIELD_LAST_BAD7_HTML = "LastBad7Html";
	private static final String FIELD_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String FIELD_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String FIELD_STATUS_TEXT = "StatusText";
	private static final String FIELD_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String FIELD_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String FIELD_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * setRepeatMode stores the enum name under REPEAT_MODE in the shared preferences file named
	 * PREFS_NAME, not in getPreferences.
	 */
	private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_NAME = "com.mivorio.dev245803.app671607.SoundBoardActivity";

	/**
	 * Context menu group ids: onCreateItemContextMenu adds each entry with one of these as its
	 * group and the track index as its item id, and onContextItemSelected switches on the group,
	 * so the values must stay distinct from each other.
	 */
	private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
	private static final int CONTEXT_MENU_ALARM_GROUP = 3;
	private static final int CONTEXT_MENU_SHARE_GROUP = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
	private static final int CONTEXT_MENU_PLAY_GROUP = 15;
	private static final int CONTEXT_MENU_STREAM_GROUP = 14;
	private static final int CONTEXT_MENU_DOWNLOAD_CANCEL_GROUP = 13;
	private static final int CONTEXT_MENU_DOWNLOAD_ONLY_GROUP = 12;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
	private static final int CONTEXT_MENU_STOP_GROUP = 17;
	private static final int CONTEXT_MENU_REWIND_GROUP = 18;
	private static final int CONTEXT_MENU_DELETE_FROM_MEMORY_GROUP = 19;

	/*
	 * Request codes for verifying permission granting callbacks
	 */
	private static final int REQUEST_WRITE_EXTERNAL_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_FOR_ALARM = 3;

	/**
	 * Request code of a sound-setting action waiting on a permission, or -1. It travels with
	 * pendingSoundType because the settings screen and the permission callback return only a code,
	 * and every outcome resets both to -1.
	 */
	private int pendingRequestCode = -1;

	/**
	 * The index of a track that is in the process of being made into a sound
	 */
	private int pendingSoundType = -1;

	/**
	 * The type of playback this activity uses
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * Used to show messages directly to the user
	 */
	private Toast toast = null;

	/**
	 * The playlist currently being played or shown in ui widgets managed. May
	 * be different from the current service playlist (null if no track ever
	 * played)
	 */
	private Playlist playlist;

	private CacheSource cacheSource;

	/**
	 * Used to show track info in a dialog after tapping an item's context info
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True if track info dialog with scrollable text is currently displayed to
	 * the user
	 */
	boolean showingTrackInfo;

	/**
	 * Track whose info is being fetched for the track info dialog
	 */
	AudioItem pendingTrack;

	/**
	 * Needed for canceling the running info task
	 */
	ItemInfoTask pendingTask;

	/**
	 * Track URL compared against before fetching stream info. Restored from
	 * the saved instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the track resources need the manager; the list then
	 * arrives by broadcast and onStop and onRestart work with the manager, otherwise onCreate
	 * builds it directly.
	 */
	private boolean playlistExpandable;

	/**
	 * True if the first track should be played once the audio service is
	 * connected
	 */
	private boolean refreshPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;
	/**
	 * The toolbar refresh item, set only while needRefreshAction keeps it in the menu; while it is
	 * null showRefreshProgress only queues its request.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * In case refresh icon needs to be animated before it is instantiated,
	 * queue the setting so it can be applied when the menu is created
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; set together with playlistExpandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Current track info dialog's outer view.
	 */
	private View trackInfoView;

	/**
	 * The scroll y position of the track info dialog, kept across
	 * recreation of the activity.
	 */
	int trackInfoScrollY;

	/**
	 * Last text shown in the track title view, kept so onSaveInstanceState can restore it.
	 */
	private String statusText;

	/*
	 * Widgets to display and manipulate playlist status
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * This screen's index from ActivityIdLookup, also used to name the screen in share text when
	 * no track label is available; -1 until onCreate looks it up.
	 */
	int themeColorIndex = -1;

	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives; either one means onStop must unbind, and both block a second bind.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * Same pair for the cache service connection, set in onStart and cacheConnection and reset in
	 * onStop.
	 */
	private boolean cacheBinding;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioStateReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The latest cache scan; each startCacheCheck cancels and replaces it, and onStop cancels it.
	 */
	private CacheCheckTask cacheCheckTask;
	private int toolbarColor;

	private int unsetStateA = -536870913;
	private int unsetStateB = -536870913;

	/**
	 * True if user is allowed to set a track from playlistItem as the phone's
	 * ring tone.
	 */
	private boolean ringtoneEnabled = false;

	/**
	 * True if user is allowed to set a track from playlistItem as the phone's
	 * notification sound.
	 */
	private boolean notificationEnabled = false;

	/**
	 * True if user is allowed to set a track from playlistItem as the phone's
	 * alarm sound.
	 */
	private boolean alarmEnabled = false;

	/**
	 * True if user is allowed to share a track from the playlist.
	 */
	private boolean shareEnabled = false;

	/**
	 * True if the share item is shown as an action in the toolbar.
	 */
	private boolean showShareAction = false;

	/**
	 * Toggled by the blink timer to show or hide the current time
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity on the UI thread, so dialog work posted by the info task listeners
	 * runs on that thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Restores dialog, status and refresh state from the bundle, then gets the playlist. If the
	 * playlist manager is idle, an expandable list is requested from it through loadPlaylist and
	 * any other list is built at once from the four resource arrays. If the manager is busy, its
	 * running job is left to deliver the list, so only the expandability flags are set on a fresh
	 * start and the spinner is shown while it expands. Last, the volume keys are tied to the music
	 * stream and the ad banner is loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast26246_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColorIndex == -1) {
			themeColorIndex = ActivityIdLookup.getActivityIndex(this);
		}
		boolean restoringDialog;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(FIELD_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(FIELD_LAST_BAD7_HTML);
			pendingTrack = (AudioItem) savedInstanceState
					.getParcelable(FIELD_GETTING_TRACK_INFO);
			// A pending info fetch counts as a dialog being restored even when the info dialog
			// itself was not showing.
			restoringDialog = pendingTrack != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_FIELD_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_FIELD_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_FIELD_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_FIELD_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_FIELD_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_FIELD_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_FIELD_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(FIELD_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(FIELD_PROGRESS_PENDING);
			needRefreshAction = savedInstanceState
					.getBoolean(FIELD_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(FIELD_PLAYLIST_EXPANDABLE);
		} else {
			restoringDialog = false;
		}
		refreshPending = false;
		if (!Podcast26246_PlaylistManager.isBusy(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast26246_track_types,
					R.array.Podcast26246_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With a dialog being restored the load passes max age 0 instead of 86400000 ms,
				// which is 24 hours.
				loadPlaylist(!showingTrackInfo && !restoringDialog ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is used by the builder in refreshPlaylist, so both routes give this
				// screen's playlist one id.
				builder.id = "Podcast26246/podcast_playlist_671607_245803_26246";
				Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this,
						R.array.Podcast26246_track_files,
						R.array.Podcast26246_track_titles,
						R.array.Podcast26246_track_descriptions,
						R.array.Podcast26246_track_types);
				filledBuilder.fillMode = Playlist.FillMode.MANUAL;
				filledBuilder.shuffleMode = getPlayOrder();
				filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
				filledBuilder.detailActivityClass = "com.mivorio.dev245803.app671607.Podcast26246_Episode";
				playlist = filledBuilder.build();
				refreshAdapter();
			}
		} else {
			// After recreation the flags were already restored from the bundle; only a fresh start
			// computes them here.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast26246_track_types,
						R.array.Podcast26246_track_files);
			}
			if (Podcast26246_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Storage step of the sound-setting chain, reached once write-settings access is granted. It
	 * records the request code and track index, then runs setTrackAsSound at once when
	 * WRITE_EXTERNAL_STORAGE is held, or asks for the permission, through a rationale dialog first
	 * when the system says one should be shown. The answer arrives in onRequestPermissionsResult
	 * with the same code, which reads pendingSoundType for the index. Example: ringtone for track
	 * 3 with the permission held calls setTrackAsSound(3, TYPE_RINGTONE) and then resets both
	 * pending fields.
	 */
	private void checkStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingSoundType = index;
		if (ContextCompat.checkSelfPermission(Podcast26246.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Podcast26246.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						 new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(final DialogInterface dialog,
												 final int which) {
								 // Only the positive button goes on to the system request; any
								 // other button, or cancelling the dialog, drops the pending
								 // action.
								 switch (which) {
									 case DialogInterface.BUTTON_POSITIVE:
										 ActivityCompat
												 .requestPermissions(
														 Podcast26246.this,
														 new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														 pendingRequestCode);
										 break;
									 case DialogInterface.BUTTON_NEGATIVE:
									 default:
										 pendingRequestCode = -1;
										 pendingSoundType = -1;
										 break;
								 }
							 }
						 }, new DialogInterface.OnCancelListener() {
							 @Override
							 public void onCancel(final DialogInterface dialog) {
								 pendingRequestCode = -1;
								 pendingSoundType = -1;
							 }
						 }
				);
			} else {
				ActivityCompat.requestPermissions(Podcast26246.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_FOR_RINGTONE:
				setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION:
				setTrackAsSound(pendingSoundType,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_EXTERNAL_FOR_ALARM:
				setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to the name used in setTrackAsSound's error toasts; any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);

		}
		return name;
	}

	/**
	 * Asks the playlist manager service to load Podcast26246_playlist.json, accepting a stored
	 * copy no older than maxAge milliseconds. PlaylistManagerReceiver takes up the PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED there starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.action.LOAD",
				null, this, Podcast26246_PlaylistManager.class);
		loadIntent.putExtra(
				"com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26246_playlist.json");
		loadIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Rebuilds the list from resources through the manager. An empty playlist with this screen's
	 * id, fill, shuffle, repeat and detail-activity settings goes into the manager's static slot
	 * first, because the intent carries only resource ids, the file name and the save flag. The
	 * EXPAND action is then sent with SAVE_AFTER_EXPANDING set, and the spinner started here is
	 * hidden by the EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast26246_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast26246/podcast_playlist_671607_245803_26246";
		builder.fillMode = Playlist.FillMode.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClass = "com.mivorio.dev245803.app671607.Podcast26246_Episode";
		Podcast26246_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast26246_track_files);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast26246_track_titles);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast26246_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast26246_track_types);
		intent.putExtra(
				"com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME",
				"Podcast26246_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the PodcastListAdapter on first use and otherwise points the existing one at the
	 * current playlist and, once bound, at the cache service, so one adapter survives playlist
	 * swaps. The adapter may be created while audioCacheService is still null; cacheConnection
	 * supplies it later. Afterwards the list scrolls to the position saved by saveListPosition, or
	 * 0 when none is stored.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {

			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter = new PodcastListAdapter(this,
						this, this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast26246);
				recyclerView.setAdapter(adapter);
			} else {
				PodcastListAdapter adapter = (PodcastListAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheService(audioCacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(PREF_KEY_SAVED_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.matches(audioService
						.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !playingThisPlaylist) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Brings the given playlist in line with the audio service's playlist and
	 * hands it to the service.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// Without a service playlist, newPlaylist is handed over unchanged.
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// The service list is compared with the field playlist, not newPlaylist: when it
				// is the list this screen already shows, no index work is needed; otherwise a
				// service on a playlist that does not match newPlaylist keeps its own and nothing
				// is handed over.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service list's own index is trusted only if its item there equals the
					// service's current item; otherwise the current item is searched in
					// newPlaylist, first as an item and then by uri. Example: index 4 does not
					// hold the current item, which is found at position 2 of newPlaylist, so
					// newPlaylist's current index becomes 2; an index of -1 changes nothing.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied even when no index was set, so context menus built from
				// playlist.playbackState agree with the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Clears showingTrackInfo when the info dialog is cancelled, so the dialog is not rebuilt
	 * after recreation.
	 */
	class TrackInfoDialogCancELListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			showingTrackInfo = false;
		}
	}

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int curTime = audioService.getPosition();
					if (curTime != -1) {
						seekBar.setProgress(curTime);
						showCurrentTime(TimeFormatter.format(curTime));
					} else {
						seekBar.setProgress(curTime);
						showCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000L);
					}
				}
			}
		}

	};

	/**
	 * Makes sure the service connection is not already bound before a new
	 * connection attempt
	 */
	private void startAudioService() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and the player type; audioConnection
			// receives the service once the bind completes.
			Intent bindIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra(
					"com.mivorio.dev245803.app671607.extra.PLAYER_TYPE",
					2);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * See if each track is cache.
	 */
	private void startCacheCheck() {
		// Each call cancels the earlier task before starting a new one; onStop cancels the latest.
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
		}
		cacheCheckTask = new CacheCheckTask();
		if (cacheCheckTask != null) {
			cacheCheckTask.execute(new Void[0]);
		}
	}

	/**
	 * Finds the time view on first use and caches it; nothing is shown when the layout has no such
	 * view.
	 */
	private void showCurrentTime(String position) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so setPlaylist must run before the SAVE
	 * intent is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.action.SAVE",
				null, this, Podcast26246_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME",
				"Podcast26246_playlist.json");
		Podcast26246_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Connection to the audio service
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Adopts the service when it connects. A service with no playlist or an empty one takes
		// this screen's list; one whose playlist matches gives its own instance back, so the rows
		// show the service's current index and state; one on some other playlist is left alone.
		// With a playlist present the cache scan restarts, and the options menu is always rebuilt
		// so goto_current_track reflects the new service.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.matches(servicePlaylist)) {
					/*
					 * Service has current playlist but its metadata might be
					 * different
					 */
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					PodcastListAdapter adapter = (PodcastListAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				startCacheCheck();
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Returns true if external storage is readable and the cached file for
	 * the uri exists.
	 */
	private boolean filePresent(final boolean extStorageReadable,
			final String uri) {
		// The file path comes from the cache service, so without it, or with a null or empty uri,
		// the file counts as absent.
		return extStorageReadable && audioCacheService != null && uri != null
				&& uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Asks the SetRingtoneService to set the track at the given position as
	 * the given type of sound.
	 */
	private void setTrackAsSound(final int pos, final int type) {
		// Needs external storage mounted, a playlist, a valid index and a non-live track; each
		// failure shows its own toast instead of starting the service.
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		if (hasExternalStorage) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(
								Podcast26246.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();

					} else {
						final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A device reporting PHONE_TYPE_NONE is refused only for ringtones, not
						// notification or alarm sounds; when no TelephonyManager is returned the
						// check passes.
						boolean noTelephony = tm != null
								&& tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

						if (noTelephony && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									Podcast26246.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();

						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							// The service receives the item, the playlist's asset folder and the
							// RingtoneManager type.
							intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_FOLDER",
									playlist.assetFolder);
							intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Podcast26246.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast26246.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();

			}
		} else {
			Toast.makeText(
					Podcast26246.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Connection to the service that downloads and keeps cached audio files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Stores the cache service and asks it to load this screen's metadata file; the LOADED
		// broadcast for that file triggers another check in AudioCacheServiceReceiver. If the
		// audio service already plays this playlist it is marked active, the adapter gets the
		// cache service, and a first scan starts at once.
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.loadMetadata("Podcast26246_cache.dat");
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}
			startCacheCheck();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheSource = null;
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((CacheSource) null);
			}
		}
	};

	/**
	 * False when no service is bound or no playlist exists, otherwise whether the playlist matches
	 * the service's; it gates the audio receiver and the previous and next buttons.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThis = false;
		if (audioService != null && playlist != null) {
			Playlist p = audioService.getPlaylist();
			isPlayingThis = playlist.matches(p);
		}
		return isPlayingThis;
	}

	/**
	 * Marks index as current and, when the adapter yields an item and a service is bound, hands
	 * the playlist to the service and sends its play action with TRACK_INDEX, plus SEEK_TO when
	 * the cache service holds a saved position of 0 or more. trackTitleView is dropped so
	 * setStatusText looks it up again, and if the connection is not up yet the same intent is used
	 * to bind. With no service bound only the current index changes.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int position = audioCacheService.getSavedPosition(item.uri);
				if (position >= 0) {
					audioIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", position);
				}
			}
			startService(audioIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Keeps the text for onSaveInstanceState and shows it in the track title view, found on first
	 * use; playTrack and onStop reset the cached view.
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

	/**
	 * Returns SEQUENTIAL, the value the local starts with; the builders, the receivers and the
	 * shuffle indicator all take the play order from here.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Swaps the refresh item for the indeterminate progress layout; before the menu exists the
	 * request is queued in progressPending, which onCreateOptionsMenu applies and
	 * onSaveInstanceState keeps.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Restores the plain refresh icon and drops any queued request, so a later menu build shows no
	 * spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Settings step of the sound-setting chain, used when the app may not write system settings.
	 * It records the pending action and, once the user confirms, opens the system write-settings
	 * screen for this package with request code 50, where onActivityResult picks the chain up.
	 * Declining or cancelling resets both pending fields.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int index) {
		pendingRequestCode = requestCode;
		pendingSoundType = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.mivorio.dev245803.app671607"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingSoundType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				});
	}

	/**
	 * The write-settings check exists from API 23 (M); earlier versions always count as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Shows a confirmation with the given message; callers pass one click listener that acts only
	 * on BUTTON_POSITIVE and a cancel listener that resets the pending request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener l,
							   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this)
				.b(message)
				.a(l)
				.b(l)
				.a(cancelListener);
		builder.b().show();
	}

	/**
	 * True when the uri differs from lastBadHtml; null is never new, and while lastBadHtml is null
	 * every non-null uri is. Used to skip refetching info for a live stream whose last fetch came
	 * back empty.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Receives the result of a live stream's info fetch for mItem. Completion shows the dialog; an
	 * error or cancellation clears the pending fields and removes the progress dialog through the
	 * handler, leaving lastBadHtml unchanged.
	 */
	class TrackInfoListener implements ItemTaskListener {

		AudioItem mItem;

		public TrackInfoListener(final AudioItem item) {
			mItem = item;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onTaskError(final ItemInfoTask task, final int reason) {
			pendingTask = null;
			pendingTrack = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}

		@Override
		public void onTaskComplete(final ItemInfoTask task,
								   final ShoutcastInfo info) {
			showTrackInfo(mItem, info);
		}

		@Override
		public void onTaskCancelled(final ItemInfoTask task) {
			pendingTask = null;
			pendingTrack = null;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});

		}

	}

	/**
	 * Called by the task listeners and by onPrepareDialog, so the pending fields are cleared at
	 * once and the dialog work is posted to the handler. There the progress dialog goes, the info
	 * fields are filled and the scroll reset before showDialog, because onPrepareDialog reads
	 * them. When info is null or ShoutcastInfo.empty() (compared by reference) for a uri not yet
	 * recorded, that uri becomes lastBadHtml, so a later request for the same live stream opens
	 * the dialog without fetching.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfoFields(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					if ((info == null || info == ShoutcastInfo.empty()) && isNewHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * With real info the title gets the current song after a blank line: title Morning Show and
	 * song Intro give Morning Show, two line separators, then Intro. The stream block lists online
	 * status, current and unique listeners, peak, maximum and bitrate on separate lines. Without
	 * info only the item title is used and the block is empty. Artist, album and year are always
	 * cleared, so onPrepareDialog hides those rows, and the description always comes from the
	 * item.
	 */
	private void setTrackInfoFields(final AudioItem item, final ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			final String eol = System.getProperty("line.separator");
			StringBuilder stream5Title = new StringBuilder(200);
			if (info.getSongTitle().length() > 0) {
				stream5Title.append(item.title).append(eol).append(eol).append(info.getSongTitle());
			} else {
				stream5Title.append(item.title);
			}
			trackInfoTitle = stream5Title.toString();

			StringBuilder stream5 = new StringBuilder(200);
			stream5.append(
					info.status != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline))
							.append(eol)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners))
							.append(eol)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
							.append(eol)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
							.append(eol)
					.append(getString(R.string.metadata_bitrate, info.bitrate));
			trackInfoShoutcast = stream5.toString();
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
	 * Listener for the asset and stream info tasks of tracks that are not live; its outcomes are
	 * handled as in TrackInfoListener.
	 */
	class RetrieveTrackSourceListener implements ItemTaskListener {

		AudioItem mItem;

		public RetrieveTrackSourceListener(final AudioItem item) {
			mItem = item;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onTaskError(final ItemInfoTask task, final int reason) {
			pendingTask = null;
			pendingTrack = null;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
		}

		@Override
		public void onTaskComplete(final ItemInfoTask task,
								   final ShoutcastInfo info) {
			showTrackInfo(mItem, info);
		}

		@Override
		public void onTaskCancelled(final ItemInfoTask task) {
			pendingTask = null;
			pendingTrack = null;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});

		}
	}

	/**
	 * Builds share text. A titled item gives its title, then any of artist, album and formatted
	 * date in parentheses joined by commas, then a space and the uri; an untitled item gives just
	 * the uri, a null item an empty label, and the label is always wrapped in the listening_to
	 * string. Example: title Ep 1, artist Host, album Season 2 and no date give Ep 1 (Host, Season
	 * 2) followed by a space and the uri.
	 */
	private String buildTrackLabel(final AudioItem item) {
		String label = "";
		if (item != null) {
			label = item.title;
			if (label != null && label.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					label += " (";
					if (hasArtist) {
						label += artist;
						if (hasAlbum) {
							label += ", " + album;
						}
						if (hasYear) {
							// The date string is parsed by DateParser and shown with an
							// abbreviated month and the date.
							label += ", "
									+ DateUtils
											.formatDateTime(
													this,
													DateParser.parse(year).getTime(),
													DateUtils.FORMAT_ABBREV_MONTH
															| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						label += album;
						if (hasYear) {
							label += ", "
									+ DateUtils
											.formatDateTime(
													this,
													DateParser.parse(year).getTime(),
													DateUtils.FORMAT_ABBREV_MONTH
															| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						label += DateUtils
								.formatDateTime(
										this,
										DateParser.parse(year).getTime(),
										DateUtils.FORMAT_ABBREV_MONTH
												| DateUtils.FORMAT_SHOW_DATE);
					}
					label += ")";
				}
				if (label.length() > 0) {
					label += " ";
				}
				label += item.uri;
			} else {
				String trackFilename = item.uri;
				if (trackFilename != null && trackFilename.length() > 0) {
					label = item.uri;
				} else {
					label = "";
				}
			}
		}
		String text = getString(R.string.listening_to, label);
		return text;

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
	protected boolean isDetailActivity() {
		return false;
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
	protected boolean isParentReachable() {
		return parentChecker.hasValidParent(this, PARENT_CHECKER_SALT);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor,
			int swatchTitleTextColor) {
		// -1 means no swatch color, so the previous toolbarColor is kept.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * access is now granted and an action is still pending, the chain goes on to
	 * checkStoragePermission; otherwise the pending action is dropped. The superclass is called
	 * for every code, 50 included.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					checkStoragePermission(pendingRequestCode, pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Play, pause and stop act only with a bound service; play also
	 * hands over this playlist and starts from its current index, or 0 without a playlist.
	 * Previous and next go to the service when it plays this playlist; otherwise they only move
	 * this list's selection and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE",
							2);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast26246.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast26246.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
				// missing playlist or a null mode counts as OFF, so the first tap then gives
				// ONE_TRACK.
				Playlist.RepeatMode raMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (raMode) {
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
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE with
	 * a synchronous commit. A non-empty message is shown through one Toast that is created once
	 * and reused; the options-menu entries pass null and show nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_KEY_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}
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

	/**
	 * The item id carries the track index and the group the action, as set in
	 * onCreateItemContextMenu. Ringtone, notification and alarm start the permission chain:
	 * straight to checkStoragePermission when settings may be written, otherwise through
	 * requestWriteSettingsPermission. Unknown groups return the superclass answer, and an id of -1
	 * skips the switch entirely.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case CONTEXT_MENU_RINGTONE_GROUP:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(
								REQUEST_WRITE_EXTERNAL_FOR_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(
								REQUEST_WRITE_EXTERNAL_FOR_RINGTONE, index);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(
								REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(
								REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION, index);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(
								REQUEST_WRITE_EXTERNAL_FOR_ALARM, index);
					} else {
						requestWriteSettingsPermission(
								REQUEST_WRITE_EXTERNAL_FOR_ALARM, index);
					}
				}
				break;
			case CONTEXT_MENU_SHARE_GROUP:
				if (shareEnabled) {
					// The share text is the track label from buildTrackLabel, with the screen's
					// name as fallback; a missing playlist or item gives a toast and no share.
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String msg = buildTrackLabel(audioItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to,
										ActivityIdLookup.getActivityName(Podcast26246.this,
												themeColorIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(Podcast26246.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Podcast26246.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only records the track and shows the progress dialog; onPrepareDialog for
			// DIALOG_GETTING_TRACK_INFO starts the matching fetch.
			case CONTEXT_MENU_TRACK_INFO_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						pendingTrack = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// A bound cache service is called directly; otherwise a DOWNLOAD intent starts it,
			// with AUTOPLAY true so the receiver's DOWNLOADED branch can start playback.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri,
									false, true);
						} else {
							Intent dl = new Intent(
									"com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							dl.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI",
									audioItem.uri);
							dl.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY",
									true);
							startService(dl);
						}
					}
				}
				break;
			// Same as download-and-play but with AUTOPLAY false, so the receiver does not start
			// playback when it finishes.
			case CONTEXT_MENU_DOWNLOAD_ONLY_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri,
									false, false);
						} else {
							Intent dl = new Intent(
									"com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							dl.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI",
									audioItem.uri);
							dl.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY",
									false);
							startService(dl);
						}
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD_CANCEL_GROUP:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				break;
			case CONTEXT_MENU_STREAM_GROUP:
				playTrack(index);
				break;
			case CONTEXT_MENU_PLAY_GROUP:
				playTrack(index);
				break;
			// Pause and stop act only when the service is on this playlist and this row is its
			// current track.
			case CONTEXT_MENU_PAUSE_GROUP:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_MENU_STOP_GROUP:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the track being played the service seeks to 0 and its saved position is reset;
			// for any other track only the saved position is reset, which needs the cache service.
			// Rows are redrawn when either happened.
			case CONTEXT_MENU_REWIND_GROUP:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					boolean playingAudioItem = playlist
							.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (playingAudioItem) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService
									.setSavedPosition(playlist.getUri(index), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setSavedPosition(playlist.getUri(index),
								0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletion goes to a bound cache service directly or through a DELETE intent; the
			// receiver's DELETED branch toasts for uris in this list.
			case CONTEXT_MENU_DELETE_FROM_MEMORY_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							Intent del = new Intent(
									"com.mivorio.dev245803.app671607.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							del.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI",
									audioItem.uri);
							startService(del);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Opens the episode screen for the tapped row through AdManager. The intent carries only
	 * TRACK_INDEX, and the playlist is placed in the manager's static slot alongside it;
	 * FLAG_ACTIVITY_CLEAR_TOP clears activities above an episode screen already in the task.
	 */
	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			Intent intent = new Intent(
					this,
					Podcast26246_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX",
					index);
			Podcast26246_PlaylistManager.setPlaylist(playlist);
			AdManager.launch(Podcast26246.this,
					new AdActivityIntent(Podcast26246.this,
							intent));
		}
	}

	/**
	 * Builds a row's menu from cache and playback state; without a bound cache service only the
	 * header and the share entry appear. Remote, non-local, uncached tracks get entries chosen by
	 * cache status, and local or cached tracks get entries chosen from playlist.playbackState.
	 * Example: a remote uncached track that is STREAMING as the current track of a playing service
	 * gets pause, stop and, past position 0, rewind, but no stream entry; with downloadMenuEnabled
	 * only download-only is added, since download-and-play also excludes STREAMING.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean playingThisItem;
				if (item != null && item.isRemote()
						&& !item.isLocalFile()
						&& !audioCacheService.isCached(item.uri)) {
					if (downloadMenuEnabled) {
						String uri = item.uri;
						CacheItem.CacheState state;
						// Download entries are offered only when the track is not queued,
						// downloading, downloaded or playing.
						boolean noFileAdapter = audioCacheService != null
								&& (state = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (noFileAdapter) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(
										CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP,
										index,
										0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(
									CONTEXT_MENU_DOWNLOAD_ONLY_GROUP,
									index,
									0,
									R.string.audio_context_menu_download);
						}
					}
					// Cancel is offered only while the track is downloading.
					String uri = item.uri;
					boolean downloading = audioCacheService != null
							&& audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
					if (downloading) {
						menu.add(CONTEXT_MENU_DOWNLOAD_CANCEL_GROUP,
								index, 0,
								R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Streaming is offered in any state other than streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
							&& (streamState = audioCacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(CONTEXT_MENU_STREAM_GROUP, index, 0,
								R.string.audio_context_menu_stream);
					}
					// playingThisItem needs the service on this playlist with this row as the
					// current index; the service's own state then picks pause, stop and rewind.
					playingThisItem = audioService != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (playingThisItem && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_PAUSE_GROUP, index, 0,
								R.string.audio_context_menu_pause);
					}
					if (playingThisItem && (audioService.isPlaying()
							|| audioService.isPaused())) {
						menu.add(CONTEXT_MENU_STOP_GROUP, index, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND_GROUP, index, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(item.uri) > 0) {
						// A track the service is not on can still be rewound when the cache
						// service holds a saved position past 0.
						menu.add(CONTEXT_MENU_REWIND_GROUP,
								index, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					playingThisItem = audioService != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					// Here the state comes from playlist.playbackState, which syncPlaylist copies
					// from the service, rather than from the service directly.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					// Play is offered unless this very row is the one playing.
					if (!playingThisItem
							|| playbackState != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_PLAY_GROUP, index, 0,
								R.string.audio_context_menu_play);
					}

					if (playingThisItem) {
						if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_PAUSE_GROUP, index, 0,
									R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_STOP_GROUP, index, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND_GROUP, index, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getSavedPosition(item.uri) > 0) {
							menu.add(CONTEXT_MENU_REWIND_GROUP,
									index, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					// Delete is offered only for a track with a cached copy.
					if (item != null
							&& audioCacheService.isCached(item.uri)) {
						menu.add(CONTEXT_MENU_DELETE_FROM_MEMORY_GROUP,
								index, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE_GROUP, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Keeps share as a toolbar action with its icon when showShareAction is set, otherwise removes
	 * it. The refresh item stays only with needRefreshAction and is remembered in refreshMenuItem,
	 * where a spinner queued by showRefreshProgress is applied now; without it the field is reset,
	 * so later spinner calls only queue.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels any running info fetch and drops the pending track and the service reference;
	 * unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	/**
	 * Method called when user has performed an action in a menu
	 * 
	 * @return True if the item was handled, false otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.preferences:
			Intent intent = new Intent(this,
					PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		case R.id.share:
			// Share text prefers the service's now-playing text, unless it is empty or the
			// no_track string, followed by the current item's uri; then the playlist's current
			// item label; and finally the screen's name.
			String msg = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String track = audioService.getNowPlayingText();
				if (track != null
						&& track.length() > 0
						&& !track.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, track);
				}
				// Append the track's uri
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				msg = buildTrackLabel(playlist.getCurrentItem());
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to,
						ActivityIdLookup.getActivityName(Podcast26246.this,
								themeColorIndex));
			}
			Intent pickIntent = new Intent(Intent.ACTION_SEND);
			pickIntent.setType("text/plain");
			pickIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(pickIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so refreshAdapter can scroll back to it when the
			// expanded list arrives.
			saveListPosition();
			refreshPlaylist();
			handled = true;
			break;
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
		// Repeat entries need a playlist and show no toast; without one the item falls through to
		// the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		// Opens the episode screen only under the same condition onPrepareOptionsMenu uses to show
		// this entry; otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.matches(audioService
						.getPlaylist());
				int selectedIndex = playlist.getCurrentIndex();
				if (playingThisPlaylist && selectedIndex != -1) {
					Intent pintent = new Intent(this,
							Podcast26246_Episode.class);
					pintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					pintent.putExtra("TRACK_INDEX",
							selectedIndex);
					Podcast26246_PlaylistManager.setPlaylist(playlist);
					startActivity(pintent);
				} else {
					Toast.makeText(Podcast26246.this,
							R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast26246.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView because
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset; its click and
	 * cancel listeners clear showingTrackInfo. Cancelling the progress dialog cancels a running
	 * fetch and removes the dialog, so the next showDialog creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			android.support.v7.app.c.a dialogBuilder = new android.support.v7.app.c.a(this)
					.a().a(trackInfoView)
					.a(new TrackInfoDialogClickListener())
					.a(new TrackInfoDialogCancELListener());
			Dialog trackDialog = dialogBuilder.b();
			return trackDialog;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog infoDialog = new ProgressDialog(this);
			infoDialog.setMessage(getString(R.string.getting_track_info));
			infoDialog.setIndeterminate(true);
			infoDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			return infoDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	class TrackInfoDialogClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			showingTrackInfo = false;
		}
	}

	/**
	 * Fills the track info dialog, or starts fetching the info for the
	 * pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Fields are applied only while showingTrackInfo is set; each section's heading, line
			// and text are shown together when its text is non-empty and hidden together
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// trackInfoScrollY is 0 for freshly fetched info and the saved offset
							// after recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Every showDialog for the progress dialog reaches this branch and starts one fetch
			// for pendingTrack, including when the dialog is shown again after recreation with
			// pendingTrack restored in onCreate.
			final AudioItem item = pendingTrack;
			if (item != null) {
				// Live streams are fetched remotely unless their uri is lastBadHtml, whose last
				// fetch gave nothing; that case opens the dialog with empty stream info at once.
				if (item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrack = item;
						ItemTaskListener tl = new TrackInfoListener(item);
						RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(tl);
						pendingTask = urlTask;
						urlTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrack = item;
					ItemTaskListener tl = new RetrieveTrackSourceListener(item);
					// Asset tracks are opened from the playlist's asset folder: folder audio and
					// uri ep1.mp3 give audio/ep1.mp3, while a null or empty folder uses the uri
					// alone.
					if (item.isAsset()) {
						AssetInfoTask fileTask = new AssetInfoTask(tl);
						pendingTask = fileTask;
						try {
							String path = item.uri;
							String assetFolder = playlist.assetFolder;
							if (assetFolder != null && !"".equals(assetFolder)) {
								path = assetFolder + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							fileTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException ioException) {
							// When the asset cannot be opened, the progress dialog is removed and
							// the track label goes to the status line instead of a dialog.
							ioException.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										setStatusText(buildTrackLabel(item));
									}
								});
							}
						}
					} else {
						StreamTrackInfoTask httpTask = new StreamTrackInfoTask(
								tl);
						pendingTask = httpTask;
						httpTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending track there is nothing to fetch, so the dialog is closed and the
				// info flag cleared.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							showingTrackInfo = false;
						}
					});
				}
			}
		}
	}

	/**
	 * goto_current_track is visible only when the service plays this playlist and the playlist has
	 * a current index, the same check onOptionsItemSelected makes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.matches(audioService
						.getPlaylist());
				int selectedIndex = playlist.getCurrentIndex();
				gotoItem.setVisible(playingThisPlaylist && selectedIndex != -1);
			} else {
				gotoItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Ends the storage step. Each request asked for a single permission, so only grantResults[0]
	 * is checked, and an empty array counts as denied. Whatever the outcome, including codes
	 * passed to the superclass, both pending fields are reset.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_FOR_RINGTONE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingSoundType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_WRITE_EXTERNAL_FOR_ALARM:

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * For an expandable list, picks the manager's last state back up: an EXPANDED list is expanded
	 * again and a SAVED one reloaded with a 24-hour max age; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast26246_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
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

	/**
	 * Records the first fully visible row, 0 when there is none, with the playlist's playback
	 * state name and current index, in this activity's preferences using a synchronous commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt(PREF_KEY_SAVED_LIST_INDEX, listIndex);
					if (playlist != null) {
						edit.putString(PREF_KEY_PLAYER_STATE, playlist.playbackState.name());
						edit.putInt(PREF_KEY_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Saves what onCreate restores: the pending track, lastBadHtml, the dialog flag and texts, the
	 * spinner and refresh-action flags and the status line. The scroll offset is read from the
	 * live dialog and stored only while it is showing, so onCreate otherwise falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			AudioItem item = pendingTrack;
			outState.putParcelable(FIELD_GETTING_TRACK_INFO, item);
		}
		outState.putString(FIELD_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(FIELD_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt(TRACK_INFO_FIELD_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_FIELD_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_FIELD_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_FIELD_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_FIELD_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_FIELD_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_FIELD_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(FIELD_PROGRESS_PENDING, progressPending);
		outState.putBoolean(FIELD_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(FIELD_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(FIELD_STATUS_TEXT, statusText);
	}

	/**
	 * Counterpart of onStop. Reads the player mode, binds the audio service through
	 * startAudioService and the cache service once (its bound and binding flags block a second
	 * bind), and registers the four receivers. A receiver field is null only before the first
	 * onStart or after onStop, so no receiver is registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerMode(this);
		startAudioService();
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START",
					null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
			// The filter includes CATEGORY_DEFAULT, so broadcasts with no category or only DEFAULT
			// match it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}

		}
		if (audioStateReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			if (audioStateReceiver != null) {
				registerReceiver(audioStateReceiver, filter);
			}
		}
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
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart. An expandable list is saved unless the manager is already saving or
	 * expanding; then the cache scan is cancelled, the audio service unbound, the adapter's cache
	 * source cleared before the cache service is unbound, all four receivers unregistered and
	 * their fields nulled for the next onStart, the cached views dropped and the spinner reset.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast26246_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((CacheSource) null);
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
		if (audioStateReceiver != null) {
			unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

}
