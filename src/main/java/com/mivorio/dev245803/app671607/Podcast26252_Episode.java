/*
 * Shows one episode of the podcast playlist and lets the user play, pause, seek, stream, download
 * and delete it through two bound services. onStart takes the shared playlist from
 * Podcast26252_PlaylistManager and the track index (from saved state or the "TRACK_INDEX" extra).
 * It then binds AudioService and AudioCacheService and registers three broadcast receivers; onStop
 * saves the cache file, unbinds and unregisters them. Button, options-menu and context-menu
 * actions become service calls or service intents, and the broadcasts that come back update the
 * status text, seek bar, play/pause buttons and menu visibility. Fields playlist, trackIndex,
 * audioService and audioCacheService are the shared state, and both service fields stay null until
 * binding completes.
 */
package com.mivorio.dev245803.app671607;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Screen for one playlist item; the overridden hooks tell the base activity it is a detail screen
 * with a toolbar, report it to analytics as "Podcast Episode" and leave window coloring to this
 * class.
 */
public class Podcast26252_Episode extends MivorioActivity {

	/**
	 * Created during construction on the main thread, so runnables posted here run on the UI
	 * thread; the DELETED broadcast handler uses it to schedule resetStatus.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * with the "material" tag.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this,"material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gates the download items in onPrepareOptionsMenu and context items 11 and 12; while false,
	 * those entries stay hidden whatever the cache state.
	 */
	private static boolean downloadAllowed = false;

	/**
	 * Set only when onServiceConnected gets a non-null AudioService; cleared on disconnect and in
	 * onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is requested, before the connection arrives, so a second onStart
	 * does not bind again; onStop unbinds when this or serviceBound is set.
	 */
	private boolean serviceStarted;
	/**
	 * Set in the cache connection callback even when the service reference turned out null.
	 */
	private boolean cacheServiceBound;
	/**
	 * Marks a pending bind to the cache service, playing the same role for it that serviceStarted
	 * plays for the audio service.
	 */
	private boolean cacheServiceBinding;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * -1 means the id has not been looked up yet; onCreate fills it from ActivityIdLookup and
	 * showTrack passes it back to getNameForId.
	 */
	int themeIndex = -1;

	/**
	 * Index of the shown item, -1 when none. showTrack changes it only to an index that has an
	 * item; onCreate restores it from the "Track" key that onSaveInstanceState writes.
	 */
	private int trackIndex = -1;

	/**
	 * Can be replaced by the service's own Playlist instance when both describe the same playlist,
	 * so position and state are read from the live object.
	 */
	private Playlist playlist;

	private boolean shareAllowed = false;

	/**
	 * Mode used by the play button and context item 15; onStart reloads it from
	 * PodcastPreferences, while context item 14 forces STREAM for one call.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;


	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
		// -1 means no swatch was found, so the panels keep their current background, but the
		// contrast color is still applied below.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlsPanel = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlsPanel != null) {
				controlsPanel.setBackgroundColor(this.swatchColor);
			}
			LinearLayout headerPanel = (LinearLayout) this.findViewById(R.id.episode_header);
			if (headerPanel != null) {
				headerPanel.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColor(contrastColor);
	}
	private int swatchColor;
	/**
	 * Initial tint for icons and texts until applyToolbarColor runs; onCreate calls it with -1,
	 * which replaces this value when the theme provides one.
	 */
	private int toolbarColor = 0xdfffffff;

