/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, seek, share, download, cancel or delete its cached audio. The activity keeps its fields
 * in step with two bound services: an audio playback service and an audio cache service. onStart
 * binds both and registers three broadcast receivers, and onStop saves the cache, unbinds and
 * unregisters them, so calls to the services check for a null reference. The episode on screen is
 * trackIndex within playlist, and showTrack redraws it. Broadcasts are matched against the current
 * episode URL before they change the status line, the seek bar, the play and pause buttons or the
 * options menu.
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

import com.mivorio.dev245803.app671607.AudioService.PlaybackState;
import com.mivorio.dev245803.app671607.CacheItem.CacheState;

import java.util.Date;

public class Podcast26247_Episode extends MivorioActivity
{
	/**
	 * Gates the download, cancel and delete items in onPrepareOptionsMenu and the download entries
	 * of the context menu. While it is false, onPrepareOptionsMenu hides those three options
	 * items.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Shared across instances; used here only to ask whether the "material" theme is enabled,
	 * which decides isParentReachable.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * Stays -1 until onCreate looks it up; afterwards it is read only when showTrack builds its
	 * title string.
	 */
	int activityId = -1;
	/**
	 * Index in playlist of the episode on screen, or -1 while none is shown. It is saved under
	 * "Track" and compared with the service's trackIndex and the playlist's current index to
	 * decide whether this episode is the one being played.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the bar.
	 */
	private boolean shareActionEnabled = false;
	/**
	 * Starts as STREAM and is replaced from preferences in each onStart; the play button and
	 * MENU_PLAY use it, while MENU_STREAM passes STREAM directly.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Playlist playlist;
	/**
	 * Set as soon as bindService is called, before any connection arrives, so a second onStart
	 * does not bind twice; onStop uses it to unbind a connection that has not completed yet.
	 */
	private boolean audioServiceBindRequested;
	private AudioService audioService;
	/**
	 * True only after onServiceConnected receives a non-null service; cleared on disconnect and in
	 * onStop.
	 */
	private boolean audioServiceBound;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Same role as audioServiceBindRequested, for the cache service connection.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Set in onServiceConnected even when the binder yields no service.
	 */
	private boolean cacheServiceBound;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * Created with the activity and used only to post the delayed status restore after a DELETED
	 * broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Looked up lazily by the helpers below; onStop sets seekBar and statusView back to null, so
	 * the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView statusView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ProgressBar downloadProgress;
	/**
	 * These four menu items stay null until onCreateOptionsMenu runs, so every visibility update
	 * checks them for null first.
	 */
	private MenuItem gotoItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ImageButton playButton;

	private ImageButton pauseButton;
	/**
	 * Clickable container whose listener updateControls swaps between pause and play to match the
	 * play state.
	 */
	private View buttonsView;
	/**
	 * Tint for the play and pause icons and for the time, status, track and date texts until
	 * applyToolbarColor replaces it.
	 */
	private int highlightColor = 0xDFFFFFFF;

