/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel a download, delete the cached file or share it. In onStart the activity
 * binds to an audio playback service and an audio cache service, and registers receivers for their
 * broadcasts and for file-downloader broadcasts; onStop saves the cache file, unbinds and
 * unregisters them. showTrack fills the views for the shown trackIndex. The status text, seek bar,
 * buttons and menus then depend on whether the service holds the same playlist and is on that
 * track. Commands reach the services through direct calls on the bound instance or through start
 * intents, and the cache service keeps a saved position per URI that the seek bar shows when the
 * service is not on the shown track.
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
import android.os.Build;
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
 * Detail screen for a single episode: isDetailActivity returns true, and the parent to navigate up
 * to comes from the activity_000_classes string array.
 */
public class Podcast26246_Episode extends MivorioActivity {

    /**
     * Item ids for the context menu. onCreateContextMenu adds them and onContextItemSelected
     * matches on them; any other id is passed to the superclass.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM_FROM_URI = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Background color for the music controls and the episode header. It is set only when a
     * toolbar swatch other than -1 arrives.
     */
    private int headerColor;
    /**
     * -1 means the id has not been looked up yet; onCreate resolves it once through ActivityIds.
     */
    int activityId = -1;
    /**
     * Index of the shown item in playlist, or -1 when none is shown. showTrack changes it only
     * when the playlist has an item at the new index. It is saved under "Track" and read back in
     * onCreate.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareOption = false;
    /**
     * Mode that the play button and MENU_PLAY pass to startPlayback. onStart replaces it with the
     * default from PodcastPreferences each time the activity starts.
     */
    private PlayerMode playMode = PlayerMode.STREAM;
    /**
     * Playlist being viewed. It comes from Podcast26246_PlaylistManager, or from the service when
     * onServiceConnected adopts the service's own instance. Almost every method checks it for
     * null, because it can still be unset while the services connect.
     */
    private Playlist playlist;
    /**
     * References kept from onCreateOptionsMenu so visibility can be changed later without the
     * Menu. They stay null until the menu is first created, so every use checks them.
     */
    private MenuItem gotoTrackMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    /**
     * Used only to bring back the normal status text some time after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up on first use by the download broadcast handlers.
     */
    private ProgressBar downloadProgress;
    /**
     * Cached view reference. onStop clears it, refreshPlaybackUi looks it up again on every call,
     * and several methods read the field directly after getSeekBar has set it.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Tint for the control icons and texts until applyToolbarColor computes or receives another
     * value.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * One instance of each listener, so updatePlayPauseButtons can attach the matching one to
     * buttonsView each time playback state changes.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * A non-null receiver means it is registered. onStop unregisters it and sets it to null, and
     * onStart registers a new one only while the field is null.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped on every blink tick; the view is made visible when it is true before the flip and
     * invisible otherwise.
     */
    private boolean blinkVisible;

    // while false, the download options stay hidden
    private static boolean offlineDownloadEnabled = false;

    /**
     * Colors the play and pause icons and the time, status, track and date texts with one color.
     * With -1 the color comes from the theme named by the toolbar_theme attribute, as a text color
     * that contrasts with that theme's primary color. If that attribute resolves to 0,
     * toolbarColor keeps its previous value. Views missing from the layout are skipped.
     */
    private void applyToolbarColor(int xiToolbarColor) {
        // -1: take the color from the toolbar theme
        if (xiToolbarColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                toolbarColor = ThemeUtils.getContrastTextColor(ThemeUtils.getPrimaryColor(this, theme));
            }
        } else {
            toolbarColor = xiToolbarColor;
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape from its alpha channel and replaces its colors with
            // toolbarColor.
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(toolbarColor);
        TextView status = findViewById(R.id.status_text);
        if (status != null) status.setTextColor(toolbarColor);
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(toolbarColor);

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(toolbarColor);
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(toolbarColor);
    }

    /**
     * Called by the superclass with a swatch color and a text color. The text color goes straight
     * to applyToolbarColor, so a text color of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        applyToolbarColor(textColor);

        // With -1 the controls and header keep their current background and headerColor is left
        // unchanged.
        if (swatchColor != -1)
        {
            headerColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(headerColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(headerColor);
            }
        }

    }

    /**
     * Finds the controls and attaches their listeners, resolves activityId, restores the saved
     * track index, loads the banner and applies the theme colors. Filling in the episode is mostly
     * left to onStart, which runs after this method and sets playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26246_activity_title);

        // Each control is also registered for a context menu, so a long press opens the menu built
        // in onCreateContextMenu.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up by a fixed class name string and not by this class, so the id stays the same
        // under this class's own name.
        if (activityId == -1)
            activityId = ActivityIds.getId(this,"com.mivorio.dev245803.app671607.Podcast26246");

        // The restored index is shown here only if playlist is already set. Otherwise trackIndex
        // stays set and onStart shows it, because it takes the trackIndex != -1 branch.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist!=null && trackIndex!=-1){
                showTrack(trackIndex);
            }
        }
        // Taken only with a playlist and no restored index. It reloads the current playlist from
        // the manager and shows TRACK_INDEX from the intent. A missing extra gives -1, and
        // showTrack leaves the screen as it is when the playlist has no item at that index.
        if (playlist!=null && trackIndex==-1)
        {
            Intent i=getIntent();
            if(i!=null)
            {
                int track=i.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast26246_PlaylistManager.getCurrentPlaylist();

                showTrack(track);
            }

        }

        // The banner goes into the contentAdLayout container of audio_episode_main.
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this,layout);

        // While this activity is in front, the volume keys change the music stream, which is the
        // stream used for playback, rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the contrast color of the toolbar theme. A swatch
        // arriving later through onToolbarSwatchReady can replace it.
        applyToolbarColor(-1);

    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Runs each time the menu is about to be shown and after each supportInvalidateOptionsMenu. It
     * recomputes visibility from the current service and cache state. Go-to-track shows only when
     * the service holds this playlist, the playlist has a current index, and that index is not the
     * shown one. For example, current index 3 with shown track 1 shows it; shown track 3 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackMenuItem != null)
        {
            // Without a playlist or a bound service the item stays hidden; it cannot point
            // anywhere.
            if (playlist != null && audioService != null)
            {
                boolean isCurrentPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackMenuItem.setVisible(    isCurrentPlayer
                                              && currentTrack != -1
                                              && currentTrack != trackIndex);
            } else {
                gotoTrackMenuItem.setVisible(false);
            }
        }

        // The three download-related items appear only when offline downloads are enabled and both
        // the cache service and the playlist exist; in every other case they are hidden. Delete
        // needs a cacheable item whose file is already cached. Download and cancel both need a
        // cacheable item that is not cached yet, and then depend on the cache status.
        if (offlineDownloadEnabled && cacheService != null && playlist != null) {
            String
                    currentUri = getCurrentUri();
            AudioItem
                    currentItem = playlist.getItem(trackIndex);
            // mayDownload is false for a missing item, for a non-cacheable one and for a URI
            // already on disk. With no item, getCurrentUri returns "" and the item check already
            // fails.
            boolean
                    mayDownload = (currentItem != null && currentItem.isCacheable() && !cacheService.hasFile(currentUri));
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(    mayDownload
                        && canDownload(currentUri));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(    mayDownload
                        && isQueuedOrDownloading(currentUri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(    currentItem != null && currentItem.isCacheable()
                        && (cacheService.hasFile(getCurrentUri()) ));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Looks the view up once and keeps it in the field. Callers test the result for null and then
     * use the field seekBar directly, which relies on this method having set it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps its previous value
     * until cacheConnection calls this again.
     */
    private void refreshStatus(String uri) {
        if (cacheService != null) {
            updateStatusText(cacheService.getStatus(uri));
        }
    }

