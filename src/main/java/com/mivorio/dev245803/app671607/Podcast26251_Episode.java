/*
 * Shows one episode of a podcast playlist and drives its playback, download, cache and share
 * actions through play/pause buttons, a seek bar, an options menu and a context menu. onStart
 * binds to AudioService and AudioCacheService and registers three broadcast receivers. onStop
 * saves the cache file, unbinds and unregisters, so service references are normally non-null only
 * between those two calls. The shown episode is the item at trackIndex in a playlist taken from
 * Podcast26251_PlaylistManager, and showTrack fills the views from it. Commands reach AudioService
 * as intents, and its broadcasts come back through the receivers, which mostly act only when a
 * broadcast concerns the shown track's URL.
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

public class Podcast26251_Episode extends MivorioActivity
{
   /**
    * Starts the shown track in playerMode, which onStart reads from preferences. It is attached to
    * the play button, and to the whole buttons area while nothing plays on this track.
    */
   private final class PlayClickListener implements View.OnClickListener
   {
      @Override
      public final void onClick(View v)
      {
    	  Podcast26251_Episode.this.playTrack(playerMode);
      }      
   }

   /**
    * Delegates to pausePlayback, which sends a pause only when the service is on this playlist and
    * on this exact track.
    */
   private final class PauseClickListener implements View.OnClickListener
   {
      @Override
      public final void onClick(View v)
      {
    	  Podcast26251_Episode.this.pausePlayback();
      }      
   }

   // ------------ FIELDS ------------

   private static boolean downloadsEnabled = false;
   /**
    * Static, so it is shared by every instance of this screen; it is used only by
    * isParentReachable.
    */
   private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

   /*
    * Instance fields
    */
   
   private int toolbarColor;
   /**
    * Default tint until applyTintColor replaces it with the toolbar theme color or with a swatch
    * color from onToolbarSwatchReady.
    */
   private int tintColor = 0xDFFFFFFF;
   /**
    * Playlist whose item at trackIndex is shown. It may be swapped for the service's own instance
    * when isSamePlaylist matches, so the current index and state are read from the live object the
    * service updates.
    */
   private Playlist playlist;
   /**
    * These menu items are cached by onCreateOptionsMenu so that broadcasts can toggle their
    * visibility later. They stay null until the menu is created, and every use checks for that.
    */
   private MenuItem gotoTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   /**
    * -1 means not looked up yet; onCreate resolves it once through ActivityIdLookup.
    */
   int analyticsId = -1;
   /**
    * View fields from here on are looked up lazily on first use and then kept. onStop clears
    * statusText and seekBar so they are found again on the next start.
    */
   private ProgressBar downloadProgress;
   private SeekBar seekBar;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private TextView statusText;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;
   /**
    * Phase flag that blinkTimerHandler flips on each tick; it decides whether the elapsed-time
    * text is shown or hidden.
    */
   private boolean blinkOn;
   private PlayClickListener playClickListener = new PlayClickListener();
   private PauseClickListener pauseClickListener = new PauseClickListener();

   @Override
   protected String getActivityTypeForAnalytics() 
   {
      return "Podcast Episode";
   }
   
   /**
    * Finds the seek bar once and stores it in the field. Callers check this result for null and
    * then use the field directly.
    */
   private SeekBar getSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      }
      return seekBar;
   }

   /**
    * The cache service's own status for the file takes priority. requestedStatus is used only when
    * there is no cache service or the cache reports NONE. Example: a file the cache marks
    * DOWNLOADED still shows DOWNLOADED when PLAYING is requested, while a file unknown to the
    * cache shows PLAYING.
    */
   private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState requestedStatus) 
   {
      CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
      if (audioCacheService != null) {
         cacheState = audioCacheService.getStatus(filename);
      }
      if (cacheState == CacheItem.CacheState.NONE) 
      {
         cacheState = requestedStatus;
      }
      return cacheState;
   }

   /*
    * Activity status fields
    */   
   private int trackIndex = -1;
   
   /*
    * Service fields
    */   
   private AudioService audioService;
   /**
    * Each receiver is created and registered in onStart and unregistered and set to null in
    * onStop. A null field therefore means the receiver is not registered.
    */
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * serviceBound becomes true only after onServiceConnected gets a live AudioService.
    * bindRequested is set as soon as bindService is called, so onStart and startAndBindService do
    * not bind twice while a connection is pending. onStop unbinds when either flag is set.
    */
   private boolean serviceBound;
   private boolean bindRequested;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioCacheService audioCacheService;
   /**
    * Same pair of flags for the cache service binding, with the same meaning: bound versus bind
    * requested but not yet connected.
    */
   private boolean cacheBound;
   private boolean cacheBindPending;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   
   // ------------ METHODS ------------

   private void applyTintColor(int color) 
   {
      // -1 is the sentinel for "no swatch color". The tint then comes from the style color of the
      // toolbar theme. If the theme has no toolbar style, the previous tintColor is kept.
      if (color == -1) 
      {
         int toolbarThemeId = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0) 
         {
            tintColor = ThemeUtils.getStyleColor(ThemeUtils.getStyleFromTheme(this, toolbarThemeId));
         }
      } 
      else 
      {
         tintColor = color;
      }
      
      // The play and pause images are tinted with SRC_IN, so only their drawn pixels take the
      // color; the text views below take it as text color. Each lookup is null-checked because a
      // layout may lack any of these views.
      final ImageView playTintImage = (ImageView) findViewById(R.id.play);
      if (playTintImage != null) 
      {
         playTintImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      
      final ImageView pauseTintImage = (ImageView) findViewById(R.id.pause);
      if (pauseTintImage != null) 
      {
         pauseTintImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      
      final TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
      if (timeCurrentText != null) 
      { 
         timeCurrentText.setTextColor(tintColor); 
      }
      
      final TextView statusTextText = (TextView) findViewById(R.id.status_text);
      if (statusTextText != null) 
      { 
         statusTextText.setTextColor(tintColor); 
      }

      final TextView timeTotalText = (TextView) findViewById(R.id.time_total);
      if (timeTotalText != null) 
      { 
         timeTotalText.setTextColor(tintColor); 
      }

      final TextView trackText = (TextView) findViewById(R.id.track_text);
      if (trackText != null) 
      { 
         trackText.setTextColor(tintColor); 
      }

      final TextView dateText = (TextView) findViewById(R.id.date_text);
      if (dateText != null) 
      { 
         dateText.setTextColor(tintColor); 
      }
   }

   /**
    * startService keeps the service running independently of this binding. A bind is then
    * requested only when none exists.
    */
   private void startAndBindService(Intent intent) 
   {
      startService(intent);

      // When already bound, onServiceConnected will not fire again, so the seek bar, times and
      // buttons are refreshed here directly.
      if (!serviceBound) 
      {
         bindRequested = true;
         bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      else
      {
         syncPlaybackUi();
      }

   }

   /**
    * Reconciles this screen's playlist with the one the service holds. With a playlist of our own:
    * the service adopts it if it has none or is idle on a different one, and this screen adopts
    * the service's instance when both are the same playlist. A different playlist that is
    * preparing, playing or paused is left alone. Without our own playlist, the service's playlist
    * is taken over only when its player type is 2 and its class name matches this activity.
    */
   private ServiceConnection audioConnection = new ServiceConnection() 
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) 
      {
         // The binder only holds a reference to the service. If get() yields null, the connection
         // is ignored and serviceBound stays false.
         final ServiceBinder serviceBinder = (ServiceBinder)binder;
         audioService = (AudioService) serviceBinder.serviceReference.get();
         if (audioService != null)
         {
            serviceBound = true;

            // Runs before the playlist checks, so the seek bar reflects the service state even
            // when the playlist ends up unchanged.
            syncPlaybackUi();

            if (playlist != null) 
            {
               // Check if the current active playlist is playing some other playlist.
               Playlist current = audioService.getPlaylist();
               // A service with no playlist, or an empty one, is free, so this screen's playlist
               // is installed without further checks.
               if (current == null || current.size() == 0) 
               {
                  // No current active playlist, so use the current playlist.
                  audioService.setPlaylist(playlist);
                  // 2 is the player type this screen also puts on every play intent and requires
                  // on STATE_CHANGED broadcasts.
                  audioService.playerType = 2;
               } 
               else 
               {
                  // isSamePlaylist decides identity here, not reference equality, so two
                  // separately loaded copies of the same playlist count as one.
                  boolean isSamePlaylist = playlist.isSamePlaylist(current);
                  
                  if (isSamePlaylist) 
                  {
                     // Switch the playlist to the active playlist.
                     playlist = current;
                  }
                  else 
                  {
                     // Different playlist. 
                     if (   current.state == AudioService.PlaybackState.Preparing 
                         || current.state == AudioService.PlaybackState.Playing 
                         || current.state == AudioService.PlaybackState.Paused) 
                     {
                           // Do not change playlist.  Still in the middle of playing another playlist.
                     } 
                     else 
                     {
                        // Not currently in an active playlist, so set current playlist.
                        audioService.setPlaylist(playlist);
                        // Reached only when the other playlist is in none of the three active
                        // states, so taking over the service cannot interrupt audio that is in
                        // progress.
                        audioService.playerType = 2;
                     }
                  }
               }

               // Menu visibility depends on the bound service and the reconciled playlist, so the
               // menu is rebuilt now.
               supportInvalidateOptionsMenu();

               // Check if the current track of the playlist is this one.
               if (audioService != null) 
               {
                  // The blink is stopped only when the service is paused on exactly this track,
                  // checked both by index and by item identity through isSameItem.
                  if (playlist.getCurrentIndex() == trackIndex) 
                  {
                     if (audioService.state == AudioService.PlaybackState.Paused) 
                     {
                        // Make sure this is the same track by checking the item.
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) 
                        {
                           if (item.isSameItem(audioService.getCurrentItem())) 
                           {
                              stopBlinking();
                           }
                        }
                     }
                  }
               }
            }
            else 
            {
               // Check if the current active playlist is our type.
               Playlist current = audioService.getPlaylist();
               // Without a playlist from the intent or a restore, the screen can still show
               // whatever the service is playing, provided the service's playlist is non-empty.
               if (current != null && current.size() > 0) 
               {
                  // Only a service playlist started with player type 2 is considered. Its stored
                  // class name must equal this activity's class name, or this activity's class
                  // name must contain its stored fragment.
                  if (audioService.getPlayerType() == 2) 
                  {
                     // Check the class name to determine if this playlist should be
                     // displayed on this activity.
                     String className = Podcast26251_Episode.this.getClass().getName();
                     if (className.equals(current.className) || className.contains(current.classNameFragment)) 
                     {
                        playlist = current;
                        // we are in an episode screen, with no playlist info from the intent
                        showTrack(playlist.getCurrentIndex());
                     }
                  }
               }
            }
            
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) 
      {
         // Called when the connection is lost without an unbind. bindRequested stays set, so
         // onStart will not bind again until onStop has cleared it.
         serviceBound = false;
         audioService = null;
      }
   
   };
    
   /**
    * On connect, asks the cache to load its state file and then shows the cached status of the
    * current track. The cached position is applied only when the audio service is not on this same
    * track, because in that case syncPlaybackUi has already set the live player position.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) 
      {
         final ServiceBinder serviceBinder = (ServiceBinder)binder;
         audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
         // Set even if the reference turns out null, so onStart will not bind again before onStop
         // resets the flags.
         cacheBound = true;

         if (audioCacheService != null) {
            
            // The same file name is saved in onStop and matched on LOADED broadcasts; the LOADED
            // broadcast refreshes the download menu once loading finishes.
            audioCacheService.requestFile("Podcast26251_cache.dat");

            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null) {
                  updateCacheState(item.url);
                  if (audioService != null) {
                     // Check if we're playing this file.
                     boolean usePlayerPosition = 
                           playlist.isSamePlaylist(audioService.getPlaylist()) &&
                           audioService.trackIndex == trackIndex;
                     
                     // usePlayerPosition is true only when the service holds this playlist at this
                     // index. In that case the stored cache value would overwrite a more current
                     // position.
                     if (!usePlayerPosition) {
                        updateProgressFromCache(item.url);
                     }
                  } else {
                     updateProgressFromCache(item.url);
                  }
               }
               // Runs whenever a playlist exists, even if trackIndex has no item; without an item
               // the download entries become hidden.
               updateDownloadMenuItems();
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) 
      {
         cacheBound = false;
         audioCacheService = null;
      }
   
   };

   /**
    * Receiver for service broadcasts.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /*
       * (non-Javadoc)
       * 
       * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         // STATE_CHANGED carries the state as the name of an AudioService.PlaybackState constant,
         // which valueOf needs. An unknown or missing name makes valueOf throw.
         if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) 
         {
            String state = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app671607.extra.CURRENT_ITEM");
            
            // Only handle the current track of this playlist.
            if (playerType == 2 && playlist != null && currentItem != null
                  && playlist.getCurrentIndex() == trackIndex
                  && currentItem.isSameItem(playlist.getCurrentItem())) 
            {
               // Reached only for player type 2, when the broadcast item is the playlist's current
               // item and that item sits at this screen's trackIndex. Other tracks of the same
               // playlist fall into the else branch below.
               AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(state);
               boolean playing = serviceState == AudioService.PlaybackState.Playing;
               updatePlayPauseButtons(playing);
               // Playing resyncs the seek bar and restarts the one-second progressUpdater through
               // syncPlaybackUi. The status shows the cache's own status for the file if it has
               // one, otherwise PLAYING.
               if (serviceState == AudioService.PlaybackState.Playing) 
               {
                  syncPlaybackUi();
                  startBlinking();
                  showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
               }
               else if (serviceState == AudioService.PlaybackState.Paused)
               {
                  stopBlinking();
                  // Paused always shows PAUSED, without consulting the cache, and stops the
                  // blinking.
                  showCacheState(CacheItem.CacheState.PAUSED);
               }
               else if (serviceState == AudioService.PlaybackState.Stopped)
               {
                  // Stopped rewinds the seek bar and the elapsed text to 0:00 while the blink
                  // runs, and shows the cache status or else an empty STOPPED text.
                  resetProgress();
                  startBlinking();
                  showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
               }
               else if (serviceState == AudioService.PlaybackState.Preparing)
               {
                  startBlinking();

                  // Preparing shows a buffering message only for a remote item that the cache does
                  // not hold, because a cached file needs no network buffering.
                  if (playlist != null) {
                     AudioItem executeItem = playlist.getItem(trackIndex);
                     if (executeItem != null && executeItem.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.hasFile(executeItem.url)) {
                           setStatusMessage(getString(R.string.buffering));
                        }
                     }
                  }
               }
               
               // Once this track is playing, the goto-current-track entry may have to be hidden.
               if (serviceState == AudioService.PlaybackState.Playing) 
               {
                  updateGotoMenuItem();
               }
            }
            else 
            {
               // Not the current track in the playlist, so stop everything and leave it blank.
               resetProgress();
               // Any broadcast about another track leaves this screen with a rewound bar and the
               // play button visible.
               updatePlayPauseButtons(false);
               startBlinking();
            }
         }
         else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action))
         {
            // POSITION_CHANGED names the file by URL, not by index, so it is matched against the
            // shown track's URL; a null or empty name never matches.
            String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
            if (Podcast26251_Episode.this.isCurrentFile(filename)) 
            {
               int position = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
               if (getSeekBar() != null) 
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.formatTime(position));
               }
               
               if (audioCacheService != null) 
               {
                  // The position is also written to the cache entry. updateProgressFromCache and
                  // syncPlaybackUi read it back when this track is shown again while not playing.
                  audioCacheService.setPercent(filename, position);
               }
            }
         }
         else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Not used.            
         }
         else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action))
         {
            // Handle to set the track info and text.
            int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", -1);
            // The local trackIndex shadows the field, hence the qualified field access. The screen
            // follows the service to a new track only when the service is on this same playlist.
            if (trackIndex != Podcast26251_Episode.this.trackIndex && isPlaylistPlaying())
            {
               Podcast26251_Episode.this.showTrack(trackIndex);
            }
         }
         else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action))
         {
            // Errors are shown only while bound to the audio service, using the display text of
            // the cache ERROR status.
            if (audioService != null) {
               showCacheState(CacheItem.CacheState.ERROR);
            }
         }
         
      }

   }

   /**
    * Created while the activity is constructed on the main thread, so the delayed runnable posted
    * by the DELETED branch runs on the UI thread.
    */
   private final Handler handler = new Handler();
   
      /**
    * Receiver for file downloader broadcasts.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      /*
       * (non-Javadoc)
       * 
       * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Progress broadcasts for other URLs are ignored. With a known total, the label shows
         // both sizes and the bar follows progress. With a total of 0 or less, only the received
         // size is shown and the bar is left as it is.
         if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS".equals(action)) 
         {
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) 
            {
               long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.PROGRESS_BYTES", 0);
               long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.TOTAL_BYTES", 0);
               if (totalBytes > 0)
               {
                  setStatusMessage(TimeFormatter.formatProgressLabel(
                        context
                      , progressBytes
                      , totalBytes
                      , context.getString(R.string.downloading_x_of_y_bytesize)));

                  // Both byte counts pass through TimeFormatter.formatSize before they serve as
                  // the bar's max and progress, so the bar works in that method's units rather
                  // than in raw bytes.
                  int progress = TimeFormatter.formatSize(progressBytes);
                  int total = TimeFormatter.formatSize(totalBytes);
                  
                  if (downloadProgress == null)
                  {
                     downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                  }
                  if (downloadProgress != null)
                  {
                     downloadProgress.setMax(total);
                     downloadProgress.setProgress(progress);
                     // The bar hides itself once progress reaches the total. For example, max 100
                     // with progress 100 gives GONE, and with progress 60 it gives VISIBLE.
                     downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                  }
               }
               else 
               {
                  setStatusMessage(TimeFormatter.formatSizeLabel(
                        context
                      , progressBytes
                      , context.getString(R.string.downloading_x_bytesize)));
               }
               // A first progress report can change the cache state, so the download and cancel
               // entries are recomputed on every progress broadcast.
               updateDownloadMenuItems();
            }
         }
         else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED".equals(action)) 
         {
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) 
            {
               // A cancelled download shows the CANCELLED text and hides the progress bar so that
               // no partial bar stays on screen.
               showCacheState(CacheItem.CacheState.CANCELLED);
               
               if (downloadProgress == null)
               {
                  downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
               }
               if (downloadProgress != null) 
               {
                  downloadProgress.setVisibility(View.GONE);
               }

               updateDownloadMenuItems();
            }
            
         }
         else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR".equals(action)) 
         {
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) 
            {
               String message = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
               // A supplied error message is shown inside the error_message string. Without one,
               // the generic ERROR cache status text is shown instead.
               if (message != null && message.length() > 0) 
               {
                  setStatusMessage(context.getString(R.string.error_message, message));
               }
               else 
               {
                  showCacheState(CacheItem.CacheState.ERROR);
               }
               
               if (downloadProgress == null)
               {
                  downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
               }
               if (downloadProgress != null) 
               {
                  downloadProgress.setVisibility(View.GONE);
               }

               updateDownloadMenuItems();
            }
            
         }
      }
      
   }
   
   /**
    * Reacts to cache service broadcasts. LOADED is matched on the cache file name; every other
    * action is matched on the shown track's URL, and broadcasts for other files are ignored.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         
         String action = intent.getAction();
         // Only the load of this screen's own cache file matters; other cache files loaded by the
         // same service are skipped.
         if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
            if (filename != null && filename.equals("Podcast26251_cache.dat")) {
               updateDownloadMenuItems();
            }
         } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
            {
               updateDownloadMenuItems();
            }
         } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action) 
                    || "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
               
               // Downloaded, or found already cached: the progress bar is hidden and the menu
               // refreshed before the optional autoplay.
               if (downloadProgress == null)
               {
                  downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
               }
               if (downloadProgress != null) 
               {
                  downloadProgress.setVisibility(View.GONE);
               }
               
               updateDownloadMenuItems();

               // The AUTOPLAY flag comes from the download request. Download-and-play requests set
               // it, plain downloads do not.
               boolean autoPlay = 
                     intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
               
               if (autoPlay) {
                  Intent serviceIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                  showCacheState(CacheItem.CacheState.PLAYING);

                  if (fromUri != null && audioCacheService != null && playlist != null) {
                     int position = -1;
                     // When the service is on this track, position and status are stored together,
                     // so the cache records the live position. Otherwise only the status changes
                     // and the previously stored position is kept.
                     if (isCurrentTrackPlaying()) {
                        position = audioService.getPosition();
                     }
                     if (position != -1) {
                        audioCacheService.setPercentAndStatus(fromUri, position, CacheItem.CacheState.PLAYING);
                     } else {
                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                     }
                  }

                  // The play intent names this screen's track and player type 2, which the
                  // STATE_CHANGED handling above requires.
                  serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
                  serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                  
                  // startAndBindService binds when needed and otherwise just resyncs the UI.
                  startAndBindService(serviceIntent);
               }
               else 
               {
                  // Don't change state, but change the status to downloaded
                  // so it reflects that it is available offline.
                  
                  showCacheState(CacheItem.CacheState.DOWNLOADED);
                  // Same position handling as the autoplay branch, except that the stored status
                  // becomes DOWNLOADED and nothing is started.
                  if (fromUri != null && audioCacheService != null && playlist != null) {
                     int position = -1;
                     if (isCurrentTrackPlaying()) {
                        position = audioService.getPosition();
                     }
                     if (position != -1) {
                        audioCacheService.setPercentAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                     } else {
                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                     }
                  }
                  
               }
            }

         }
         else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) 
         {
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
            {
               // The deleted message stays for 4.5 seconds. The runnable then replaces it with a
               // status that fits the state at that time: PLAYING or PAUSED from the service,
               // otherwise whatever the cache reports for the file.
               setStatusMessage(context.getString(R.string.status_deleted));
               if (handler != null) 
               {
                  handler.postDelayed(new Runnable() {
                     
                     @Override
                     public void run() 
                     {
                        // Evaluated when the runnable fires, not when it is posted, so a service
                        // bound or unbound in the meantime is taken into account.
                        if (audioService != null) 
                        {
                           if (audioService.isPlaying()) 
                           {
                              showCacheState(CacheItem.CacheState.PLAYING);
                           }
                           else if (audioService.isPaused()) 
                           {
                              showCacheState(CacheItem.CacheState.PAUSED);
                           }
                           else 
                           {
                              if (audioCacheService != null) 
                              {
                                 showCacheState(audioCacheService.getStatus(getCurrentFileUrl()));
                              }
                           }
                        }
                        else 
                        {
                           if (audioCacheService != null) 
                           {
                              showCacheState(audioCacheService.getStatus(getCurrentFileUrl()));
                           }
                        }
                        // The menu is refreshed after the delay as well, so the delete entry
                        // disappears and the download entry can reappear.
                        updateDownloadMenuItems();
                     }
                  }, 4500);
               }
               
               // The toast appears at once, independent of the delayed status restore.
               Toast.makeText(Podcast26251_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
         }
         else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) 
         {
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
            {
               showCacheState(CacheItem.CacheState.CANCELLED);
               updateDownloadMenuItems();
            }
         }
         else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) 
         {
            String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
            {
               String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
               // Same error rule as for the file downloader: a message is shown verbatim inside
               // error_message, otherwise the generic ERROR text appears.
               if (errorMessage != null && errorMessage.length() > 0) {
                  setStatusMessage(context.getString(R.string.error_message, errorMessage));
               }
               else
               {
                  showCacheState(CacheItem.CacheState.ERROR);
               }
               updateDownloadMenuItems();
            }
         }
         else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            // STATUS_CHANGE names the file in the FILE extra, not in FROM_URI. Its status string
            // must be a CacheItem.CacheState constant name for valueOf to succeed; a null status
            // is skipped.
            String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
            if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentFileUrl()))
            {
               String status = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATUS");
               if (status != null) {
                  CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                  showCacheState(cacheState);
                  updateDownloadMenuItems();
               }
            }
         }
         
      }
   }

   /**
    * Returns the seek bar progress, or 0 when there is no seek bar. Play intents send this value
    * as SEEK_TO, so dragging the bar while stopped chooses the start point.
    */
   private int getSeekPosition() 
   {
      int sp = 0;
      if (getSeekBar() != null) 
      {
         sp = seekBar.getProgress();
      }
      return sp;
   }

   /**
    * Shows the cache status of url. Without a cache service, the status text is left unchanged.
    */
   private void updateCacheState(String url) {

      if (audioCacheService != null) {
         
         CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
         showCacheState(cacheState);
      }
   }

   /**
    * Returns an empty string, never null, when there is no playlist or trackIndex has no item. The
    * receivers and isCurrentFile reject empty names, so an empty URL never matches a broadcast.
    */
   private String getCurrentFileUrl() {

      AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
      return item != null ? item.url : "";
   }

   private boolean isCurrentFile(String filename) {

      // A null or empty filename is rejected before the comparison, so a broadcast without the
      // extra never counts as the current file.
      return filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl());
   }
   
   private void updateProgressFromCache(String url) {

      if (audioCacheService != null) {
         // The stored value is used directly as a seek bar position and as the elapsed time, not
         // scaled as a percentage. For example, a stored 65000 sets progress 65000 and formats
         // 65000 for the text.
         int percent = audioCacheService.getPercent(url);
         
         // A stored value of 0 or less puts the seek bar and time text back at the start.
         if (percent > 0 && getSeekBar() != null){
            seekBar.setProgress(percent);
            setCurrentTimeText(TimeFormatter.formatTime(percent));
         }
         else {
            resetProgress();
         }
      }
   }

   /**
    * Shows goto-current-track only when the service is on this playlist and the playlist's current
    * index is a different track. For example, with the service on index 3, showing track 5 gives
    * visible and showing track 3 gives hidden. The menu is invalidated only on an actual change.
    */
   private void updateGotoMenuItem() {
      if (gotoTrackItem != null) {
         // trackIndex -1 means no track has been shown yet, in which case there is nothing to jump
         // away from.
         boolean newVisible = audioService != null  && trackIndex != -1 && isPlaylistPlaying();
         if (newVisible) {
            newVisible = (playlist != null && playlist.getCurrentIndex() == trackIndex ? false : true);
         }
         boolean oldVisible = gotoTrackItem.isVisible();
         if (oldVisible != newVisible) {
            gotoTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * Derives the download entries from the cache. Download shows for a remote uncached file that
    * may start, cancel while the status is DOWNLOADING, and delete when a remote file is cached.
    * Without a cache service or playlist, all three are hidden. Only a real visibility change
    * triggers an invalidation.
    */
   private void updateDownloadMenuItems() {

      boolean needInvalidate = false;
      
      if (audioCacheService != null && playlist != null) {
         
         String url = getCurrentFileUrl();
         AudioItem item = playlist.getItem(trackIndex);
         boolean remoteNotCached = item != null && item.isRemote() && !audioCacheService.hasFile(url);
         
         if (downloadItem != null) {
            boolean oldVisible = downloadItem.isVisible();
            // canStartDownload excludes files that are queued, downloading, downloaded or playing,
            // so the entry never offers a second download of the same file.
            boolean newVisible = remoteNotCached && canStartDownload(url);
            if (oldVisible != newVisible) {
               downloadItem.setVisible(newVisible);
               needInvalidate = true;
            }
         }
         if (cancelDownloadItem != null) {
            boolean oldVisible = cancelDownloadItem.isVisible();
            boolean newVisible = remoteNotCached 
                               && audioCacheService != null 
                               && audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING 
                               ? true 
                               : false;
            if (oldVisible != newVisible) {
               cancelDownloadItem.setVisible(newVisible);
               needInvalidate = true;
            }
         }
         if (deleteItem != null) {
            boolean oldVisible = deleteItem.isVisible();
            boolean newVisible = item != null && item.isRemote() && audioCacheService.hasFile(url);
            if (oldVisible != newVisible) {
               deleteItem.setVisible(newVisible);
               needInvalidate = true;
            }
         }
      }
      else {
         // When the cache service is unbound or no playlist is set, visible entries are hidden; an
         // invalidation follows only if one actually changed.
         if (downloadItem != null && downloadItem.isVisible()) {
            downloadItem.setVisible(false);
            needInvalidate = true;
         }
         if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            cancelDownloadItem.setVisible(false);
            needInvalidate = true;
         }
         if (deleteItem != null && deleteItem.isVisible()) {
            deleteItem.setVisible(false);
            needInvalidate = true;
         }
      }
      
      // supportInvalidateOptionsMenu makes the framework prepare the menu again, and
      // onPrepareOptionsMenu then sets these items once more under its own conditions, including
      // downloadsEnabled.
      if (needInvalidate) {
         supportInvalidateOptionsMenu();
      }
   }

   /**
    * Finds the elapsed-time view lazily. This is the only place currentTimeText is assigned, and
    * startBlinking does nothing until it has run once.
    */
   private void setCurrentTimeText(String text) {
      
      if (currentTimeText == null) 
      {
         currentTimeText = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeText != null) 
      {
         currentTimeText.setText(text);
      }
   }
   
   /**
    * Writes into the same view that showCacheState uses, so whichever of the two is called last
    * decides what shows.
    */
   private void setStatusMessage(String message) {
      
      if (statusText == null) 
      {
         statusText = (TextView) findViewById(R.id.status_text);
      }
      if (statusText != null) 
      {
         statusText.setText(message);
      }
   }
   
   /**
    * Puts only the bar and the elapsed text back at the start; the seek bar max and the total time
    * are kept.
    */
   private void resetProgress() 
   {
      // Reset the progress bar.
      if (seekBar == null) 
      {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) 
      {
         seekBar.setProgress(0);
      }

      // The literal matches the zero time used elsewhere, so a reset looks the same as a position
      // of 0 from the service.
      setCurrentTimeText("0:00");
   }

   private void setTotalTimeText(String text) {
      
      if (totalTimeText == null) 
      {
         totalTimeText = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeText != null) 
      {
         totalTimeText.setText(text);
      }
   }

   /**
    * True when the service holds a playlist that isSamePlaylist accepts, whatever track it is on.
    */
   private boolean isPlaylistPlaying() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }
   
   /**
    * Also requires the service's track index to equal the shown track. For example, the same
    * playlist on track 2 while showing track 4 gives false.
    */
   private boolean isCurrentTrackPlaying() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
   }
   
   /**
    * Gives false without a cache service, so cancel entries stay hidden until it is bound.
    */
   private boolean isDownloadingOrQueued(String filename) {
      boolean result = false;
      if (audioCacheService != null) {
         CacheItem.CacheState status = audioCacheService.getStatus(filename);
         result = status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
      }
      
      return result;
   }

   /**
    * A download may start only from a state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
    * Without a cache service it is never allowed.
    */
   private boolean canStartDownload(String filename) {
      boolean canDownload = false;
      if (audioCacheService != null) {
         CacheItem.CacheState state = audioCacheService.getStatus(filename);
         canDownload =  state != CacheItem.CacheState.QUEUED 
                     && state != CacheItem.CacheState.DOWNLOADING 
                     && state != CacheItem.CacheState.DOWNLOADED 
                     && state != CacheItem.CacheState.PLAYING;
      }
      
      return canDownload;
   }

   /**
    * Controls the share menu item: when false, onCreateOptionsMenu removes it.
    */
   private boolean shareEnabled = false;
   /**
    * Default mode for play requests; onStart overwrites it from the preferences.
    */
   private PlayerMode playerMode = PlayerMode.STREAM;
   @Override
   protected boolean isParentReachable()
   {
      return activityHelper.isParentReachable(this,"material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return true;
   }
   

   /**
    * STOPPED and READY clear the status text; every other state shows its display text.
    */
   private void showCacheState(CacheItem.CacheState cacheState) {
      if (statusText == null) 
      {
         statusText = (TextView) findViewById(R.id.status_text);
      }
      if (statusText != null) {
         CharSequence status = cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY
               ? "" 
               : cacheState.getDisplayText(this);
               
         statusText.setText(status);
      }
   }
   
   private void pausePlayback() 
   {
      if (audioService != null && playlist != null) 
      {
         // Pauses only when the service is on this playlist and on this track, so a pause tap
         // never affects audio from another episode.
         if (playlist.isSamePlaylist(audioService.getPlaylist())) 
         {
            if (audioService.trackIndex == trackIndex) 
            {
               if (audioCacheService != null) {
                  // The cache entry is marked PAUSED before the PAUSE intent goes out, so the
                  // stored status already matches when state broadcasts come back.
                  audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
               }
            
               Intent serviceIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
               startService(serviceIntent);
            }
         }
      }
   }

   /**
    * Brings the seek bar, times and buttons in line with the service. When the service is prepared
    * on this track, its duration and position are used; otherwise the position stored in the cache
    * is shown. Without a bound service, nothing is done, not even the listener setup.
    */
   private void syncPlaybackUi() 
   {
      // Looked up fresh instead of through getSeekBar, so a view recreated after onStop is picked
      // up.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null && audioService != null) 
      {
         boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
         boolean isCurrentTrack = isSamePlaylist && audioService.trackIndex == trackIndex;

         // Both conditions must hold: a service that is prepared on another track must not
         // overwrite this screen's bar with that track's duration.
         if (audioService.isPrepared() && isCurrentTrack) 
         {
            seekBar.setMax(audioService.getDuration());
            
            // A position of 0 or less shows the bar at the start and 0:00.
            int pos = audioService.getPosition();
            if (pos > 0) 
            {
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormatter.formatTime(pos));
            } 
            else 
            {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }

            // Get the end time.
            int duration = audioService.getDuration();
            if (duration > 0) 
            {
               setTotalTimeText(TimeFormatter.formatTime(duration));
            } 
            else 
            {
               setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) 
            {
               // Starts the one-second progress loop, which reschedules itself while the service
               // plays.
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } 
         else 
         {
            AudioItem item = null;
            if (playlist != null) 
            {
               item = playlist.getItem(trackIndex);
            }
            // A stored position above 0 is restored as in updateProgressFromCache; 0 rewinds to
            // the start.
            if (audioCacheService != null && item != null) 
            {
               int percent = audioCacheService.getPercent(item.url);
               if (percent > 0) 
               {
                  seekBar.setProgress(percent);
                  setCurrentTimeText(TimeFormatter.formatTime(percent));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            }
            else 
            {
               // Without a cache entry only the bar is reset, and the elapsed text keeps its
               // previous value.
               seekBar.setProgress(0);
            }
         }

         // The listener is installed again on every sync. Only user drags act: they seek the
         // service when it is on this track, and they always store the position in the cache so
         // that a later play starts there.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
            {
               // fromUser is false for setProgress calls made in code, so updates from
               // progressUpdater and broadcasts neither seek the service nor rewrite the cache.
               if (fromUser && audioService != null) 
               {
                  // Check that the current track is actually playing.
                  boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                  boolean isCurrentTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
                  if (isCurrentTrack) 
                  {
                     audioService.seekTo(progress);
                  }
                  // The elapsed text follows the drag even when this track is not loaded, showing
                  // where playback would start.
                  setCurrentTimeText(TimeFormatter.formatTime(progress));
                  if (audioCacheService != null) {
                     audioCacheService.setPercent(getCurrentFileUrl(), progress);
                  }
               } 
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) 
            {
               // Required by interface.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) 
            {
               // Required by interface.
            }
         });

         // Pause shows only when the service is playing this exact track; any other case shows the
         // play button.
         boolean playing = audioService.isPlaying() && isCurrentTrack;
         updatePlayPauseButtons(playing);
      }
   }

   /**
    * Runs every second while the service plays and updates the bar and elapsed text only for this
    * track. It reschedules only while playing, so after a pause it makes one final update and the
    * loop ends.
    */
   private Runnable progressUpdater = new Runnable() 
   {
      @Override
      public void run()
      {
         if (seekBar != null && audioService != null) 
         {
            // Neither playing nor paused, for example stopped, ends the loop without touching the
            // bar.
            if (audioService.isPlaying() || audioService.isPaused()) 
            {
               boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
               boolean isCurrentTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
               if (isCurrentTrack) 
               {
                  int pos = audioService.getPosition();
                  if (pos > 0) 
                  {
                     seekBar.setProgress(pos);
                     setCurrentTimeText(TimeFormatter.formatTime(pos));
                  } 
                  else 
                  {
                     seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                  }
               }
               
               if (audioService.isPlaying()) 
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Stops only the timer; the elapsed text keeps whatever visibility the last tick left it in.
    */
   private void stopBlinking() 
   {
      if (blinkTimer != null) 
      {
         blinkTimer.stop();
      }
   }

   /**
    * The text is made visible right after the timer starts, so the cycle begins from a visible
    * state even if the last tick had hidden it.
    */
   private void startBlinking() 
   {
      if (blinkTimer != null && currentTimeText != null) 
      {
         blinkTimer.start();
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Toggles the play and pause icons and switches the click target of the whole buttons area.
    * Tapping anywhere on it plays when not playing and pauses when playing.
    */
   private void updatePlayPauseButtons(boolean playing) 
   {
      if (playButton == null) 
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (pauseButton == null) 
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (buttonsView == null) 
      {
         buttonsView = findViewById(R.id.buttons);
      }
      
      if (buttonsView != null) 
      {
         // The listeners are the two fields created with the instance, so switching them allocates
         // nothing new.
         buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
      }
      
      if (playButton != null) 
      {
         playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }
      
      if (pauseButton != null) 
      {
         pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Each tick flips the elapsed text. With blinkOn false, the first tick hides the text and sets
    * the flag, and the next tick shows it again, giving a hide-show cycle.
    */
   private Runnable blinkTimerHandler = new Runnable() 
   {
      @Override
      public void run()
      {

         if (currentTimeText != null) 
         {
            int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
            currentTimeText.setVisibility(visibility);
            blinkOn = !blinkOn ? true : false;
         }
      }
   };

   /**
    * Declared after blinkTimerHandler because field initializers run in source order; placed above
    * it, the timer would receive null.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(blinkTimerHandler);

   /**
    * Routes a play request by item kind and cache state. File and asset items play directly.
    * Remote, non-live items play from the cache if it holds them, stream when the mode is STREAM,
    * or else start a download. A live item, or one that is neither remote, a file nor an asset,
    * gets no action.
    */
   private void playTrack(PlayerMode pMode)
   {
      // hasItem guards both the playlist hand-over and the playback, so an invalid trackIndex
      // changes nothing in the service.
      if (playlist != null && playlist.hasItem(trackIndex))
      {
         if (audioService != null)
         {
            // When bound, the service is given this playlist and marked active before the item
            // checks, taking over from whatever it held.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
         }
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null)
         {
            if (!item.isFile() && !item.isAsset())
            {
               if (!item.isLive() && item.isRemote())
               {
                  // A remote item needs the cache service to decide between cached play, streaming
                  // and download, so without it only an error toast appears.
                  if (audioCacheService != null)
                  {
                     if (audioCacheService.hasFile(item.url))
                     {
                        Intent serviceIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                        // The seek bar position is both sent as SEEK_TO and stored in the cache,
                        // so a later visit to this screen shows the same point.
                        int position = getSeekPosition();
                        serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", position);
                        audioCacheService.setPercent(item.url, position);
                        // STREAMING shows only when the service already has this file loaded and
                        // reports it as streaming; a fresh start of the cached file shows PLAYING.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming())
                        {
                           showCacheState(CacheItem.CacheState.STREAMING);
                        }
                        else
                        {
                           showCacheState(CacheItem.CacheState.PLAYING);
                        }
                        startAndBindService(serviceIntent);
                     }
                     else if (pMode == PlayerMode.STREAM)
                     {
                        Intent serviceIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", position);
                        audioCacheService.setPercent(item.url, position);
                        // The inverse check: PLAYING shows only when the service already plays
                        // this file locally, otherwise STREAMING.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocal())
                        {
                           showCacheState(CacheItem.CacheState.PLAYING);
                        }
                        else
                        {
                           showCacheState(CacheItem.CacheState.STREAMING);
                        }
                        startAndBindService(serviceIntent);
                     }
                     else if (canStartDownload(item.url))
                     {
                        // The same arguments as the download-and-play context entry are used, so
                        // the autoplay branch of the cache receiver starts playback when the file
                        // arrives.
                        String url = item.url;
                        if (url != null && url.length() > 0)
                        {
                           // A download needs external storage. The position is stored first, and
                           // a false return from download is reported with a toast.
                           if (StorageUtils.isExternalStorageAvailable())
                           {
                              audioCacheService.setPercent(item.url, getSeekPosition());
                              if (!audioCacheService.download(url, false, true))
                              {
                                 Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                              }
                           }
                           else
                           {
                              Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                           }
                        }
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                  }
               }
            } 
            else 
            {
               // Trying to play a local file.
               Intent serviceIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
               serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
               serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
               int position = getSeekPosition();
               serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", position);
               // Unlike the remote path, a local item plays without a bound cache service; the
               // position is stored only when one exists.
               if (audioCacheService != null)
               {
                  audioCacheService.setPercent(item.url, position);
               }
               // Local items are always labelled PLAYING, with no streaming distinction.
               showCacheState(CacheItem.CacheState.PLAYING);
               startAndBindService(serviceIntent);
            }
         }
      }
   }

   @Override
   protected boolean getHandleCustomWindowColor() 
   {
      return false;
   }

   /**
    * Adds an entry with group 0 and order 0 unless the id already exists, so the several
    * conditions in onCreateContextMenu cannot add the same entry twice.
    */
   private static void addMenuItem(ContextMenu menu, int id, int stringId) {
      
      if (menu.findItem(id) == null)
      {
         menu.add(0, id, 0, stringId);
      }
   }

   // Handle context menu option changes.
   @Override
   public boolean onContextItemSelected(MenuItem item) {

      // Ids match those given to addMenuItem: 11 download and play, 12 download, 13 cancel, 14
      // stream, 15 play in the preferred mode, 16 pause, 17 stop, 18 rewind, 19 delete. Without a
      // bound cache service, download and delete are sent as intents to AudioCacheService, and
      // cancel does nothing.
      int itemId = item.getItemId();
      switch (itemId) 
      {
         case 11: 
         {
            if (audioCacheService != null) {
               audioCacheService.download(getCurrentFileUrl(), false, true);
            }
            else
            {
               // The intent carries the URL and the autoplay flag, the same two values the direct
               // download call receives.
               Intent downloadIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFileUrl());
               downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
               startService(downloadIntent);
            }
            break;            
         }
         case 12: 
         {
            if (audioCacheService != null) {
               audioCacheService.download(getCurrentFileUrl(), false, false);
            }
            else
            {
               Intent downloadIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFileUrl());
               downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
               startService(downloadIntent);
            }
            break;            
         }
         case 13: 
         {
            if (audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentFileUrl());
            }
            break;
         }
         case 14:
            // Stream ignores the preferred mode and always passes STREAM, so an uncached remote
            // file plays without downloading.
            playTrack(PlayerMode.STREAM);
            break;
         case 15:
            playTrack(playerMode);
            break;
         case 16:
            // Pause is ignored unless the shown track is the one playing.
            if (isCurrentTrackPlaying())
            {
               pausePlayback();
            }
            break;
         case 17:
            if (isPlaylistPlaying()) {
               
               // Stop applies whenever the service is on this playlist, even if it is on another
               // track.
               Intent serviceIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(serviceIntent);
            }
            break;
         case 18:
            if (isPlaylistPlaying()) {
               // Rewind clears the stored position of the playlist's current item, which may
               // differ from the shown track. The seek bar is reset only when the shown track is
               // the one playing.
               audioService.seekTo(0);
               if (audioCacheService != null && playlist != null) {
                  AudioItem currentItem = playlist.getCurrentItem();
                  if (currentItem != null) {
                     audioCacheService.setPercent(currentItem.url, 0);
                  }
               }
               if (getSeekBar() != null && isCurrentTrackPlaying()) {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            }
            break;
         case 19: 
         {
            if (audioCacheService != null) {
               audioCacheService.deleteFile(getCurrentFileUrl());
            }
            else
            {
               Intent deleteIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFileUrl());
               startService(deleteIntent);
            }
            
            break;
         }
         default:
            // Ids not listed here go to the base class, and only handled ids return true below.
            return super.onContextItemSelected(item);
      }
      return true;

   }

   // Toolbar
   @Override
   protected void onToolbarSwatchReady(int baseColor, int altColor)
   {
      // A base color of -1 leaves the backgrounds unchanged. The alternate color always goes to
      // applyTintColor, where -1 selects the theme tint.
      if (baseColor != -1) 
      {
         toolbarColor = baseColor;
         
         LinearLayout playerView = (LinearLayout) findViewById(R.id.music_controls);
         if (playerView != null) {
            playerView.setBackgroundColor(toolbarColor);
         }

         LinearLayout episodeView = (LinearLayout) findViewById(R.id.episode_header);
         if (episodeView != null) {
            episodeView.setBackgroundColor(toolbarColor);
         }
      }

      applyTintColor(altColor);
   }

	@Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Podcast26251_activity_title);

      // Wire up button events.
      if (playButton == null) 
      {
         // Both buttons and the buttons area get context menus, so a long press on any of them
         // opens the playback menu.
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) 
      {
         playButton.setOnClickListener(playClickListener);
         registerForContextMenu(playButton);
      }
      if (pauseButton == null) 
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) 
      {
         pauseButton.setOnClickListener(pauseClickListener);
         registerForContextMenu(pauseButton);
      }
      if (buttonsView == null) 
      {
         buttonsView = findViewById(R.id.buttons);
      }
      if (buttonsView != null) 
      {
         registerForContextMenu(buttonsView);
      }

      if (analyticsId == -1)
      {
         // Looked up under a fixed key; showTrack later turns the id back into a name.
         analyticsId = ActivityIdLookup.lookup(this, "com.mivorio.dev245803.app671607.Podcast26251");
      }

		// Check the parameters that were passed in.
      if (savedInstanceState != null)
      {
      	// Restores the shown track after recreation. It is shown here only if a playlist is
      	// already set; otherwise onStart shows it after loading the playlist.
      	trackIndex = savedInstanceState.getInt("Track");

         if (playlist != null && trackIndex != -1)
         {
            showTrack(trackIndex);
         }
      }

      // Runs only when a playlist is set and no track was restored. The playlist is then replaced
      // by the manager's cached copy before the intent's track is shown.
      if (playlist != null && trackIndex == -1)
      {
         Intent intent = getIntent();
         if (intent != null)
         {
            int track = intent.getIntExtra("TRACK_INDEX", -1);

            playlist = Podcast26251_PlaylistManager.getCachedPlaylist();
               
            showTrack(track);
         }
      }

      // Specify the button layout for the ad.
      AdManager.attachBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));

      // Volume key settings.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // Applies the theme tint before any swatch arrives; onToolbarSwatchReady may replace it
      // later.
      applyTintColor(-1);
   }

   /**
    * Inflate the context menu.
    * 
    * @param menu
    * @param v
    * @param menuInfo
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
   {
      // Builds entries from cache and playback state. A remote file that is not cached offers
      // download, cancel, stream, pause and stop. A cached or local item offers play, pause and
      // stop. Rewind needs a seek bar above 0, and delete needs a cached file. Without a cache
      // service or playlist, only the header title is set.
      super.onCreateContextMenu(menu, v, menuInfo);
      if (menu != null) 
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);

         if (audioCacheService != null && playlist != null) 
         {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isRemote() && !audioCacheService.hasFile(getCurrentFileUrl())) 
            {
            	// Download entries need downloadsEnabled and a state from which canStartDownload
            	// allows a start.
            	if (Podcast26251_Episode.downloadsEnabled && canStartDownload(getCurrentFileUrl())) 
            	{
                  addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                  addMenuItem(menu, 12, R.string.audio_context_menu_download);
            	} 
            	// Cancel is offered for queued as well as running downloads, unlike the options
            	// menu's cancel entry in updateDownloadMenuItems, which uses DOWNLOADING only.
            	if (isDownloadingOrQueued(getCurrentFileUrl())) 
            	{
                  addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            	}
               String url = getCurrentFileUrl();
               boolean canStream = false;
               if (audioCacheService != null) {
                  CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
                  // Stream is offered only when the file is not already streaming, downloading,
                  // downloaded, playing or paused.
                  canStream =   cacheState != CacheItem.CacheState.STREAMING
                             && cacheState != CacheItem.CacheState.DOWNLOADING
                             && cacheState != CacheItem.CacheState.DOWNLOADED
                             && cacheState != CacheItem.CacheState.PLAYING
                             && cacheState != CacheItem.CacheState.PAUSED;
               }
               if (canStream) {
                  addMenuItem(menu, 14, R.string.audio_context_menu_stream);
               }
               // Pause and stop need the service on this track; stop also covers the paused state.
               if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }
               if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            } 
            else if (audioService != null) 
            {
               // Play is offered unless this exact track is already playing, so a paused track
               // offers both play and stop.
               if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
               }
               if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }
               if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            }
            else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) 
            {
               addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            // Uses the seekBar field, which is null after onStop until the next lookup, in which
            // case rewind is not offered.
            if (seekBar != null && seekBar.getProgress() > 0) {
               addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.hasFile(getCurrentFileUrl())) {
               addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
         }
      }
   }

   // Options menu
   @Override
   public boolean onCreateOptionsMenu(Menu menu) 
   {
      // Inflate the menu; this adds items to the action bar if it is present.
      MenuInflater menuInflater = getMenuInflater();
      // The menu items are kept in fields so that receivers can toggle them. A field stays null if
      // the menu resource lacks that id.
      menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
      
      gotoTrackItem = menu.findItem(R.id.goto_current_track);
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

      if (shareEnabled)
      {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null)
         {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null)
            {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         // With sharing off, the item is removed rather than hidden, so it cannot be made visible
         // later without recreating the menu.
         menu.removeItem(R.id.share);
      }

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
		// Reuses this screen for a new episode request. The intent is stored so getIntent returns
		// it, the playlist is refreshed from the manager if the manager has one, and the requested
		// track is shown. Without TRACK_INDEX, the current track stays.
		if (intent != null)
		{
			// Update the stored intent.
			setIntent(intent);

			int track = -1;

			// Check what's passed in the intent.
         Playlist pl = Podcast26251_PlaylistManager.getCachedPlaylist();
         if (pl != null)
         {
            playlist = pl;
         }
         track = intent.getIntExtra("TRACK_INDEX", -1);
			
         if (track != -1)
			{
				// We need to show a different track from before.
            showTrack(track);
			}
		}
	}

   // Menu option selected.
   @Override
   public boolean onOptionsItemSelected(MenuItem item) 
   {
      // Handle item selection.
      int itemId = item.getItemId();
      // Options entries: stop applies to any track of this playlist the service plays, goto jumps
      // to the playlist's current index, download here never autoplays, and share builds a text
      // from the shown item.
      switch (itemId) 
      {
         case R.id.preferences:
            Intent i = new Intent(this, PodcastPreferences.class);
            startActivity(i);
            return true;
         case R.id.stop:
            if (isPlaylistPlaying())
            {
               Intent serviceIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(serviceIntent);
            }
            return true;
         case R.id.goto_current_track:
         {
            if (playlist != null) 
            {
               // The current index is -1 when nothing is current, which is reported with a toast
               // instead of showing a track.
               int currentTrackIndex = playlist.getCurrentIndex();
               if (currentTrackIndex != -1) 
               {
                  showTrack(currentTrackIndex);
               }
               else
               {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;
         }
         case R.id.download: 
         {
            if (audioCacheService != null) {
               // Passes false for autoplay, matching the plain download context entry 12, so the
               // file only lands in the cache.
               audioCacheService.download(getCurrentFileUrl(), false, false);
            }
            else
            {
               Intent downloadIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFileUrl());
               downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
               startService(downloadIntent);
            }
     
            return true;            
         }
         case R.id.cancel_download: 
         {
            if (audioCacheService != null) {
               // Unlike download and delete, cancel has no intent fallback and does nothing
               // without a bound cache service.
               audioCacheService.cancelDownload(getCurrentFileUrl());
            }
            return true;
         }
         case R.id.rewind:
            if (isPlaylistPlaying()) {
               // Same rewind as context entry 18: the service seeks to 0 and the stored position
               // of the playlist's current item is cleared.
               audioService.seekTo(0);
               if (audioCacheService != null && playlist != null) {
                  AudioItem currentItem = playlist.getCurrentItem();
                  if (currentItem != null) {
                     audioCacheService.setPercent(currentItem.url, 0);
                  }
               }
               if (getSeekBar() != null && isCurrentTrackPlaying()) {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            }
            return true;
         case R.id.delete: 
         {
            if (audioCacheService != null) {
               audioCacheService.deleteFile(getCurrentFileUrl());
            }
            else
            {
               Intent deleteIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFileUrl());
               startService(deleteIntent);
            }
            
            return true;
         }
         case R.id.share:
         { 
            // Built as "title (artist, album, date) url" with missing parts dropped. For example,
            // title Ep, artist Ann, no album and a parsable date give "Ep (Ann, formatted date)
            // url". An unparsable date is skipped, which leaves "()" when it was the only detail.
            // With no playlist the activity title is shared; with a playlist but no item, the text
            // is empty.
            String textToShare = "";
            String s = getTitle().toString();
            
            if(playlist!=null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null) {
                  String title = audioItem.title;
                  String artist = audioItem.artist;
                  String album = audioItem.album;
                  String date = audioItem.date;
                  boolean hasArtist = artist != null && artist.length() > 0;
                  boolean hasAlbum = album != null && album.length() > 0;
                  boolean hasDate = date != null && date.length() > 0;
                  if (hasArtist || hasAlbum || hasDate) {
                     title += " (";
                     if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                           title += ", " + album;
                        }
                        if (hasDate) {
                           // The date is formatted as an abbreviated absolute date, unlike the
                           // relative form showTrack shows on screen.
                           Date d = DateParser.parse(date);
                           if (d != null) {
                              title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     }
                     else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                           Date d = DateParser.parse(date);
                           if (d != null) {
                              title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     }
                     else if (hasDate) {
                        Date d = DateParser.parse(date);
                        if (d != null) {
                           title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     title += ")";
                  }
                  title += " ";
                  title += audioItem.url;
                  textToShare = title;
               }
            }
            else
            {
               textToShare = s;
            }
            
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            // The text is placed inside the listening_to string and sent as plain text with
            // ACTION_SEND.
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, textToShare));
            startActivity(share);
            return true;
         }
   		default:
   			return super.onOptionsItemSelected(item);
      }
   }

	@Override
	protected void onPause()
	{
		super.onPause();
	}

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) 
   {
      // goto is recomputed each time the menu is prepared. It shows for the same playlist with a
      // current index that is neither -1 nor this track.
      if (gotoTrackItem != null) 
      {
         if (playlist != null && audioService != null) 
         {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentPlaylistTrackIndex = playlist.getCurrentIndex();
            
             // The view is visible if this is the same playlist and we have a current item
             // and we are not on that track.
            gotoTrackItem.setVisible(isSamePlaylist && currentPlaylistTrackIndex != -1 && currentPlaylistTrackIndex != trackIndex);
         } 
         else 
         {
            // If either the current playlist or the active playlist is unset
            // disable the full playlist menu option.
            gotoTrackItem.setVisible(false);
         }
      }
      
      // Download entries additionally require downloadsEnabled here, on top of the cache and
      // playlist conditions that updateDownloadMenuItems uses.
      if (Podcast26251_Episode.downloadsEnabled && audioCacheService != null && playlist != null) {
         
         String url = getCurrentFileUrl();
         AudioItem item = playlist.getItem(trackIndex);
         boolean remoteNotCached = item != null && item.isRemote() && !audioCacheService.hasFile(url);

         if (downloadItem != null) {
            downloadItem.setVisible(remoteNotCached && canStartDownload(url));
         }
         if (cancelDownloadItem != null) {
            // Cancel here covers queued downloads too, through isDownloadingOrQueued.
            cancelDownloadItem.setVisible(remoteNotCached && isDownloadingOrQueued(url));
         }
         if (deleteItem != null) {
            deleteItem.setVisible(remoteNotCached && audioCacheService.hasFile(getCurrentFileUrl()));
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
		// Saved under "Track" and read back in onCreate.
		outState.putInt("Track", trackIndex);
	}

   @Override
   protected void onStart()
   {
      super.onStart();
      
      // The playlist comes from the manager's cache, and a stored trackIndex wins over the
      // intent's TRACK_INDEX.
      if (playlist == null)
      {
         playlist = Podcast26251_PlaylistManager.getCachedPlaylist();
         playlist = Podcast26251_PlaylistManager.getCachedPlaylist();
      }

      if (playlist != null)
      {
         if (trackIndex != -1)
         {
            showTrack(trackIndex);
         }
         else
         {
            Intent intent = getIntent();
            if (intent != null)
            {
               int track = intent.getIntExtra("TRACK_INDEX", -1);
               if (track != -1)
               {
                  showTrack(track);
               }
            }
         }
      }

      // Read on every start, so a change made on the preferences screen applies on return.
      playerMode = PodcastPreferences.getDefaultPlayMode(this);

      // bindService with BIND_AUTO_CREATE creates the service if needed, and the flag blocks a
      // second bind until onStop. The START intent is used only for binding here.
      if (!serviceBound && !bindRequested) 
      {
         bindRequested = true;
         Intent serviceIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.START", null, getApplicationContext(), AudioService.class);
         serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
         bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
      }

      // The cache service is bound the same way, and its connection callback loads the cache file
      // and shows the track's cache state.
      if (!cacheBound && !cacheBindPending) 
      {
         cacheBindPending = true;

         Intent cacheIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
      }
      
      // A receiver is registered only while its field is null; onStop unregisters it and sets the
      // field to null, so each start registers each receiver once.
      if (audioServiceReceiver == null) 
      {
         IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
         audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) 
         {
            registerReceiver(audioServiceReceiver, audioServiceFilter);
         }
      }

      if (fileDownloaderReceiver == null) 
      {
         // The filter lists DOWNLOADED, PROGRESS, CANCELLED and ERROR from the file downloader.
         IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADED");
         downloadFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS");
         downloadFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED");
         downloadFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR");
         downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

         fileDownloaderReceiver = new FileDownloaderReceiver();
         if (fileDownloaderReceiver != null) 
         {
            registerReceiver(fileDownloaderReceiver, downloadFilter);
         }
      }
      
      if (audioCacheServiceReceiver == null) 
      {
         // The cache filter covers every action AudioCacheServiceReceiver tests for.
         IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
         audioCacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
         audioCacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
         audioCacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING");
         audioCacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
         audioCacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
         audioCacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
         audioCacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
         audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
         
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         if (audioCacheServiceReceiver != null) 
         {
            registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
         }
      }
      
      // Syncs with whatever is bound now. While bindings are still pending this does nothing, and
      // onServiceConnected repeats it.
      syncPlaybackUi();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // The cache is saved through the bound service, or via a SAVE_CACHE intent to
      // AudioCacheService when it is not bound.
      if (audioCacheService != null) {
         audioCacheService.saveCache("Podcast26251_cache.dat");
      }
      else {
         Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
         intent.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", "Podcast26251_cache.dat");
         startService(intent);
      }
      
      // Unbinds also when a bind was requested but never connected, and clears all flags so that
      // onStart binds again.
      if (serviceBound || bindRequested) 
      {
         unbindService(audioConnection);
         serviceBound = false;
         bindRequested = false;
         audioService = null;
      }

      if (cacheBound || cacheBindPending) 
      {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBindPending = false;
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

      // Cleared so that the next lookup finds the views again; syncPlaybackUi and resetProgress
      // look them up on demand.
      statusText = null;
      seekBar = null;
   }

   @Override
   public void onBackPressed() {

      // finish is called before the default back handling runs.
      finish();

      super.onBackPressed();      
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void setContentView() 
   {
      this.setContentView(R.layout.audio_episode_main);
   }

   /**
    * Show the details of the given track of the playlist.
    */
   private void showTrack(final int track)
   {
      // Does nothing when the playlist is missing or has no item at track; trackIndex changes only
      // for a valid item.
      String theDate = null;
      if(playlist!=null)
      {
         AudioItem trackData = playlist.getItem(track);
         if (trackData != null) {
            trackIndex = track;

            final String title = trackData.title;
            final String desc = trackData.description;
            String date = trackData.date;
            // A parsable date is shown as relative time at minute resolution with abbreviations.
            // An unparsable date shows the raw string, and an empty date hides the date view.
            if (date != null && date.length() > 0) {
               Date theDateTemp = DateParser.parse(date);
               
               if (theDateTemp != null) 
               {
                  Date now = new Date();
                  theDate = DateUtils.getRelativeTimeSpanString(theDateTemp.getTime(),now.getTime(),DateUtils.MINUTE_IN_MILLIS,DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               }
               else
               {
                  theDate =  date;
               }
            }
            else
            {
               theDate = "";
            }
            
            TextView text = (TextView)findViewById(R.id.title_text);
            if (text != null)
            {
               text.setText(title);
            }
   
            text = (TextView)findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) 
            {
               // Track numbers are shown 1-based: index 0 in a 12-item playlist passes 1 and 12 to
               // x_of_y.
               String trackofText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
               if (text != null)
               {
                  text.setText(trackofText);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else if (text != null)
            {
               text.setVisibility(View.GONE);
            }
   
            text = (TextView)findViewById(R.id.date_text);
            if (theDate != null && theDate.length() > 0)
            {
               if (text != null)
               {
                  text.setText(theDate);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else if (text != null)
            {
               text.setVisibility(View.GONE);
            }
   
            // If this item has no description, say so.
            text = (TextView)findViewById(R.id.description_text);
            if (text != null)
            {
               // A null description shows the no_description string, while an empty one is shown
               // as empty text.
               if (desc != null)
               {
                  text.setText(desc);
               }
               else
               {
                  text.setText(getString(R.string.no_description));
               }
            }

            // The artist heading, divider line and text are shown or hidden together, and a null
            // artist counts as empty.
            String artist = trackData.artist != null ? trackData.artist : "";
            if (artist.length() > 0) 
            {
               View heading = findViewById(R.id.artist_heading);
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               heading = findViewById(R.id.artist_line);
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               text = (TextView)findViewById(R.id.artist_text);
               if (text != null) {
                  text.setText(artist);
                  text.setVisibility(View.VISIBLE);
               }
            } 
            else 
            {
               View heading = findViewById(R.id.artist_heading);
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               heading = findViewById(R.id.artist_line);
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               text = (TextView)findViewById(R.id.artist_text);
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
   
            // Use the file path.
            String filename = trackData.url;
            // Status and position first come from the cache; the service state below overrides
            // them when the service is on this track.
            updateCacheState(filename);
            updateProgressFromCache(filename);
   
            // The item duration is multiplied by 1000 for the seek bar max, so 1800 gives 1800000.
            // Items with no positive duration keep the previous max and total text.
            if (trackData.duration > 0) {
   
               setTotalTimeText(TimeFormatter.formatDuration(trackData.duration));
   
               if (getSeekBar() != null) 
               {
                  seekBar.setMax(trackData.duration * 1000);
               }
            }

            // Both menu updates run after trackIndex has changed, because their visibility depends
            // on the shown track.
            updateGotoMenuItem();
            updateDownloadMenuItems();

            // A bound service on another track leaves the play button showing. On this track, the
            // status and blinking follow its playback state, in the same way as the STATE_CHANGED
            // handling.
            if (audioService != null && !isCurrentTrackPlaying()) {
               updatePlayPauseButtons(false);
            } else if (audioService != null) {
               updatePlayPauseButtons(audioService.isPlaying());
               AudioService.PlaybackState playbackState = audioService.getState();
               if (playbackState == AudioService.PlaybackState.Playing) 
               {
                  syncPlaybackUi();
                  startBlinking();
                  showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
               }
               else if (playbackState == AudioService.PlaybackState.Paused)
               {
                  stopBlinking();
                  showCacheState(CacheItem.CacheState.PAUSED);
               }
               else if (playbackState == AudioService.PlaybackState.Stopped)
               {
                  // Stopped rewinds the bar and shows the cache status, or an empty text when the
                  // cache has none.
                  resetProgress();
                  startBlinking();
                  showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
               }
               else if (playbackState == AudioService.PlaybackState.Preparing)
               {
                  startBlinking();

                  // Preparing shows buffering only for a remote item the cache does not hold.
                  if (playlist != null) {
                     AudioItem executeItem = playlist.getItem(trackIndex);
                     if (executeItem != null && executeItem.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.hasFile(executeItem.url)) {
                           setStatusMessage(getString(R.string.buffering));
                        }
                     }
                  }
               }
            }

            new StringBuilder("Podcast (").append(ActivityIdLookup.getName(this, analyticsId)).append(")");
         }
      }
   }
}