	/**
	 * Single listener instances are kept so updateControls can reassign them to buttonsView
	 * without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	//
	// Service connection
	//
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Reconciles this screen with the service. With a playlist of its own, the activity gives
		// it to the service when the service has none or an empty one, adopts the service's
		// instance when it is the same playlist, and replaces a different one only if that one is
		// not preparing, playing or paused. Without a playlist, it adopts the service's playlist
		// when the player type and class name match.
		public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
			// The binder carries the service through service.get(); a null result leaves both
			// flags unchanged and skips all the work below.
			audioService = ((AudioService) ((ServiceBinder) paramAnonymousIBinder).service.get());
			if (audioService != null) {
				audioServiceBound = true;
				// Runs before the playlist checks, so the seek bar and buttons already reflect the
				// service even when its playlist is replaced below.
				refreshPlaybackUi();
				if (playlist != null) {

					Playlist possibleCurrentPlaylist = audioService.getPlaylist();
					if (possibleCurrentPlaylist == null || possibleCurrentPlaylist.size() == 0) {

						audioService.setPlaylist(playlist);
						// Player type 2 is the value this activity sends in its own intents and
						// checks in broadcasts, so the service is marked with it whenever it takes
						// this playlist.
						audioService.playerType = 2;

					}
					else if (playlist.isSamePlaylist(possibleCurrentPlaylist)) {

						// Adopting the service's own instance makes getCurrentIndex report where
						// the service really is, which the trackIndex comparisons below and
						// elsewhere rely on.
						playlist = possibleCurrentPlaylist;

					}
					else if (possibleCurrentPlaylist.state != PlaybackState.Preparing && possibleCurrentPlaylist.state != PlaybackState.Playing && possibleCurrentPlaylist.state != PlaybackState.Paused) {

						// A different playlist that is preparing, playing or paused falls through
						// untouched, so opening this screen does not interrupt other audio.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;

					}

					// The goto and cache items depend on the service, so the menu is rebuilt once
					// it is connected.
					supportInvalidateOptionsMenu();

					if (audioService != null) {

						// If the episode on screen is the paused current item, the current time
						// starts blinking, as it does for a Paused state in showTrack and in the
						// state receiver.
						if (playlist.getCurrentIndex() == trackIndex && audioService.currentState == PlaybackState.Paused) {

							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				}
				else {

					// The playlist is adopted only when the service holds a non-empty playlist of
					// player type 2 and either its className equals this class's name or this name
					// contains its classNameFilter; the service's current track is then shown.
					Playlist possibleCurrentPlaylist = audioService.getPlaylist();
					if (possibleCurrentPlaylist != null && possibleCurrentPlaylist.size() > 0) {

						if (audioService.getPlayerType() == 2) {

							String className = Podcast26247_Episode.this.getClass().getName();
							if (className.equals(possibleCurrentPlaylist.className) || className.contains(possibleCurrentPlaylist.classNameFilter)) {
								playlist = possibleCurrentPlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		// The bind-requested flag stays set, so onStart does not bind again, and onStop still
		// unbinds this connection.
		public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	//
	// Service connection
	//
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
			audioCacheService = ((AudioCacheService) ((ServiceBinder) paramAnonymousIBinder).service.get());
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Loads the cache under the same file name that onStop saves and that the LOADED
				// broadcast is matched against.
				audioCacheService.requestFile("Podcast26247_cache.dat");

				if (playlist != null) {

					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {

						// The cache status is always shown, but the stored position is restored
						// only when the audio service is not on this episode; otherwise
						// refreshPlaybackUi and progressUpdater show the live position.
						updateStatusFromCache(item.url);

						boolean isPlaying = false;
						if (audioService != null) {

							Playlist possibleCurrentPlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(possibleCurrentPlaylist) && audioService.trackIndex == trackIndex) {
								isPlaying = true;
							}
						}

						if (!isPlaying) {
							updateProgressFromCache(item.url);
						}
					}

					// Runs even when there is no item at trackIndex, so download, cancel and
					// delete are all hidden then.
					updateCacheMenuItems();
				}
			}
		}

		public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent activity counts as reachable only when the "material" theme is enabled.
		return activityHelper.isThemeEnabled(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the track index is saved; the playlist comes back from the shared playlist manager
		// in onStart.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {

		// -1 means no swatch color, so the backgrounds are left alone, but the text color below is
		// still applied.
		if (toolbarColor != -1) {

			// Kept in the field so later redraws use the same color; the controls bar and episode
			// header share it.
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = ((LinearLayout) findViewById(R.id.music_controls));
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}

			LinearLayout episodeHeader = ((LinearLayout) findViewById(R.id.episode_header));
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	// A text color of -1 means the color is taken from the toolbar theme.
	private void applyToolbarColor(int textColor) {

		// resolveThemeAttribute gives 0 when the toolbar theme attribute is missing;
		// highlightColor then keeps its previous value.
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				highlightColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		else {
			highlightColor = textColor;
		}

		ImageView playButtonImage = ((ImageView) findViewById(R.id.play));
		if (playButtonImage != null) {
			// SRC_IN keeps only the icon's shape and fills it with the highlight color, so icons
			// of any original color come out the same.
			playButtonImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		// The same variable is reused for the pause icon, which must match the play icon because
		// updateControls switches between them.
		playButtonImage = ((ImageView) findViewById(R.id.pause));
		if (playButtonImage != null) {
			playButtonImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		// The time, status, track and date texts all take the same highlight color so they stay
		// readable on the toolbar-colored background.
		TextView currentTextView = ((TextView) findViewById(R.id.time_current));
		if (currentTextView != null) {
			currentTextView.setTextColor(highlightColor);
		}

		currentTextView = ((TextView) findViewById(R.id.status_text));
		if (currentTextView != null) {
			currentTextView.setTextColor(highlightColor);
		}

		currentTextView = ((TextView) findViewById(R.id.time_total));
		if (currentTextView != null) {
			currentTextView.setTextColor(highlightColor);
		}

		currentTextView = ((TextView) findViewById(R.id.track_text));
		if (currentTextView != null) {
			currentTextView.setTextColor(highlightColor);
		}

		currentTextView = ((TextView) findViewById(R.id.date_text));
		if (currentTextView != null) {
			currentTextView.setTextColor(highlightColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The title comes from a string resource, not from the episode; showTrack fills the
		// episode title into its own text view.
		setToolbarTitle(R.string.Podcast26247_activity_title);

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on the play button, the pause button or the button container opens the
			// menu built in onCreateContextMenu.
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

		// Looked up only once per instance, since activityId keeps its value after the first
		// lookup.
		if (activityId == -1) {
			activityId = ActivityIdLookup.getActivityId(this, "com.mivorio.dev245803.app671607.Podcast26247");
		}

		if (savedInstanceState != null) {
			// Restores the index written by onSaveInstanceState; showing it needs a playlist,
			// which onStart supplies.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26247_PlaylistManager.getSharedPlaylist();
				showTrack(index);
			}
		}

		// The ad is loaded into contentAdLayout from the layout.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor take the text color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	//
	// Called when this activity is coming into the foreground.
	//
	@Override
	protected void onStart() {
		super.onStart();

		// The shared playlist from the playlist manager is used when the activity has none of its
		// own.
		if (playlist == null) {
			playlist = Podcast26247_PlaylistManager.getSharedPlaylist();
			playlist = Podcast26247_PlaylistManager.getSharedPlaylist();
		}

		if (playlist != null) {
			// A track index that is already set, from saved state or an earlier start, wins over
			// the intent extra; an extra of -1 shows nothing.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {

				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// Read again on every start, so a change made in the preferences screen applies when the
		// user comes back.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBindRequested) {

			// The flag is set before binding so that a second onStart before the connection
			// arrives does not bind twice.
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
			// START action and player type 2.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested) {

			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// onStop sets each receiver back to null, so each start registers fresh receivers and each
		// stop removes them, keeping register and unregister calls paired.
		if (audioReceiver == null) {
			// Playback broadcasts: state, now-playing text, position, track change and error.
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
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

		if (downloadReceiver == null) {
			// Downloader broadcasts: finished, progress, cancelled and error.
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			// Cache broadcasts, each handled by AudioCacheServiceReceiver against the current
			// episode URL or, for LOADED, the cache file name.
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		// Without a connected service this returns without changes; onServiceConnected calls it
		// again once the service arrives.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the cache to disk.
		if (audioCacheService != null) {
			// When the service is not bound, a SAVE_CACHE intent starts it to save under the same
			// file name instead.
			audioCacheService.saveCache("Podcast26247_cache.dat");
		}
		else {

			Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", "Podcast26247_cache.dat");
			startService(intent);
		}

		// bindService was called in either case, so the connection is unbound; both flags are
		// cleared so the next onStart binds again.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Each receiver is unregistered and set to null here, which lets onStart register a new
		// one.
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping the view references makes progressUpdater stop at its seekBar check and makes
		// the helpers look the views up again after a restart.
		statusView = null;
		seekBar = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These items are kept so later code can show or hide them without a Menu reference.
		gotoItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the item is pinned to the bar with a share icon; otherwise it is
		// removed from the menu.
		if (shareActionEnabled) {

			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {

					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		// Items not handled by the switch go to the superclass.
		boolean handledOption = false;

		int itemId = menuItem.getItemId();
		switch (itemId) {

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handledOption = true;
			break;

		case R.id.share: {

			// The shared text is the title, then "(artist, author, date)" with only the present
			// parts, then a space and the URL. For example artist "A", no author and a parseable
			// date give "Ep (A, <short date>) <url>".
			String activityTitle = "";
			String title = getTitle().toString();

			// If the playlist exists but has no item at trackIndex, activityTitle stays empty; the
			// activity title is used only when there is no playlist.
			if (playlist != null) {

				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {

					String t = item.title;
					String artist = item.artist;
					String author = item.author;
					String date = item.date;

					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasDate = date != null && date.length() > 0;

					if (hasArtist || hasAuthor || hasDate) {

						t += " (";

						if (hasArtist) {
							t += artist;
							if (hasAuthor) {
								t += ", " + author;
							}

							if (hasDate) {
								// A date that DateParser cannot parse is left out of the text.
								Date d = DateParser.parse(date);
								if (d != null) {
									t += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasAuthor) {
							t += author;

							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									t += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								t += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						t += ")";
					}

					t += " ";
					t += item.url;

					activityTitle = t;
				}
			}
			else {
				activityTitle = title;
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The listening_to resource wraps the built text before it is sent as plain text.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
			startActivity(intent);

			handledOption = true;
			break;
		}

		case R.id.stop:
			// Stop is sent only when the service holds this playlist, so it cannot stop audio from
			// another playlist.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}

			handledOption = true;
			break;

		case R.id.download:

			if (audioCacheService != null) {
				// When the service is bound it is called directly; otherwise a DOWNLOAD intent
				// with AUTOPLAY false starts it to do the same.
				audioCacheService.download(getCurrentFile(), false, false);
			}
			else {

				Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
				startService(intent);
			}

			handledOption = true;
			break;

		case R.id.cancel_download:

			if (audioCacheService != null) {
				// Cancelling needs the bound cache service; without it this item does nothing.
				audioCacheService.cancelDownload(getCurrentFile());
			}

			handledOption = true;
			break;

		case R.id.delete:

			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			}
			else {

				Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}

			handledOption = true;
			break;

		case R.id.goto_current_track:
			if (playlist != null) {

				// Shows the playlist's current item, or a toast when there is no current index.
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					showTrack(currentIndex);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			handledOption = true;
			break;

		case R.id.rewind:
			if (isPlayingPlaylist()) {

				// Rewinds the service to 0 and stores 0 for the playlist's current item, which can
				// differ from the episode on screen; the seek bar is reset only when the episode
				// on screen is the one playing.
				audioService.seekTo(0);

				if (audioCacheService != null) {

					Playlist currentPlaylist = playlist;
					if (currentPlaylist != null) {

						AudioItem item = currentPlaylist.getCurrentItem();
						if (item != null) {
							audioCacheService.setPercent(item.url, 0);
						}
					}
				}

				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			handledOption = true;
			break;
		}

		if (!handledOption) {
			handledOption = super.onOptionsItemSelected(menuItem);
		}

		return handledOption;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menuItem) {
		// Some actions may have come and gone since this menu item was created, so reset the availability
		// of the go to current track action.

		if (gotoItem != null) {

			// The goto item is shown only while the service holds this playlist, that playlist has
			// a current index, and that index is not the one on screen. For example current index
			// 3 and trackIndex 5 show it; trackIndex 3 hides it.
			if (playlist != null && audioService != null) {

				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoItem.setVisible(isPlayingPlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else {
				gotoItem.setVisible(false);
			}
		}

		// "Cacheable" means a remote item that is not in the cache yet. Download needs that and
		// canDownload, cancel needs that and a queued or downloading status, and delete needs a
		// remote item that is already cached.
		if (downloadEnabled && audioCacheService != null && playlist != null) {

			String currentFile = getCurrentFile();
			boolean cacheable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.hasFile(currentFile)) {
				cacheable = true;
			}

			if (downloadItem != null) {
				downloadItem.setVisible(cacheable && canDownload(currentFile));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(cacheable && isQueued(currentFile));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasFile(getCurrentFile()));
			}
		}
		else {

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

		return super.onPrepareOptionsMenu(menuItem);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		if (intent != null) {
			// setIntent makes later getIntent calls, such as in onStart, see this intent rather
			// than the one that started the activity.
			setIntent(intent);

			// A null shared playlist keeps the current one, so a new intent never clears it.
			Playlist currentPlaylist = Podcast26247_PlaylistManager.getSharedPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private final class PlayClickListener implements View.OnClickListener
	{
		public final void onClick(View paramAnonymousView) {

			// Uses the preferred playerMode; the context menu's stream entry forces STREAM
			// instead.
			playCurrent(playerMode);
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		public final void onClick(View paramAnonymousView) {

			// pausePlayback ignores the click unless the service is on this episode.
			pausePlayback();
		}
	}

	private SeekBar getSeekBar() {
		// Callers check the return value and then use the seekBar field, which this call has
		// filled.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	//
	// Shows the track at the given index of the playlist.
	//
	private void showTrack(int index) {
		if (playlist != null) {

			// An index with no item leaves trackIndex and the whole screen unchanged.
			AudioItem item = playlist.getItem(index);
			if (item != null) {

				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String dateText;

				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						// Shown relative to now at minute resolution; a date DateParser cannot
						// parse is shown as its raw text, and a missing date hides the date view.
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						dateText = item.date;
					}
				}
				else {
					dateText = "";
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the
					// x_of_y resource.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else if (trackView != null) {
					trackView.setVisibility(View.GONE);
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else if (dateView != null) {
					dateView.setVisibility(View.GONE);
				}

				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					if (description != null) {
						descriptionView.setText(description);
					}
					else {
						descriptionView.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				// The artist heading, separator line and text are shown or hidden together, and a
				// null artist counts as empty.
				String artist = item.artist != null ? item.artist : "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// The cache status and stored position are drawn first; the live playback state
				// below overrides them when this episode is the one loaded.
				updateStatusFromCache(item.url);
				updateProgressFromCache(item.url);

				if (item.duration > 0) {
					// Duration is in seconds while the seek bar works in milliseconds: 1800 s
					// gives a maximum of 1,800,000. With no duration the previous maximum is kept.
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoItem();
				updateCacheMenuItems();

				// If the service is on another track or playlist, only the play button is shown;
				// otherwise the buttons follow the service and the status mirrors its state as the
				// state receiver does.
				if (audioService != null && !isCurrentTrackPlaying()) {
					updateControls(false);
				} else if (audioService != null) {
					updateControls(audioService.isPlaying());

					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Playing) {

						refreshPlaybackUi();
						stopBlink();
						// resolveStatus lets a cache status such as DOWNLOADED win over the plain
						// PLAYING label.
						setStatusText(resolveStatus(getCurrentFile(), CacheState.PLAYING));

					}
					else if (state == PlaybackState.Paused) {

						startBlink();
						setStatusText(CacheState.PAUSED);

					}
					else if (state == PlaybackState.Stopped) {

						resetProgress();
						stopBlink();
						setStatusText(resolveStatus(getCurrentFile(), CacheState.STOPPED));

					}
					else if (state == PlaybackState.Preparing) {

						stopBlink();

						if (playlist != null) {

							AudioItem currentItem = playlist.getItem(trackIndex);
							// Buffering is shown only for a remote item that is not in the cache.
							if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.hasFile(currentItem.url))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				// Builds a title string that is not used.
				new StringBuilder("Podcast (").append(ActivityIdLookup.getActivityName(this, activityId)).append(")");
			}
		}
	}

	//
	// Starts up the audio service if it is not already running.
	//
	private void startPlayback(Intent intent) {
		// Starting the service as well as binding keeps it running after onStop unbinds.
		startService(intent);

		if (!audioServiceBound) {

			audioServiceBindRequested = true;
			// The connection callback refreshes the controls once bound; when already bound they
			// are refreshed at once.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlaybackUi();
		}
	}

	// Makes the current time blink.
	private void startBlink() {
		// The blinkTimer field is initialized with the activity, before any call can reach this
		// method.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// Stops the blinking and leaves the current time visible.
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {

			// Forcing VISIBLE after stopping keeps the time from staying hidden on an invisible
			// tick.
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static void addMenuItem(ContextMenu contextMenu, int menuId, int description) {
		// Skipping ids that are already present keeps the context menu free of duplicate entries.
		MenuItem item = contextMenu.findItem(menuId);
		if (item == null) {
			contextMenu.add(0, menuId, 0, description);
		}
	}

	private CacheState resolveStatus(String file, CacheState defaultState) {
		// The cache's status wins unless the cache service is missing or reports NONE. For example
		// DOWNLOADED with default PLAYING shows DOWNLOADED, while NONE with default STOPPED shows
		// STOPPED.
		CacheState status = audioCacheService != null ? audioCacheService.getStatus(file) : CacheState.NONE;
		if (status == CacheState.NONE) {
			status = defaultState;
		}

		return status;
	}

	//
	// Updates visual status
	//
	private void setStatusText(CacheState status) {

		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null) {

			// STOPPED and READY show an empty status line; other states show their label.
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null) {
			statusView.setText(message);
		}
	}

	private void setCurrentTime(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	private void setTotalTime(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	//
	// Updates the display based on current playback state
	//
	private void updateControls(boolean isPlaying) {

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
			// The container acts as one toggle: while playing a tap pauses, otherwise a tap plays.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Compares each item's current and wanted visibility and rebuilds the menu only when one
	 * changes, so frequent progress broadcasts do not rebuild it each time. Cancel here follows a
	 * DOWNLOADING status only, while onPrepareOptionsMenu also counts QUEUED when the menu is
	 * rebuilt.
	 */
	private void updateCacheMenuItems() {

		boolean needsInvalidation = false;

		if (audioCacheService != null && playlist != null) {

			String currentFile = getCurrentFile();
			boolean cacheable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote()) {

				if (!audioCacheService.hasFile(currentFile)) {
					cacheable = true;
				}
			}

			if (downloadItem != null) {
				boolean currentVisibility = downloadItem.isVisible();
				boolean newVisibility = cacheable && canDownload(currentFile);
				if (currentVisibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
					needsInvalidation = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean currentVisibility = cancelDownloadItem.isVisible();
				boolean newVisibility = cacheable && (audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheState.DOWNLOADING);
				if (currentVisibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					needsInvalidation = true;
				}
			}

			if (deleteItem != null) {
				boolean currentVisibility = deleteItem.isVisible();
				boolean newVisibility = item != null && item.isRemote() && audioCacheService.hasFile(getCurrentFile());
				if (currentVisibility != newVisibility) {
					deleteItem.setVisible(newVisibility);
					needsInvalidation = true;
				}
			}
		}
		else {

			// Without a cache service or a playlist all three cache items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidation = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidation = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidation = true;
			}
		}

