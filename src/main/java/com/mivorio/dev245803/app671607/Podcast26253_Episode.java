/*
 * Shows one episode of a podcast playlist, with play and pause controls, a seek bar, a status line
 * and download, delete and share actions, and keeps that screen in step with a bound audio
 * playback service and a bound audio cache service. onStart takes the playlist from
 * Podcast26253_PlaylistManager, shows a track, binds both services and registers three broadcast
 * receivers; onStop saves the cache file, unbinds the services and unregisters the receivers. The
 * service connections and receivers feed showTrack, updateSeekBar, setStatus and updateMenuItems,
 * which all read the shared fields playlist, trackIndex, audioService and cacheService. Play,
 * pause, stop, download and delete requests reach the services either by direct calls while bound
 * or as intents sent through startService.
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

public class Podcast26253_Episode extends MivorioActivity {
  // Flag to enable/disable file downloads.
  private static boolean downloadsEnabled = false;
  /**
   * Static, so every instance of this activity shares one helper; isParentReachable is its only
   * user here.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Stays -1 until onCreate looks it up by this activity's package-qualified key, so the lookup
   * runs once per instance.
   */
  int activityId = -1;
  // trackIndex holds the index to the track displayed in this activity (this may
  // be the current track or some other, such as selected list item)
  private int trackIndex = -1;

  /**
   * Set in onStart or onNewIntent from the playlist manager, and may be swapped for the service's
   * own instance in onServiceConnected when the two match; while it is null, showTrack,
   * startPlayback and the menu updates do nothing.
   */
  private Playlist playlist;

  /**
   * The view fields are looked up lazily on first use; onStop clears statusTextView and seekBar so
   * they are found again after a restart, while the others keep their old references.
   */
  private TextView statusTextView;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * Shown by download progress broadcasts and hidden again on completion, cancellation or error;
   * found lazily the first time a receiver needs it.
   */
  private ProgressBar downloadProgress;

  /**
   * These stay null until onCreateOptionsMenu inflates the menu, so updateMenuItems,
   * updateGotoItem and onPrepareOptionsMenu skip any item that is still null.
   */
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * While false, onCreateOptionsMenu removes the share item from the menu altogether.
   */
  private boolean shareEnabled = false;

  // Text color of the controls
  private int textColor = 0xDfffffff;

  // Default mode for starting playback.
  private PlayerMode playerMode = PlayerMode.STREAM;

  // Audio playback variables
  private AudioService audioService;
  /**
   * Each receiver field is non-null exactly while its receiver is registered: onStart creates and
   * registers it only when the field is null, and onStop unregisters it and sets it back to null,
   * so repeated onStart calls never register twice.
   */
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheService cacheService;
  /**
   * A bind counts as requested from the moment bindService is called, before onServiceConnected
   * arrives, so onStart and startAudio do not issue a second bind meanwhile; onStop unbinds when
   * either the requested or the bound flag is set, and then clears both.
   */
  private boolean audioBindRequested;
  private boolean audioBound;
  private boolean cacheBindRequested;
  private boolean cacheBound;
  private AudioCacheServiceReceiver cacheReceiver;

  // Handler for delayed status updates.
  private final Handler handler = new Handler();
  private boolean blinkVisible;
  /**
   * Each tick flips the current-time view between hidden and shown: blinkVisible starts false, so
   * the first tick hides the view and sets the flag, the next one shows it and clears it, and so
   * on. Nothing happens until setCurrentTime has found timeCurrentView.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
   * One instance of each listener is shared by the play button, the pause button and the buttons
   * container; setPlayButtons switches which one the container uses.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Holds the last toolbar swatch colour that was not -1; it is only used to paint the control and
   * header backgrounds.
   */
  private int swatchColor;

  /**
   * Reconciles the activity's playlist with the one the audio service holds once the bind
   * completes, and adopts the service's playlist when the activity has none of its own.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // We've bound to the service, cast the IBinder and get the service instance
      ServiceBinder binder = (ServiceBinder) service;
      // If the binder's reference yields null, nothing is marked bound and the screen keeps its
      // current state.
      audioService = (AudioService) binder.serviceReference.get();
      if (audioService != null) {
        audioBound = true;
        // Runs before the playlist reconciliation, so it compares against the activity's playlist
        // as it was before any swap below.
        updateSeekBar();

        // Restore state of playlist and seekbar
        if (playlist != null) {
          // Already have a playlist, get service's playlist which may represent
          // currently playing playlist in background
          Playlist p = audioService.getPlaylist();
          // Three cases follow. The service has a matching playlist, which is adopted. It is busy
          // with another playlist (preparing, playing or paused), which is left alone. Otherwise
          // the service is idle or empty and is handed this activity's playlist.
          if (p != null && p.size() != 0) {
            // Adopting the service's instance means getCurrentIndex and getCurrentItem on playlist
            // then reflect the service's progress through the list.
            if (playlist.matches(p)) {
              // Service has same playlist, use it as current playlist
              playlist = p;
            } else if (p.playbackState == AudioService.PlaybackState.Preparing
              || p.playbackState == AudioService.PlaybackState.Playing
              || p.playbackState == AudioService.PlaybackState.Paused) {
              // Service has a different playlist playing in the background,
              // leave it alone
            } else {
              // Service's playlist is not active, use the one from the activity
              audioService.setPlaylist(playlist);
              // The same player type value goes on every PLAY intent from this class and is what
              // AudioServiceReceiver and the no-playlist branch below check for.
              audioService.playerType = 2;
            }
          } else {
            // Service had no playlist or playlist didn't have any items,
            // use our own playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          // Invalidating the menu makes onPrepareOptionsMenu run again now that audioService is
          // set, so the go-to-current-track item can appear.
          supportInvalidateOptionsMenu();

          // Update the play state if the current track is paused
          if (audioService != null) {
            // When the displayed track is the playlist's current one, the service is paused and
            // its current item is the same as the playlist's, the time display stops blinking.
            if (playlist.getCurrentIndex() == trackIndex
              && audioService.playbackState == AudioService.PlaybackState.Paused) {
              AudioItem audioItem = playlist.getCurrentItem();
              if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                stopBlink();
              }
            }
          }
        } else {
          // Activity has no playlist, get service playlist
          Playlist p = audioService.getPlaylist();
          // Only a non-empty service playlist started with this class's player type is a
          // candidate.
          if (p != null && p.size() > 0
            && audioService.getPlayerType() == 2) {
            // The playlist counts as this activity's if its stored class name equals this class's
            // full name or if that name contains its stored activity name.
            String act = getClass().getName();
            // Check that the playlist belongs to this activity
            if (act.equals(p.activityClassName) || act.contains(p.activityName)) {
              // Get service playlist, update state of UI
              playlist = p;
              // Shows the service's current track, which also brings status, progress and the play
              // buttons into line with the running playback.
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Called when the service process goes away unexpectedly; the bind-requested flag is left
      // set, so onStop still unbinds.
      audioBound = false;
      audioService = null;
    }
  };

  /**
   * Once bound, requests the shared cache file and restores status, saved progress and menu items
   * for the displayed track.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // We've bound to the service, cast the IBinder and get the service instance
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      if (cacheService != null) {
        // The cache service answers with a LOADED broadcast naming this file, which
        // AudioCacheServiceReceiver turns into a menu refresh.
        cacheService.requestFile("Podcast26253_cache.dat");
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            // Set the status for this audioitem
            refreshStatus(item.uri);

            // If we're not currently playing this track (either have no audioService
            // or a different playlist or a different track), set the progress bar
            // to the cached progress.
            if (audioService != null) {
              // The saved position is restored only when the service is not on this exact track;
              // otherwise the live position shown by updateSeekBar would be overwritten with a
              // stale value.
              boolean current = playlist.matches(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
              if (!current) {
                restoreProgress(item.uri);
              }
            } else {
              restoreProgress(item.uri);
            }
          }
          // Runs only when a playlist exists, so the download, cancel and delete items get their
          // first correct visibility here.
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Clearing cacheService makes later actions fall back to intents sent through startService,
      // and makes canDownload and isDownloading report false.
      cacheBound = false;
      cacheService = null;
    }
  };

  // Create a Runnable to update the seekBar progress
  private Runnable progressUpdater = new Runnable() {
    // Updates the seek bar and time only while the service is on this track, and reposts itself
    // one second later for as long as the service is playing, so a pause or stop ends the chain. A
    // position of 0 or less shows "0:00".
    @Override
    public void run() {
      if (seekBar != null && audioService != null) {
        if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
          boolean current = playlist != null && playlist.matches(audioService.getPlaylist())
            && audioService.currentTrackIndex == trackIndex;
          if (current) {
            int position = audioService.getCurrentPosition();
            if (position > 0) {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.formatMillis(position));
            } else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
          // This check is outside the current-track test, so the chain keeps running while another
          // track plays, even though it then changes nothing on screen.
          if (audioService.isPlaying()) {
            // Run again in one second.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Finds the seek bar the first time it is needed; callers still check for null because the
   * layout may lack it.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Skips an id that is already in the menu, so a menu built up over several branches never gets
   * the same entry twice.
   */
  private static void addMenuItem(ContextMenu menu, int id, int stringId) {
    MenuItem item = menu.findItem(id);
    if (item == null) {
      menu.add(0, id, 0, stringId);
    }
  }

  /**
   * Wires the play and pause controls, restores or picks the track to show, loads the banner ad
   * and applies the theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Podcast26253_activity_title);

    // Registering for a context menu makes a long press on play, pause or the button row open the
    // menu built in onCreateContextMenu.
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

    // Get an activity ID
    if (activityId == -1) {
      // The lookup key is this activity's package-qualified name; showTrack later uses activityId
      // to fetch the activity title.
      activityId = ActivityIdLookup.getActivityIndex(this, "com.mivorio.dev245803.app671607.Podcast26253");
    }

    if (savedInstanceState != null) {
      // Restores the index saved under "Track" by onSaveInstanceState; onStart will then show that
      // track once the playlist is loaded.
      trackIndex = savedInstanceState.getInt("Track");
      // Restore the saved track
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    // If we don't have a selected track, display the track from the intent
    if (playlist != null && trackIndex == -1) {
      final Intent intent = getIntent();
      if (intent != null) {
        // The track comes from the plain "TRACK_INDEX" extra of the starting intent, and -1 when
        // it is absent; showTrack ignores an index that has no item.
        final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast26253_PlaylistManager.getCurrentPlaylist();
        showTrack(intentTrackIndex);
      }
    }

    // Load ad
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // The ad manager fills the content ad layout from the inflated view.
    AdManager.setupBannerAd(this, adLayout);

    // Set volume control stream to this activity
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 tells applyColor to take the text colour from the toolbar theme attribute rather than
    // from a swatch.
    applyColor(-1);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from a string array resource rather than from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability is decided by the shared helper, using the "material" key.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Shows exactly one of the two buttons and points the row's click at the matching action; for
   * example, playing true hides play, shows pause and makes a tap on the row pause playback.
   */
  private void setPlayButtons(boolean playing) {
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

  @Override
  protected void onToolbarSwatchReady(int swatchRgbColor, int swatchTitleTextColor) {
    // -1 means no swatch colour is available, so the backgrounds keep their current colour while
    // the text colour is still applied below.
    if (swatchRgbColor != -1) {
      swatchColor = swatchRgbColor;

      LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlLayout != null) {
        musicControlLayout.setBackgroundColor(swatchColor);
      }

      LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
      if (episodeHeader != null) {
        episodeHeader.setBackgroundColor(swatchColor);
      }
    }
    applyColor(swatchTitleTextColor);
  }

  private void applyColor(int titleTextColor) {
    // With -1 the colour is derived from the toolbar theme; if that attribute does not resolve,
    // the attribute id is 0 and textColor keeps its previous value.
    if (titleTextColor == -1) {
      int attrResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (attrResId != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, attrResId));
      }
    } else {
      textColor = titleTextColor;
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      // SRC_IN keeps each icon's shape but replaces its pixels with textColor, so the icons match
      // the text on the swatch background.
      play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(textColor);
    }
    text = (TextView) findViewById(R.id.status_text);
    if (text != null) {
      text.setTextColor(textColor);
    }
    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(textColor);
    }
    text = (TextView) findViewById(R.id.track_text);
    if (text != null) {
      text.setTextColor(textColor);
    }
    text = (TextView) findViewById(R.id.date_text);
    if (text != null) {
      text.setTextColor(textColor);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores only the displayed index, not the playlist; onCreate reads it back and onStart shows
    // it after reloading the playlist from the manager.
    outState.putInt("Track", trackIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle outState) {
    super.onRestoreInstanceState(outState);
  }

  /**
   * Builds a menu that depends on the track and playback state, and adds entries only while the
   * cache service is bound and a playlist is present. A remote track with no cached copy gets
   * download, cancel, stream, pause and stop entries as its state allows; other tracks get play,
   * pause and stop when the audio service is bound. Rewind appears once the seek bar has moved,
   * and delete appears when the file is cached.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (cacheService != null && playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null && audioItem.isRemote() && !cacheService.hasFile(getCurrentFile())) {
          // Download entries need both the static flag and a cache state that is not queued,
          // downloading, downloaded or playing; streaming is offered only when the state is none
          // of streaming, downloading, downloaded, playing or paused.
          if (downloadsEnabled && canDownload(getCurrentFile())) {
            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, 12, R.string.audio_context_menu_download);
          }
          if (isDownloading(getCurrentFile())) {
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
          }
          // Stream, pause and stop items for remote items
          if (isStreamAvailable(getCurrentFile())) {
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
          }
          if (isCurrentPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        } else if (audioService != null) {
          // Play is offered unless this very track is what the service is playing at the moment.
          if (!isCurrentPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
          if (isCurrentPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        } else {
          if (!isCurrentPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        }
        // Rewind relies on the seek bar's progress, so it also appears for a track whose saved
        // position was restored from the cache.
        if (seekBar != null && seekBar.getProgress() > 0) {
          addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered for any cached file, whatever branch ran above.
        if (cacheService.hasFile(getCurrentFile())) {
          addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The numeric ids match those added in onCreateContextMenu; any other id goes to the
    // superclass.
    switch (item.getItemId()) {
      case 11: // Download and play
        // While the cache service is unbound, the download is requested with a DOWNLOAD intent
        // whose AUTOPLAY extra matches the direct call's last argument.
        if (cacheService != null) {
          cacheService.download(getCurrentFile(), false, true);
        } else {
          Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD",
            null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
          startService(intent);
        }
        break;
      case 12: // Download only
        if (cacheService != null) {
          cacheService.download(getCurrentFile(), false, false);
        } else {
          Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD",
            null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
          startService(intent);
        }
        break;
      case 13: // Cancel download
        // Cancelling needs the bound cache service; without it the selection is consumed and
        // nothing happens.
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFile());
        }
        break;
      case 14: // Stream
        startPlayback(PlayerMode.STREAM);
        break;
      case 15: // Play in default mode
        startPlayback(playerMode);
        break;
      case 16: // Pause
        if (isCurrentPlaying()) {
          pausePlayback();
        }
        break;
      case 17: // Stop
        // Stop is sent as a STOP intent only when the service holds this activity's playlist, even
        // if it is on a different track of it.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.STOP",
            null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        break;
      case 18: // Rewind
        // Rewinding seeks the service to 0 and clears the saved position of the playlist's current
        // item, which may differ from the displayed track; the seek bar is reset only when the
        // displayed track is the one playing.
        if (isPlayingPlaylist()) {
          audioService.seekTo(0);
          // Set progress back to 0
          if (cacheService != null && playlist != null) {
            AudioItem playerItem = playlist.getCurrentItem();
            if (playerItem != null) {
              cacheService.setPercent(playerItem.uri, 0);
            }
          }
          // If the current track is playing, update the seekBar
          if (getSeekBar() != null && isCurrentPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        break;
      case 19: // Delete file from cache
        if (cacheService != null) {
          cacheService.deleteFile(getCurrentFile());
        } else {
          Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE",
            null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
          startService(intent);
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Every comparison with a broadcast file name uses this uri of the displayed track; it returns
   * an empty string when there is no playlist or no item at trackIndex.
   */
  private String getCurrentFile() {
    return playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).uri : "";
  }

  /**
   * Looks up the cache state and substitutes the fallback when the state is NONE or the service is
   * unbound; for example, an unbound service with PLAYING passed in yields PLAYING.
   */
  private CacheItem.CacheState getCacheStatus(String id, CacheItem.CacheState newStatus) {
    CacheItem.CacheState status;
    if (cacheService != null) {
      status = cacheService.getStatus(id);
    } else {
      status = CacheItem.CacheState.NONE;
    }
    if (status == CacheItem.CacheState.NONE) {
      status = newStatus;
    }
    return status;
  }

  /**
   * True when the service holds a matching playlist and sits on the displayed index, whether
   * playing, paused or stopped; callers check isPlaying or isPaused separately.
   */
  private boolean isCurrentPlaying() {
    return audioService != null && playlist != null
      && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
  }

  /**
   * Looser than isCurrentPlaying: any track of this playlist may be loaded in the service.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null
      && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Queued counts as downloading; an unbound cache service always gives false.
   */
  private boolean isDownloading(String id) {
    boolean result = false;
    if (cacheService != null) {
      CacheItem.CacheState status = cacheService.getStatus(id);
      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
        result = true;
      }
    }
    return result;
  }

  /**
   * False when unbound; otherwise any state except queued, downloading, downloaded or playing
   * allows a new download.
   */
  private boolean canDownload(String id) {
    boolean result = false;
    if (cacheService != null) {
      CacheItem.CacheState status = cacheService.getStatus(id);
      if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
        && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
        result = true;
      }
    }
    return result;
  }

  /**
   * False when unbound; a file already streaming, downloading, downloaded, playing or paused is
   * not offered for streaming again.
   */
  private boolean isStreamAvailable(String id) {
    boolean result = false;
    if (cacheService != null) {
      CacheItem.CacheState status = cacheService.getStatus(id);
      if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
        && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
        && status != CacheItem.CacheState.PAUSED) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Rejects null and empty names first, so a broadcast with no file never matches a screen that
   * has no track.
   */
  private boolean isCurrentFile(String fileName) {
    return fileName != null && fileName.length() > 0
      && fileName.equals(getCurrentFile());
  }

  /**
   * Finds the time view lazily; this lookup is also what lets startBlink and the blink timer act
   * on the view.
   */
  private void setCurrentTime(String timeText) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  private void setTotalTime(String timeText) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(timeText);
    }
  }

  // Start playback of the displayed track in the given mode.
  private void startPlayback(PlayerMode mode) {
    // If we don't have a playlist or a valid track, return
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      // The playlist goes to the service before any PLAY intent, so the TRACK_INDEX extra refers
      // to this playlist; continuous play is switched on with it.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setContinuousPlay(true);
      }
      // Get the audioItem
      AudioItem audioItem = playlist.getItem(trackIndex);
      // An index without an item ends here, even though isValidIndex accepted it.
      if (audioItem == null) {
        return;
      }
      // Local files and assets play at once from the seek bar's position, which is also stored as
      // the item's saved position.
      if (audioItem.isLocalFile() || audioItem.isAsset()) {
        // Play the item directly
        Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY",
          null, getApplicationContext(), AudioService.class);
        intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
        int startPos = getSeekPosition();
        intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", startPos);
        if (cacheService != null) {
          cacheService.setPercent(audioItem.uri, startPos);
        }
        setStatus(CacheItem.CacheState.PLAYING);
        startAudio(intent);
        return;
      }
      // Remote items that are not live streams need the cache service to decide between playing
      // the cached copy, streaming and downloading.
      if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
        if (cacheService == null) {
          // Error, requires cacheService to access cache
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          return;
        }
        // Set new status
        CacheItem.CacheState newStatus;
        // A cached copy always wins over the requested mode. The status reads STREAMING only when
        // the service is already streaming this same file, and PLAYING otherwise.
        if (cacheService.hasFile(audioItem.uri)) {
          // Already downloaded, play the cached file
          Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY",
            null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
          int startPos = getSeekPosition();
          intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", startPos);
          cacheService.setPercent(audioItem.uri, startPos);
          if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
            && audioService.isStreaming()) {
            newStatus = CacheItem.CacheState.STREAMING;
          } else {
            newStatus = CacheItem.CacheState.PLAYING;
          }
          setStatus(newStatus);
          startAudio(intent);
        } else if (mode == PlayerMode.STREAM) {
          // Start streaming
          Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY",
            null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
          int startPos = getSeekPosition();
          intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", startPos);
          cacheService.setPercent(audioItem.uri, startPos);
          // Streaming is requested, but the status reads PLAYING if the service is already playing
          // a local copy of this same file.
          if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
            && audioService.isPlayingLocalFile()) {
            newStatus = CacheItem.CacheState.PLAYING;
          } else {
            newStatus = CacheItem.CacheState.STREAMING;
          }
          setStatus(newStatus);
          startAudio(intent);
        } else if (canDownload(audioItem.uri)) {
          // Otherwise start downloading
          String file = audioItem.uri;
          // In any other mode the file is downloaded with the same arguments as the
          // download-and-play context entry, once the storage check passes.
          if (file != null && file.length() > 0) {
            // First, check the storage
            if (StorageUtils.isStorageAvailable()) {
              // Set starting position for download
              cacheService.setPercent(audioItem.uri, getSeekPosition());
              // Start download by cache service
              if (!cacheService.download(file, false, true)) {
                Toast.makeText(this, R.string.error_unable_to_start_download,
                  Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_external_storage_not_available,
                Toast.LENGTH_LONG).show();
            }
          }
        }
      }
    }
  }

  /**
   * The service is started as well as bound, so it keeps running after onStop unbinds. Without a
   * bind the connection callback refreshes the seek bar; with one already made, it is refreshed
   * here.
   */
  private void startAudio(Intent intent) {
    startService(intent);
    if (!audioBound) {
      audioBindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  /**
   * Acts only when the service is on the displayed track, and marks the file PAUSED in the cache
   * before sending the PAUSE intent.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null
      && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
      // Set status
      if (cacheService != null) {
        cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
      }
      Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PAUSE",
        null, getApplicationContext(), AudioService.class);
      startService(intent);
    }
  }

  /**
   * The value stored with setPercent is treated throughout this class as a millisecond seek
   * position, not a fraction. Nothing changes while the cache service is unbound.
   */
  private void restoreProgress(String fileName) {
    if (cacheService != null) {
      int percent = cacheService.getPercent(fileName);
      // A stored value of 0 or less, or a missing seek bar, resets the display to the start.
      if (percent > 0 && getSeekBar() != null) {
        seekBar.setProgress(percent);
        setCurrentTime(TimeFormatter.formatMillis(percent));
      } else {
        resetProgress();
      }
    }
  }

  /**
   * Always looks up the seek bar again, then takes the live position and duration from the service
   * when it is prepared and on this track, or falls back to the saved position from the cache. It
   * does nothing while the audio service is unbound.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null) {
        boolean current = playlist != null && playlist.matches(audioService.getPlaylist())
          && audioService.currentTrackIndex == trackIndex;
        // Here the seek bar's maximum becomes the service's duration, so the progress values match
        // the service's positions.
        if (audioService.isPrepared() && current) {
          // If current file is playing, use service
          seekBar.setMax(audioService.getDuration());
          int position = audioService.getCurrentPosition();
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatMillis(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration > 0) {
            setTotalTime(TimeFormatter.formatMillis(duration));
          } else {
            setTotalTime("0:00");
          }
          // Starts the once-a-second updater only while playing; the updater stops itself when
          // playback ends.
          if (audioService.isPlaying()) {
            // If playing, update the progress every second.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // For a track that is not loaded in the service, the position saved in the cache is
          // shown instead.
          AudioItem audioItem = playlist != null
            ? playlist.getItem(trackIndex) : null;
          if (cacheService != null && audioItem != null) {
            int percent = cacheService.getPercent(audioItem.uri);
            if (percent > 0) {
              seekBar.setProgress(percent);
              setCurrentTime(TimeFormatter.formatMillis(percent));
            } else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          } else {
            // No cache service, set seekbar to 0
            seekBar.setProgress(0);
          }
        }
        // A fresh listener is installed on every call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar,
                                        int progress, boolean fromUser) {
            // A drag by the user seeks the service only when it is on this track, but always
            // updates the time label and the saved position, so a later play starts from where the
            // bar was left.
            if (fromUser && audioService != null) {
              boolean current = playlist != null
                && playlist.matches(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
              if (current) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.formatMillis(progress));
              if (cacheService != null) {
                cacheService.setPercent(getCurrentFile(), progress);
              }
            }
          }
        });

        // The pause button shows only when the service is playing this track.
        setPlayButtons(audioService.isPlaying() && current);
      }
    }
  }

  // Set the displayed status, given the cache status
  private void setStatus(CacheItem.CacheState status) {
    if (statusTextView == null) {
      statusTextView = (TextView) findViewById(R.id.status_text);
    }
    if (statusTextView != null) {
      String statusMessage = "";
      // STOPPED and READY leave the status line empty; every other state shows its label.
      if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
        statusMessage = status.getLabel(this);
      }
      statusTextView.setText(statusMessage);
    }
  }

  // Set the displayed status using a string
  private void setStatusText(String statusText) {
    if (statusTextView == null) {
      statusTextView = (TextView) findViewById(R.id.status_text);
    }
    if (statusTextView != null) {
      statusTextView.setText(statusText);
    }
  }

  /**
   * With no cache service bound, the status line keeps whatever it showed before.
   */
  private void refreshStatus(String fileName) {
    if (cacheService != null) {
      CacheItem.CacheState status = cacheService.getStatus(fileName);
      setStatus(status);
    }
  }

  /**
   * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
   */
  private int getSeekPosition() {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  /**
   * Brings the download, cancel and delete items into line with the cache state and invalidates
   * the menu only when a visibility actually changed, which makes onPrepareOptionsMenu apply its
   * own rules again.
   */
  private void updateMenuItems() {
    // Handle updating the menu items
    boolean optionsMenuChanged = false;

    if (cacheService != null && playlist != null) {
      // Download and cancel download items are only for remote files not in the cache.
      String fileName = getCurrentFile();
      AudioItem audioItem = playlist.getItem(trackIndex);
      // Remote means the item is remote and has no cached copy. The download items depend on
      // it.
      boolean remote = audioItem != null && audioItem.isRemote()
        && !cacheService.hasFile(fileName);

      // Download and cancel download items
      if (downloadItem != null) {
        // Visibility is compared before setting, so repeated calls from progress broadcasts do not
        // invalidate the menu every time.
        boolean visible = downloadItem.isVisible();
        boolean become = remote
          && (canDownload(fileName));
        if (visible != become) {
          downloadItem.setVisible(become);
          // Update options menu
          optionsMenuChanged = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        boolean become = remote
          && (cacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING);
        if (visible != become) {
          cancelDownloadItem.setVisible(become);
          // Update options menu
          optionsMenuChanged = true;
        }
      }

      // Delete item
      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean become = audioItem != null && audioItem.isRemote()
          && cacheService.hasFile(getCurrentFile());
        if (visible != become) {
          deleteItem.setVisible(become);
          // Update options menu
          optionsMenuChanged = true;
        }
      }
    } else {
      // Disable download, cancel download and delete items
      if (downloadItem != null) {
        // Update options menu if it has been visible
        if (downloadItem.isVisible()) {
          downloadItem.setVisible(false);
          optionsMenuChanged = true;
        }
      }

      if (cancelDownloadItem != null) {
        if (cancelDownloadItem.isVisible()) {
          cancelDownloadItem.setVisible(false);
          optionsMenuChanged = true;
        }
      }

      if (deleteItem != null) {
        if (deleteItem.isVisible()) {
          deleteItem.setVisible(false);
          optionsMenuChanged = true;
        }
      }
    }
    // A single invalidation covers all three items.
    if (optionsMenuChanged) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Shows the go-to-current-track item only when the service is bound, a track is shown, the
   * service holds this playlist and the displayed track is not the playlist's current one; for
   * example, current index 3 with trackIndex 1 makes it visible.
   */
  private void updateGotoItem() {
    boolean optionsMenuChanged = false;

    if (gotoTrackItem != null) {
      boolean visible = gotoTrackItem.isVisible();
      // Disabled if service has a different playlist, we don't have a track to
      // go to, or if this track is the current one
      boolean become = !(audioService == null || trackIndex == -1
        || !isPlayingPlaylist() || (playlist != null && playlist.getCurrentIndex() == trackIndex));
      if (visible != become) {
        gotoTrackItem.setVisible(become);
        // Update menu
        optionsMenuChanged = true;
      }
    }

    if (optionsMenuChanged) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Makes index the displayed track and fills every view from its item, then restores cache
   * status, saved progress, menu items and the play state. Without a playlist, or when index has
   * no item, nothing changes, including trackIndex.
   */
  private void showTrack(int index) {
    // If we don't have a playlist, ignore call
    if (playlist != null) {
      // If index is invalid, ignore call
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem == null) {
        return;
      }

      trackIndex = index;

      String title = audioItem.title;
      String description = audioItem.description;
      String date = "";
      String artist = audioItem.artist != null ? audioItem.artist : "";

      // An empty or missing publication date leaves the date line hidden further down.
      if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
        // Try to parse the date, if we can't parse it, use the original date string.
        Date parsedDate = DateParser.parse(audioItem.pubDate);
        Date now = new Date();
        if (parsedDate != null) {
          // A parsed date is shown relative to now at minute resolution, with abbreviated units
          // and month names; a date that does not parse is shown as stored.
          date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        } else {
          date = audioItem.pubDate;
        }
      }

      TextView textView = (TextView) findViewById(R.id.title_text);
      if (textView != null) {
        textView.setText(title);
      }
      textView = (TextView) findViewById(R.id.track_text);
      if (trackIndex != -1 && playlist != null) {
        // The position is one-based; for example, index 0 in a playlist of 12 passes 1 and 12 to
        // the string.
        String t = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
        if (textView != null) {
          textView.setText(t);
          textView.setVisibility(View.VISIBLE);
        }
      } else if (textView != null) {
        textView.setVisibility(View.GONE);
      }
      textView = (TextView) findViewById(R.id.date_text);
      if (date != null && date.length() > 0) {
        if (textView != null) {
          textView.setText(date);
          textView.setVisibility(View.VISIBLE);
        }
      } else if (textView != null) {
        textView.setVisibility(View.GONE);
      }
      textView = (TextView) findViewById(R.id.description_text);
      if (textView != null) {
        if (description != null) {
          textView.setText(description);
        } else {
          textView.setText(getString(R.string.no_description));
        }
      }

      // Artist details
      textView = (TextView) findViewById(R.id.artist_heading);
      View artistLine = findViewById(R.id.artist_line);
      TextView artistText = (TextView) findViewById(R.id.artist_text);

      // An empty artist hides the heading, the divider line and the text together.
      if (artist.length() > 0) {
        if (textView != null) {
          textView.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(artist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }

      // Get status and progress from cacheservice
      refreshStatus(audioItem.uri);
      // Run before the duration step, so the saved position is placed on the seek bar before its
      // maximum is set.
      restoreProgress(audioItem.uri);

      if (audioItem.duration > 0) {
        setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
        if (getSeekBar() != null) {
          // The duration is in seconds and the seek bar works in milliseconds; for example, 1800
          // seconds gives a maximum of 1,800,000.
          seekBar.setMax(audioItem.duration * 1000);
        }
      }
      updateGotoItem();
      updateMenuItems();
      // Another track of the service shows the play button; the service's own track follows its
      // playback state below.
      if (audioService != null && !isCurrentPlaying()) {
        setPlayButtons(false);
      } else if (audioService != null) {
        setPlayButtons(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getPlaybackState();
        // Playing starts live progress and blinking; Paused stops blinking; Stopped resets
        // progress; Preparing shows buffering for remote items that are not cached.
        if (state == AudioService.PlaybackState.Playing) {
          updateSeekBar();
          startBlink();
          setStatus(getCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
          stopBlink();
          setStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
          resetProgress();
          startBlink();
          setStatus(getCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
          startBlink();
          if (playlist != null) {
            AudioItem pAudioItem = playlist.getItem(trackIndex);
            if (pAudioItem != null && pAudioItem.isRemote()
                && (cacheService == null || !cacheService.hasFile(pAudioItem.uri))) {
              setStatusText(getString(R.string.buffering));
            }
          }
        }
      }

      new StringBuilder("Podcast (").append(ActivityIdLookup.getActivityTitle(this, activityId)).append(")");
    }
  }

  /**
   * Only stops the timer; the view keeps whatever visibility the last tick left it with.
   */
  private void stopBlink() {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  /**
   * The view is made visible straight away so blinking starts from a shown state; nothing happens
   * until setCurrentTime has found the view.
   */
  private void startBlink() {
    if (blinkTimer != null && timeCurrentView != null) {
      blinkTimer.start();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Resets both the bar and the time label, finding the bar first if onStop cleared it.
   */
  private void resetProgress() {
    // If we don't have a seekBar yet, find it
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The item references saved here are what the update methods rely on; their visibility is set
    // afterwards in onPrepareOptionsMenu.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // Save references to the menu items
    gotoTrackItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // With sharing enabled, the item is pinned to the action bar and given the share icon.
    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Sharing is disabled, remove the menu item
      menu.removeItem(R.id.share);
    }

    // The superclass version with the inflater and a true flag finishes building the menu.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Update menus
    if (gotoTrackItem != null) {
      // The item shows only when the service holds this playlist, that playlist has a current
      // track, and that track is not the one displayed.
      if (playlist != null && audioService != null) {
        boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        // Visible only if this playlist is being played and the track is different
        gotoTrackItem.setVisible(playingPlaylist && currentTrack != -1 && currentTrack != trackIndex);
      } else {
        gotoTrackItem.setVisible(false);
      }
    }
    // Only enable download items if downloads enabled
    if (downloadsEnabled && cacheService != null && playlist != null) {
      // Reached only while downloadsEnabled is set and the cache service is bound; otherwise all
      // three cache items are hidden.
      String fileName = getCurrentFile();
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean remote = audioItem != null && audioItem.isRemote()
        && !cacheService.hasFile(fileName);

      if (downloadItem != null) {
        downloadItem.setVisible(remote && canDownload(fileName));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(remote && isDownloading(fileName));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.hasFile(getCurrentFile()));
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
    // Rewind, download, cancel and delete mirror the context entries 18, 12, 13 and 19.
    switch (item.getItemId()) {
      case R.id.rewind:
        // If we're currently playing this playlist, seek to the beginning
        // and update progress bar if playing the current track.
        if (isPlayingPlaylist()) {
          audioService.seekTo(0);
          // Set progress back to 0
          if (cacheService != null && playlist != null) {
            AudioItem playerItem = playlist.getCurrentItem();
            if (playerItem != null) {
              cacheService.setPercent(playerItem.uri, 0);
            }
          }
          // If the current track is playing, update the seekBar
          if (getSeekBar() != null && isCurrentPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      case R.id.goto_current_track:
        // Switch to current track
        if (playlist != null) {
          // A playlist with no current track gets a toast instead of a track change.
          int currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            showTrack(currentTrack);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
      case R.id.download:
        // Start download
        if (cacheService != null) {
          // Download from the options menu never autoplays, with or without a bound cache service.
          cacheService.download(getCurrentFile(), false, false);
        } else {
          // No cache service, request the download with an intent to the cache service
          Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD",
            null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case R.id.cancel_download:
        // Cancel download
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFile());
        }
        return true;
      case R.id.delete:
        // Delete from cache
        if (cacheService != null) {
          cacheService.deleteFile(getCurrentFile());
        } else {
          // No cache service, request the deletion with an intent to the cache service
          Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE",
            null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
          startService(intent);
        }
        return true;
      case R.id.preferences:
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;
      case R.id.share:
        // Builds "title (artist, album, date) uri", leaving out missing parts; for example, artist
        // "A" with no album or date gives "title (A) uri". A date that does not parse is left out.
        String titleText = getTitle().toString();
        String text = "";
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            titleText = audioItem.title;
            String artistText = audioItem.artist;
            String albumText = audioItem.album;
            String dateText = audioItem.pubDate;
            boolean hasArtist = artistText != null && artistText.length() > 0;
            boolean hasAlbum = albumText != null && albumText.length() > 0;
            boolean hasDate = dateText != null && dateText.length() > 0;
            if (hasArtist || hasAlbum || hasDate) {
              titleText += " (";
              if (hasArtist) {
                titleText += artistText;
                if (hasAlbum) {
                  titleText += ", " + albumText;
                }
                if (hasDate) {
                  Date date = DateParser.parse(dateText);
                  if (date != null) {
                    titleText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasAlbum) {
                titleText += albumText;
                if (hasDate) {
                  Date date = DateParser.parse(dateText);
                  if (date != null) {
                    titleText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasDate) {
                Date date = DateParser.parse(dateText);
                if (date != null) {
                  titleText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              titleText += ")";
            }
            text += titleText + " ";
            text += audioItem.uri;
          }
        } else {
          text = titleText;
        }
        // The text goes to a plain-text ACTION_SEND intent, wrapped in the listening-to string.
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
        startActivity(intent);
        return true;
      case R.id.stop:
        // Stop playback if we're playing this playlist
        if (isPlayingPlaylist()) {
          // Like context entry 17, stopping needs the service to hold this playlist.
          Intent stopIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.STOP",
            null, getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Starts in the mode read from the preferences in onStart, not the STREAM default the field was
   * given.
   */
  private final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Start playing in the default mode.
      startPlayback(playerMode);
    }
  }

  /**
   * Pausing only affects the service when it is on the displayed track.
   */
  private final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }

  // Audio service broadcast receiver.
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Handles five actions: state changes, position updates, now-playing text (ignored), track
     * changes and errors, each checked against the displayed track or playlist.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
        // If this is the same player type, update state.
        int playerType = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
        // Check to be sure it's from the same playlist, we may have started a different playlist while another
        // one continues in background. As a last sanity check, verify that the current item of the broadcast
        // matches the current item of the playlist.
        AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app671607.extra.CURRENT_ITEM");
        // A broadcast from another player type, one without a current item, or one for another
        // track or item puts the screen in its idle look: progress reset, play button shown and
        // time blinking.
        if (playerType != 2
          || playlist == null || currentItem == null
          || playlist.getCurrentIndex() != trackIndex
          || !currentItem.isSameAs(playlist.getCurrentItem())) {
          // Not the same player for this activity, reset progress
          resetProgress();
          setPlayButtons(false);
          startBlink();
        } else {
          // The state extra holds a PlaybackState constant name.
          AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
          setPlayButtons(newState == AudioService.PlaybackState.Playing);

          if (newState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            CacheItem.CacheState status = getCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
            setStatus(status);
          } else if (newState == AudioService.PlaybackState.Paused) {
            stopBlink();
            setStatus(CacheItem.CacheState.PAUSED);
          } else if (newState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            CacheItem.CacheState status = getCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
            setStatus(status);
          } else if (newState == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null && audioItem.isRemote()
                && (cacheService == null || !cacheService.hasFile(audioItem.uri))) {
                setStatusText(getString(R.string.buffering));
              }
            }
          }
          // If started playing, update menu items
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
            // Once playback starts, the go-to-current-track item is recomputed.
            updateGotoItem();
          }
        }
      } else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {
        // Progress has been changed from the service. Only update the progress
        // if the broadcast is for the current file.
        String file = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
        // Only the displayed file's position moves the bar, and each position is also saved so it
        // can be restored later.
        if (isCurrentFile(file)) {
          int seekPos = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormatter.formatMillis(seekPos));
          }
          // Update cache
          if (cacheService != null) {
            cacheService.setPercent(file, seekPos);
          }
        }
      } else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Not interested
      } else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {
        // Track changed, update UI if we need to switch to a different track
        int track = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", -1);
        // The display follows the service to a new track of this playlist. An index of -1 or an
        // invalid index is ignored by showTrack.
        if (track != trackIndex && isPlayingPlaylist()) {
          // The display follows the service to another track of this playlist.
          showTrack(track);
        }
      } else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
        // The error state shows only while the audio service is bound.
        if (audioService != null) {
          setStatus(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  // Cache service broadcast receiver.
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Refreshes the screen when the cache service reports loading, download, deletion,
     * cancellation, error or status events for the displayed file.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
        // Notification that requested file has been loaded from cache
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
        // Only the LOADED broadcast for this activity's cache file triggers a refresh; loads of
        // other files are ignored.
        if (fileName != null && fileName.equals("Podcast26253_cache.dat")) {
          updateMenuItems();
        }
      } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        // Notification of a download starting.
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0) {
          // Check for current file and switch buttons if needed.
          if (fileName.equals(getCurrentFile())) {
            // A download of the displayed file that has started can change which download and
            // cancel items show.
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // Notifications of a completed download.
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0) {
          // Check for current file and switch buttons if needed.
          if (fileName.equals(getCurrentFile())) {
            // A finished download, or one that was already cached, hides the progress bar and then
            // either starts playback or marks the file downloaded.
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setVisibility(View.GONE);
            }

            updateMenuItems();
            // AUTOPLAY is echoed from the download request, for example by the download-and-play
            // context entry or by startPlayback.
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
            if (autoPlay) {
              // Start playback
              Intent startIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
              // Update cache
              setStatus(CacheItem.CacheState.PLAYING);
              // The current service position is stored with the new state. -1 marks a service that
              // is not on this track, and in that case only the state changes.
              if (fileName != null && cacheService != null && playlist != null) {
                // Get seek progress from audio service
                int progress = isCurrentPlaying() ? audioService.getCurrentPosition() : -1;
                if (progress != -1) {
                  cacheService.setPercentAndStatus(fileName, progress, CacheItem.CacheState.PLAYING);
                } else {
                  cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                }
              }

              startIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
              startIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
              startAudio(startIntent);
            } else {
              // Without autoplay, DOWNLOADED is stored together with the service's current
              // position when it is on this track, or alone otherwise.
              setStatus(CacheItem.CacheState.DOWNLOADED);
              // Update cache
              if (fileName != null && cacheService != null && playlist != null) {
                // Get seek progress from audio service
                int progress = isCurrentPlaying() ? audioService.getCurrentPosition() : -1;
                if (progress != -1) {
                  cacheService.setPercentAndStatus(fileName, progress, CacheItem.CacheState.DOWNLOADED);
                } else {
                  cacheService.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                }
              }
            }
          }
        }
      } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0) {
          // Check for current file and switch buttons if needed.
          if (fileName.equals(getCurrentFile())) {
            // "Deleted" stays on the status line for 4.5 seconds, and then the real status is
            // shown again.
            setStatusText(context.getString(R.string.status_deleted));
            // Delay set status for other messages
            if (handler != null) {
              // Runs later, so it reads the services as they are then: playing or paused comes
              // from the audio service, and anything else comes from the cache state.
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      setStatus(CacheItem.CacheState.PLAYING);
                    } else if (audioService.isPaused()) {
                      setStatus(CacheItem.CacheState.PAUSED);
                    } else if (cacheService != null) {
                      setStatus(cacheService.getStatus(getCurrentFile()));
                    }
                  } else if (cacheService != null) {
                    setStatus(cacheService.getStatus(getCurrentFile()));
                  }
                  updateMenuItems();
                }
              }, 4500);
            }

            // The toast uses the activity as its context, since the receiver's context could
            // differ.
            Toast.makeText(Podcast26253_Episode.this,
              context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
        // A cancelled download of the displayed file shows CANCELLED and refreshes the cache
        // items.
        if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
          setStatus(CacheItem.CacheState.CANCELLED);
          updateMenuItems();
        }
      } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
        // Error broadcasts name the file under the FILE extra rather than FROM_URI; a non-empty
        // message is shown in place of the generic error state.
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
        if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
          // Set status
          String error = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
          if (error != null && error.length() > 0) {
            setStatusText(context.getString(R.string.error_message, error));
          } else {
            setStatus(CacheItem.CacheState.ERROR);
          }
          updateMenuItems();
        }
      } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // Check request and if it's for the current file, reset UI
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
        if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
          String statusString = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATUS");
          if (statusString != null) {
            // The status extra holds a CacheState constant name.
            CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
            setStatus(state);
            updateMenuItems();
          }
        }
      }
    }
  }

  // FileDownloader progress broadcast receiver.
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles download progress, cancellation and errors for the displayed file.
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
          // Update the progress bar
          long progress = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.PROGRESS_BYTES", 0);
          long size = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.TOTAL_BYTES", 0);
          // With a known total size, the status shows "x of y" and the bar's maximum and progress
          // are both converted to kilobytes; the bar hides once the progress reaches the size.
          if (size > 0) {
            setStatusText(TimeFormatter.formatBytes(context, progress, size,
              context.getString(R.string.downloading_x_of_y_bytesize)));
            int progressKb = TimeFormatter.toKilobytes(progress);
            int sizeKb = TimeFormatter.toKilobytes(size);
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(sizeKb);
              downloadProgress.setProgress(progressKb);
              downloadProgress.setVisibility(progressKb < sizeKb ? View.VISIBLE : View.GONE);
            }
          } else {
            // A size of 0 means the total is unknown, so only the downloaded amount is shown and
            // the bar is left unchanged.
            setStatusText(TimeFormatter.formatBytes(context, progress,
              context.getString(R.string.downloading_x_bytesize)));
          }
          updateMenuItems();
        }
      } else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
          // The progress bar is hidden on cancellation, as it is on error below.
          setStatus(CacheItem.CacheState.CANCELLED);
          if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
          }
          if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
          }
          updateMenuItems();
        }
      } else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
        if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
          // Set status
          String error = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
          if (error != null && error.length() > 0) {
            setStatusText(context.getString(R.string.error_message, error));
          } else {
            setStatus(CacheItem.CacheState.ERROR);
          }
          if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
          }
          if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
          }
          updateMenuItems();
        }
      }
    }
  }

  /**
   * Loads the playlist, shows the saved or requested track, reads the default play mode, binds
   * both services and registers the receivers, then sets up the seek bar.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // If we don't have a playlist, get it from the manager.
    if (playlist == null) {
      // Try to get current playlist from playlist manager
      playlist = Podcast26253_PlaylistManager.getCurrentPlaylist();
      playlist = Podcast26253_PlaylistManager.getCurrentPlaylist();
    }

    // A track index that survived from before, for example after onStop, is shown again; otherwise
    // the starting intent's TRACK_INDEX extra is used.
    if (playlist != null) {
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        final Intent intent = getIntent();
        if (intent != null) {
          final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (intentTrackIndex != -1) {
            showTrack(intentTrackIndex);
          }
        }
      }
    }

    // Get the default play mode from the preferences
    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // The START intent binds with this class's player type; the connection callback later
    // reconciles the playlists.
    if (!audioBound && !audioBindRequested) {
      // Bind to the audio service
      audioBindRequested = true;
      Intent audioIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.START",
        null, getApplicationContext(), AudioService.class);
      audioIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested) {
      // Bind to the cache service
      cacheBindRequested = true;
      Intent cacheIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START",
        null, getApplicationContext(), AudioCacheService.class);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // The audio filter and the two below use CATEGORY_DEFAULT, and each receiver's handler checks
    // the action string itself.
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, audioFilter);
      }
    }

    if (downloaderReceiver == null) {
      // Create filters for downloader messages
      IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS");
      cacheFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED");
      cacheFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        registerReceiver(downloaderReceiver, cacheFilter);
      }
    }

    if (cacheReceiver == null) {
      // Create filters for cache service.
      IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
      cacheServiceFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
      cacheServiceFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
      cacheServiceFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING");
      // Already in cache
      cacheServiceFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheServiceFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
      cacheServiceFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
      cacheServiceFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
      cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        registerReceiver(cacheReceiver, cacheServiceFilter);
      }
    }
    // Set up the progress updater
    updateSeekBar();
  }

  /**
   * Saves the cache, then releases both services and all receivers, so the next onStart binds and
   * registers again from scratch.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Saving happens before unbinding so the bound cache service can be called directly; otherwise
    // a SAVE_CACHE intent names the same cache file.
    if (cacheService != null) {
      cacheService.saveCache("Podcast26253_cache.dat");
    } else {
      // No cache service, save via intent
      Intent cacheIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.SAVE_CACHE",
        null, getApplicationContext(), AudioCacheService.class);
      cacheIntent.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", "Podcast26253_cache.dat");
      startService(cacheIntent);
    }
    // Unbinding on a bind that was only requested is needed because bindService was already
    // called, even if onServiceConnected never ran.
    if (audioBound || audioBindRequested) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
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
    // Clear references to views in the UI
    statusTextView = null;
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

  /**
   * Replaces the playlist only when the manager has one, and shows the new intent's TRACK_INDEX
   * when it is present; setIntent makes later getIntent calls see it.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist playlist = Podcast26253_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        this.playlist = playlist;
      }
      final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (intentTrackIndex != -1) {
        showTrack(intentTrackIndex);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }
}