	/**
	 * With -1 the tint comes from the theme attribute toolbar_theme; if that attribute does not
	 * resolve (id 0), the previous toolbarColor stays. Either way the play and pause icons and the
	 * five header texts are then recolored.
	 */
	private void applyToolbarColor(int toolbarColor) {
		// override with theme color if using default toolbar
		if (toolbarColor == -1) {
			int paletteAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (paletteAttrId != 0) {
				int paletteResId = ThemeUtils.resolveValue(this, paletteAttrId);
				this.toolbarColor = ThemeUtils.getData(paletteResId);
			}
		} else {
			this.toolbarColor = toolbarColor;
		}
		ImageView playImage = (ImageView) this.findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN keeps the icon's shape and alpha but replaces its pixels with the toolbar
			// color.
			playImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.toolbarColor);
		}
		TextView statusText = (TextView) this.findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.toolbarColor);
		}
		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.toolbarColor);
		}
		TextView trackText = (TextView) this.findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.toolbarColor);
		}
		TextView dateText = (TextView) this.findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.toolbarColor);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reads playerMode at click time, so a mode loaded later in onStart applies to earlier-created
	 * listeners.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playerMode);
		}
	}
	private final PlayClickListener playClickListener = new PlayClickListener();

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs when the bind from onStart or startAndBind completes; it decides whether this screen's
	 * playlist replaces what the service holds and syncs the UI with the service.
	 */
	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The returned binder must be a ServiceBinder; its referenced service may be null,
			// which the check below handles by doing nothing.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			if (audioService != null) {
				serviceBound = true;
				// Syncs seek bar, times and play/pause buttons with the service before the
				// playlist decision.
				updateProgressUi();
				if (playlist != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					boolean canSwitch = true;
					// A service playlist that is empty or null is always replaced. If it is the
					// same playlist, the live instance is adopted and kept. If it differs and is
					// Preparing, Playing or Paused, it is left running. Example: the service is
					// playing another show, so canSwitch ends false and tapping play later
					// (startPlayback) is what hands over this playlist.
					if (currentPlaylist != null && currentPlaylist.size() != 0) {
						if (playlist.isSamePlaylist(currentPlaylist)) {
							// already playing same playlist
							playlist = currentPlaylist;
							canSwitch = false;
						}
						if (canSwitch && (currentPlaylist.state == AudioService.PlaybackState.Preparing || currentPlaylist.state == AudioService.PlaybackState.Playing || currentPlaylist.state == AudioService.PlaybackState.Paused)) {
							// playing another playlist
							canSwitch = false;
						}
					}
					if (canSwitch) {
						audioService.setPlaylist(playlist);
						// Player type 2 marks the playlist as owned by this kind of screen; the
						// receivers and the branch below filter on that value.
						audioService.playerType = 2;
					}
					// Rebuilds the options menu so the goto-current-track item reflects the now
					// bound service.
					supportInvalidateOptionsMenu();
					// If the shown track is the one the service holds and it is paused, the time
					// display resumes blinking.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameTrack(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				} else {
					// No playlist on this screen yet: adopt the service's non-empty type-2
					// playlist when it was built by this activity class (exact class name or
					// contained activity name) and show its current item.
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null && currentPlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String activityClassName = Podcast26252_Episode.this.getClass().getName();
							if (activityClassName.equals(currentPlaylist.className) || activityClassName.contains(currentPlaylist.activityName)) {
								playlist = currentPlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, the cache service is asked to load this screen's cache file, then the status
	 * text and menu are brought up to date for the shown track.
	 */
	private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Loading the named file is asynchronous from this screen's view; the LOADED
				// broadcast for the same name triggers another updateDownloadMenu.
				audioCacheService.requestFile("Podcast26252_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						{
							updateCacheStatus(audioItem.uri);
							boolean currentTrack = false;
							if (audioService != null) {
								// The shown track counts as current only if the service holds the
								// same playlist and its trackIndex matches; then the live position
								// from updateProgressUi is kept instead of the stored one.
								currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
							}
							if (!currentTrack) {
								updateDownloadProgress(audioItem.uri);
							}
						}
					}
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Views below are looked up lazily on first use and cached; onStop clears statusTextView and
	 * seekBar so they are looked up again after restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView statusTextView;
	private TextView totalTimeView;
	private ProgressBar downloadProgress;

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Shows exactly one of play or pause and makes a tap anywhere on the buttons area do the
	 * opposite action. Example: playing=true hides play, shows pause, and a tap on the area calls
	 * pausePlayback.
	 */
	private void updatePlayButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	// toggles the current time view while playback is paused
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Starts false, so the first tick hides the time view and the next shows it again; nothing
		// flips while currentTimeView is null.
		private boolean blinkOn;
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

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Forces the time view back to VISIBLE after stopping, so a stop during the hidden phase does
	 * not leave the time blank; without a cached time view the timer is not touched.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Falls back to defaultState when the cache reports NONE or no cache service is bound.
	 * Example: a playing track with no cache entry shows PLAYING rather than an empty cache label.
	 */
	private CacheItem.CacheState getCacheState(String uri, CacheItem.CacheState defaultState) {
		CacheItem.CacheState cacheState;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(uri);
		} else {
			cacheState = CacheItem.CacheState.NONE;
		}
		if (cacheState == CacheItem.CacheState.NONE) {
			cacheState = defaultState;
		}
		return cacheState;
	}

	// update status after delete from cache then update menu
	private final Runnable resetStatus = new Runnable() {
		@Override
		public void run() {
			// Playback state takes precedence over the cache status, so after a delete a playing
			// or paused track keeps its PLAYING or PAUSED label.
			if (audioService != null) {
				if (audioService.isPlaying()) {
					setStatusText(CacheItem.CacheState.PLAYING);
				} else if (audioService.isPaused()) {
					setStatusText(CacheItem.CacheState.PAUSED);
				} else {
					if (audioCacheService != null) {
						setStatusText(audioCacheService.getStatus(getCurrentFilePath()));
					}
				}
			} else {
				if (audioCacheService != null) {
					setStatusText(audioCacheService.getStatus(getCurrentFilePath()));
				}
			}
			updateDownloadMenu();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast26252_activity_title);

		// Play, pause and the buttons area each open the context menu built in onCreateContextMenu
		// on long press; play and pause also get their click listeners here.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The lookup uses a fixed class-name string, so the id does not depend on this activity's
		// own class name.
		if (themeIndex == -1) {
			themeIndex = ActivityIdLookup.getIdForName(this, "com.mivorio.dev245803.app671607.Podcast26252");
		}

		// The restored index stays in trackIndex; onStart shows it once a playlist is available.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// if can't restore page then load track from intent
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// Without an extra, -1 reaches showTrack, which ignores indexes that have no item.
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26252_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		// Advertising
		AdManager.loadInto(this, (LinearLayout) findViewById((R.id.contentAdLayout)));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies the theme tint before any palette swatch arrives through onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	/**
	 * Skips ids that are already present, so repeated calls do not add an item twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringResId);
		}
	}

	/**
	 * Item ids 11 to 19 are plain numbers matched by onContextItemSelected. A remote track not in
	 * the cache gets download, cancel, stream, pause and stop choices; otherwise play, pause and
	 * stop depend on whether the service holds this track. Rewind and delete are added in both
	 * cases. Nothing is added until both the cache service and a playlist exist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(getCurrentFilePath())) {
					if (downloadAllowed && canDownload(getCurrentFilePath())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isDownloading(getCurrentFilePath())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					{
						{
							boolean allowStreaming = false;
							String fileUri = getCurrentFilePath();
							if (audioCacheService != null) {
								CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUri);
								// Streaming is offered only when the file is not already
								// streaming, downloading, downloaded, playing or paused. Example:
								// DOWNLOADED hides the stream item; CANCELLED or NONE shows it.
								allowStreaming = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED;
							}
							if (allowStreaming) { // only show if not activated
								addMenuItem(menu, 14, R.string.audio_context_menu_stream);
							}
						}
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// Uses the cached seekBar field, which is null after onStop until something looks
				// it up again, so rewind is offered only when the bar is known and past zero.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete appears whenever the cache holds the file, whether the track is local or
				// remote.
				if (audioCacheService.hasFile(getCurrentFilePath())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Returns false when the cache service is not bound. QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING block a new download; other states such as STREAMING, PAUSED or ERROR allow it.
	 */
	private boolean canDownload(String uri) {
		boolean canDownload = false;
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
			if (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
				canDownload = true;
			}
		}
		return canDownload;
	}

	/**
	 * Keeps references to the four items that other methods show or hide later; share is removed
	 * entirely unless shareAllowed is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu,menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareAllowed) {
			MenuItem item;
			item = menu.findItem(R.id.share);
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Changes visibility only where it differs from the current state and invalidates the menu
	 * only then. Invalidation reruns onPrepareOptionsMenu, which recomputes the same items and
	 * also applies the downloadAllowed gate.
	 */
	private void updateDownloadMenu() {
		boolean menuChanged = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFilePath();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showDownloadMenu = false;
			// Download and cancel are considered only for remote items that are not yet cached.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(uri)) {
				showDownloadMenu = true;
			}
			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean changeVisible = false;
				if (showDownloadMenu && canDownload(uri)) {
					changeVisible = true;
				}
				if (currentVisible != changeVisible) {
					downloadItem.setVisible(changeVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean changeVisible = false;
				// Cancel is shown here only while the state is DOWNLOADING, not while QUEUED.
				if (showDownloadMenu && audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
					changeVisible = true;
				}
				if (currentVisible != changeVisible) {
					cancelDownloadItem.setVisible(changeVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean changeVisible = false;
				if (audioItem != null && audioItem.isRemote()) {
					if (audioCacheService.hasFile(getCurrentFilePath())) {
						changeVisible = true;
					}
				}
				if (currentVisible != changeVisible) {
					deleteItem.setVisible(changeVisible);
					menuChanged = true;
				}
			}
		} else {
			// Without a cache service or playlist, all three download-related items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		if (menuChanged) {
			supportInvalidateOptionsMenu();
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
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the shown track index so onCreate can restore it; -1 is stored when no track was
		// shown.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Goto-current-track is visible only when the service holds the same playlist and its current
	 * index is set and differs from the shown one. Example: the service is on index 3 while this
	 * screen shows 1, so the item appears.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean validPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int newTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(validPlaylist && newTrackIndex != -1 && newTrackIndex != trackIndex);
			}
		}
		// Download, cancel and delete need downloadAllowed, a bound cache service and a playlist;
		// otherwise all three are hidden.
		if (downloadAllowed && audioCacheService != null && playlist != null) {
			String uri = getCurrentFilePath();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showDownloadMenu = false;
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(uri)) {
				showDownloadMenu = true;
			}
			if (downloadItem != null) {
				downloadItem.setVisible(showDownloadMenu && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showDownloadMenu && isDownloading(uri));
			}
			if (deleteItem != null) {
				boolean downloaded = false;
				if (audioItem != null && audioItem.isRemote()) {
					if (audioCacheService.hasFile(getCurrentFilePath())) {
						downloaded = true;
					}
				}
				deleteItem.setVisible(downloaded);
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				result = true;
				break;
			// The share text is "title (station, artist, date) uri", with missing parts dropped.
			// Example: author "S", artist empty, a parseable date gives "T (S, <formatted date>)
			// <uri>". An unparseable date is skipped silently, so a date-only item can yield "T ()
			// <uri>". Without a playlist the activity title is used; with a playlist but no item
			// the subject stays empty.
			case R.id.share:
				AudioItem audioItem;
				String subject = "";
				String title = getTitle().toString();
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String name = audioItem.title;
						String station = audioItem.author;
						String artist = audioItem.artist;
						String date = audioItem.date;
						boolean hasStation = (station != null && station.length() > 0);
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						if (hasStation || hasArtist || hasDate) {
							name += " (";
							if (hasStation) {
								name += station;
								if (hasArtist) {
									name += ", " + artist;
								}
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										String dateString = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										name += ", " + dateString;
									}
								}
							} else if (hasArtist) {
								name += artist;
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										String dateString = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										name += ", " + dateString;
									}
								}
							} else if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									String dateString = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									name += dateString;
								}
							}
							name += ")";
						}
						name += " ";
						name += audioItem.uri;
						subject = name;
					}
				} else {
					subject = title;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				// The subject is inserted into the listening_to string resource, and the result is
				// sent as plain text through the system share chooser.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,subject));
				startActivity(intent);
				result = true;
				break;
			case R.id.stop:
				// Stop is sent as a service intent only when the service holds this screen's
				// playlist, so another playlist is never stopped from here.
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				result = true;
				break;
			case R.id.download:
				// When bound, the download starts directly; otherwise a DOWNLOAD intent carries
				// the uri and AUTOPLAY=false and starts the cache service.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFilePath(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI",getCurrentFilePath());
					downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				result = true;
				break;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFilePath());
				}
				result = true;
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			case R.id.rewind:
				// Rewinding resets the service position, the stored position for the service's
				// current item and, if this screen shows that item, the seek bar and time text.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setPercent(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				result = true;
				break;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFilePath());
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI",getCurrentFilePath());
					startService(downloadIntent);
				}
				result = true;
				break;
		}
		// Ids not handled above go to the base activity.
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handled ids return true; anything else is passed to the base class in the default
		// branch.
		boolean result = true;
		switch(item.getItemId()) {
			case 15: // play
				startPlayback(playerMode);
				break;
			case 14: // stream
				startPlayback(PlayerMode.STREAM);
				break;
			// Autoplay=true makes the DOWNLOADED broadcast start playback in
			// AudioCacheServiceReceiver once the file is cached.
			case 11: // download and play
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFilePath(), false, true);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI",getCurrentFilePath());
					downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
				break;
			case 12: // download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFilePath(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI",getCurrentFilePath());
					downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			case 13: // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFilePath());
				}
				break;
			case 16: // pause
				// Pause is sent only when the shown track is the service's current one.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				break;
			case 17: // stop
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			case 18: // rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					AudioItem audioItem;
					if (audioCacheService != null && playlist != null) {
						audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setPercent(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case 19: // delete
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFilePath());
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI",getCurrentFilePath());
					startService(downloadIntent);
				}
				break;
			default:
				result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Stores the new intent so later getIntent calls see it, re-reads the shared playlist if one
	 * exists, and switches track only when the extra names one.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast26252_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	/**
	 * Track choice order: a track already shown or restored wins, otherwise the intent's
	 * "TRACK_INDEX" extra; with no playlist nothing is shown yet and onServiceConnected may still
	 * adopt one.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast26252_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast26252_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

		// Re-read on every start so a preference change made while this screen was stopped takes
		// effect.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binding with BIND_AUTO_CREATE creates the audio service if needed; the START action and
		// player type 2 go with the bind intent.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent startIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
			bindService(startIntent,audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound the same way, guarded by its own pair of flags.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when their field is null; onStop unregisters them and
		// nulls the fields, so each start registers a fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver,filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver,filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Does nothing until audioService is set; onServiceConnected calls it again after binding.
		updateProgressUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved before unbinding, directly when bound, or else through a SAVE_CACHE
		// intent that names the same file loaded in the cache connection callback.
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast26252_cache.dat");
		} else {
			Intent saveIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME","Podcast26252_cache.dat");
			startService(saveIntent);
		}

		// Unbinds whenever a bind was requested, even if the connection never arrived, and clears
		// both flags so the next onStart binds again.
		if (serviceBound || serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// clear view cache
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Playback is sent to the service only for a valid index. Local or offline items and cached
	 * remote items are played directly. Uncached remote items are streamed in STREAM mode, or else
	 * downloaded with autoplay, so playback starts on the DOWNLOADED broadcast. Live items do
	 * nothing. The start position is the seek bar's progress, which is also stored in the cache
	 * under the item's uri.
	 */
	private void startPlayback(PlayerMode playerMode) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				Intent intent;
				// The service gets the playlist and autoplay before the PLAY intent is sent, so
				// the intent's track index refers to this playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isLocal() || audioItem.isOffline()) {
						intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
						int percent = getSeekPosition();
						intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", percent);
						if (audioCacheService != null) {
							audioCacheService.setPercent(audioItem.uri, percent);
						}
						setStatusText(CacheItem.CacheState.PLAYING);
						startAndBind(intent);
					} else if (audioItem.isLive()) {
						// live items are not started from this screen
					} else if (audioItem.isRemote()) {
						if (audioCacheService != null) {
							if (audioCacheService.hasFile(audioItem.uri)) {
								intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
								int percent = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", percent);
								audioCacheService.setPercent(audioItem.uri, percent);
								// If the service is already on this file, the label follows how it
								// is playing: STREAMING while streaming, otherwise PLAYING.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) { // already playing this file
									if (audioService.isStreaming()) {
										setStatusText(CacheItem.CacheState.STREAMING);
									} else {
										setStatusText(CacheItem.CacheState.PLAYING);
									}
								} else {
									setStatusText(CacheItem.CacheState.PLAYING);
								}
								startAndBind(intent);
							} else {
								if (playerMode == PlayerMode.STREAM) {
									intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
									int percent = getSeekPosition();
									intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", percent);
									audioCacheService.setPercent(audioItem.uri, percent);
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) { // already playing this file
										if (audioService.isCached()) {
											setStatusText(CacheItem.CacheState.PLAYING);
										} else {
											setStatusText(CacheItem.CacheState.STREAMING);
										}
									} else {
										setStatusText(CacheItem.CacheState.STREAMING);
									}
									startAndBind(intent);
								} else {
									// The download path runs only when canDownload allows it and
									// the uri is non-empty; storage must be available, and a false
									// return from download shows a toast.
									if (canDownload(audioItem.uri)) {
										String url = audioItem.uri;
										if (url != null && url.length() > 0) {
											if (StorageUtils.isAvailable()) {
												audioCacheService.setPercent(audioItem.uri, getSeekPosition());
												if (!audioCacheService.download(url, false, true)) {
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						} else {
							// Remote items cannot be played from here without the cache service,
							// because every remote branch above depends on it.
							Toast.makeText(this,R.string.error_unable_to_access_cache,Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	private void pausePlayback() {
		// Pausing applies only when the service holds this playlist and its track matches the
		// shown one; the cache entry is marked PAUSED before the PAUSE intent is sent.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFilePath(),CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void setStatusText(CacheItem.CacheState cacheState) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			// STOPPED and READY clear the label; every other state shows its own label text.
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Free-form status text, used for byte counts, errors, buffering and deleted notices instead
	 * of a state label.
	 */
	private void showStatus(String statusText) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(statusText);
		}
	}

	private void setCurrentTime(String timeInfo) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeInfo);
		}
	}

	private void setTotalTime(String timeInfo) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeInfo);
		}
	}

	/**
	 * Moves the seek bar to 0 and shows "0:00" as the current time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up again on every call. If the service is prepared and on the shown
	 * track, max and progress come from its duration and position, and progressUpdater is posted
	 * after 1000 ms while playing. Otherwise the position stored in the cache for the shown item
	 * is displayed. The seek listener and the play/pause buttons are then reset.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && currentTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				// A position of 0 or less shows the start; positions and durations are formatted
				// by TimeFormatter.format.
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				position = audioService.getDuration();
				if (position > 0) {
					setTotalTime(TimeFormatter.format(position));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && audioItem != null) {
					int percent = audioCacheService.getPercent(audioItem.uri);
					if (percent > 0) {
						seekBar.setProgress(percent);
						setCurrentTime(TimeFormatter.format(percent));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A user drag seeks the service only for the current track, but the position is always
			// saved in the cache, so the next play of this item starts there through
			// getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						if (currentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
						if (audioCacheService != null) {
							audioCacheService.setPercent(getCurrentFilePath(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayButtons(audioService.isPlaying() && currentTrack);
		}
	}

	/**
	 * Refreshes the seek bar and current time for the current track once a second while playing.
	 * It reschedules itself only while isPlaying is true, so pausing, stopping or the seekBar
	 * becoming null ends the loop.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
					if (currentTrack) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True when the service holds the same playlist, whatever track it is on or whether it is
	 * playing.
	 */
	private boolean isPlaylistActive() {
		boolean activePlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return activePlaylist;
	}

	/**
	 * Despite the name, this checks only that the service's playlist and track match the shown
	 * ones, not that audio is actually playing.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean currentTrack = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
		return currentTrack;
	}

	/**
	 * QUEUED counts as downloading here, so the cancel context item is offered while a download
	 * waits in the queue.
	 */
	private boolean isDownloading(String uri) {
		boolean downloading = false;
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
			if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
				downloading = true;
			}
		}
		return downloading;
	}

	private boolean isCurrentFile(String uri) {
		// Null or empty uris never match, so a broadcast without a uri is ignored even when no
		// track is shown.
		boolean isCurrentFile = uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath());
		return isCurrentFile;
	}

	/**
	 * Empty when there is no playlist or no item for the shown track. Receivers require a
	 * non-empty uri, so no broadcast matches then.
	 */
	private String getCurrentFilePath() {
		// Depends on trackIndex, so it names the shown track, which may differ from the service's
		// current one.
		if (playlist != null && playlist.getItem(trackIndex) != null) {
			return playlist.getItem(trackIndex).uri;
		} else {
			return "";
		}
	}

	/**
	 * startService keeps the service alive beyond the binding; it binds only when not yet bound,
	 * otherwise it refreshes the UI and restarts the progress timer through updateProgressUi.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceStarted = true;
			bindService(intent,audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateProgressUi(); // restart ui timer and reset button states
		}
	}

	/**
	 * Ignores indexes without an item, leaving trackIndex unchanged. It fills the title, "x of y"
	 * position, relative date, description and artist, then cache status, stored position and
	 * duration. After that it updates the goto and download menu items and mirrors the service's
	 * playback state if this track is the one it holds.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				trackIndex = index;
				String title;
				String description;
				String date = "";
				String artist;
				title = audioItem.title;
				description = audioItem.description;
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date objDate = DateParser.parse(audioItem.date);
					Date timeNow = new Date();
					if (objDate != null) {
						// Dates are shown relative to now with minute resolution and
						// abbreviations; an unparseable date string is shown as it is.
						date = DateUtils.getRelativeTimeSpanString(objDate.getTime(), timeNow.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = audioItem.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				String trackText = "";
				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Positions are shown one-based. Example: index 0 in a playlist of 5 gives the
					// x_of_y string with 1 and 5.
					trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateView != null) {
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					if (description != null) {
						descriptionView.setText(description);
					} else {
						descriptionView.setText(getString(R.string.no_description));
					}
				}
				artist = audioItem.artist != null ? audioItem.artist : "";
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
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
				updateCacheStatus(audioItem.uri);
				updateDownloadProgress(audioItem.uri);
				// Item durations are in seconds while the seek bar works in the milliseconds that
				// the service reports. Example: 90 seconds gives a max of 90000.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				updateGotoItem();
				updateDownloadMenu();

				// update player state according to player state - if correct page is loaded when playing then show state and control
				if (audioService != null && !isCurrentTrackPlaying()) {
					updatePlayButtons(false);
				} else if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Playing) {
						updateProgressUi();
						stopBlink();
						setStatusText(getCacheState(getCurrentFilePath(),CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						setStatusText(getCacheState(getCurrentFilePath(),CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						// if loading remote file that hasn't been cached indicate that we're buffering
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote()) {
								if (!(audioCacheService != null && audioCacheService.hasFile(currentItem.uri))) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}
				}
				// screen name is built but not used
				new StringBuilder("Podcast (").append(ActivityIdLookup.getNameForId(this, themeIndex)).append(")");
			}
		}
	}

	/**
	 * Applies positive stored positions; 0 puts the seek bar back at the start.
	 */
	private void updateDownloadProgress(String uri) {
		if (audioCacheService != null) {
			// The stored value is a seek-bar position despite the name; values of 0 or below reset
			// the bar and time to the start.
			int percent = audioCacheService.getPercent(uri);
			if (percent > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(percent);
					setCurrentTime(TimeFormatter.format(percent));
				}
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	/**
	 * Visible when the service holds this playlist and its current index differs from the shown
	 * track; the menu is invalidated only when visibility changes.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean currentVisible = gotoTrackItem.isVisible();
			boolean changedVisible = false;
			if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
				if (playlist == null || playlist.getCurrentIndex() != trackIndex) {
					changedVisible = true;
				}
			}
			if (currentVisible != changedVisible) {
				gotoTrackItem.setVisible(changedVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Does nothing until the cache service is bound; onServiceConnected for the cache calls it
	 * again then.
	 */
	private void updateCacheStatus(String currentUri) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(currentUri));
		}
	}

	/**
	 * Handles file download progress, cancel and error broadcasts, each only for the uri of the
	 * shown track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
					long progress = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.TOTAL_BYTES", 0L);
					// With a known total, both text and progress bar are updated; both byte counts
					// are converted with toProgressUnits so they fit the bar's int range. The bar
					// hides once progress reaches the total. An unknown total (0) gives a
					// bytes-only text and leaves the bar as it is.
					if (total > 0L) {
						showStatus(TimeFormatter.formatProgress(context,progress,total,context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressValue = TimeFormatter.toProgressUnits(progress);
						int totalValue = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalValue);
							downloadProgress.setProgress(progressValue);
							downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
						}
					} else {
						showStatus(TimeFormatter.formatDownloaded(context,progress,context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
					// A non-empty error message is shown inside the error_message string;
					// otherwise the generic ERROR label is used.
					String error = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						showStatus(context.getString(R.string.error_message,error));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts. LOADED is matched by cache file name; every other action
	 * is matched by the shown track's uri, with STATUS_CHANGE reading it from the FILE extra
	 * instead of FROM_URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// audio cache service has loaded cache
			if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
				if (filename != null && filename.equals("Podcast26252_cache.dat")) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
					// With autoplay, a PLAY intent for the shown track is sent; otherwise the
					// state becomes DOWNLOADED. In both cases the position is saved with the new
					// state when the service holds this track; -1 means no live position, so only
					// the state is written.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY",false);
					if (autoPlay) {
						Intent playIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheItem.CacheState.PLAYING);
						if (fromUri != null && audioCacheService != null && playlist != null) {
							int percent = -1;
							if (isCurrentTrackPlaying()) {
								percent = audioService.getPosition();
							}
							if (percent != -1) {
								audioCacheService.setPercentAndStatus(fromUri, percent, CacheItem.CacheState.PLAYING);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
						}
						playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
						startAndBind(playIntent);
					} else {
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						if (fromUri != null && audioCacheService != null && playlist != null) {
							int percent = -1;
							if (isCurrentTrackPlaying()) {
								percent = audioService.getPosition();
							}
							if (percent != -1) {
								audioCacheService.setPercentAndStatus(fromUri, percent, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
					showStatus(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The "deleted" text stays for 4.5 seconds before resetStatus replaces it
						// with the playback or cache state and refreshes the menu.
						handler.postDelayed(resetStatus,4500L);
					}
					Toast.makeText(Podcast26252_Episode.this, context.getString(R.string.downloaded_file_deleted),Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
					String error = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						showStatus(context.getString(R.string.error_message,error));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
					String statusName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATUS");
					if (statusName != null) {
						// The status name must match a CacheState constant, because Enum.valueOf
						// throws IllegalArgumentException for any other name.
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusName);
						setStatusText(cacheState);
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Handles playback broadcasts: state changes, position updates, track changes and errors from
	 * the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev245803.app671607.extra.CURRENT_ITEM");
				// State changes apply only to a type-2 player whose playlist's current index is
				// the shown track and whose item is the same track. Any other state change resets
				// progress, shows the play button and stops blinking.
				if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameTrack(playlist.getCurrentItem())) {
					updatePlayButtons(AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					if (state == AudioService.PlaybackState.Playing) {
						updateProgressUi();
						stopBlink();
						setStatusText(getCacheState(getCurrentFilePath(),CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						setStatusText(getCacheState(getCurrentFilePath(),CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						// if loading remote file that hasn't been cached indicate that we're buffering
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote()) {
								if (!(audioCacheService != null && audioCacheService.hasFile(currentItem.uri))) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}
					// Entering Playing can move the service off the shown track, so the goto item
					// is re-evaluated.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetProgress();
					updatePlayButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
				// Positions are applied when the broadcast's file is the shown track and are also
				// saved to the cache, so reopening the item resumes there.
				if (isCurrentFile(fromUri)) {
					int position = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setPercent(fromUri,position);
					}
				}
			} else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// now playing text is not shown on this screen
			} else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only while it holds this screen's playlist;
				// a -1 index reaches showTrack, which ignores it.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
				// Errors are shown only while bound, and without checking which track they
				// concern.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
}