		if (needsInvalidation) {
			supportInvalidateOptionsMenu();
		}
	}

	//
	// Shows the cached status of the given file.
	//
	private void updateStatusFromCache(String uri) {

		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(uri);
			setStatusText(status);
		}
	}

	//
	// Restores the stored position of the given file.
	//
	private void updateProgressFromCache(String uri) {

		if (audioCacheService != null) {

			// The value was stored with setPercent from seek bar progress, so it goes straight
			// into setProgress and formatTime.
			int position = audioCacheService.getPercent(uri);
			// A stored position of 0 or less puts the seek bar back at the start.
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
			else {
				resetProgress();
			}
		}
	}

	private void updateGotoItem() {

		if (gotoItem != null) {
			boolean currentVisibility = gotoItem.isVisible();
			// Same rule as in onPrepareOptionsMenu, plus a shown track: visible only when the
			// service holds this playlist and its current index differs from trackIndex.
			boolean newVisibility = audioService != null && trackIndex != -1 && isPlayingPlaylist() && (playlist != null && playlist.getCurrentIndex() != trackIndex);

			if (currentVisibility != newVisibility) {
				gotoItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void playCurrent(PlayerMode playerMode) {
		// Does nothing unless trackIndex is a valid index in the playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			if (audioService != null) {

				// Unlike onServiceConnected, an explicit play always gives this playlist to the
				// service and marks it active, even if another playlist is playing.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {

				// Local and bundled items play directly. Remote items that are not live streams
				// play from the cache if cached, stream in STREAM mode, or download with autoplay
				// otherwise. A remote live stream matches no branch here.
				if (item.isLocal() || item.isBundled()) {

					Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
					// Playback starts where the seek bar is, and that position is also stored in
					// the cache so reopening the episode restores it.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null) {
						audioCacheService.setPercent(item.url, seekPosition);
					}

					setStatusText(CacheState.PLAYING);
					startPlayback(intent);
				}

				else if (!item.isLiveStream() && item.isRemote()) {

					// A remote item needs the cache service to check for a cached copy; without it
					// a toast is shown and nothing plays.
					if (audioCacheService != null) {

						String url = item.url;
						if (audioCacheService.hasFile(url)) {

							Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", seekPosition);
							audioCacheService.setPercent(url, seekPosition);

							CacheState status;
							// Shows STREAMING only if the service is already on this file and
							// playing it from the cache; otherwise PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache()) {
								status = CacheState.STREAMING;
							}
							else {
								status = CacheState.PLAYING;
							}

							setStatusText(status);
							startPlayback(intent);
						}
						else if (playerMode == PlayerMode.STREAM) {

							// Streaming mode plays the remote URL without downloading it first.
							Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", seekPosition);
							audioCacheService.setPercent(url, seekPosition);

							CacheState status;
							// The reverse of the cached case: PLAYING if the service is already
							// streaming this file, otherwise STREAMING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) {
								status = CacheState.PLAYING;
							}
							else {
								status = CacheState.STREAMING;
							}

							setStatusText(status);
							startPlayback(intent);
						}
						else if (canDownload(url)) {

							// In other modes the file is downloaded, but only when canDownload
							// allows it, so a queued or running download is not started twice.
							if (url != null && url.length() > 0) {

								if (StorageUtils.isAvailable()) {

									// The position is stored before downloading so playback after
									// the download can start from it. The third argument true
									// matches the AUTOPLAY true that MENU_DOWNLOAD_AND_PLAY sends
									// in its intent form.
									audioCacheService.setPercent(url, getSeekPosition());
									boolean started = audioCacheService.download(url, false, true);

									if (!started) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void pausePlayback() {

		if (audioService != null && playlist != null) {

			// Pauses only when the service holds this playlist at this track; the cache status is
			// set to PAUSED before the PAUSE intent is sent.
			boolean isPlaying = isPlayingPlaylist() && audioService.trackIndex == trackIndex;

			if (isPlaying) {

				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
				}

				Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void hideDownloadProgress() {

		if (downloadProgress == null) {
			// Looked up lazily like the other views; a layout without the bar makes this a no-op.
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private int getSeekPosition() {
		// 0 when there is no seek bar, so playback then starts from the beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private boolean isCurrentTrackPlaying() {
		// True only when the service is connected, holds this playlist, and is on the track shown
		// here.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	private boolean isPlayingPlaylist() {
		// Checks the playlist only, not the track, so it is true while any episode of this
		// playlist is loaded.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void resetProgress() {

		// Resets both the bar and the time text, even when the bar is missing.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private String getCurrentFile() {
		// Without a playlist or item this is "". Broadcast filters reject empty file strings, so
		// nothing matches then.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.url : "";
	}

	//
	// Monitor the progress of the currently playing track.
	//
	private Runnable progressUpdater = new Runnable()
	{
		public void run() {
			// Reposts itself every 1000 ms while the service is playing; pausing, stopping, or
			// onStop clearing seekBar ends the chain, and refreshPlaybackUi starts it again.
			if (seekBar != null) {

				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

					boolean isPlaying = false;

					if (playlist != null) {

						Playlist currentPlaylist = audioService.getPlaylist();
						// The bar follows the service only when it is on this episode; for another
						// track the loop keeps running without changing this screen.
						isPlaying = playlist.isSamePlaylist(currentPlaylist) && audioService.trackIndex == trackIndex;
					}

					if (isPlaying) {

						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	//
	// Refresh method to be called during onStart to synchronize the controls with what's actually going on.
	//
	private void refreshPlaybackUi() {

		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {

			boolean isPlaying = false;

			if (playlist != null) {

				Playlist currentPlaylist = audioService.getPlaylist();
				isPlaying = playlist.isSamePlaylist(currentPlaylist) && audioService.trackIndex == trackIndex;
			}

			// When this episode is loaded in the service, the bar takes the service's live
			// duration and position; otherwise it shows the position stored in the cache.
			if (audioService.isCurrentTrackLoaded() && isPlaying) {

				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				}
				else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem item = null;

				Playlist currentPlaylist = playlist;
				if (currentPlaylist != null) {
					item = currentPlaylist.getItem(trackIndex);
				}

				if (audioCacheService != null && item != null) {

					int position = audioCacheService.getPercent(item.url);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					// Without a cache service or an item, only the bar is reset and the time text
					// is left as it was.
					seekBar.setProgress(0);
				}
			}

			// The listener is set again on each refresh. A user drag seeks the service only when
			// this episode is playing, but it always updates the time text and the stored
			// position, so a later play starts from the dragged point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {

						if (audioService != null) {

							boolean isPlaying = false;

							if (playlist != null) {

								Playlist currentPlaylist = audioService.getPlaylist();
								isPlaying = playlist.isSamePlaylist(currentPlaylist) && audioService.trackIndex == trackIndex;
							}

							if (isPlaying) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));

							if (audioCacheService != null) {
								audioCacheService.setPercent(getCurrentFile(), progress);
							}
						}
					}
				}

				public void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {
				}

				public void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {
				}
			});

			// Shows the pause button only when the service is playing and it is this episode.
			updateControls(audioService.isPlaying() && isPlaying);
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes this activity before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	private boolean canDownload(String file) {
		boolean enabled = false;
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(file);
			// Allowed for any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, such
			// as NONE, CANCELLED or ERROR; always false without the cache service.
			if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING) {
				enabled = true;
			}
		}

		return enabled;
	}

	private boolean isQueued(String file) {
		boolean queued = false;
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(file);
			// QUEUED and DOWNLOADING both count, so the cancel entry appears before the transfer
			// has started.
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
				queued = true;
			}
		}

		return queued;
	}

	private boolean isCurrentFile(String file) {
		// Null and empty strings never match, so when getCurrentFile returns an empty string no
		// broadcast file counts as current.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {

			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Items are added only when the cache service and playlist exist. An uncached remote
			// episode gets download, cancel, stream, pause and stop choices; any other episode
			// gets play, pause and stop.
			if (audioCacheService != null && playlist != null) {

				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && !audioCacheService.hasFile(getCurrentFile())) {

					String currentFile = getCurrentFile();

					// Both download entries need the download flag and a status that canDownload
					// allows.
					if (downloadEnabled && canDownload(currentFile)) {
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}

					if (isQueued(currentFile)) {
						addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					CacheState status = CacheState.NONE;
					if (audioCacheService != null) {
						status = audioCacheService.getStatus(currentFile);
					}

					boolean streamEnabled;
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					if (status == CacheState.STREAMING || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED || status == CacheState.PLAYING || status == CacheState.PAUSED) {
						streamEnabled = false;
					}
					else {
						streamEnabled = true;
					}

					if (streamEnabled) {
						addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null) {

					// Play is offered unless this episode is already playing.
					if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
				else {
					if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}

				// Rewind appears only once the bar has moved past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
				}

				// Delete appears for any episode with a cached copy, in both branches above.
				if (audioCacheService.hasFile(getCurrentFile())) {
					addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any id not in the switch clears the flag and goes to the superclass.
		boolean handled = true;

		switch (item.getItemId()) {
		case MENU_PLAY:
			playCurrent(playerMode);
			break;
		case MENU_PAUSE:

			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}

			break;
		case MENU_STOP:
			if (isPlayingPlaylist()) {

				Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}

			break;
		case MENU_DOWNLOAD:

			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, false);
			}
			else {

				Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
				startService(intent);
			}

			break;
		case MENU_DOWNLOAD_AND_PLAY:

			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, true);
			}
			else {

				Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
				startService(intent);
			}

			break;
		case MENU_CANCEL_DOWNLOAD:

			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}

			break;
		case MENU_STREAM:
			// Forces streaming whatever the preferred play mode is.
			playCurrent(PlayerMode.STREAM);
			break;
		case MENU_REWIND:
			if (isPlayingPlaylist()) {
				// Same as the options rewind: the stored position is cleared for the playlist's
				// current item, and the bar is reset only when this episode is playing.
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {

					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setPercent(currentItem.url, 0);
					}
				}

				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			break;
		case MENU_DELETE:

			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			}
			else {

				Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}

			break;
		default:
			handled = false;
		}

		return handled || super.onContextItemSelected(item);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app671607.extra.CURRENT_ITEM");

				// Applies only to player type 2 and only when both the playlist's current index
				// and the broadcast item match the episode on screen. Any other state change, such
				// as another track starting, resets this screen to stopped.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {

					// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
					// any other name.
					PlaybackState newState = PlaybackState.valueOf(state);
					updateControls(newState == PlaybackState.Playing);

					if (newState == PlaybackState.Playing) {

						refreshPlaybackUi();
						stopBlink();
						setStatusText(resolveStatus(getCurrentFile(), CacheState.PLAYING));

					}
					else if (newState == PlaybackState.Paused) {

						startBlink();
						setStatusText(CacheState.PAUSED);

					}
					else if (newState == PlaybackState.Stopped) {

						resetProgress();
						stopBlink();
						setStatusText(resolveStatus(getCurrentFile(), CacheState.STOPPED));

					}
					else if (newState == PlaybackState.Preparing) {

						stopBlink();

						if (playlist != null) {

							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasFile(item.url))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// If state is playing, update the current playing track button visibility
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoItem();
					}
				}
				else {

					// Reset state
					resetProgress();
					updateControls(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {

				String file = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
				// Updates the bar and time text and stores the position in the cache, so reopening
				// the episode shows where it stopped.
				if (isCurrentFile(file)) {

					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);

						String formatted = TimeFormatter.formatTime(seekPosition);
						setCurrentTime(formatted);
					}

					if (audioCacheService != null) {
						audioCacheService.setPercent(file, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for this broadcast.
			}
			else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {

				// Follows the service to its new track when it is playing this playlist, so the
				// screen shows what is playing.
				int index = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlayingPlaylist()) {
					showTrack(index);
				}
			}
			else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {

				// A playback error sets the status line only while the service is connected.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {

				// Only this activity's cache file counts; loads of other cache files are ignored.
				String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
				if (filename != null && filename.equals("Podcast26247_cache.dat")) {
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				String file = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				// A download starting for this episode changes which cache items are valid.
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {

					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// A finished download or a file already in the cache hides the progress bar and
				// updates the menu. With AUTOPLAY it plays the episode, otherwise it shows
				// DOWNLOADED.
				String file = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {

					hideDownloadProgress();
					updateCacheMenuItems();

					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
					if (autoplay) {

						Intent playIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						setStatusText(CacheState.PLAYING);

						if (file != null && audioCacheService != null) {
							Playlist currentPlaylist = playlist;
							if (currentPlaylist != null) {

								// -1 means no live position; if this episode is loaded in the
								// service, its position is stored together with the new status,
								// otherwise only the status changes.
								int bufferPercent = -1;
								if (isCurrentTrackPlaying()) {
									bufferPercent = audioService.getPosition();
								}

								if (bufferPercent != -1) {
									audioCacheService.setPercentAndStatus(file, bufferPercent, CacheState.PLAYING);
								}
								else {
									audioCacheService.setStatus(file, CacheState.PLAYING);
								}
							}
						}

						// This PLAY intent carries no SEEK_TO extra, unlike the ones built in
						// playCurrent.
						playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
						startPlayback(playIntent);
					}
					else {

						setStatusText(CacheState.DOWNLOADED);

						if (file != null && audioCacheService != null) {
							Playlist currentPlaylist = playlist;
							if (currentPlaylist != null) {

								int bufferPercent = -1;
								if (isCurrentTrackPlaying()) {
									bufferPercent = audioService.getPosition();
								}

								if (bufferPercent != -1) {
									audioCacheService.setPercentAndStatus(file, bufferPercent, CacheState.DOWNLOADED);
								}
								else {
									audioCacheService.setStatus(file, CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {

				String file = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {

					// The deleted message stays for 4500 ms, then the status returns to playing or
					// paused from the service, or to the cache's status, and the menu is updated.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {

						handler.postDelayed(new Runnable()
						{

							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheState.PAUSED);
									}
									else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
										}
									}
								}
								else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								}

								updateCacheMenuItems();
							}
						}, 4500L);
					}

					Toast.makeText(Podcast26247_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {

				String file = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {

					// The status line shows CANCELLED, and the download items are updated for the
					// new status.
					setStatusText(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {

				String file = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {

					// A non-empty error text from the service is shown through the error_message
					// format; otherwise the generic ERROR label is shown.
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {

						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheState.ERROR);
					}

					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {

					// The STATUS extra must name a CacheState constant; valueOf throws for any
					// other name, and a missing extra is ignored.
					String statusName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATUS");
					if (statusName != null) {

						CacheState status = CacheState.valueOf(statusName);
						setStatusText(status);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

					long byteCount = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.TOTAL_BYTES", 0L);

					// With a known total, the status shows bytes of total and the bar shows
					// progress, staying visible until progress reaches max. Without a total, only
					// the byte count is shown.
					if (totalBytes > 0) {

						setStatusMessage(TimeFormatter.formatProgress(context, byteCount, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Byte counts are long while ProgressBar takes int values, so both counts
						// go through the same toProgress conversion to stay in proportion.
						int progress = TimeFormatter.toProgress(byteCount);
						int max = TimeFormatter.toProgress(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else {

						setStatusMessage(TimeFormatter.formatSize(context, byteCount, context.getString(R.string.downloading_x_bytesize)));
					}

					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

					setStatusText(CacheState.CANCELLED);
					// A cancelled or failed download hides the progress bar so a stale one is not
					// left on screen.
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {

						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheState.ERROR);
					}

					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	// Toggles the visibility of the current time on each tick.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run() {

			if (currentTimeView != null) {

				// blinkVisible starts false, so the first tick hides the time and the next one
				// shows it again.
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

	private boolean blinkVisible;
	/**
	 * Last swatch color given to the controls bar and episode header backgrounds.
	 */
	private int toolbarColor;

	/**
	 * Context menu item ids, used by addMenuItem when building the menu and by
	 * onContextItemSelected when handling it; each must differ from the others.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;

	private static final int MENU_DOWNLOAD = 12;

	private static final int MENU_CANCEL_DOWNLOAD = 13;

	private static final int MENU_STREAM = 14;

	private static final int MENU_PLAY = 15;

	private static final int MENU_PAUSE = 16;

	private static final int MENU_STOP = 17;

	private static final int MENU_REWIND = 18;

	private static final int MENU_DELETE = 19;
}
