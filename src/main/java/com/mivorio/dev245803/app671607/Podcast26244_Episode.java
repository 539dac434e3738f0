/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete it. onStart loads the playlist, binds to the audio playback service
 * and the audio cache service, and registers three broadcast receivers. onStop saves the cache
 * file, unbinds both services, unregisters the receivers and clears the service fields. Play and
 * download requests go out as intents or direct service calls, and the screen mostly updates from
 * the broadcasts that come back. Each receiver compares the broadcast's file with the current
 * track's path before touching the status text, seek bar, play/pause buttons or menu items.
 * trackIndex picks the episode, and most helpers reach it through getCurrentFile, so showTrack
 * must set it before any status or menu refresh.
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

import com.mivorio.dev245803.app671607.CacheItem.CacheState;

import java.util.Date;

public class Podcast26244_Episode extends MivorioActivity {
	/**
	 * Static, so it is shared by every instance. While false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items, and onCreateContextMenu offers no download entries.
	 */
	private static boolean downloadsEnabled = false;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Background colour from the toolbar swatch, applied to the music controls bar and the episode
	 * header in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play and pause icons and colour for the time, status, track and date texts;
	 * setThemeColor replaces it.
	 */
	private int themeColor = -536870913;
	
	/**
	 * -1 means not yet looked up; onCreate resolves it through ActivityIdLookup from the podcast's
	 * class name.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen; -1 means none. showTrack sets it only after
	 * the playlist returns an item for the index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * Mode used by the play button and the Play context entry; onStart reloads it from
	 * PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * Created with the activity on the main thread, so the delayed status reset posted after a
	 * DELETED broadcast runs there and may touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Looks the seek bar up once and caches it in the field; returns null when the layout lacks
	 * it. Callers check the result and then use the seekBar field directly, which this call has
	 * filled in.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers what the cache knows about the file and falls back only when the cache is unbound or
	 * reports NONE. For example, while a download is in progress the status shows DOWNLOADING even
	 * though the player reports Playing; for a file the cache has never seen it shows the
	 * fallback, such as PLAYING.
	 */
	private CacheState getCacheStateOr(String file, CacheState fallbackState) {
		CacheState cacheState = audioCache != null ? audioCache.getStatus(file) : CacheState.NONE;
		return cacheState != CacheState.NONE ? cacheState : fallbackState;
	}

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Parent class names come from a string array resource rather than being hard-coded.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	/**
	 * A value of -1 means resolve the colour from the toolbar_theme theme attribute; if that
	 * attribute is absent (0) the previous themeColor is kept. The result then tints both play and
	 * pause icons with SRC_IN and colours five text views, each of which may be missing from the
	 * layout and is then skipped.
	 */
	private void setThemeColor(final int themeColor) {
		if (themeColor == -1) {
			final int titleThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (titleThemeAttr != 0) {
				this.themeColor = ThemeUtils.toColor(ThemeUtils.resolveTypedValue(this, titleThemeAttr));
			}
		}
		else {
			this.themeColor = themeColor;
		}
		final ImageView play = (ImageView)findViewById(R.id.play);
    	if (play != null) {
    		play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    	}
    	final ImageView pause = (ImageView)findViewById(R.id.pause);
    	if (pause != null) {
    		pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    	}
		final TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
    	if (timeCurrentText != null) {
    		timeCurrentText.setTextColor(this.themeColor);
    	}
		final TextView statusText = (TextView)findViewById(R.id.status_text);
    	if (statusText != null) {
    		statusText.setTextColor(this.themeColor);
    	}
		final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    	if (totalTimeText != null) {
    		totalTimeText.setTextColor(this.themeColor);
    	}
		final TextView trackText = (TextView)findViewById(R.id.track_text);
    	if (trackText != null) {
    		trackText.setTextColor(this.themeColor);
    	}
		final TextView dateText = (TextView)findViewById(R.id.date_text);
    	if (dateText != null) {
    		dateText.setTextColor(this.themeColor);
    	}
	}

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
    }

	/**
	 * Installed on the buttons container by updatePlayPauseButtons while playing, and on the pause
	 * button in onCreate.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Reads playerMode at click time, so a preference change picked up in onStart applies
			// to the next tap.
			startPlayback(playerMode);
		}
	}

	/**
	 * Single instances so updatePlayPauseButtons can swap the container's listener on every state
	 * change without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * startService always hands the intent to the service. Binding is requested only once;
	 * serviceBindRequested is set before the callback arrives so onStop also unbinds a bind still
	 * pending. When already bound, onServiceConnected will not fire again, so the seek bar is
	 * refreshed here instead.
	 */
	private void startAndBind(Intent startIntent) {
		startService(startIntent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Skips an id already present in the menu, so a second call with the same id, or an id the
	 * superclass added, never produces a duplicate entry. Items go into group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int resourceId) {
		MenuItem existingItem = menu.findItem(menuItemId);
		if (existingItem == null) {
			menu.add(0, menuItemId, 0, resourceId);
		}
	}

	// Starts the current track, either from the cache, by streaming or by downloading it first
	private void startPlayback(PlayerMode mode) {
		// Nothing happens without a playlist or with an index the playlist rejects, for example
		// trackIndex -1 before any showTrack.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// Hands this playlist to the service before sending PLAY so that the TRACK_INDEX extra
		// refers to it; player type 2 matches the type the receiver later checks in STATE_CHANGED
		// broadcasts.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setContinuous(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		// Local files and assets play directly. The seek bar progress, in milliseconds, goes out
		// as SEEK_TO so playback resumes where the bar stands, and is also stored in the cache
		// under the item path.
		if (item.isLocalFile() || item.isAsset()) {
			Intent startIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
			startIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			startIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", seekPosition);
			if (audioCache != null) {
				audioCache.setPercent(item.path, seekPosition);
			}
			// Status is set before the service confirms; the next STATE_CHANGED broadcast
			// overwrites it.
			updateStatus(CacheState.PLAYING);
			startAndBind(startIntent);
		}
		else if (!item.isLiveStream() && item.isRemote()) {
			// The cache is unbound before cacheConnection connects and after onStop, so only a
			// toast is shown.
			if (audioCache == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
			else if (audioCache.hasFile(item.path)) {
				Intent startIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				startIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				startIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", seekPosition);
				audioCache.setPercent(item.path, seekPosition);
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().path) && audioService.isStreaming()) {
					updateStatus(CacheState.STREAMING);
				}
				else {
					updateStatus(CacheState.PLAYING);
				}
				startAndBind(startIntent);
			}
			else if (mode == PlayerMode.STREAM) {
				Intent startIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				startIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				startIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", seekPosition);
				audioCache.setPercent(item.path, seekPosition);
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().path) && audioService.isPlayingFromFile()) {
					updateStatus(CacheState.PLAYING);
				}
				else {
					updateStatus(CacheState.STREAMING);
				}
				startAndBind(startIntent);
			}
			else if (isDownloadable(item.path)) {
				String file = item.path;
				// An empty path means no file, so nothing is attempted.
				if (file != null && file.length() > 0) {
					if (StorageUtils.isExternalStorageAvailable()) {
						// Stores the current seek position first. The arguments match those of the
						// Download and play context entry, and a false result means the cache
						// refused to start the download.
						audioCache.setPercent(item.path, getSeekPosition());
						if (!audioCache.download(file, false, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Reacts to playback service broadcasts. State changes are applied only when they belong to
	 * this player type and this track; the others reset the view to an idle look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app671607.extra.CURRENT_ITEM");
				// The broadcast counts as this screen's only when it has player type 2, the
				// playlist's current index equals trackIndex and the broadcast item matches the
				// playlist's current item. Otherwise another track or player has taken over, so
				// progress is reset and the play button shown.
				if (playerType != 2 || playlist == null || currentItem == null ||
					playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
				else {
					// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
					// any other string, including null.
					AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(pbState == AudioService.PlaybackState.Playing);
					if (pbState == AudioService.PlaybackState.Playing) {
						// Playing: updateSeekBar syncs max and position and schedules
						// progressUpdater, and the status shows the cache state when it has one,
						// such as DOWNLOADING.
						updateSeekBar();
						startBlinking();
						updateStatus(getCacheStateOr(getCurrentFile(), CacheState.PLAYING));
					}
					else if (pbState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						updateStatus(CacheState.PAUSED);
					}
					else if (pbState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						updateStatus(getCacheStateOr(getCurrentFile(), CacheState.STOPPED));
					}
					else if (pbState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								boolean hasFileLocally= audioCache != null && audioCache.hasFile(item.path);
								if (!hasFileLocally) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					// The goto item is refreshed only when playback actually runs, since only then
					// can the playlist's current index have moved away from this track.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				}
			}
			else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for other files are ignored. For this file the seek bar and
				// time text follow, and the position is written to the cache so reopening the
				// episode restores it.
				String file = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
					 	seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCache != null) {
						audioCache.setPercent(file, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only when it is playing this same playlist;
				// a broadcast for the track already shown does nothing.
				int newIndex = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex && isCurrentPlaylist()) {
					showTrack(newIndex);
				}
			}
			else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					updateStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors reported by the file downloader, but only
	 * for the path of the episode on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.TOTAL_BYTES", 0);
						// With a known size the text reads "x of y" and the progress bar is shown;
						// TimeFormatter.toProgressValue converts both byte counts to ints for the
						// bar, which hides itself once progress reaches max. With an unknown size
						// (0) only the byte count is shown and the bar is not touched.
						if (totalBytes > 0) {
							setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							int progress = TimeFormatter.toProgressValue(progressBytes);
							int max = TimeFormatter.toProgressValue(totalBytes);
							// Looked up lazily and reused by the cancel and error branches as
							// well.
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						}
						else {
							setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						// Called on every progress broadcast, but updateMenuItems invalidates the
						// options menu only when a visibility actually changes.
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateStatus(CacheState.CANCELLED);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String message = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusText(context.getString(R.string.error_message, message));
						}
						else {
							updateStatus(CacheState.ERROR);
						}
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts for this podcast's cache file and for the episode on
	 * screen, keeping the status text, progress bar and menu items in step with the cache.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
				// Only the load of this podcast's cache file, which cacheConnection requests,
				// refreshes the menu; loads of other cache files are ignored.
				if (fileName != null && fileName.equals("Podcast26244_cache.dat")) {
					updateMenuItems();	
				}
			}
			else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateMenuItems();
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
						if (autoplay) {
							Intent startIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							updateStatus(CacheState.PLAYING);
							if (fromUri != null && audioCache != null && playlist != null) {
								// -1 marks a service not on this track, so the position is left
								// unchanged in the cache.
								int pos = isPlayingCurrent() ? audioService.getPosition() : -1;
								if (pos != -1) {
									// Saves position and status together; the else branch changes
									// only the status and keeps the stored position.
									audioCache.setPercentAndStatus(fromUri, pos, CacheState.PLAYING);
								}
								else {
									audioCache.setStatus(fromUri, CacheState.PLAYING);
								}
							}
							// This PLAY intent carries no SEEK_TO extra, unlike the ones built in
							// startPlayback.
							startIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
							startAndBind(startIntent);
						}
						else {
							// Without autoplay the file is marked DOWNLOADED, with the same
							// position rule as the autoplay branch.
							updateStatus(CacheState.DOWNLOADED);
							if (fromUri != null && audioCache != null && playlist != null) {
								int pos = isPlayingCurrent() ? audioService.getPosition() : -1;
								if (pos != -1) {
									audioCache.setPercentAndStatus(fromUri, pos, CacheState.DOWNLOADED);
								}
								else {
									audioCache.setStatus(fromUri, CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows a "deleted" status, then after 4.5 s replaces it with one worked out from
				// the service and the cache.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							// Reset status after a delay
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Order of precedence: the service playing, then the service
									// paused, then the cache's status for the file; when unbound,
									// the cache alone decides.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatus(CacheState.PLAYING);
										}
										else if (audioService.isPaused()) {
											updateStatus(CacheState.PAUSED);
										}
										else if (audioCache != null) {
											updateStatus(audioCache.getStatus(getCurrentFile()));
										}
									}
									else if (audioCache != null) {
										updateStatus(audioCache.getStatus(getCurrentFile()));
									}
									updateMenuItems();
								}
							}, 4500); // 4.5 sec delay
						}
						// The toast is shown at once, independent of the delayed status reset.
						Toast toast = Toast.makeText(Podcast26244_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateStatus(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
				// Same rule as the downloader error: the message if there is one, else the generic
				// ERROR status.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String message = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusText(context.getString(R.string.error_message, message));
						}
						else {
							updateStatus(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The STATUS extra must name a CacheState constant, since CacheState.valueOf
				// throws for any other string; a missing extra is ignored.
				String file = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentFile())) {
						String state = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATUS");
						if (state != null) {
							CacheState cs = CacheState.valueOf(state);
							updateStatus(cs);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * The three receivers are non-null only between registration in onStart and unregistration in
	 * onStop, which is how onStart avoids registering them twice.
	 */
	private FileDownloaderReceiver 	downloaderReceiver;
	private AudioServiceReceiver 	audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set by audioConnection when it connects; cleared on disconnect and in onStop. Every use
	 * checks for null.
	 */
	private AudioService 			audioService;
	/**
	 * Set by cacheConnection when it connects; cleared on disconnect and in onStop. Many methods
	 * treat a null value as "no cache information".
	 */
	private AudioCacheService 		audioCache;
	/**
	 * Comes from Podcast26244_PlaylistManager or is adopted from the service when it already plays
	 * this podcast.
	 */
	private Playlist 				playlist;

	/**
	 * Captured in onCreateOptionsMenu and null before the menu exists, so every update checks them
	 * first.
	 */
	private MenuItem 				deleteItem;
	private MenuItem 				cancelDownloadItem;
	private MenuItem 				downloadItem;
	private MenuItem 				gotoTrackItem;

	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called. onStop unbinds when either is true and then resets both, and
	 * the cache pair follows the same rule.
	 */
	private boolean 				serviceBound;
	private boolean 				serviceBindRequested;
	private boolean					cacheBound;
	private boolean 				cacheBindRequested;

	/**
	 * View references looked up lazily; onStop clears statusText and seekBar so the next start
	 * looks them up again.
	 */
	private TextView 				totalTimeText;
	private TextView 				currentTimeText;
	private TextView 				statusText;
	private SeekBar 				seekBar;
	private ProgressBar 			downloadProgress;
	private ImageButton 			pauseButton;
	private ImageButton 			playButton;
	private View 					buttonsView;

	/**
	 * STOPPED and READY show no text at all; every other state shows its display text.
	 */
	private void updateStatus(CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(cacheState.getDisplayText(this));
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and the buttons container gets the listener for
	 * the opposite action. For example, with playing true pause is visible and a tap on the
	 * container pauses.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = (View)findViewById(R.id.buttons);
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

	/**
	 * False while the cache is unbound. Otherwise it is true for every state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR, PAUSED and STREAMING all
	 * allow a download.
	 */
	private boolean isDownloadable(String file) {
		boolean downloadable = false;
		if (audioCache != null) {
			CacheState state = audioCache.getStatus(file);
			if (state != CacheState.QUEUED &&
				state != CacheState.DOWNLOADING &&
				state != CacheState.DOWNLOADED &&
				state != CacheState.PLAYING) {
				downloadable = true;
			}
		}
		return downloadable;
	}

	/**
	 * Renders the item at the given index and makes it current. An index the playlist rejects
	 * returns before trackIndex changes, so the episode on screen stays.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		this.trackIndex = trackIndex;
		final String title = item.title;
		final String description = item.description;
		String date = "";
		// A parsable date is shown as a relative span at minute resolution with abbreviated units;
		// an unparsable one is shown as the raw string; no date hides the date view.
		if (item.date != null && item.date.length() > 0) {
			Date parsedDate = DateParser.parse(item.date);
			Date now = new Date();
			if (parsedDate != null) {
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				date = item.date;
			}
		}
		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		textView = (TextView)findViewById(R.id.track_text);
		// The position is shown 1-based: trackIndex 0 in a playlist of 12 gives the x_of_y string
		// with 1 and 12.
		if (this.trackIndex != -1 && playlist != null) {
			String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null) {
			textView.setVisibility(View.GONE);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (textView != null) {
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null) {
			textView.setVisibility(View.GONE);
		}
		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null) {
			if (description != null) {
				textView.setText(description);
			}
			else {
				textView.setText(getString(R.string.no_description));
			}
		}
		// The artist heading, separator line and artist text are shown or hidden together; a null
		// artist counts as empty.
		textView = (TextView)findViewById(R.id.artist_heading);
		View separator = findViewById(R.id.artist_line);
		String artist = item.artist != null ? item.artist : "";
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (textView != null) {
				textView.setVisibility(View.VISIBLE);
			}
			if (separator != null) {
				separator.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
			if (separator != null) {
				separator.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		// Restores the cache status and the saved position for this path before the service state
		// below can override them.
		updateCacheStatus(item.path);
		updateCachedProgress(item.path);
		// Duration in seconds becomes the seek bar max in milliseconds: 1800 s gives 1,800,000,
		// matching the millisecond positions the service reports. Without a duration the previous
		// max stays.
		if (item.durationSeconds > 0) {
			String durationStr = TimeFormatter.formatSeconds(item.durationSeconds);
			setTotalTime(durationStr);
			if (getSeekBar() != null) {
				seekBar.setMax(item.durationSeconds * 1000);
			}
		}
		updateGotoMenuItem();
		updateMenuItems();
		// If the service is on another track the play button is shown; otherwise the screen
		// mirrors the service state with the same rules as the STATE_CHANGED handler.
		if (audioService != null && !isPlayingCurrent()) {
			updatePlayPauseButtons(false);
		} else if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				updateStatus(getCacheStateOr(getCurrentFile(), CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				updateStatus(CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				updateStatus(getCacheStateOr(getCurrentFile(), CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(this.trackIndex);
					if (currentItem != null && currentItem.isRemote()) {
						boolean hasFileLocally = audioCache != null && audioCache.hasFile(currentItem.path);
						if (!hasFileLocally) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder("Podcast");
		sb.append(" (");
		sb.append(ActivityIdLookup.getNameFor(this, podcastId));
		sb.append(")");
	}

	/**
	 * True when the service holds this same playlist, whatever track it is on.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Treats QUEUED and DOWNLOADING alike as pending; false while the cache is unbound.
	 */
	private boolean isQueued(String file) {
		boolean queued = false;
		if (audioCache != null) {
			CacheState state = audioCache.getStatus(file);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				queued = true;
			}
		}
		return queued;
	}

	/**
	 * True when the service holds this playlist with trackIndex loaded; it does not check whether
	 * audio is actually running.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.playingIndex == trackIndex;
	}

	/**
	 * Null and empty paths never match, so the "" that getCurrentFile returns without a track
	 * matches nothing.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * Acts only when the service has this track loaded. The cache is marked PAUSED before the
	 * PAUSE intent goes out, so the stored status is already right when the broadcasts arrive.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.playingIndex == trackIndex) {
			if (audioCache != null) {
				audioCache.setStatus(getCurrentFile(), CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev245803.app671607.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	private void setStatusText(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Seek bar progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void updateCacheStatus(String file) {
		if (audioCache != null) {
			CacheState state = audioCache.getStatus(file);
			updateStatus(state);
		}
	}

	/**
	 * Returns "" when there is no playlist or the index yields no item; receivers compare
	 * broadcast paths against this value.
	 */
	private String getCurrentFile() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.path : "";
	}

	/**
	 * A saved position of 0 puts the seek bar back at the start.
	 */
	private void updateCachedProgress(String file) {
		// While the cache is unbound the seek bar and time text are left as they are.
		if (audioCache != null) {
			int pos = audioCache.getPercent(file);
			if (pos > 0 && getSeekBar() != null) {
				// There's saved progress for this file, so restore progress
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * The goto item shows only when the service plays this playlist but its current index differs
	 * from the shown track. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean currentVisible = gotoTrackItem.isVisible();
			boolean newVisible = audioService != null &&
									trackIndex != -1 &&
									isCurrentPlaylist() &&
									(playlist == null || playlist.getCurrentIndex() != trackIndex);
			if (currentVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Here "remote" means a remote item with no cached copy. Download shows when such a file is
	 * downloadable, cancel only while it is DOWNLOADING, and delete when a remote item is cached.
	 * Without cache or playlist all three are hidden. Invalidation re-runs onPrepareOptionsMenu,
	 * which applies downloadsEnabled on top.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (audioCache != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = item != null && item.isRemote() && !audioCache.hasFile(file);

			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean newVisible = isRemote && isDownloadable(file);
				if (currentVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean newVisible = isRemote && (audioCache != null && audioCache.getStatus(file) == CacheState.DOWNLOADING);
				if (currentVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isRemote() && audioCache.hasFile(getCurrentFile());
				if (currentVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
		}
		else {
			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean newVisible = false;
				if (currentVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean newVisible = false;
				if (currentVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean newVisible = false;
				if (currentVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Puts the bar at 0 and the time text at "0:00" without touching the position stored in the
	 * cache.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The binder holds a reference that may already be empty; in that case nothing is marked
	 * bound. With a local playlist, an empty service playlist receives ours. A different playlist
	 * is replaced only when the service is not preparing, playing or paused, so other playback is
	 * not cut off. An equal playlist is adopted, so both sides share one object and its current
	 * index.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
	        audioService = (AudioService)binder.serviceReference.get();
	        if (audioService != null) {
		        serviceBound = true;
		        updateSeekBar();
		        if (playlist != null) {
		        	Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (!playlist.isSameAs(audioServicePlaylist)) {
						// We've got a different playlist
						if (audioServicePlaylist.state != AudioService.PlaybackState.Preparing &&
							audioServicePlaylist.state != AudioService.PlaybackState.Playing &&
							audioServicePlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else {
						playlist = audioServicePlaylist;
					}
					supportInvalidateOptionsMenu();
					// If this track is the current one and playback is paused, then stop blinking
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.currentState == AudioService.PlaybackState.Paused) {
							AudioItem currentAudioServiceItem = audioService.getCurrentItem();
							AudioItem currentPlaylistItem = playlist.getCurrentItem();
							if (currentPlaylistItem != null && currentPlaylistItem.isSameAs(currentAudioServiceItem)) {
								stopBlinking();
							}
						}
					}
		        }
		        else {
		        	// Without a local playlist, the service's playlist is adopted only when its
		        	// player type is 2 and its class name equals this class's name or contains its
		        	// classNameKey; its current track is then shown.
		        	Playlist audioServicePlaylist = audioService.getPlaylist();
		        	if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
		        		if (audioService.getPlayerType() == 2) {
		        			String className = getClass().getName();
		        			if (className.equals(audioServicePlaylist.className) ||
		        				className.contains(audioServicePlaylist.classNameKey)) {
		        				playlist = audioServicePlaylist;
		        				showTrack(playlist.getCurrentIndex());
		        			}
		        		}
		        	}
		        }
	        }
	    }

	    // Only the playback fields are cleared; bind flags requested in onStart stay set until
	    // onStop.
	    public void onServiceDisconnected(ComponentName name) {
	        serviceBound = false;
			audioService = null;
	    }
	};

	/**
	 * Asks the cache to load this podcast's cache file; its LOADED broadcast later refreshes the
	 * menu. Then it shows the cached status, and restores the saved position only when the service
	 * is not on this track, since a live position from the service takes precedence.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
	        audioCache = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			if (audioCache != null) {
				audioCache.requestFile("Podcast26244_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.path);
						boolean playingSameFile = false;
						if (audioService != null) {
							playingSameFile = playlist.isSameAs(audioService.getPlaylist()) && audioService.playingIndex == trackIndex;
						}
						if (!playingSameFile) {
							updateCachedProgress(item.path);
						}
					}
					updateMenuItems();
				}
			}
	    }

	    public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCache = null;
	    }
	};

	/**
	 * Flipped on every timer tick; the runnable shows the current time on one tick and hides it on
	 * the next. Nothing happens while currentTimeText has not been looked up.
	 */
	private boolean blinkVisible;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
			public void run() {
				if (currentTimeText != null) {
					if (blinkVisible) {
						currentTimeText.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeText.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});

	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Needs currentTimeText to have been looked up already, otherwise nothing starts; the text is
	 * forced visible so each blink cycle begins from a shown state.
	 */
	private void startBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Always looks the view up again, since onStop clears the field. With the service prepared on
	 * this track, max, position and total time come from the service, and progressUpdater is
	 * scheduled 1 s later while playing. Otherwise the position saved in the cache is shown.
	 * Nothing happens while the service is unbound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean samePlayingIndex = samePlaylist && audioService.playingIndex == trackIndex;

			if (audioService.isPrepared() && samePlayingIndex) {
				// Initialize the seekbar
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					String durationStr = TimeFormatter.formatMillis(duration);
					setTotalTime(durationStr);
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
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCache != null && item != null) {
					int pos = audioCache.getPercent(item.path);
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// A drag seeks the service only when it is on this track. Either way the time text and
			// the cache position follow, so getSeekPosition passes the dragged point on the next
			// play.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// If user is moving slider, set audio service position and 
					// update the current position text
					if (fromUser) {
						if (audioService != null) {
							boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
							boolean samePlayingIndex = samePlaylist && audioService.playingIndex == trackIndex;
							if (samePlaylist && samePlayingIndex) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (audioCache != null) {
								audioCache.setPercent(getCurrentFile(), progress);
							}
						}
					}
				}

				@Override
					public void onStartTrackingTouch(SeekBar arg0) {
				}

				@Override
					public void onStopTrackingTouch(SeekBar arg0) {
				}				
			});
			// The pause button shows only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && samePlayingIndex);
		}
	}

	/**
	 * Runs on the seek bar's message queue and reposts itself every 1000 ms while the service
	 * plays. When playback pauses or stops the chain ends, and updateSeekBar starts it again. A
	 * service on another track keeps the chain alive without moving this bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
	    	if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				boolean samePlayingIndex = samePlaylist && audioService.playingIndex == trackIndex;
				if (samePlaylist && samePlayingIndex) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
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
	};

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Stored for later visibility updates; any of them is null when the inflated menu lacks
		// that id.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing on, the share item is always shown in the toolbar; with it off the item is
		// removed from the menu.
		if (shareEnabled) {
			final MenuItem shareMenuItem = (MenuItem)menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	/**
	 * Builds the long-press menu for the play, pause and buttons views. Ids 11 to 19 are handled
	 * in onContextItemSelected. Without cache or playlist only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
	{
		super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
		if (contextmenu == null) {
			return;
		}
		contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCache == null || playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		boolean isRemote = item != null && item.isRemote() && !audioCache.hasFile(getCurrentFile());
		// Local or cached file: Play unless this track is playing, Pause while it plays, Stop
		// while it plays or is paused.
		if (!isRemote) {
			// Local or already cached file
			if (audioService != null) {
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(contextmenu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(contextmenu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextmenu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(contextmenu, 15, R.string.audio_context_menu_play);
				}
			}
		}
		else {
			// Remote file that is not in the cache
			if (downloadsEnabled && isDownloadable(getCurrentFile())) {
				addMenuItem(contextmenu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(contextmenu, 12, R.string.audio_context_menu_download);
			}
			if (isQueued(getCurrentFile())) {
				addMenuItem(contextmenu, 13, R.string.audio_context_menu_cancel_download);
			}
			boolean stream = false;
			String file = getCurrentFile();
			if (audioCache != null) {
				CacheState state = audioCache.getStatus(file);
				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused.
				stream = (state != CacheState.STREAMING &&
						  state != CacheState.DOWNLOADING &&
						  state != CacheState.DOWNLOADED &&
						  state != CacheState.PLAYING &&
						  state != CacheState.PAUSED);
			}
			if (stream) {
				addMenuItem(contextmenu, 14, R.string.audio_context_menu_stream);
			}
			if (isPlayingCurrent() && audioService.isPlaying()) {
				addMenuItem(contextmenu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(contextmenu, 17, R.string.audio_context_menu_stop);
			}
		}
		// Rewind appears only when the bar has moved past 0; Delete appears whenever a cached copy
		// exists, local or remote.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(contextmenu, 18, R.string.audio_context_menu_rewind);
		}
		boolean canDelete = audioCache.hasFile(getCurrentFile());
		if (canDelete) {
			addMenuItem(contextmenu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// The goto item shows only when the service holds this playlist with a valid current index
		// that differs from the shown track.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null &&
				playlist.isSameAs(audioService.getPlaylist())) {
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(currentIndex != -1 && currentIndex != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		// Download-related items depend on downloadsEnabled as well as the cache; unlike
		// updateMenuItems, cancel here also shows for QUEUED files.
		if (downloadsEnabled && audioCache != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = item != null && item.isRemote() && !audioCache.hasFile(file);
			if (downloadItem != null) {
				downloadItem.setVisible(isRemote && isDownloadable(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemote && isQueued(file));
			}
			if (deleteItem != null) {
				boolean canDelete = item != null && item.isRemote() && audioCache.hasFile(getCurrentFile());
				deleteItem.setVisible(canDelete);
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
		return super.onPrepareOptionsMenu(menu);
     }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			// Stop and rewind act only when the service holds this playlist.
			case R.id.stop:
				if (isCurrentPlaylist()) {
					startService(new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;

			// Rewind resets the stored position of the playlist's current item, which is the one
			// playing, and moves the bar only if that item is the one shown.
			case R.id.rewind:
				if (isCurrentPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							audioCache.setPercent(item2.path, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			// A current index of -1 means the playlist has no current track, so only a toast is
			// shown.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					}
					else {
						Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				return true;

			// Uses the bound cache directly; otherwise a DOWNLOAD intent with AUTOPLAY false
			// reaches the cache service by starting it.
			case R.id.download:
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false, false);
				}
				else {
					// No reference to the file cache so send a DOWNLOAD intent
					Intent startIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
					startIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
					startService(startIntent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				return true;

			// Share text is "title (artist, album, date) path" with absent parts skipped. For
			// example, title "Ep 5", artist "Host", no album and a parsable date give "Ep 5 (Host,
			// <short date>) <path>". Without a playlist the activity title is used; with a
			// playlist but no item the text stays empty.
			case R.id.share:
				String url = "";
				String activityTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						String title = item2.title;
						String artist = item2.artist;
						String album = item2.album;
						String date = item2.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += (", " + album);
								}
								if (hasDate) {
									// Unparsable dates are dropped from the share text rather than
									// shown raw.
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										title += (", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							}
							else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										title += (", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							}
							else if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						title += item2.path;
						url = title;
					}
				}
				else {
					url = activityTitle;
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, url));
				startActivity(sharingIntent);
				return true;

			// Direct delete when bound; otherwise a DELETE intent reaches the cache service.
			// Either way the DELETED broadcast drives the screen update.
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteFile(getCurrentFile());
				}
				else {
					Intent startIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
					startService(startIntent);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Download and play differs from Download only in its autoplay flag, both in the
			// direct call and in the AUTOPLAY extra.
			case 11: // Download and play
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false, true);
				}
				else {
					Intent startIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
					startIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
					startService(startIntent);
				}
				return true;

			case 12: // Download
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false, false);
				}
				else {
					Intent startIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
					startIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
					startService(startIntent);
				}
				return true;

			case 13: // Cancel download
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				return true;

			// Stream always uses stream mode, whatever the preferred player mode.
			case 14: // Stream
				startPlayback(PlayerMode.STREAM);
				return true;

			case 15: // Play
				startPlayback(playerMode);
				return true;

			case 16: // Pause
				// Pause is ignored unless the service has this track loaded.
				if (isPlayingCurrent()) {
					pausePlayback();
				}
				return true;

			case 17: // Stop
				if (isCurrentPlaylist()) {
					startService(new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;

			// Same rewind rule as the options menu: the stored position of the playlist's current
			// item is reset, and the bar moves only when that item is on screen.
			case 18: // Rewind
				if (isCurrentPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem item1 = playlist.getCurrentItem();
						if (item1 != null) {
							audioCache.setPercent(item1.path, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case 19: // Delete
				if (audioCache != null) {
					audioCache.deleteFile(getCurrentFile());
				}
				else {
					Intent startIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
					startService(startIntent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int themeColor) {
		// A background of -1 means the swatch has no colour, so backgrounds stay as they are; the
		// theme colour is always forwarded, where -1 means resolve it from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
			}
		}
		setThemeColor(themeColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast26244_activity_title);

		// The play, pause and buttons views are registered for the long-press menu built in
		// onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = (View)findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (podcastId == -1) {
			podcastId = ActivityIdLookup.getIdFor(this, "com.mivorio.dev245803.app671607.Podcast26244");
		}
		if (savedInstanceState != null) {
			// Restores the index saved in onSaveInstanceState; Bundle.getInt yields 0 when the key
			// is absent.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// Only with a playlist and no restored track does the launch intent's TRACK_INDEX pick the
		// episode.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26244_PlaylistManager.getPlaylist();
				showTrack(newIndex);
			}
		}
		// Attaches the ad view to the content layout.
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Resolves the colour from the toolbar_theme attribute before any toolbar swatch arrives.
        setThemeColor(-1);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// setIntent lets onStart's later getIntent see the new TRACK_INDEX. The current playlist
		// is kept when the manager returns none, and -1 leaves the shown episode unchanged.
		if (intent == null) {
			return;
		}
		setIntent(intent);
		Playlist pl = Podcast26244_PlaylistManager.getPlaylist();
		if (pl != null) {
			playlist = pl;
		}
		int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (newIndex != -1) {
			showTrack(newIndex);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate as the track to show after recreation.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A playlist already set, for example one adopted from the service, is kept; only a
		// missing one is fetched from the manager.
		if (playlist == null) {
			playlist = Podcast26244_PlaylistManager.getPlaylist();
			playlist = Podcast26244_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			// A track already chosen is redrawn; otherwise the intent's TRACK_INDEX picks one, and
			// -1 shows nothing.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newIndex != -1) {
						showTrack(newIndex);
					}
				}
			}
		}
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// Both services are bound on every start because onStop unbinds them; the START intents
		// only bind, creating each service while bound.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter intentFilter;
		// Receivers are registered afresh on each start because onStop unregisters them; the null
		// checks prevent a second registration.
		if (audioReceiver == null) {
			// Register an intent filter to get notified of audio service changes
			intentFilter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (downloaderReceiver == null) {
			// Register an intent filter to get notified of download progress and results
			intentFilter = new IntentFilter("com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}
		// Seek bar and buttons reflect the service only once it is bound; before that this call
		// changes nothing.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved on every stop: directly when bound, otherwise through a SAVE_CACHE
		// intent carrying the file name.
		if (audioCache != null) {
			audioCache.saveCache("Podcast26244_cache.dat");
		}
		else {
			Intent startIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			startIntent.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", "Podcast26244_cache.dat");
			startService(startIntent);
		}
		// A bind that is still pending also counts, so a request made in onStart is always
		// released here.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCache = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared so the next onStart looks the views up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onPause() {
        super.onPause();
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