    /**
     * Starts the service first so that it runs as a started service even after this activity
     * unbinds in onStop. If no binding exists yet, it requests one and onServiceConnected
     * refreshes the UI later. If already bound, onServiceConnected will not run again, so the UI
     * is refreshed at once.
     */
    private void startPlaybackService(Intent playIntent) {
        startService(playIntent);
        // audioBindRequested is set before bindService so onStart does not bind a second time, and
        // so onStop unbinds even when the connection has not completed yet.
        if (!audioBound) {
            audioBindRequested = true;
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Chooses how to play the shown track. Direct-play and local items play at once. A supported
     * cacheable item plays from the cached file if there is one, streams in STREAM mode, and
     * otherwise starts a download with play-after-download when the cache status allows it. An
     * item that is neither direct, local nor a supported cacheable stream starts nothing. Every
     * PLAY intent carries the seek bar position as SEEK_TO.
     */
    private void startPlayback(PlayerMode playerMode) {

        // A null playlist, or a trackIndex it does not contain, such as -1, does nothing and shows
        // no message.
        if (playlist != null) {
            if (playlist.hasTrack(trackIndex))
            {
                // The PLAY intent carries only an index, so when the service is bound its playlist
                // is set to this one first, making TRACK_INDEX point into this playlist.
                // Keep-alive is turned on for the coming playback.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setKeepAlive(true);
                }

                // hasTrack was checked, but getItem can still return null, and then nothing
                // happens.
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    // These items bypass the cache entirely, so they play even when the cache
                    // service is not bound.
                    if (currentItem.isDirectPlay() || currentItem.isLocalFile()) {
                        Intent playIntent = new Intent(
                                "com.mivorio.dev245803.app671607.audio.action.PLAY",
                                null,
                                getApplicationContext(),
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX",trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                        // The progress is in the seek bar's units, which are milliseconds once
                        // showTrack sets the max from durationSeconds*1000 or refreshPlaybackUi
                        // sets it from the service duration. Storing it with setPercent keeps the
                        // start position for the next visit.
                        int seek = getSeekProgress();
                        playIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", seek);
                        if (cacheService != null) {
                            cacheService.setPercent(currentItem.uri, seek);
                        }
                        updateStatusText(CacheItem.CacheState.PLAYING);
                        startPlaybackService(playIntent);
                    } else if (!currentItem.isUnsupportedStream() && currentItem.isCacheable()) {
                        if (cacheService != null) {
                            // A cached file plays from the file regardless of playerMode.
                            if (cacheService.hasFile(currentItem.uri)) {
                                Intent playIntent = new Intent(
                                        "com.mivorio.dev245803.app671607.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX",trackIndex);
                                playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                                int seek = getSeekProgress();
                                playIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", seek);
                                cacheService.setPercent(currentItem.uri, seek);
                                if (audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingFromCache()) {
                                    updateStatusText(CacheItem.CacheState.STREAMING);
                                } else {
                                    updateStatusText(CacheItem.CacheState.PLAYING);
                                }
                                startPlaybackService(playIntent);

                            } else if (playerMode == PlayerMode.STREAM) {
                                // STREAM mode plays from the network without waiting for a
                                // download. The status shows STREAMING unless the service reports
                                // it is already streaming this same file.
                                Intent playIntent = new Intent(
                                        "com.mivorio.dev245803.app671607.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX",trackIndex);
                                playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                                int seek = getSeekProgress();
                                playIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", seek);
                                cacheService.setPercent(currentItem.uri, seek);
                                if (audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()) {
                                    updateStatusText(CacheItem.CacheState.PLAYING);
                                } else {
                                    updateStatusText(CacheItem.CacheState.STREAMING);
                                }
                                startPlaybackService(playIntent);
                            } else if (canDownload(currentItem.uri)) {
                                // The remaining mode downloads first: the download is started with
                                // play-after-download set, and playback then begins from the
                                // DOWNLOADED broadcast handled in AudioCacheServiceReceiver. When
                                // canDownload is false, for example while the file is QUEUED or
                                // DOWNLOADING, this whole branch is skipped and nothing happens.
                                String uri = currentItem.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setPercent(currentItem.uri, getSeekProgress());
                                        if (!cacheService.download(
                                                uri,
                                                  false,
                                                  true)) {  // play after download
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Without a bound cache service a cacheable item can neither be
                            // checked nor downloaded, so the user only gets this message.
                            Toast.makeText(this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service holds this playlist and is on the shown track, so the pause
     * button of one episode never pauses another. The cache status is set to PAUSED before the
     * PAUSE intent is sent. The pause itself goes through startService rather than a direct call
     * on the bound service.
     */
    private void pausePlayback() {
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist!=null
                    && playlist.isSamePlaylist(servicePlaylist)
                    && audioService.currentTrackIndex==trackIndex) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent(
                        "com.mivorio.dev245803.app671607.audio.action.PAUSE",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Adds an entry only if the menu has no item with that id yet, for example if
     * super.onCreateContextMenu already added it, so no option appears twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) menu.add(Menu.NONE, id, Menu.NONE, title);
    }

    /**
     * Builds the long-press menu from the current state. For a cacheable item not yet on disk it
     * can offer download, download-and-play, cancel, stream, pause and stop. For any other item it
     * offers play, pause and stop. Rewind and delete are added in both cases. Without both a bound
     * cache service and a playlist the menu gets only its header title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View xiView, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, xiView, menuInfo);

        // super may be called with a null menu, so the title and items are skipped in that case.
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // This branch needs a cacheable item that the cache service does not hold as a file;
            // an item already cached goes to the else branch and gets the plain play options.
            if (currentItem != null && currentItem.isCacheable() && !cacheService.hasFile(getCurrentUri())) {
                if (offlineDownloadEnabled && canDownload(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, MENU_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered only when the cache has none of these five states for the URI,
                // so it is hidden while the item is already being streamed, downloaded, played or
                // paused.
                CacheItem.CacheState status = cacheService.getStatus(getCurrentUri());
                if (status != CacheItem.CacheState.STREAMING
                        && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED
                        && status != CacheItem.CacheState.PLAYING
                        && status != CacheItem.CacheState.PAUSED) {
                    addMenuItemIfAbsent(menu, MENU_STREAM_FROM_URI, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackActive() implies audioService is non-null, so the isPlaying and
                // isPaused calls are reached only with a bound service.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // Play is offered unless this track is the one playing, and stop whenever this
                // track is playing or paused.
                if (audioService != null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    // audioService is null in this branch, so isCurrentTrackActive() returns
                    // false, the || stops there, and play is always added.
                    addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
            // Reads the field without a lookup, so rewind is missing until some other method has
            // looked up the seek bar.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the cached file exists, even for items that took the
            // cacheable branch above.
            if (cacheService.hasFile(getCurrentUri())) {
                addMenuItemIfAbsent(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the context menu entries. Download, download-and-play and delete call the bound
     * cache service directly, or send the same request as an intent to AudioCacheService when the
     * service is not bound. Cancel needs the bound service, and the playback entries go through
     * startPlayback or the audio service. Each handled id returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The AUTOPLAY extra true asks the cache service to play the file once it is
            // downloaded. The intent path carries the same request as the direct call.
            case MENU_DOWNLOAD_AND_PLAY:
                if (cacheService != null) {
                    cacheService.download(
                            getCurrentUri(),
                            false,
                            true);      // play after download
                } else {
                    // Without a binding, the request is sent as a start intent so it still reaches
                    // AudioCacheService; the service is named explicitly and the URI goes in
                    // FROM_URI.
                    Intent downloadIntent = new Intent(
                            "com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                return true;
            case MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(
                            getCurrentUri(),
                            false,
                            false);     // do not play after download
                } else {
                    Intent downloadIntent = new Intent(
                            "com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // There is no intent fallback here; without a bound cache service the cancel is
            // dropped.
            case MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Always streams, even if the default play mode is to download first.
            case MENU_STREAM_FROM_URI:
                startPlayback(PlayerMode.STREAM);
                return true;
            // Uses the preference-based playMode, like a tap on the play button.
            case MENU_PLAY:
                startPlayback(playMode);
                return true;
            case MENU_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            // Stopping needs only that the service holds this playlist, not the shown track, so it
            // stops whichever of its tracks is playing.
            case MENU_STOP:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent(
                            "com.mivorio.dev245803.app671607.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Seeks the service to 0 and clears the saved position of the playlist's current item,
            // which may be a different item from the shown track. The seek bar and time are reset
            // only when the shown track is the active one.
            case MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist!=null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPercent(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent(
                            "com.mivorio.dev245803.app671607.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Shows the item at track and makes it the shown track. An index with no item, for example -1
     * or one past the end, changes nothing. Afterwards the status, seek bar, total time, menus and
     * buttons are made to match the new track. Callers include onCreate, onStart, onNewIntent, the
     * go-to-track option, the TRACK_CHANGED broadcast and onServiceConnected.
     */
    private void showTrack(int track) {
        if(playlist!=null)
        {
            AudioItem currentItem = playlist.getItem(track);
            if(currentItem!=null)
            {
                trackIndex = track;
                String title = currentItem.title;
                String d = currentItem.description;
                String dateStr = "";
                // A parsable date is shown as a relative span measured from now in whole minutes,
                // with abbreviated units and month; a date that DateParser cannot read is shown as
                // written. An empty or null dateText leaves dateStr empty, which hides the date
                // view below.
                if (currentItem.dateText != null
                        && currentItem.dateText.length() > 0) {
                    Date date = DateParser.parse(currentItem.dateText);
                    Date now = new Date();
                    if (date != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(
                                date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateStr = currentItem.dateText;
                    }
                }

                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) titleText.setText(title);

                TextView trackText = findViewById(R.id.track_text);
                // The label is one-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to the
                // x_of_y string.
                if (trackIndex != -1 && playlist != null) {
                    String trackLabel = getString(R.string.x_of_y,
                            trackIndex + 1,
                            playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateStr);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }


                TextView descrHeader = findViewById(R.id.description_text);
                if (descrHeader != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // empty.
                    if (d != null) {
                        descrHeader.setText(d);
                    } else {
                        descrHeader.setText(getString(R.string.no_description));
                    }


                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);

                // A null artist counts as empty, so the artist heading, line and text are all
                // hidden.
                String artist = currentItem.artist != null ? currentItem.artist : "";
                if (artist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // The cache status and the saved position are loaded first. The playback state
                // below overwrites both when the service is on this track.
                refreshStatus(currentItem.uri);
                restoreCachedProgress(currentItem.uri);
                // Duration is in seconds and the seek bar works in milliseconds: 300 seconds gives
                // a max of 300000. With 0 or less, the max and total time keep their earlier
                // values until refreshPlaybackUi reads the duration from the service.
                if (currentItem.durationSeconds > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(currentItem.durationSeconds));
                    if (getSeekBar() != null) {
                        seekBar.setMax(currentItem.durationSeconds*1000);
                    }
                }
                updateGotoTrackMenu();
                updateDownloadMenuItems();
                // Applies the service state with the same rules as the STATE_CHANGED broadcast,
                // because a track opened while already playing or paused gets no new broadcast.
                // When this track is not the active one, the play button shows and blinking stops.
                if (isCurrentTrackActive()) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // The buffering text appears only for a cacheable item that the cache does
                        // not hold as a file; an item playing from disk keeps the status it
                        // already had.
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isCacheable()
                                    && (cacheService == null || !cacheService.hasFile(item.uri)))
                                setStatusText(getString(R.string.buffering));
                        }
                    }
                } else {
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
                new StringBuilder("Podcast (").append(ActivityIds.getName(this, this.activityId)).append(")");
            }

        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Callers that compare it with a broadcast
     * URI require a non-empty URI first, so no broadcast matches in that case.
     */
    private String getCurrentUri() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * The view is looked up on first use. The blink timer depends on this field having been set
     * before it can toggle the view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Shows exactly one of the play and pause icons and sets the container's click listener to the
     * matching action, so a tap anywhere on the buttons area plays when stopped and pauses when
     * playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) playButton = findViewById(R.id.play);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener(
                playing ? pauseClickListener : playClickListener);
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Puts the bar at 0 and the time at 0:00 without touching the position saved in the cache.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // toggles the current time on and off while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick alternates the time between visible and hidden, so the shown time blinks
            // while playback is paused. It does nothing until currentTimeText has been looked up.
            if (currentTimeText != null) {

                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Called for the Paused state from showTrack, from the state broadcast and from
     * onServiceConnected.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer only when the time view exists, and then makes the view visible again.
     * Without that, a stop during the hidden half of a blink would leave the time invisible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

	/**
	 * Inflates the episode menu and keeps the items whose visibility later depends on playback and
	 * cache state. Their initial visibility is then set by onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);

        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // While showShareOption is false the share item is removed from the menu, so the share
        // case in onOptionsItemSelected cannot be reached.
        if (showShareOption)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item!=null){
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item!=null){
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
     * Handles the toolbar options. Stop, rewind, download, cancel and delete behave like the
     * context menu entries of the same name. Go-to-track shows the playlist's current index, and
     * share sends a plain-text summary of the shown episode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Opens the podcast settings, which are also where onStart reads the default play mode
            // from.
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent(
                            "com.mivorio.dev245803.app671607.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Same as MENU_REWIND: the service seeks to 0, the playlist's current item loses its
            // saved position, and the bar resets only for the active track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist!=null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPercent(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Download without play-after-download; the same request goes by intent when the cache
            // service is not bound.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(
                            getCurrentUri(),
                            false,
                            false); // do not play after download
                } else {
                    Intent downloadIntent = new Intent(
                            "com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // As in the context menu, a cancel without a bound cache service is dropped.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Deletes the cached file of the shown track. The DELETED broadcast then updates the
            // status, the menu and a toast.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent(
                            "com.mivorio.dev245803.app671607.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            // Jumps to the playlist's current index, the track being played, and shows a message
            // when the playlist has none or is missing.
            case R.id.goto_current_track:
                if (playlist != null) {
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
            // Builds "title (artist, album, date) uri" and includes only the parts that are set.
            // Artist here comes from the author field, while the header uses artist. Examples:
            // with only an album and a date it gives "T (B, <date>) U"; with only an author it
            // gives "T (A) U". A date that DateParser cannot read is left out; when the date is
            // the only part, that leaves "T () U".
            case R.id.share:

                String subject;
                subject = getTitle().toString();

                // With a playlist but no item at trackIndex, the body stays empty.
                String body = "";

                if (playlist!=null) {
                    AudioItem currentItem=playlist.getItem(trackIndex);
                    if(currentItem !=null) {
                        String textToSend = currentItem.title;
                        String artistToSend=currentItem.author;
                        String albumToSend=currentItem.album;
                        String dateToSend=currentItem.dateText;

                        // A null or empty string counts as not set for each of the three parts.
                        boolean artistSet=(artistToSend!=null && artistToSend.length()>0);
                        boolean albumSet=(albumToSend!=null && albumToSend.length()>0);
                        boolean dateSet=(dateToSend!=null && dateToSend.length()>0);

                        if(artistSet || albumSet || dateSet) {
                            textToSend += " (";

                            if (artistSet) {
                                textToSend += artistToSend;
                                if (albumSet) {
                                    textToSend += ", " + albumToSend;
                                }
                                if (dateSet) {
                                    Date date = DateParser.parse(dateToSend);
                                    if (date != null) {
                                        textToSend += ", " + DateUtils.formatDateTime(
                                                this,
                                                date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else {
                                if (albumSet) {
                                    textToSend += albumToSend;
                                    if (dateSet) {
                                        Date date = DateParser.parse(dateToSend);
                                        if (date != null) {
                                            textToSend += ", " + DateUtils.formatDateTime(
                                                    this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL |
                                                            DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                            }

                            // The date-only case is written without a leading comma, because no
                            // artist or album comes before it.
                            if (dateSet && !artistSet && !albumSet) {
                                Date date = DateParser.parse(dateToSend);
                                if (date != null) {
                                    textToSend += DateUtils.formatDateTime(
                                            this,
                                            date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            textToSend += ")";
                        }
                        // The URI is appended after a space in every case, so the shared text
                        // always ends with the episode's link.
                        textToSend += " ";
                        textToSend += currentItem.uri;
                        body=textToSend;
                    }
                } else {
                    // Without a playlist the activity title is shared instead of episode details.
                    body=subject;
                }

                // A plain-text ACTION_SEND lets any app that accepts text receive it; the body is
                // wrapped in the listening_to string.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, body));
                startActivity(shareIntent);
                return true;
            default:   return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reacts only to user drags. The service seeks only when it is on the shown track. The time
     * text and the cache position change in every case, so dragging an idle track sets where the
     * next startPlayback begins, since that reads the bar progress.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener =
        new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from the updater and the broadcasts pass fromUser
                // false and are ignored here.
                if (fromUser && audioService != null) {
                    if (playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex==trackIndex) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    if (cacheService != null) {
                        cacheService.setPercent(getCurrentUri(), progress);
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };

    /**
     * Copies the service position into the seek bar once a second while the service reports
     * playing, by posting itself again after 1000 ms. It stops rescheduling as soon as playback is
     * paused or stopped. refreshPlaybackUi starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only while the service is playing or paused; with neither, it does nothing and
            // does not reschedule.
            if (seekBar != null
                    && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean      isCurrentTrack = (playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex==trackIndex);
                // Only the bar of the track the service is on follows the service position;
                // another track's bar keeps its saved value.
                if (isCurrentTrack) {
                    int seekProgress = audioService.getPosition();
                    if (seekProgress > 0) {
                        seekBar.setProgress(seekProgress);
                        setCurrentTimeText(TimeFormatter.formatTime(seekProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // A paused service gets one last update and no further reschedule.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Looked up once like the other text views; a missing view is skipped.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeText == null) totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(time);
    }

    /**
     * Brings the seek bar, time texts and buttons into line with the service. For the active,
     * prepared track the max, progress and total come from the service and the updater is
     * scheduled. Otherwise the bar shows the position saved in the cache for the shown item. The
     * user seek listener is attached here, so dragging has no effect until this has run with a
     * bound service.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field, and the call from onStart comes
        // after that.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean isCurrentPlaylist = playlist!=null && playlist.isSamePlaylist(audioPlaylist);
            boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex==this.trackIndex;
            // Duration and position come from the service only after it reports prepared; before
            // that they may not describe this track.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPosisition = audioService.getPosition();
                if (currentPosisition > 0) {
                    seekBar.setProgress(currentPosisition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosisition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int total = audioService.getDuration();
                if (total > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(total));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                // For a track the service is not on, the saved position is shown. Without a cache
                // service or item the bar goes to 0 and the time text is left unchanged.
                AudioItem pItem = null;
                if(playlist!=null)
                    pItem = playlist.getItem(trackIndex);
                if (cacheService != null && pItem != null) {
                    int cachePercent = cacheService.getPercent(pItem.uri);
                    if (cachePercent > 0) {
                        seekBar.setProgress(cachePercent);
                        setCurrentTimeText(TimeFormatter.formatTime(cachePercent));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            // The pause icon shows only when the service is playing this very track; another
            // playing track leaves the play icon here.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return (getSeekBar() != null ? seekBar.getProgress() : 0);
    }

    /**
     * Does nothing while the cache service is unbound, so the bar keeps whatever it showed.
     */
    private void restoreCachedProgress(String uri) {
        if (cacheService != null) {
            // In this class, the value stored with setPercent is always a seek bar progress or a
            // service position. It is therefore put back into the seek bar as it is, without
            // scaling. A stored 0 counts as no saved position and puts the bar back at the start.
            int cachePercent = cacheService.getPercent(uri);
            if (cachePercent > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachePercent);
                setCurrentTimeText(TimeFormatter.formatTime(cachePercent));
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * The play button starts the shown track in the preferred mode.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
        }
    }

    /**
     * The pause button pauses only when the shown track is the active one; see pausePlayback.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Sets free text, such as byte progress or error messages, rather than a state label.
     */
    private void setStatusText(String status) {
        if (statusText == null) statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Maps a cache state to its label. STOPPED and READY clear the text, and every other state
     * shows its label.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        if (statusText == null) statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            if (status==CacheItem.CacheState.STOPPED || status==CacheItem.CacheState.READY) {
                // stopped and ready show no status
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Returns the cache service's status for uri unless that is NONE or the service is unbound; in
     * those cases it returns fallbackStatus. A downloaded file therefore still shows DOWNLOADED
     * while playing, while an uncached stream shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallbackStatus) {
        CacheItem.CacheState status = cacheService != null
                ? cacheService.getStatus(uri)
                : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE) {
            status = fallbackStatus;
        }
        return status;
    }

    /**
     * False without a bound cache service. With the service, true for any status other than
     * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so a cancelled or failed download may be started
     * again.
     */
    private boolean canDownload(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(uri);
            return    status != CacheItem.CacheState.QUEUED
                   && status != CacheItem.CacheState.DOWNLOADING
                   && status != CacheItem.CacheState.DOWNLOADED
                   && status != CacheItem.CacheState.PLAYING;
        }
        return false;
    }

    /**
     * False without a bound cache service; otherwise true only for QUEUED and DOWNLOADING. This
     * decides when cancel is offered in the options and context menus.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(uri);
            return    status == CacheItem.CacheState.QUEUED
                   || status == CacheItem.CacheState.DOWNLOADING;
        }
        return false;
    }

    /**
     * True when the service holds this playlist, on any of its tracks. Stop and rewind use this
     * check.
     */
    private boolean isPlaylistActive() {
        return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track. Pause, blinking
     * and the play/pause icons use this one.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentTrackIndex==this.trackIndex);
    }

    /**
     * False for a null or empty uri, and true only when uri equals the shown item's URI.
     */
    private boolean isCurrentFile(String uri) {
        return (uri!=null && uri.length()>0 && uri.equals(getCurrentUri()));
    }


    /**
     * Recomputes whether go-to-track should show and rebuilds the menu only when that changes, so
     * repeated calls for the same state cause no extra menu rebuilds.
     */
    private void updateGotoTrackMenu() {
        if (gotoTrackMenuItem != null) {
            boolean vis = gotoTrackMenuItem.isVisible();
            // The shown track must be set, the service must hold this playlist, and its current
            // index must differ from the shown track.
            boolean newVis = (    audioService != null
                              && trackIndex != -1
                              && isPlaylistActive()
                              && (playlist == null || playlist.getCurrentIndex() != trackIndex));
            if (vis != newVis) {
                gotoTrackMenuItem.setVisible(newVis);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items after a cache event and rebuilds the menu
     * only if one of them changed. Here cancel shows only while DOWNLOADING. The rebuild runs
     * onPrepareOptionsMenu, which applies its own rules, including the offlineDownloadEnabled
     * check.
     */
    private void updateDownloadMenuItems() {
        if (cacheService != null && playlist != null) {

            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Computed as in onPrepareOptionsMenu: a cacheable item whose file is not cached yet.
            boolean mayDownload = (currentItem != null && currentItem.isCacheable() && !cacheService.hasFile(currentUri));
            boolean vis, newVis;
            boolean menuWasVisible = false;
            if (downloadMenuItem != null) {
                vis = downloadMenuItem.isVisible();
                newVis = (mayDownload
                        && canDownload(currentUri));
                if (vis != newVis) {
                    downloadMenuItem.setVisible(newVis);
                    menuWasVisible = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                vis = cancelDownloadMenuItem.isVisible();
                newVis = (mayDownload
                        && cacheService != null
                        && cacheService.getStatus(currentUri) == CacheItem.CacheState.DOWNLOADING);
                if (vis != newVis) {
                    cancelDownloadMenuItem.setVisible(newVis);
                    menuWasVisible = true;
                }
            }
            if (deleteMenuItem != null) {
                vis = deleteMenuItem.isVisible();
                newVis = (currentItem != null && currentItem.isCacheable()
                        && cacheService.hasFile(getCurrentUri()) );
                if (vis != newVis) {
                    deleteMenuItem.setVisible(newVis);
                    menuWasVisible = true;
                }
            }
            // menuWasVisible is set whenever any of the three items changed visibility in either
            // direction.
            if (menuWasVisible) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without a cache service or playlist, all three are hidden; the menu is rebuilt only
            // if one of them was visible.
            boolean menuWasVisible = false;
            if (downloadMenuItem != null) {
                if (downloadMenuItem.isVisible()) {
                    downloadMenuItem.setVisible(false);
                    menuWasVisible = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                if (cancelDownloadMenuItem.isVisible()) {
                    cancelDownloadMenuItem.setVisible(false);
                    menuWasVisible = true;
                }
            }
            if (deleteMenuItem != null) {
                if (deleteMenuItem.isVisible()) {
                    deleteMenuItem.setVisible(false);
                    menuWasVisible = true;
                }
            }
            if (menuWasVisible) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Static, so one helper is shared by every instance of this activity and outlives each of
     * them.
     */
    private static MivorioActivity.ActivityHelper navigationHelper =
            new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * The superclass asks whether the parent screen can be reached; the helper decides, given this
     * activity and the string "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this,"material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    /**
     * Stores the shown index under the key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Undoes what onStart set up, so the next onStart starts again from nothing. The cache is
     * saved to the same file name that cacheConnection asks the cache service to load. Both
     * services are unbound, all receivers are unregistered, and the cached views are cleared.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saving goes through the bound service when there is one, otherwise through a SAVE_CACHE
        // intent with the file name.
        if (cacheService != null) {
            cacheService.saveCache("Podcast26246_cache.dat");
        } else {
            Intent saveCacheIntent = new Intent(
                    "com.mivorio.dev245803.app671607.AudioCache.action.SAVE_CACHE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            saveCacheIntent.putExtra(
                    "com.mivorio.dev245803.app671607.extra.FILENAME", "Podcast26246_cache.dat");
            startService(saveCacheIntent);
        }

        // Unbinds when the bind is only requested as well, since an accepted bindService call must
        // be matched by unbindService even if no connection arrived yet. Clearing both flags lets
        // onStart bind again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        // The cache binding is released the same way, so onStart binds it again and the next
        // connect reloads the cache file.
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
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Forgets these views so they are looked up again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles a new launch of the running activity. setIntent makes later getIntent calls see the
     * new extras. The playlist is replaced only when the manager has one, and TRACK_INDEX is shown
     * when present. Without that extra the current track stays on screen.
     */
    @Override
	protected void onNewIntent(Intent intent)
    {
		if (intent!=null){
			setIntent(intent);

            // A null playlist from the manager keeps the one already on screen.
            Playlist newPlaylist = Podcast26246_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist!=null) {
                playlist=newPlaylist;
            }
            int pos=intent.getIntExtra("TRACK_INDEX",-1);
            if(pos!=-1)
                showTrack(pos);
		}
	}

    /**
     * Loads the playlist and shows the track, reads the default play mode, binds to both services
     * if needed, registers the three receivers and refreshes the playback UI. Bindings finish
     * later in the connection callbacks, which refresh the views again once the services are
     * known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Loaded only when absent, so a playlist adopted from the service or from onNewIntent is
        // kept across restarts.
        if(playlist==null){
            playlist=Podcast26246_PlaylistManager.getCurrentPlaylist();
            playlist=Podcast26246_PlaylistManager.getCurrentPlaylist();

        }

        // A restored trackIndex wins over the intent's TRACK_INDEX.
        if(playlist!=null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent i = getIntent();

                if (i != null) {
                    int pos = i.getIntExtra("TRACK_INDEX", -1);
                    if (pos != -1) {
                        showTrack(pos);
                    }
                }
            }

        }
        // Read on every start, so a change made in the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // start and bind to the services if not yet done
        if (!audioBound && !audioBindRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            audioBindRequested = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev245803.app671607.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            // Binding does not pass this intent to the service's start handling, so the service is
            // only created for the binding; startPlaybackService sends a separate start intent.
            startIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound in the same way; its connection callback loads the cache file
        // and fills in status and saved position.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev245803.app671607.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // BIND_AUTO_CREATE creates the service if it is not running, for as long as the
            // binding lasts.
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        // Playback broadcasts: state changes, position updates, track changes and errors. The
        // now-playing text action is also received, but AudioServiceReceiver does nothing with it.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver!=null) {
                registerAppReceiver(audioReceiver, audioFilter);
            }
        }
        // Raw download progress, cancellation and errors from the file downloader, used for the
        // byte counts and the progress bar.
        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver!=null) {
                registerAppReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }
        // Cache events: loading of the cache file, download start and finish, deletion,
        // cancellation, errors and status changes.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver!=null) {
                registerAppReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Shows what can be known before the services connect; with no bound audio service it
        // leaves the views unchanged.
        refreshPlaybackUi();

    }

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts from other apps are
     * not delivered; older versions use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Maps the STATE extra to a playback state; a null or unknown name gives null, which in the
     * state handler only shows the play icon.
     */
    private static AudioService.PlaybackState parsePlaybackState(String value) {
        if (value == null) return null;
        try {
            return AudioService.PlaybackState.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Maps the STATUS extra to a cache state; null or an unknown name gives null, and the status
     * change is then ignored.
     */
    private static CacheItem.CacheState parseCacheState(String value) {
        if (value == null) return null;
        try {
            return CacheItem.CacheState.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Bound playback service, or null when not connected. Every use is guarded by a null check or
     * by isPlaylistActive or isCurrentTrackActive.
     */
    private AudioService audioService;

    /**
     * audioBound means a connection arrived; audioBindRequested means bindService was called.
     * onStop uses either one to decide whether to unbind.
     */
    private boolean audioBound, audioBindRequested;
    /**
     * On connect, makes sure this activity and the service agree on a playlist, then refreshes the
     * UI and menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; a null result leaves audioBound
            // false and the rest is skipped.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            if (audioService!=null) {
                audioBound = true;
                refreshPlaybackUi();
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases. A service without a playlist gets this one. A service with the
                    // same playlist lends its own instance, so current index and playback state
                    // are read from what the service uses. A service with another playlist has it
                    // replaced only when that playlist is not preparing, playing or paused, so
                    // this screen never interrupts another podcast.
                    if (servicePlaylist == null || servicePlaylist.size()==0) {
                        // service has no playlist; we have a playlist to play
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // detail activity is viewing the current playlist
                        playlist = servicePlaylist;
                    } else {
                        // service has a different playlist and isn't preparing, playing or paused
                        if (   servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            // The service's other playlist is idle, so this one replaces it.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    // configure menu for selected playlist
                    supportInvalidateOptionsMenu();

                    // A connection made while the shown track is paused in the service restarts
                    // the blink, since no new Paused broadcast will arrive.
                    if (audioService != null) {
                        if (playlist.getCurrentIndex() == trackIndex
                                && audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                } else {
                    // no playlist yet
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Without a playlist of its own, the activity takes over the service's
                    // non-empty playlist only when the service uses player type 2 and the playlist
                    // names this class. It then shows the playlist's current track.
                    if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType()==2) {
                        // The match is either an exact class name or a key contained in this
                        // class's name.
                        String altClassName=Podcast26246_Episode.this.getClass().getName();
                        if (    altClassName.equals(servicePlaylist.className)
                             || altClassName.contains(servicePlaylist.classNameKey)
                           )
                        {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

        }
        // Called when the service goes away unexpectedly; clearing the reference makes every null
        // check skip service calls until a new connection arrives.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Same meaning as audioBound and audioBindRequested, for the cache service.
     */
    private boolean cacheBound, cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * On connect, loads the cache file and shows the cache status of the shown item. It also
     * restores the item's saved position and updates the download menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheBound is set even when serviceRef yields null, so onStop still unbinds.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            if (cacheService!=null) {
                // The file name matches the one saved in onStop; the LOADED broadcast for it makes
                // the receiver update the menu again.
                cacheService.requestFile("Podcast26246_cache.dat");
                if (playlist != null) {
                    AudioItem pItem = playlist.getItem(trackIndex);
                    if (pItem != null) {
                        refreshStatus(pItem.uri);
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // When the service is on this track, the live position from
                            // refreshPlaybackUi wins, so the saved position is restored only for
                            // other tracks or when no audio service is bound.
                            boolean isCurrentTrack = (    playlist.isSamePlaylist(servicePlaylist)
                                                          && audioService.currentTrackIndex==trackIndex);
                            if (!isCurrentTrack) {
                                restoreCachedProgress(pItem.uri);
                            }
                        } else {
                            restoreCachedProgress(pItem.uri);
                        }
                    }
                    // Runs whenever there is a playlist, even if no item exists at trackIndex; the
                    // menu items then end up hidden.
                    updateDownloadMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };


    /**
     * Receives the downloader's progress, cancel and error broadcasts. Each is acted on only when
     * FROM_URI equals the shown item's URI, so downloads of other episodes do not change this
     * screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With a known total, the status shows downloaded of total and the progress bar is
            // set. With a total of 0 or none, only the downloaded byte count is shown and the bar
            // is left as it is.
            if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String afile = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (afile != null && afile.length()>0 && afile.equals(getCurrentUri())) {
                    long bytesDownloaded = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.TOTAL_BYTES", 0);
                    if (bytesTotal > 0) {
                        setStatusText(TimeFormatter.formatBytesProgress(
                                context,
                                bytesDownloaded,
                                bytesTotal,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts are converted with toKilobytes before being used as the
                        // ProgressBar range, which takes int values.
                        int progress = TimeFormatter.toKilobytes(bytesDownloaded);
                        int max = TimeFormatter.toKilobytes(bytesTotal);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches max, so a complete
                            // download leaves no full bar on screen.
                            downloadProgress.setVisibility(progress < max
                                    ? View.VISIBLE
                                    : View.GONE);
                        }
                    } else {
                        // A total of 0 means the size is unknown, so only the downloaded amount
                        // can be reported.
                        setStatusText(TimeFormatter.formatBytes(
                                context,
                                bytesDownloaded,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download hides the progress bar and shows the CANCELLED label.
                String afile = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (afile != null && afile.length()>0 && afile.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR".equals(action)) {
                // A non-empty ERROR_MESSAGE is shown inside the error_message text; otherwise the
                // generic ERROR label is used.
                String afile = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (afile != null && afile.length()>0 && afile.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                    if (message != null && message.length()>0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Receives playback broadcasts. The one-argument getParcelableExtra used for CURRENT_ITEM is
     * deprecated from API 33, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // State changes are applied only for player type 2, and only when the broadcast item
            // is the playlist's current item and that item is the shown track. Any other state
            // change resets this screen's bar and shows the play icon.
            if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
                // A missing PLAYER_TYPE extra reads as 0 and fails the type check below.
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app671607.extra.CURRENT_ITEM");
                if (playerType == 2
                    && playlist != null
                    && currentItem != null
                    && playlist.getCurrentIndex()==trackIndex
                    && currentItem.isSameItem(playlist.getCurrentItem()))
                {
                    // The state steps mirror showTrack. Playing refreshes the bar and stops
                    // blinking. Paused starts blinking. Stopped resets the bar. Preparing shows
                    // buffering for an uncached cacheable item.
                    AudioService.PlaybackState state = parsePlaybackState(stateStr);
                    // A null or unknown state counts as not playing, so the play icon shows.
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isCacheable()
                                    && (cacheService == null || !cacheService.hasFile(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // Only a change to Playing can change which track the go-to-track option
                    // points at.
                    if (state== AudioService.PlaybackState.Playing) {
                        updateGotoTrackMenu();
                    }

                } else {
                    // The broadcast is about another track or player, so this screen shows 0:00
                    // and the play icon. The position saved in the cache for this track is left
                    // untouched.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }

            } else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates the bar and saves the position only when the FILE extra is the shown
                // item's URI; a missing SEEK_POSITION counts as 0.
                String afile = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
                if (isCurrentFile(afile)) {
                    int pos = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    }
                    if (cacheService != null) {
                        cacheService.setPercent(afile, pos);
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track, but only while the service holds this
                // playlist. A missing index gives -1, and showTrack does nothing when there is no
                // item at it.
                int pos = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", -1);
                if (pos != trackIndex && isPlaylistActive()) {
                    showTrack(pos);
                }
            } else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
                // Playback errors are shown whenever a service is bound, without checking which
                // file failed.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts and updates the status text, the progress bar and the
     * download menu items for the shown item.
     */
    @SuppressWarnings("deprecation")
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a load of this screen's own cache file updates the menu; loads of other files
            // are ignored.
            if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
                if (filename != null && filename.equals("Podcast26246_cache.dat")) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download starting for the shown item may now hide download and show cancel.
                String afile = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (afile != null && afile.length()>0 && afile.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already-cached file are handled the same way: the
                // progress bar hides and the menu items are recomputed. AUTOPLAY then decides
                // between starting playback and showing DOWNLOADED.
                String afile = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (afile != null && afile.length()>0 && afile.equals(getCurrentUri())) {
                    if (downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                    // A missing AUTOPLAY extra counts as false, so the file is only marked
                    // downloaded.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY",false);

                    // Playback after a download uses the shown trackIndex and sends no SEEK_TO.
                    // When the service is on the shown track, the saved position is updated from its position.
                    // Otherwise only the status changes.
                    if (autoPlay) {
                        // The PLAY intent is sent through startPlaybackService, which also binds
                        // to the service if the activity is not bound yet.
                        Intent playIntent = new Intent(
                                "com.mivorio.dev245803.app671607.audio.action.PLAY",
                                null,
                                getApplicationContext(),
                                AudioService.class);

                        updateStatusText(CacheItem.CacheState.PLAYING);
                        if (afile != null && cacheService != null && playlist != null) {

                            // -1 marks a service that is unbound or on another track, in which
                            // case only the status is written.
                            int seek = isCurrentTrackActive()
                                ? audioService.getPosition()
                                : -1;
                            // The position and status are written together with setPercent, so the
                            // saved position follows the service position.
                            if (seek != -1) {
                                cacheService.setPercent(afile, seek, CacheItem.CacheState.PLAYING);
                            } else {
                                cacheService.setStatus(afile, CacheItem.CacheState.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX",trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                        startPlaybackService(playIntent);
                    } else {
                        // Without autoplay the status becomes DOWNLOADED, and the cache records
                        // either the service position with that status or the status alone.
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (afile != null && cacheService != null && playlist != null) {
                            int seek = isCurrentTrackActive()
                                ? audioService.getPosition()
                                : -1;
                            if (seek != -1) {
                                cacheService.setPercent(afile, seek, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(afile, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancel from the cache service updates the label and the menu; the progress bar
                // is hidden by the downloader's own CANCELLED broadcast.
                String afile = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (afile != null && afile.length()>0 && afile.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
                // A deleted file of the shown item shows a deleted status and a toast, and a
                // status restore is scheduled.
                String afile = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (afile != null && afile.length()>0 && afile.equals(getCurrentUri())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    // After 4500 ms the status goes back to the current one. PLAYING or PAUSED
                    // comes from the service when it reports them; otherwise the cache status for
                    // the shown item is used. The menu is also updated then, so delete disappears
                    // and download can reappear.
                    if (handler != null) {
                        // show the deleted status for a while, then the current one
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatusText(cacheService.getStatus(getCurrentUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast is shown at once, while the status line keeps the deleted text
                    // until the delayed update.
                    Toast.makeText(
                            Podcast26246_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors use the same message-or-label choice as download errors, and then
                // recompute the menu.
                String afile = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (afile != null && afile.length()>0 && afile.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                    if (message != null && message.length()>0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the item in FILE, not FROM_URI like the other cache
                // broadcasts.
                String afile = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
                if (afile != null && afile.length()>0 && afile.equals(getCurrentUri())) {
                    String statusStr = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATUS");
                    // An unknown status leaves both the status text and the menu as they are.
                    CacheItem.CacheState status = parseCacheState(statusStr);
                    if (status != null) {
                        updateStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
