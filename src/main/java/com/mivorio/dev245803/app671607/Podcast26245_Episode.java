/*
 * An Android activity that shows one podcast episode from a shared playlist and lets the user
 * play, pause, seek, stream, download or delete it. In onStart it takes the playlist from
 * Podcast26245_PlaylistManager, shows the track at trackIndex, binds AudioService for playback and
 * AudioCacheService for downloads and stored positions, and registers three broadcast receivers.
 * onStop undoes all of that. Service callbacks and broadcasts are matched against the shown track,
 * by playlist identity plus index or by the item's uri, before they touch the screen. The seek-bar
 * position is written to the cache service per uri, so a track reopens at the same point and
 * playback starts from there.
 */
package com.mivorio.dev245803.app671607;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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
 * Fills in the hooks of MivorioActivity: layout, toolbar, analytics label, parent navigation and
 * toolbar colours. The two static fields are shared by every instance of the screen.
 */
public class Podcast26245_Episode
  extends MivorioActivity
{
  /**
   * Gates the two download entries in the context menu. It also gates the download, cancel and
   * delete options in onPrepareOptionsMenu, which hides all three while this is false.
   */
  private static boolean downloadEnabled = false;
  /**
   * Used only by isParentReachable.
   */
  private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Set when the cache connection delivers its binder. Together with cacheBinding it lets onStart
   * skip a second bind and lets onStop know that unbindService is needed.
   */
  private boolean cacheBound;
  private boolean cacheBinding;
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Flipped on every blinker tick, so the time label alternates between shown and hidden.
   */
  private boolean blinkVisible;
  private int toolbarSwatchColor;
  /**
   * Package-private and -1 until onCreate looks the id up by class name. showTrack passes it to
   * ActivityIdLookup.
   */
  int podcastId = -1;
  /**
   * Index into playlist of the episode on screen, or -1 before any track is shown. showTrack sets
   * it only for an index that has an item. It is saved under the "Track" key, and every comparison
   * with the service's trackIndex uses it.
   */
  private int trackIndex = -1;
  /**
   * May be swapped for the service's own Playlist object when both describe the same list, so the
   * current index and state are read from the instance the service updates.
   */
  private Playlist playlist;
  /**
   * While false, onCreateOptionsMenu removes the share option from the menu.
   */
  private boolean shareEnabled = false;
  /**
   * These four menu items are captured in onCreateOptionsMenu and stay null until the menu exists,
   * which is why every use checks them first.
   */
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgress;
  private SeekBar seekBar;
  /**
   * Passed to playCurrent by the play button and context entry 15. onStart reloads it from
   * PodcastPreferences, so STREAM only holds before the first start.
   */
  private PlayerMode playerType = PlayerMode.STREAM;
  /**
   * Created with the activity, so the delayed status refresh after a delete runs on the main
   * thread.
   */
  private final Handler handler = new Handler();
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private boolean audioBound;
  private boolean audioBinding;
  private TextView timeCurrent;
  private TextView timeTotal;
  private TextView statusText;
  /**
   * Starting tint for the player icons and labels, replaced in applyToolbarColor by the theme
   * colour or the colour the toolbar palette supplies.
   */
  private int iconColor = -536870913;
  /**
   * The two listener instances are kept so updatePlayButtons can put whichever matches the visible
   * button onto the buttons container.
   */
  private Podcast26245_Episode.PlayClickListener playClickListener = new Podcast26245_Episode.PlayClickListener();
  private Podcast26245_Episode.PauseClickListener pauseClickListener = new Podcast26245_Episode.PauseClickListener();
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service. If it yields null, nothing below runs and
      // audioBound stays false.
      audioService = (AudioService)((ServiceBinder)binder).reference.get();
      if (audioService != null)
      {
        audioBound = true;
        // Draws the seek bar and buttons from the service before the playlists are reconciled
        // below.
        refreshPlaybackUi();
        if (playlist != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          // If the service holds a non-empty list equal to ours, its instance is adopted. If it
          // holds a different list, ours replaces it only when the service is not preparing,
          // playing or paused, so an episode from another list keeps playing. An empty or missing
          // list is always replaced.
          if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
          {
            if (playlist.isSamePlaylist(servicePlaylist))
            {
              playlist = servicePlaylist;
            }
            else if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) && (servicePlaylist.state != AudioService.PlaybackState.Playing)
                && (servicePlaylist.state != AudioService.PlaybackState.Paused))
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
          else
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          // Makes the options menu prepare again, so the go-to-current-track item reflects the
          // playlist the service now holds.
          supportInvalidateOptionsMenu();
          // When the service is paused on the shown track, the time label stops blinking.
          if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused))
          {
            AudioItem item = playlist.getCurrentItem();
            if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) {
              stopBlinking();
            }
          }
        }
        else
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          // With no list of its own, the screen takes over the service's non-empty list of player
          // type 2 only when that list names this class as owner. A match is either the full class
          // name or a class name containing ownerKey. The screen then shows the list's current
          // track.
          if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
          {
            String className = Podcast26245_Episode.this.getClass().getName();
            if ((className.equals(servicePlaylist.ownerClassName)) || (className.contains(servicePlaylist.ownerKey)))
            {
              playlist = servicePlaylist;
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // audioBinding is left as it is, so onStart will not bind again until onStop clears the
      // flags.
      audioBound = false;
      audioService = null;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
      // cacheBound is set even when the reference yields null, so onStop still unbinds.
      cacheBound = true;
      if (cacheService != null)
      {
        // Asks the cache service to load the stored per-uri states from the same file name that
        // onStop saves and that the LOADED broadcast is checked against.
        cacheService.requestFile("Podcast26245_cache.dat");
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null)
          {
            updateCacheStatus(item.uri);
            if (audioService != null)
            {
              // The stored position is applied only when the audio service is not already on this
              // playlist and track. Otherwise it would overwrite the live position that
              // refreshPlaybackUi and progressUpdater draw.
              if (!((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex))) {
                restoreCachedProgress(item.uri);
              }
            }
            else
            {
              restoreCachedProgress(item.uri);
            }
          }
          // The download, cancel and delete options depend on cache state, which only became known
          // with this connection.
          updateCacheMenuItems();
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheService = null;
    }
  };
  // Toggles the current time label on each tick
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // INVISIBLE (4) is used rather than GONE (8) so the layout keeps the label's space while it
      // is hidden.
      if (timeCurrent != null)
      {
        if (blinkVisible) {
          timeCurrent.setVisibility(0);
        } else {
          timeCurrent.setVisibility(4);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Runs only while the service is playing or paused. A stopped service ends the polling
      // without touching the bar.
      if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused())))
      {
        // The bar moves only if the service is on this playlist at the shown index, yet polling
        // continues either way while audio plays.
        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex))
        {
          int position = audioService.getPosition();
          // Positions use the same units as the bar's maximum, so they can go straight into
          // setProgress and through TimeFormatter.
          if (position > 0)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        // Re-posts itself every 1000 ms only while playing. A pause lets the loop end after one
        // more tick, and refreshPlaybackUi starts it again.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Looks the bar up only once it is needed. onStop clears the field, so the next call finds the
   * bar again.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    return seekBar;
  }
  
  /**
   * Returns the cache service's state for the uri unless that state is NONE or no service is
   * bound, in which case the caller's fallback is used. For example, a stored STREAMING is
   * returned as is, while NONE with fallback PLAYING gives PLAYING.
   */
  private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback)
  {
    CacheItem.CacheState state;
    if (cacheService != null) {
      state = cacheService.getStatus(uri);
    } else {
      state = CacheItem.CacheState.NONE;
    }
    return state == CacheItem.CacheState.NONE ? fallback : state;
  }
  
  /**
   * A colour of -1 means "use the theme": the colour comes from the toolbar_theme attribute. If
   * that attribute resolves to 0, the previous iconColor is kept. Any other value is used as is.
   * The colour then tints the play and pause images with SRC_IN and colours the five text labels,
   * skipping any view the layout lacks.
   */
  private void applyToolbarColor(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        iconColor = ThemeUtils.resolveColor(ThemeUtils.resolveResourceId(this, themeResId));
      }
    }
    else
    {
      iconColor = color;
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(iconColor);
    }
    TextView statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null) {
      statusView.setTextColor(iconColor);
    }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(iconColor);
    }
    TextView trackView = (TextView)findViewById(R.id.track_text);
    if (trackView != null) {
      trackView.setTextColor(iconColor);
    }
    TextView dateView = (TextView)findViewById(R.id.date_text);
    if (dateView != null) {
      dateView.setTextColor(iconColor);
    }
  }
  
  /**
   * startService keeps the player running beyond this screen's binding. If a bind is needed,
   * onServiceConnected will refresh the UI. If the screen is already bound, it refreshes now.
   */
  private void startPlaybackService(Intent intent)
  {
    startService(intent);
    if (!audioBound)
    {
      // Marked before bindService so onStart does not issue a second bind while this one is
      // pending.
      audioBinding = true;
      bindService(intent, audioConnection, 1);
      return;
    }
    refreshPlaybackUi();
  }
  
  /**
   * Skips an id that is already in the menu, so an entry is never listed twice. All entries go
   * into group 0 with order 0.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int titleRes)
  {
    if (menu.findItem(itemId) == null) {
      menu.add(0, itemId, 0, titleRes);
    }
  }
  
  /**
   * STOPPED and READY blank the status line. Every other state shows its own display text, for
   * example DOWNLOADING or ERROR.
   */
  private void updateStatus(CacheItem.CacheState state)
  {
    if (statusText == null) {
      statusText = ((TextView)findViewById(R.id.status_text));
    }
    if (statusText != null)
    {
      if ((state != CacheItem.CacheState.STOPPED) && (state != CacheItem.CacheState.READY)) {
        statusText.setText(state.getDisplayText(this));
      } else {
        statusText.setText("");
      }
    }
  }
  
  /**
   * The bar is VISIBLE while progress is below max and GONE once it reaches max. For example, 40
   * of 100 shows it and 100 of 100 hides it.
   */
  private void showDownloadProgress(int progress, int max)
  {
    if (downloadProgress == null) {
      downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
    }
    if (downloadProgress != null)
    {
      downloadProgress.setMax(max);
      downloadProgress.setProgress(progress);
      downloadProgress.setVisibility(progress < max ? 0 : 8);
    }
  }
  
  /**
   * Maps a service state onto the buttons, blinking label and status line. showTrack repeats the
   * same mapping for a service that is already on the shown track.
   */
  private void onPlaybackStateChanged(AudioService.PlaybackState state)
  {
    updatePlayButtons(state == AudioService.PlaybackState.Playing);
    if (state == AudioService.PlaybackState.Playing)
    {
      refreshPlaybackUi();
      startBlinking();
      // The cache state wins over PLAYING when it is known, so a stored STREAMING state is shown
      // as streaming.
      updateStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
    }
    else if (state == AudioService.PlaybackState.Paused)
    {
      stopBlinking();
      updateStatus(CacheItem.CacheState.PAUSED);
    }
    else if (state == AudioService.PlaybackState.Stopped)
    {
      resetProgress();
      startBlinking();
      updateStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
    }
    else if (state == AudioService.PlaybackState.Preparing)
    {
      startBlinking();
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(trackIndex);
        // "Buffering" appears only for a remote item that is not in the cache. Cached and local
        // files start without it.
        if ((item != null) && (item.isRemote()) && ((cacheService == null) || (!cacheService.hasFile(item.uri)))) {
          setStatusMessage(getString(R.string.buffering));
        }
      }
    }
  }
  
  /**
   * When the audio service is on the shown track, the player position is stored together with the state.
   * Otherwise (position -1) only the status is written.
   */
  private void saveCacheState(String uri, CacheItem.CacheState state)
  {
    // Nothing is written without a uri, a bound cache service and a playlist.
    if ((uri != null) && (cacheService != null) && (playlist != null))
    {
      int position;
      if (isCurrentTrackPlaying()) {
        position = audioService.getPosition();
      } else {
        position = -1;
      }
      if (position != -1) {
        cacheService.setPercentAndStatus(uri, position, state);
      } else {
        cacheService.setStatus(uri, state);
      }
    }
  }
  
  private void playCurrent(PlayerMode mode)
  {
    // Does nothing when there is no playlist or the shown index has no item.
    if ((playlist != null) && (playlist.hasItem(trackIndex)))
    {
      if (audioService != null)
      {
        // Hands this playlist to the service before the PLAY intent, so the TRACK_INDEX extra
        // refers to this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setSuppressed(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
      {
        // Local and resource items play at once. Remote, non-live items choose between the cache,
        // streaming and downloading. A live stream, or an item that is none of local, resource or
        // remote, leads to no action here.
        if ((!item.isLocal()) && (!item.isResource()))
        {
          if ((!item.isLiveStream()) && (item.isRemote()))
          {
            if (cacheService != null)
            {
              // A cached file always plays, whatever the mode.
              if (cacheService.hasFile(item.uri))
              {
                Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                // Playback starts where the seek bar stands, and the same position is stored for
                // the uri so it survives until the next time the track is shown.
                int position = getSeekPosition();
                intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", position);
                cacheService.setPercent(item.uri, position);
                // Shows STREAMING only if the service already reports that it streams this very
                // file. Otherwise it shows PLAYING.
                if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming())) {
                  updateStatus(CacheItem.CacheState.STREAMING);
                } else {
                  updateStatus(CacheItem.CacheState.PLAYING);
                }
                startPlaybackService(intent);
              }
              else if (mode == PlayerMode.STREAM)
              {
                Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", position);
                cacheService.setPercent(item.uri, position);
                if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isDownloaded())) {
                  updateStatus(CacheItem.CacheState.PLAYING);
                } else {
                  updateStatus(CacheItem.CacheState.STREAMING);
                }
                startPlaybackService(intent);
              }
              else if (isDownloadable(item.uri))
              {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                  // With no external storage, or when the cache service refuses the download, a
                  // long toast explains and nothing starts.
                  if (StorageUtils.isExternalStorageAvailable())
                  {
                    cacheService.setPercent(item.uri, getSeekPosition());
                    if (!cacheService.download(uri, false, true)) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, 1).show();
                    }
                  }
                  else
                  {
                    Toast.makeText(this, R.string.error_external_storage_not_available, 1).show();
                  }
                }
              }
            }
            else
            {
              // A remote file cannot be played or fetched while the cache service is unbound.
              Toast.makeText(this, R.string.error_unable_to_access_cache, 1).show();
            }
          }
        }
        else
        {
          // Local and resource items skip the cache checks but still record the start position
          // when the cache service is bound.
          Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
          int position = getSeekPosition();
          intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", position);
          if (cacheService != null) {
            cacheService.setPercent(item.uri, position);
          }
          updateStatus(CacheItem.CacheState.PLAYING);
          startPlaybackService(intent);
        }
      }
    }
  }
  
  /**
   * Shows exactly one of play and pause and sets the container's click listener to the same
   * action. A tap anywhere on the controls then does what the visible button does.
   */
  private void updatePlayButtons(boolean playing)
  {
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? 8 : 0);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? 0 : 8);
    }
  }
  
  /**
   * False when no cache service is bound. Otherwise it is true for every state except QUEUED,
   * DOWNLOADING, DOWNLOADED and PLAYING. For example, CANCELLED or ERROR allow a fresh download.
   */
  private boolean isDownloadable(String uri)
  {
    boolean downloadable = false;
    if (cacheService != null)
    {
      CacheItem.CacheState state = cacheService.getStatus(uri);
      if ((state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED)
          && (state != CacheItem.CacheState.PLAYING)) {
        downloadable = true;
      }
    }
    return downloadable;
  }
  
  private void showTrack(int index)
  {
    if (playlist != null)
    {
      // An index without an item, such as -1, leaves trackIndex and the screen unchanged.
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateText;
        if ((item.date != null) && (item.date.length() > 0))
        {
          // A parsable date becomes relative text against now, with a minimum resolution of one
          // minute (60000 ms). An unparsable date is shown as its raw string, and an empty one
          // hides the date view.
          Date date = DateParser.parse(item.date);
          Date now = new Date();
          if (date != null) {
            dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
          } else {
            dateText = item.date;
          }
        }
        else
        {
          dateText = "";
        }
        TextView titleView = (TextView)findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(title);
        }
        TextView trackView = (TextView)findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null))
        {
          // Numbering is 1-based for display. For example, trackIndex 0 in a 12-item playlist
          // passes 1 and 12 to the x_of_y string.
          String trackText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
          if (trackView != null)
          {
            trackView.setText(trackText);
            trackView.setVisibility(0);
          }
        }
        else if (trackView != null)
        {
          trackView.setVisibility(8);
        }
        TextView dateView = (TextView)findViewById(R.id.date_text);
        if ((dateText != null) && (dateText.length() > 0))
        {
          if (dateView != null)
          {
            dateView.setText(dateText);
            dateView.setVisibility(0);
          }
        }
        else if (dateView != null)
        {
          dateView.setVisibility(8);
        }
        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if (descriptionView != null)
        {
          if (description != null) {
            descriptionView.setText(description);
          } else {
            // A null description shows the no_description string rather than an empty view.
            descriptionView.setText(getString(R.string.no_description));
          }
        }
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        // A null artist counts as empty, which hides the heading, the divider line and the text
        // together.
        String artist = item.artist != null ? item.artist : "";
        if (artist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistView != null)
          {
            artistView.setText(artist);
            artistView.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistView != null) {
            artistView.setVisibility(8);
          }
        }
        // Status and stored position come from the cache service. Without a bound cache service
        // both calls do nothing, and the bar keeps its previous state.
        updateCacheStatus(item.uri);
        restoreCachedProgress(item.uri);
        // The bar's maximum is the duration in seconds times 1000. For example, 1800 s gives
        // 1800000. A zero or negative duration leaves the total label and the maximum as they
        // were.
        if (item.durationSeconds > 0)
        {
          setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
          if (getSeekBar() != null) {
            seekBar.setMax(item.durationSeconds * 1000);
          }
        }
        updateCurrentTrackMenu();
        updateCacheMenuItems();
        // A bound service on another track shows the play button. A service on this track has its
        // state mirrored as in onPlaybackStateChanged. With no service bound the buttons are left
        // alone.
        if ((audioService != null) && (!isCurrentTrackPlaying()))
        {
          updatePlayButtons(false);
        }
        else if (audioService != null)
        {
          updatePlayButtons(audioService.isPlaying());
          AudioService.PlaybackState state = audioService.getState();
          if (state == AudioService.PlaybackState.Playing)
          {
            refreshPlaybackUi();
            startBlinking();
            updateStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
          }
          else if (state == AudioService.PlaybackState.Paused)
          {
            stopBlinking();
            updateStatus(CacheItem.CacheState.PAUSED);
          }
          else if (state == AudioService.PlaybackState.Stopped)
          {
            resetProgress();
            startBlinking();
            updateStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
          }
          else if (state == AudioService.PlaybackState.Preparing)
          {
            startBlinking();
            if (playlist != null)
            {
              AudioItem currentItem = playlist.getItem(trackIndex);
              if ((currentItem != null) && (currentItem.isRemote()) && ((cacheService == null) || (!cacheService.hasFile(currentItem.uri)))) {
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }
        }
        new StringBuilder("Podcast (").append(ActivityIdLookup.getActivityName(this, podcastId)).append(")");
      }
    }
  }
  
  private boolean isPlaylistActive()
  {
    // True whenever the service holds this playlist, whichever track it is on.
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  private boolean isDownloadQueued(String uri)
  {
    boolean queued = false;
    if (cacheService != null)
    {
      CacheItem.CacheState state = cacheService.getStatus(uri);
      // Both a waiting and a running download count as queued. That decides the cancel entries.
      if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
        queued = true;
      }
    }
    return queued;
  }
  
  private void hideDownloadProgress()
  {
    if (downloadProgress == null) {
      downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(8);
    }
  }
  
  private boolean isCurrentTrackPlaying()
  {
    // Despite its name, this only compares playlist and index. It is true for a paused or stopped
    // service too, so callers that need "playing" also check isPlaying.
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
  }
  
  private boolean isCurrentFile(String uri)
  {
    // Null and empty never match, so the empty uri that getCurrentUri returns for a missing item
    // cannot match a broadcast.
    return (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()));
  }
  
  private void pausePlayback()
  {
    // Only the service's own track on this playlist can be paused from here. PAUSED is recorded
    // for the uri before the PAUSE intent is sent.
    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex))
    {
      if (cacheService != null) {
        cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
      }
      startService(new Intent("com.mivorio.dev245803.app671607.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }
  }
  
  /**
   * Writes free text such as "buffering" or an error message, which stays until the next
   * updateStatus.
   */
  private void setStatusMessage(String message)
  {
    if (statusText == null) {
      statusText = ((TextView)findViewById(R.id.status_text));
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }
  
  /**
   * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
   */
  private int getSeekPosition()
  {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }
  
  private void updateCacheStatus(String uri)
  {
    // Without a bound cache service the status line is left unchanged.
    if (cacheService != null) {
      updateStatus(cacheService.getStatus(uri));
    }
  }
  
  /**
   * Empty when there is no playlist or no item at trackIndex.
   */
  private String getCurrentUri()
  {
    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    return item != null ? item.uri : "";
  }
  
  /**
   * The stored value is written from seek-bar progress, so it is applied as a progress position.
   * Zero puts the bar back at the start.
   */
  private void restoreCachedProgress(String uri)
  {
    if (cacheService != null)
    {
      int position = cacheService.getPercent(uri);
      // A negative stored value, or a missing seek bar, also takes the reset path.
      if ((position > 0) && (getSeekBar() != null))
      {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.formatTime(position));
      }
      else
      {
        resetProgress();
      }
    }
  }
  
  private void updateCurrentTrackMenu()
  {
    boolean visible = true;
    if (gotoTrackItem != null)
    {
      boolean wasVisible = gotoTrackItem.isVisible();
      // Hidden when no service is bound, no track is shown, the service holds another playlist, or
      // the playlist's current track is the one on screen. Otherwise it is visible.
      if ((audioService == null) || (trackIndex == -1) || (!isPlaylistActive()) || ((playlist != null) && (playlist.getCurrentIndex() == trackIndex))) {
        visible = false;
      }
      // The menu is rebuilt only when visibility actually changes.
      if (wasVisible != visible)
      {
        gotoTrackItem.setVisible(visible);
        supportInvalidateOptionsMenu();
      }
    }
  }
  
  private void setTotalTime(String text)
  {
    if (timeTotal == null) {
      timeTotal = ((TextView)findViewById(R.id.time_total));
    }
    if (timeTotal != null) {
      timeTotal.setText(text);
    }
  }
  
  private void updateCacheMenuItems()
  {
    // Collects whether any of the three items changed, so one invalidation covers them all. The
    // rebuilt menu is then prepared again by onPrepareOptionsMenu.
    boolean changed;
    if ((cacheService != null) && (playlist != null))
    {
      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      // The download and cancel options apply only to a remote item that is not yet in the cache.
      boolean remoteNotCached = (item != null) && (item.isRemote()) && (!cacheService.hasFile(uri));
      changed = false;
      if (downloadItem != null)
      {
        boolean wasVisible = downloadItem.isVisible();
        boolean visible = (remoteNotCached) && (isDownloadable(uri));
        if (wasVisible != visible)
        {
          downloadItem.setVisible(visible);
          changed = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        boolean wasVisible = cancelDownloadItem.isVisible();
        // Here cancel shows only for DOWNLOADING. onPrepareOptionsMenu and the context menu also
        // show it for QUEUED.
        boolean visible = (remoteNotCached) && (cacheService != null) && (cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        if (wasVisible != visible)
        {
          cancelDownloadItem.setVisible(visible);
          changed = true;
        }
      }
      if (deleteItem != null)
      {
        boolean wasVisible = deleteItem.isVisible();
        // Delete shows for a remote item whose file is in the cache.
        boolean visible = (item != null) && (item.isRemote()) && (cacheService.hasFile(getCurrentUri()));
        if (wasVisible != visible)
        {
          deleteItem.setVisible(visible);
          changed = true;
        }
      }
    }
    else
    {
      changed = false;
      // With no cache service or no playlist, every visible item is hidden.
      if ((downloadItem != null) && (downloadItem.isVisible()))
      {
        downloadItem.setVisible(false);
        changed = true;
      }
      if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
      {
        cancelDownloadItem.setVisible(false);
        changed = true;
      }
      if ((deleteItem != null) && (deleteItem.isVisible()))
      {
        deleteItem.setVisible(false);
        changed = true;
      }
    }
    if (changed) {
      supportInvalidateOptionsMenu();
    }
  }
  
  private void setCurrentTime(String text)
  {
    if (timeCurrent == null) {
      timeCurrent = ((TextView)findViewById(R.id.time_current));
    }
    if (timeCurrent != null) {
      timeCurrent.setText(text);
    }
  }
  
  /**
   * Also restores the "0:00" label, which the bar alone would not update.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  private void refreshPlaybackUi()
  {
    // Always looks the bar up again rather than reusing the field, so a bar cleared in onStop is
    // found again.
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((seekBar != null) && (audioService != null))
    {
      boolean isCurrent = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
      // The live position is used only when the service is prepared and on this playlist at the
      // shown index. In that case the maximum comes from the service's duration and the one-second
      // polling starts if audio is playing.
      if ((audioService.isPrepared()) && (isCurrent))
      {
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getPosition();
        if (position > 0)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.formatTime(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        if (duration > 0) {
          setTotalTime(TimeFormatter.formatTime(duration));
        } else {
          setTotalTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        // Otherwise the bar shows the position stored for the item. With no cache service or no
        // item it goes to 0 while the time label is left as is.
        AudioItem item;
        if (playlist != null) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if ((cacheService != null) && (item != null))
        {
          int position = cacheService.getPercent(item.uri);
          if (position > 0)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
      }
      // A new listener replaces the old one on each refresh, so the closures always refer to the
      // current screen.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
          // Only user drags act. Progress set by code changes nothing here, so the polling and
          // broadcast updates do not feed back into seeks.
          if ((fromUser) && (audioService != null))
          {
            // The service seeks only when it is on this track. For any other track the drag just
            // moves the stored start position, which playCurrent then sends as SEEK_TO.
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex)) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.formatTime(progress));
            if (cacheService != null) {
              cacheService.setPercent(getCurrentUri(), progress);
            }
          }
        }
        
        @Override
        public final void onStartTrackingTouch(SeekBar bar) {}
        
        @Override
        public final void onStopTrackingTouch(SeekBar bar) {}
      });
      // Pause is shown only when the service is playing this very track.
      updatePlayButtons((audioService.isPlaying()) && (isCurrent));
    }
  }
  
  private void stopBlinking()
  {
    if (blinker != null) {
      blinker.stop();
    }
  }
  
  private void startBlinking()
  {
    // Needs the time label to exist. Starting also forces the label visible so a blink cycle
    // begins from the shown state.
    if ((blinker != null) && (timeCurrent != null))
    {
      blinker.start();
      timeCurrent.setVisibility(0);
    }
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // Class names of the possible parent screens come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onBackPressed()
  {
    // finish is called before the default back handling.
    finish();
    super.onBackPressed();
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // Ids 11 to 19 are the entries added in onCreateContextMenu. Anything else goes to the
    // superclass.
    boolean handled = true;
    switch (menuItem.getItemId())
    {
    case 11:
    {
      // With a bound cache service the download call is made directly. Without one, a DOWNLOAD
      // intent with the uri and an AUTOPLAY flag starts the cache service instead. Entry 11 asks
      // for autoplay and entry 12 does not.
      if (cacheService != null)
      {
        cacheService.download(getCurrentUri(), false, true);
        break;
      }
      Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentUri());
      intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
      startService(intent);
      break;
    }
    case 12:
    {
      if (cacheService != null)
      {
        cacheService.download(getCurrentUri(), false, false);
        break;
      }
      Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentUri());
      intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
      startService(intent);
      break;
    }
    // Cancel needs the bound service and has no intent fallback.
    case 13:
      if (cacheService != null) {
        cacheService.cancelDownload(getCurrentUri());
      }
      break;
    case 14:
      // Streams regardless of the preferred mode. Entry 15 uses the mode from preferences.
      playCurrent(PlayerMode.STREAM);
      break;
    case 15:
      playCurrent(playerType);
      break;
    case 16:
      if (isCurrentTrackPlaying()) {
        pausePlayback();
      }
      break;
    // Stop acts whenever the service holds this playlist, even if it is on another track.
    case 17:
      if (isPlaylistActive()) {
        startService(new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, getApplicationContext(), AudioService.class));
      }
      break;
    case 18:
      if (isPlaylistActive())
      {
        // Rewind seeks the service and stores 0 for the playlist's current item. The bar is reset
        // only when the service is on the shown track.
        audioService.seekTo(0);
        if ((cacheService != null) && (playlist != null))
        {
          AudioItem currentItem = playlist.getCurrentItem();
          if (currentItem != null) {
            cacheService.setPercent(currentItem.uri, 0);
          }
        }
        if ((getSeekBar() != null) && (isCurrentTrackPlaying()))
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      break;
    case 19:
    {
      if (cacheService != null)
      {
        cacheService.deleteFile(getCurrentUri());
        break;
      }
      Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentUri());
      startService(intent);
      break;
    }
    default:
      handled = super.onContextItemSelected(menuItem);
      break;
    }
    return handled;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The base class sets the content view, so the view lookups below find the layout.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Podcast26245_activity_title);
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      // Long-pressing either button or the container opens the audio context menu.
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
    if (podcastId == -1) {
      // Resolved once per instance, by the class name string.
      podcastId = ActivityIdLookup.getActivityId(this, "com.mivorio.dev245803.app671607.Podcast26245");
    }
    if (savedInstanceState != null)
    {
      // A restored index is kept even when no playlist is available yet. onStart shows it once the
      // playlist is fetched.
      trackIndex = savedInstanceState.getInt("Track");
      if ((playlist != null) && (trackIndex != -1)) {
        showTrack(trackIndex);
      }
    }
    if ((playlist != null) && (trackIndex == -1))
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        // When the intent has no TRACK_INDEX, -1 is passed and showTrack changes nothing.
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast26245_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }
    AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // Volume keys on this screen control the music stream (3).
    setVolumeControlStream(3);
    // -1 takes the icon colour from the theme until onToolbarSwatchReady supplies one.
    applyToolbarColor(-1);
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu != null)
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      // Without a bound cache service or a playlist, the menu has only its header title.
      if ((cacheService != null) && (playlist != null))
      {
        AudioItem item = playlist.getItem(trackIndex);
        // This branch covers a remote episode that is not in the cache yet, with download, cancel,
        // stream, pause and stop entries. A cached or local episode gets play, pause and stop
        // instead.
        if ((item != null) && (item.isRemote()) && (!cacheService.hasFile(getCurrentUri())))
        {
          if ((downloadEnabled) && (isDownloadable(getCurrentUri())))
          {
            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, 12, R.string.audio_context_menu_download);
          }
          if (isDownloadQueued(getCurrentUri())) {
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
          }
          String uri = getCurrentUri();
          CacheItem.CacheState state;
          // Stream is offered unless the cached state is STREAMING, DOWNLOADING, DOWNLOADED,
          // PLAYING or PAUSED.
          if ((cacheService != null) && ((state = cacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING)
              && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING) && (state != CacheItem.CacheState.PAUSED)) {
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
          }
          if ((isCurrentTrackPlaying()) && (audioService.isPlaying())) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          // Stop is offered for this track while it is playing or paused, not once it is stopped.
          if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
        else if (audioService != null)
        {
          if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying())) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
          if ((isCurrentTrackPlaying()) && (audioService.isPlaying())) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
        else if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
        {
          // With no audio service bound isCurrentTrackPlaying is false, so only play is offered.
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
        // Rewind appears only when the bar is past the start.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
          addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered whenever the shown uri has a cached file, local or remote.
        if (cacheService.hasFile(getCurrentUri())) {
          addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
      }
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // The items are kept in fields so the rest of the screen can change their visibility without
    // the Menu object.
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    // setShowAsAction(2) keeps the share action on the toolbar with its own icon. When sharing is
    // off, the item is removed entirely.
    if (shareEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The base class's overload takes the inflater and the menu that was just filled.
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  protected void onNewIntent(Intent intent)
  {
    // The screen is reused for a new episode request: the playlist is refreshed from the manager
    // if one exists and the requested index is shown. Without an index, the current track stays.
    if (intent != null)
    {
      setIntent(intent);
      Playlist currentPlaylist = Podcast26245_PlaylistManager.getCurrentPlaylist();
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
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      handled = true;
      break;
    case R.id.share:
    {
      // The shared text is "title (details) uri", with details joined by ", ". For example, author
      // A, subtitle S and a parsable date give "T (A, S, date) uri". A date that fails to parse is
      // left out. With no author, subtitle or date, it is just "T uri".
      String shareText = "";
      String activityTitle = getTitle().toString();
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
          String text = item.title;
          String author = item.author;
          String subtitle = item.subtitle;
          String dateString = item.date;
          boolean hasAuthor = (author != null) && (author.length() > 0);
          boolean hasSubtitle = (subtitle != null) && (subtitle.length() > 0);
          boolean hasDate = (dateString != null) && (dateString.length() > 0);
          if ((hasAuthor) || (hasSubtitle) || (hasDate))
          {
            String details = text + " (";
            if (hasAuthor)
            {
              details = details + author;
              if (hasSubtitle) {
                details = details + ", " + subtitle;
              }
              if (hasDate)
              {
                Date date = DateParser.parse(dateString);
                if (date != null) {
                  details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                }
              }
            }
            else if (hasSubtitle)
            {
              details = details + subtitle;
              if (hasDate)
              {
                Date date = DateParser.parse(dateString);
                if (date != null) {
                  details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                }
              }
            }
            else if (hasDate)
            {
              Date date = DateParser.parse(dateString);
              if (date != null) {
                details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
              }
            }
            text = details + ")";
          }
          String withSpace = text + " ";
          shareText = withSpace + item.uri;
        }
      }
      else
      {
        // With no playlist, the activity title is shared. With a playlist but no item at
        // trackIndex, the text stays empty.
        shareText = activityTitle;
      }
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      // The text goes into the listening_to string and is sent as a plain-text SEND intent for the
      // user to pick a target.
      intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, shareText));
      startActivity(intent);
      handled = true;
      break;
    }
    case R.id.stop:
      if (isPlaylistActive()) {
        startService(new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, getApplicationContext(), AudioService.class));
      }
      handled = true;
      break;
    case R.id.download:
      if (cacheService != null)
      {
        cacheService.download(getCurrentUri(), false, false);
      }
      else
      {
        Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
        startService(intent);
      }
      handled = true;
      break;
    case R.id.cancel_download:
      if (cacheService != null) {
        cacheService.cancelDownload(getCurrentUri());
      }
      handled = true;
      break;
    case R.id.goto_current_track:
      if (playlist != null)
      {
        // Jumps to the playlist's current track. A long toast tells the user when there is none or
        // no playlist is loaded.
        int currentIndex = playlist.getCurrentIndex();
        if (currentIndex != -1) {
          showTrack(currentIndex);
        } else {
          Toast.makeText(this, R.string.no_current_track, 1).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
      handled = true;
      break;
    case R.id.rewind:
      if (isPlaylistActive())
      {
        audioService.seekTo(0);
        if ((cacheService != null) && (playlist != null))
        {
          AudioItem currentItem = playlist.getCurrentItem();
          if (currentItem != null) {
            cacheService.setPercent(currentItem.uri, 0);
          }
        }
        // As in context entry 18, the visible bar is reset only when the service is on the shown
        // track.
        if ((getSeekBar() != null) && (isCurrentTrackPlaying()))
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      handled = true;
      break;
    case R.id.delete:
      if (cacheService != null)
      {
        cacheService.deleteFile(getCurrentUri());
      }
      else
      {
        Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentUri());
        startService(intent);
      }
      handled = true;
      break;
    default:
      handled = super.onOptionsItemSelected(menuItem);
      break;
    }
    return handled;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (gotoTrackItem != null)
    {
      // Go-to-current-track is offered when the service holds this playlist, the playlist has a
      // current track, and that track is not the one on screen.
      if ((playlist != null) && (audioService != null))
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        gotoTrackItem.setVisible((samePlaylist) && (currentIndex != -1) && (currentIndex != trackIndex));
      }
      else
      {
        gotoTrackItem.setVisible(false);
      }
    }
    // Download options also need downloadEnabled here. Cancel shows while the download is queued
    // or running.
    if ((downloadEnabled) && (cacheService != null) && (playlist != null))
    {
      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean remoteNotCached = (item != null) && (item.isRemote()) && (!cacheService.hasFile(uri));
      if (downloadItem != null) {
        downloadItem.setVisible((remoteNotCached) && (isDownloadable(uri)));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible((remoteNotCached) && (isDownloadQueued(uri)));
      }
      if (deleteItem != null) {
        deleteItem.setVisible((item != null) && (item.isRemote()) && (cacheService.hasFile(getCurrentUri())));
      }
    }
    else
    {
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
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Read back in onCreate under the same "Track" key.
    outState.putInt("Track", trackIndex);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    if (playlist == null)
    {
      // Only an empty playlist is replaced. A list adopted from the service in an earlier session
      // is kept.
      playlist = Podcast26245_PlaylistManager.getCurrentPlaylist();
      playlist = Podcast26245_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null)
    {
      // A track already chosen is shown again. Otherwise the intent's TRACK_INDEX is used, and a
      // missing index shows nothing.
      if (trackIndex != -1)
      {
        showTrack(trackIndex);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) {
            showTrack(index);
          }
        }
      }
    }
    // The play mode is reread on every start, so a change made in the preferences screen applies
    // on return.
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    if ((!audioBound) && (!audioBinding))
    {
      audioBinding = true;
      // Binds with flag 1 (BIND_AUTO_CREATE) and a START action carrying player type 2. The
      // playlist is reconciled later, in onServiceConnected.
      Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, 1);
    }
    if ((!cacheBound) && (!cacheBinding))
    {
      cacheBinding = true;
      bindService(new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, 1);
    }
    // onStop nulls each receiver after unregistering it, so each start registers exactly one
    // instance of each.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        registerReceiver(downloaderReceiver, filter);
      }
    }
    if (cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        registerReceiver(cacheReceiver, filter);
      }
    }
    // After onStop cleared audioService this call changes nothing, because binding completes
    // later. onServiceConnected makes the same call.
    refreshPlaybackUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // The per-uri cache states are saved to the file loaded in the cache connection callback.
    // Without a bound service, a SAVE_CACHE intent asks the service to do it.
    if (cacheService != null)
    {
      cacheService.saveCache("Podcast26245_cache.dat");
    }
    else
    {
      Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", "Podcast26245_cache.dat");
      startService(intent);
    }
    // Unbinding happens whether the bind completed or is still pending. Clearing both flags lets
    // the next onStart bind again.
    if ((audioBound) || (audioBinding))
    {
      unbindService(audioConnection);
      audioBound = false;
      audioBinding = false;
      audioService = null;
    }
    if ((cacheBound) || (cacheBinding))
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
      cacheService = null;
    }
    if (audioReceiver != null)
    {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloaderReceiver != null)
    {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (cacheReceiver != null)
    {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // The cached status and seek-bar views are dropped so later lookups search the layout again.
    statusText = null;
    seekBar = null;
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // -1 leaves the backgrounds alone. Any other swatch colour paints the controls and the header.
    if (swatchColor != -1)
    {
      toolbarSwatchColor = swatchColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarSwatchColor);
      }
      LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
      if (headerLayout != null) {
        headerLayout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    // The text colour goes to applyToolbarColor, which treats -1 as a request for the theme
    // colour.
    applyToolbarColor(textColor);
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // LOADED matters only for this screen's cache file, since other screens share the service.
      if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
        if ((fileName != null) && (fileName.equals("Podcast26245_cache.dat"))) {
          updateCacheMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
        // Each branch below acts only on events for the shown uri, so downloads of other episodes
        // leave the screen alone.
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
          updateCacheMenuItems();
        }
      }
      else if ((!"com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action))
          && (!"com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        // DOWNLOADED and ALREADY_IN_CACHE skip this block and are both handled by the final else.
        if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action))
        {
          String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
          {
            setStatusMessage(context.getString(R.string.status_deleted));
            if (handler != null) {
              // After 4.5 s the "deleted" message gives way to a status rebuilt from the live
              // service state, or else from the cache state, and the menu is updated for the
              // removed file.
              handler.postDelayed(new Runnable()
              {
                @Override
                public final void run()
                {
                  if (audioService != null)
                  {
                    if (audioService.isPlaying()) {
                      updateStatus(CacheItem.CacheState.PLAYING);
                    } else if (audioService.isPaused()) {
                      updateStatus(CacheItem.CacheState.PAUSED);
                    } else if (cacheService != null) {
                      updateStatus(cacheService.getStatus(getCurrentUri()));
                    }
                  }
                  else if (cacheService != null)
                  {
                    updateStatus(cacheService.getStatus(getCurrentUri()));
                  }
                  updateCacheMenuItems();
                }
              }, 4500L);
            }
            Toast.makeText(Podcast26245_Episode.this, context.getString(R.string.downloaded_file_deleted), 1).show();
          }
        }
        else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action))
        {
          String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
          {
            updateStatus(CacheItem.CacheState.CANCELLED);
            updateCacheMenuItems();
          }
        }
        else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action))
        {
          String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
          {
            String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            } else {
              updateStatus(CacheItem.CacheState.ERROR);
            }
            updateCacheMenuItems();
          }
        }
        else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
          // STATUS_CHANGE carries the uri under FILE rather than FROM_URI.
          String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
          if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
          {
            String status = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATUS");
            if (status != null)
            {
              // The status string must name a CacheState constant. An unknown name makes valueOf
              // throw IllegalArgumentException.
              CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
              updateStatus(state);
              updateCacheMenuItems();
            }
          }
        }
      }
      else
      {
        String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
        {
          // A finished or already cached file hides the progress bar. The AUTOPLAY flag set by
          // download-and-play decides between starting playback and showing DOWNLOADED.
          hideDownloadProgress();
          updateCacheMenuItems();
          if (intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false))
          {
            Intent playIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            updateStatus(CacheItem.CacheState.PLAYING);
            saveCacheState(uri, CacheItem.CacheState.PLAYING);
            playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
            // Playback starts from the service's own position, since no SEEK_TO extra is added.
            startPlaybackService(playIntent);
          }
          else
          {
            updateStatus(CacheItem.CacheState.DOWNLOADED);
            saveCacheState(uri, CacheItem.CacheState.DOWNLOADED);
          }
        }
      }
    }
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
        int type = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app671607.extra.CURRENT_ITEM");
        // State changes apply only for player type 2 when the playlist's current track is the
        // shown one and matches the broadcast item. Any other state change resets the screen to
        // its idle look: bar at zero, play button and blinking label.
        if ((type == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex)
            && (currentItem.isSameAs(playlist.getCurrentItem())))
        {
          onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
          // Once playing starts, the go-to-current-track item is recomputed.
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
            updateCurrentTrackMenu();
          }
        }
        else
        {
          resetProgress();
          updatePlayButtons(false);
          startBlinking();
        }
      }
      else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action))
      {
        String file = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
        // Position updates are applied only for the shown file. They move the bar and label and
        // store the position for the uri.
        if (isCurrentFile(file))
        {
          int position = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }
          if (cacheService != null) {
            cacheService.setPercent(file, position);
          }
        }
      }
      else if (!"com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action))
        {
          int index = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", -1);
          // The screen follows the service to a new track only while the service plays this
          // playlist and the index differs from the one shown.
          if ((index != trackIndex) && (isPlaylistActive())) {
            showTrack(index);
          }
        }
        else if (("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) && (audioService != null))
        {
          updateStatus(CacheItem.CacheState.ERROR);
        }
      }
    }
  }
  
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    public FileDownloaderReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
        {
          long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.TOTAL_BYTES", 0L);
          // With a known total, the text shows "x of y" and the bar is filled. Both byte counts go
          // through bytesToProgress, so the bar compares like units. An unknown total shows only
          // the bytes received.
          if (totalBytes > 0L)
          {
            setStatusMessage(TimeFormatter.formatBytesProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            showDownloadProgress(TimeFormatter.bytesToProgress(progressBytes), TimeFormatter.bytesToProgress(totalBytes));
          }
          else
          {
            setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
          }
          updateCacheMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
        {
          // A cancelled or failed download hides the progress bar and refreshes the download
          // options.
          updateStatus(CacheItem.CacheState.CANCELLED);
          hideDownloadProgress();
          updateCacheMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            updateStatus(CacheItem.CacheState.ERROR);
          }
          hideDownloadProgress();
          updateCacheMenuItems();
        }
      }
    }
  }
  
  private final class PauseClickListener
    implements View.OnClickListener
  {
    private PauseClickListener() {}
    
    @Override
    public final void onClick(View view)
    {
      // pausePlayback ignores the tap unless the service is on the shown track.
      pausePlayback();
    }
  }
  
  private final class PlayClickListener
    implements View.OnClickListener
  {
    private PlayClickListener() {}
    
    @Override
    public final void onClick(View view)
    {
      // Uses the mode loaded from preferences in onStart.
      playCurrent(playerType);
    }
  }
}
