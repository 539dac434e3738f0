/*
 * An Android activity that shows one podcast episode from a shared playlist and controls its
 * playback, download and cache state. onStart fetches the playlist, shows the chosen track, binds
 * the audio and cache services and registers three broadcast receivers. onStop saves the cache
 * file, unbinds the services and unregisters the receivers. Play, pause, seek and menu actions go
 * to the bound service object when it is connected, or to a started-service intent otherwise. The
 * receivers feed service broadcasts back into the status label, seek bar, download progress bar,
 * play/pause buttons and menu items, filtered to the episode at currentTrackIndex.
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
 * Views, service handles and receivers are held as fields. Most helpers look views up lazily and
 * do nothing when a view is missing or a service is not connected, so the order in which services
 * connect does not matter for correctness.
 */
public class Podcast26249_Episode extends MivorioActivity {
    /**
     * Handles the cache service broadcasts registered in onStart. Apart from LOADED, every branch
     * acts only when the broadcast's file or URI equals getCurrentFile(), so events for other
     * episodes leave this screen untouched.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
                // LOADED is matched against the cache file name, not an episode. Once the file
                // requested in the cache connection is loaded, the stored states are known and the
                // menu items can be recomputed from them.
                if (filename != null && filename.equals(CACHEFILENAME)) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                // A null or empty URI is rejected before comparing. getCurrentFile returns an
                // empty string when nothing is shown, so without the length check an empty extra
                // would match an empty screen.
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {

                        // The download has finished or the file was already cached, so the
                        // progress bar is looked up lazily if needed and hidden.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateCacheMenuItems();

                        // start playback right away if autoplay was requested

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                        if (autoPlay) {

                            // This is the same PLAY intent that playEpisode builds, but without a
                            // SEEK_TO extra.
                            Intent playIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null,
                                    Podcast26249_Episode.this.getApplicationContext(), AudioService.class);

                            setStatusLabel(CacheItem.CacheState.PLAYING);

                            // remember the current position together with the new status

                            if (fromUri != null && cacheService != null && playlist != null) {

                                // -1 means no live position. The position is read only when the
                                // service is on this exact track, and then it is stored together
                                // with PLAYING. Otherwise only the status changes and the stored
                                // position stays as it was.
                                int audioPosition = -1;
                                if (isPlayingThisEpisode()) {
                                    audioPosition = audioService.getPosition();
                                }
                                if (audioPosition != -1) {
                                    cacheService.setPercentAndStatus(fromUri, audioPosition, CacheItem.CacheState.PLAYING);
                                } else {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                            }

                            // Player type 2 is the value AudioServiceReceiver requires before it
                            // applies a state change to this screen. The two places must use the
                            // same value.
                            playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);

                            startPlayback(playIntent);

                        } else {
                            // Without autoplay the episode is only marked DOWNLOADED. The same
                            // position step follows, so a download that finishes while this track
                            // is playing stores its position along with the new status.
                            setStatusLabel(CacheItem.CacheState.DOWNLOADED);

                            // remember the current position together with the new status

                            if (fromUri != null && cacheService != null && playlist != null) {

                                int audioPosition = -1;
                                if (isPlayingThisEpisode()) {
                                    audioPosition = audioService.getPosition();
                                }
                                if (audioPosition != -1) {
                                    cacheService.setPercentAndStatus(fromUri, audioPosition, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }


                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String statusText;

                        // The deleted notice is shown at once. The delayed task below replaces it
                        // with the real state 4500 ms later.
                        statusText = context.getString(R.string.status_deleted);
                        setStatusText(statusText);

                        if (handler != null) {
                            // The runnable reads the service fields when it runs, not when it is
                            // posted, so it works with whatever services are connected at that
                            // moment. Playing and paused take priority over the cache state. With
                            // no audio service, only the cache state decides the label.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    
                                    if (audioService != null) {

                                        if (audioService.isPlaying()) {

                                            setStatusLabel(CacheItem.CacheState.PLAYING);

                                        } else if (audioService.isPaused()) {

                                            setStatusLabel(CacheItem.CacheState.PAUSED);

                                        } else if (cacheService != null) {

                                            CacheItem.CacheState state = cacheService.getStatus(getCurrentFile());
                                            setStatusLabel(state);
                                        }

                                    } else if (cacheService != null) {
                                        CacheItem.CacheState state = cacheService.getStatus(getCurrentFile());
                                        setStatusLabel(state);
                                    }

                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown even when handler is null; only the delayed label
                        // refresh depends on it.
                        Toast.makeText(Podcast26249_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusLabel(CacheItem.CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A non-empty message is shown inside the error_message format string. An
                        // empty or missing one falls back to the generic ERROR label.
                        String message = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            setStatusLabel(CacheItem.CacheState.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file under the FILE extra rather than FROM_URI. It
                // carries the status as the name of a CacheState constant, which valueOf turns
                // back into the enum.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATUS");
                        if (statusString != null) {
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
                            setStatusLabel(state);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the playback controls. State changes are honoured only
     * when they concern the track shown here; any other state change resets the controls to the
     * idle look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {

                String statusString = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app671607.extra.CURRENT_ITEM");
                // All conditions must hold: player type 2, a playlist and a broadcast item, the
                // playlist's current index equal to the shown track, and the broadcast item the
                // same as the playlist's current item. For example, if track 3 plays while track 5
                // is shown, the else branch resets the seek bar and shows the play button.
                if (playerType == 2 && (playlist != null) && (currentItem != null)
                        && (playlist.getCurrentIndex() == currentTrackIndex)
                        && (currentItem.isSameAs(playlist.getCurrentItem()))) {

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
                    updateControls(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {

                        refreshPlaybackUi();
                        stopBlink();
                        // resolveCacheState keeps a more specific cache state such as DOWNLOADED
                        // during playback. It falls back to PLAYING only when the cache reports
                        // NONE or is not connected.
                        CacheItem.CacheState playingState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        setStatusLabel(playingState);

                    } else if (state == AudioService.PlaybackState.Paused) {

                        // Paused always shows PAUSED, whatever the cache holds, and makes the
                        // current time blink.
                        startBlink();
                        CacheItem.CacheState pausedState = CacheItem.CacheState.PAUSED;
                        setStatusLabel(pausedState);

                    } else if (state == AudioService.PlaybackState.Stopped) {

                        // Stopped moves the bar back to 0:00 before the label is resolved. With no
                        // cache entry the label resolves to STOPPED, which setStatusLabel shows as
                        // empty text.
                        resetSeekBar();
                        stopBlink();
                        CacheItem.CacheState stoppedState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        setStatusLabel(stoppedState);

                    } else if (state == AudioService.PlaybackState.Preparing) {

                        // The buffering text appears only for a URL item that the cache does not
                        // hold, or when the cache service is not connected. Other items keep their
                        // current label while preparing.
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrackIndex);
                            if (item != null && item.isFromUrl()) {
                                if (cacheService == null || !cacheService.hasFile(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(statusString) == AudioService.PlaybackState.Playing) {

                        // undisplay "goto current" if this track is/will be the current track
                        updateMoreMenu();
                    }
                } else {
                    // Broadcasts for another player or track put this screen in its idle look. The
                    // status label is left unchanged.
                    resetSeekBar();
                    updateControls(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for now playing text
            } else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
                // Positions are applied only for the shown file. The same value is written through
                // setPercent, which showCachedProgress and refreshPlaybackUi later read back to
                // restore the bar.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (cacheService != null) {
                        cacheService.setPercent(file, position);
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", -1);
                // The screen follows the service to another track only when the service is playing
                // this playlist. An index equal to the one already shown is ignored.
                if (trackIndex != currentTrackIndex && isPlayingPlaylist()) {
                    showItem(trackIndex);
                }
            } else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
                // ERROR is not filtered by file. It only updates the label while the audio service
                // is connected.
                if (audioService != null) {
                    setStatusLabel(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Attached to the pause button, and by updateControls also to the whole buttons area while
     * playing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Uses playerMode, the preference read in onStart, so a tap either streams or downloads an
     * uncached URL item depending on that setting.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playEpisode(playerMode);
        }
    }

    /**
     * Mirrors the file downloader's progress, cancel and error broadcasts for the shown episode in
     * the status text and the download progress bar. Each handled branch ends by recomputing the
     * cache menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.PROGRESS_BYTES", 0),
                                bytes = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.TOTAL_BYTES", 0);
                        // When the total is known, the text reads as x of y and the bar is scaled.
                        // With a total of 0 only the bytes so far are shown, and the bar is left
                        // as it was.
                        if (bytes > 0) {
                            String statusText = TimeFormatter.formatProgress(context, progressBytes, bytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(statusText);

                            // Both byte counts go through scaleBytes before reaching the
                            // ProgressBar, whose max and progress are ints. The bar hides itself
                            // once the scaled progress reaches the scaled total: 100 of 100 hides
                            // it, while 99 of 100 keeps it visible.
                            int currentProgress = TimeFormatter.scaleBytes(progressBytes);
                            int total = TimeFormatter.scaleBytes(bytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(currentProgress);
                                downloadProgress.setVisibility(currentProgress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String statusText = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusText(statusText);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A cancelled download shows CANCELLED and hides the bar. canStartDownload
                        // does not exclude CANCELLED, so the recomputed menu may offer a download
                        // again.
                        setStatusLabel(CacheItem.CacheState.CANCELLED);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Same message rule as the cache ERROR branch, followed by hiding the
                        // progress bar.
                        String message = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            setStatusLabel(CacheItem.CacheState.ERROR);
                        }

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Name of the cache state file: onStop saves the cache to it, the cache connection requests
     * it, and LOADED broadcasts carrying this name trigger a menu refresh.
     */
    private static final String CACHEFILENAME = "Podcast26249_cache.dat";

    /**
     * Static, so one instance is shared by all instances of this activity; here it only answers
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Each service has a connection, the bound object, a bound flag and a binding flag. binding is
     * set when bindService is called and bound is set in onServiceConnected. onStop unbinds if
     * either flag is set, then clears both.
     */
    private ServiceConnection audioConnection;
    private AudioService audioService;
    private boolean audioBound;
    private boolean audioBinding;
    private AudioServiceReceiver audioReceiver;

    private ServiceConnection cacheConnection;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Read and flipped by the blink timer task; it decides whether the next tick shows or hides
     * the current time.
     */
    private boolean blinkVisible;

    /**
     * Static and starting false. It gates the download entries of the context menu and the
     * download, cancel and delete items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = false;

    private int swatchColor;

    /**
     * The episode list being shown, indexed by currentTrackIndex. After the audio service connects
     * it may be the very instance the service plays. It is compared with the service's list
     * through matches().
     */
    private Playlist playlist;

    /**
     * Options menu items kept from onCreateOptionsMenu so their visibility can change later. The
     * fields below them are views cached on first lookup.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * -1 until onCreate resolves it from the activity name.
     */
    int themeIndex = -1;
    /**
     * -1 means no track shown yet. showItem sets it, and onSaveInstanceState stores it under the
     * Track key.
     */
    private int currentTrackIndex = -1;
    private boolean showShare = false;
    /**
     * Replaced in onStart by the stored preference. Any mode other than STREAM makes playEpisode
     * download an uncached URL item instead of streaming it.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Created on the thread that builds the activity; used only for the delayed status refresh
     * after a cache delete.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the controls and labels. applyThemeColor replaces it with the toolbar theme colour
     * or a colour passed to it.
     */
    private int themeColor = 0xdfffffff;
    private PlayClickListener playListener;
    private PauseClickListener pauseListener;
    private BlinkTimer blinkTimer;
    /**
     * Built in onCreate and first posted by refreshPlaybackUi; while audio plays it reposts itself
     * once a second.
     */
    private Runnable seekUpdater;


    /**
     * Lazy lookup. onStop clears the field, so the next call finds the view again. Callers test
     * the return value and then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cache's state unless it is NONE or the cache service is absent. For example, a
     * downloaded file yields DOWNLOADED even when PLAYING is passed, while a file with no entry
     * yields the passed default.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state;
        if (cacheService != null) {
            state = cacheService.getStatus(file);
        } else {
            state = CacheItem.CacheState.NONE;
        }
        if (state == CacheItem.CacheState.NONE) {
            return defaultState;
        }
        return state;
    }

    /**
     * -1 asks for the colour of the toolbar_theme attribute. If that attribute resolves to 0,
     * themeColor keeps its previous value, which starts as 0xdfffffff. Any other value is used as
     * given. The colour is then applied as an SRC_IN tint on the play and pause images and as text
     * colour on five labels.
     */
    private void applyThemeColor(int stateColor) {

        if (stateColor == -1) {
            int attrId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);

            if (attrId != 0) {
                int rid = ThemeUtils.getThemeResource(this, attrId);
                stateColor = ThemeUtils.getColorFromStyle(rid);
                themeColor = stateColor;
            }
        } else {
            themeColor = stateColor;
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(themeColor);
        }
    }

    /**
     * The service is started first so that it keeps running on its own after onStop unbinds. If
     * not yet bound it is bound, and onServiceConnected refreshes the UI; otherwise the UI is
     * refreshed here at once.
     */
    private void startPlayback(Intent intent) {

        startService(intent);

        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Adds an entry only if its id is not already present, so building the menu again cannot
     * duplicate entries. Every entry uses order 0 and no group.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, 0, textId);
        }
    }

    /**
     * STOPPED and READY clear the label instead of showing their text. Every other state shows the
     * text from its getLabel.
     */
    private void setStatusLabel(CacheItem.CacheState state) {

        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null) {

            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to play the shown track. Local files and resources play directly. A URL item
     * plays from the cache when the cache holds it, is streamed in STREAM mode, and is otherwise
     * queued for download with the same call as the download & play entry. Nothing happens without
     * a playlist, with an invalid index, or for an invalid item.
     */
    private void playEpisode(PlayerMode mode) {
        if (playlist != null) {
            if (playlist.isValidIndex(currentTrackIndex)) {
                // The connected service receives this playlist and player type 2 before any PLAY
                // intent, so the TRACK_INDEX extra indexes the list it now holds.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                AudioItem item = playlist.getItem(currentTrackIndex);
                if (item != null) {
                    if (item.isLocalFile() || item.isLocalResource()) {

                        // local item - play it directly

                        Intent playIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, this.getApplicationContext(),
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", currentTrackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                        // The seek bar position is sent as SEEK_TO and also stored through
                        // setPercent, so the same point is restored if the screen is shown again
                        // before playback reports a position.
                        int position = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", position);
                        if (cacheService != null) {
                            cacheService.setPercent(item.uri, position);
                        }
                        setStatusLabel(CacheItem.CacheState.PLAYING);

                        startPlayback(playIntent);

                    } else {
                        if (item.isInvalid()) {
                            // nothing to do - the item is not playable!

                        } else if (item.isFromUrl()) {

                            if (cacheService != null) {

                                if (cacheService.hasFile(item.uri)) {

                                    Intent playIntent = new Intent(
                                            "com.mivorio.dev245803.app671607.audio.action.PLAY", null,
                                            this.getApplicationContext(),
                                            AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", currentTrackIndex);
                                    playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                                    int position = getSeekPosition();
                                    playIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", position);
                                    cacheService.setPercent(item.uri, position);

                                    // If the service is still buffering this file the label is
                                    // STREAMING; otherwise PLAYING.
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isBuffering()) {
                                        setStatusLabel(CacheItem.CacheState.STREAMING);
                                    } else {
                                        setStatusLabel(CacheItem.CacheState.PLAYING);
                                    }

                                    startPlayback(playIntent);
                                } else {

                                    if (mode == PlayerMode.STREAM) {

                                        Intent playIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null,
                                                this.getApplicationContext(),
                                                AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", currentTrackIndex);
                                        playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                                        int position = getSeekPosition();
                                        playIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", position);
                                        cacheService.setPercent(item.uri, position);

                                        // If the service is already streaming this file the label
                                        // is PLAYING; otherwise STREAMING is shown while the
                                        // stream starts.
                                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                            setStatusLabel(CacheItem.CacheState.PLAYING);
                                        } else {
                                            setStatusLabel(CacheItem.CacheState.STREAMING);
                                        }

                                        startPlayback(playIntent);

                                    } else {
                                        // canStartDownload refuses a file that is queued,
                                        // downloading, downloaded or playing, so repeated taps do
                                        // not queue it again.
                                        if (canStartDownload(item.uri)) {

                                            String uri = item.uri;
                                            if (uri != null && uri.length() > 0) {

                                                if (StorageUtils.isAvailable()) {

                                                    // The seek position is stored before queuing, so
                                                    // showCachedProgress can restore it when the episode
                                                    // is shown again.
                                                    cacheService.setPercent(item.uri, getSeekPosition());
                                                    boolean ok = cacheService.download(uri, false, true);
                                                    if (!ok) {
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
                                // Without the cache service a URL item can neither be checked nor
                                // downloaded, so only a toast is shown.
                                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause and points the whole buttons area at the matching
     * listener. Tapping the area therefore pauses while playing and plays otherwise.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download,
     * including NONE, CANCELLED and ERROR. Without the cache service the answer is false.
     */
    private boolean canStartDownload(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(uri);
            return (state != CacheItem.CacheState.QUEUED
                    && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.DOWNLOADED
                    && state != CacheItem.CacheState.PLAYING);
        }
        return false;
    }

    /**
     * Makes index the shown track, fills the episode views from its item, and then syncs status,
     * seek bar, menus and controls. An index with no item leaves everything unchanged, including
     * currentTrackIndex.
     */
    private void showItem(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                currentTrackIndex = index;
                String title = item.title;
                String description = item.description;

                String dateText = "";
                if (item.date != null && item.date.length() > 0) {

                    // A parseable date is shown relative to now at minute resolution, with
                    // abbreviated units and month. An unparseable date is shown as the raw string.
                    Date parsed = DateParser.parse(item.date);
                    Date now = new Date();

                    if (parsed != null) {
                        long then = parsed.getTime(), present = now.getTime();

                        CharSequence span = DateUtils.getRelativeTimeSpanString(
                                then, present, DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateText = span.toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView text = (TextView) findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(title);
                }

                text = (TextView) findViewById(R.id.track_text);
                if (currentTrackIndex == -1 || playlist == null) {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    // The track line counts from 1: index 0 in a playlist of 12 fills the x_of_y
                    // string with 1 and 12.
                    String message = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (text != null) {
                        text.setText(message);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                text = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (text != null) {
                        text.setText(dateText);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView) findViewById(R.id.description_text);
                if (text != null) {
                    // A null description shows the no_description text, while an empty one is
                    // shown as is.
                    if (description != null) {
                        text.setText(description);
                    } else {
                        text.setText(getString(R.string.no_description));
                    }
                }

                // A null artist counts as empty. The heading, separator line and text are then
                // shown or hidden together.
                String artist = item.artist != null ? item.artist : "";

                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = (View) findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);

                if (artist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // refreshStatus sets the cache label and showCachedProgress restores the stored
                // position. Both do nothing while the cache service is unbound; the cache
                // connection repeats them once it connects.
                refreshStatus(item.uri);
                showCachedProgress(item.uri);
                // The duration is multiplied by 1000 for the seek bar max, so 90 becomes 90000. A
                // duration of 0 or less leaves the total time and the max as they were.
                if (item.duration > 0) {
                    String duration = TimeFormatter.formatDuration(item.duration);
                    setTotalTime(duration);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateMoreMenu();
                updateCacheMenuItems();

                // The controls follow the service only when it is on this track; another track
                // leaves them in the play state. The state handling below matches
                // AudioServiceReceiver's, so the screen is right without waiting for the next
                // broadcast.
                if (audioService != null && !isPlayingThisEpisode()) {
                    updateControls(false);
                } else if (audioService != null) {
                    updateControls(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlink();

                        String file = getCurrentFile();
                        CacheItem.CacheState playingState = resolveCacheState(file, CacheItem.CacheState.PLAYING);
                        setStatusLabel(playingState);

                    } else if (state == AudioService.PlaybackState.Paused) {

                        startBlink();
                        CacheItem.CacheState pausedState = CacheItem.CacheState.PAUSED;
                        setStatusLabel(pausedState);

                    } else if (state == AudioService.PlaybackState.Stopped) {

                        resetSeekBar();
                        stopBlink();
                        CacheItem.CacheState stoppedState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        setStatusLabel(stoppedState);

                    } else if (state == AudioService.PlaybackState.Preparing) {

                        stopBlink();
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(currentTrackIndex);
                            if (item2 != null) {
                                if (item2.isFromUrl()) {

                                    if (cacheService == null || !cacheService.hasFile(item2.uri)) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                new StringBuilder().append("Podcast (")
                        .append(ActivityIdLookup.getName(this, themeIndex)).append(")");
            }
        }

    }

    /**
     * True when the service holds a playlist that matches this one, whichever track it is on.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Used for the cancel entries. False while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String file) {
        boolean queuedOrDownloading = false;
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(file);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                queuedOrDownloading = true;
            }
        }
        return queuedOrDownloading;
    }

    /**
     * Stricter than isPlayingPlaylist: the service's track index must also equal the shown one. It
     * does not tell whether audio is actually playing or paused.
     */
    private boolean isPlayingThisEpisode() {
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrackIndex);
    }

    /**
     * A null, empty or different file never matches.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Pauses only when the service is on this playlist and this track. The PAUSED status is stored
     * in the cache before the PAUSE intent is started.
     */
    private void pausePlayback() {

        if (audioService != null && playlist != null) {
            boolean isCurrentPlaylist = (playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex);

            if (isCurrentPlaylist) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }

                startService(new Intent("com.mivorio.dev245803.app671607.audio.action.PAUSE", null,
                        this.getApplicationContext(), AudioService.class));
            }
        }
    }

    private void setStatusText(String text) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Shows the cache's stored state as the label; does nothing while the cache service is
     * unbound.
     */
    private void refreshStatus(String file) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(file);
            setStatusLabel(state);
        }
    }

    /**
     * Returns the shown item's uri, or an empty string when there is no playlist or no item at
     * currentTrackIndex. Every FROM_URI comparison in the receivers goes through this value.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            return item != null ? item.uri : "";
        } else {
            return "";
        }
    }

    /**
     * A saved position of 0 or less puts the bar back at the start.
     */
    private void showCachedProgress(String file) {
        // Nothing changes while the cache service is unbound; the cache connection calls this
        // again once it connects.
        if (cacheService != null) {
            int percent = cacheService.getPercent(file);
            if (percent > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(percent);
                    setCurrentTime(TimeFormatter.formatTime(percent));
                }
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * Shows go to current only when the service plays this playlist and its current index differs
     * from the shown track. Current index 3 with track 5 shown makes it visible, while showing
     * track 3 hides it. The menu is invalidated only when the visibility actually changes.
     */
    private void updateMoreMenu() {
        if (goToTrackItem != null) {
            boolean currentVisible = goToTrackItem.isVisible(), desiredVisible = audioService != null && currentTrackIndex != -1 && isPlayingPlaylist() && !(playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
            if (currentVisible != desiredVisible) {
                goToTrackItem.setVisible(desiredVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Download needs a URL item the cache does not hold and that canStartDownload allows. Cancel
     * needs such an item in DOWNLOADING. Delete needs a URL item the cache holds. Without the
     * cache service or a playlist, all three are hidden.
     */
    private void updateCacheMenuItems() {
        boolean changed = false;
        if (cacheService != null && playlist != null) {
            String file = getCurrentFile();

            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean wantCache = (item != null)
                    && item.isFromUrl()
                    && (!(cacheService.hasFile(file)));

            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible(), desiredVisible = wantCache && canStartDownload(file);
                if (currentVisible != desiredVisible) {
                    downloadItem.setVisible(desiredVisible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible(), desiredVisible = wantCache
                        && (cacheService != null && cacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING);
                if (currentVisible != desiredVisible) {
                    cancelDownloadItem.setVisible(desiredVisible);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible(), desiredVisible = (item != null && item.isFromUrl())
                        && (cacheService.hasFile(getCurrentFile()));
                if (currentVisible != desiredVisible) {
                    deleteItem.setVisible(desiredVisible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        // Invalidating makes the framework call onPrepareOptionsMenu again, which applies its own
        // rules, including downloadEnabled.
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void resetSeekBar() {

        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call. When the service is prepared on this track, the
     * bar follows the service; otherwise it shows the stored position. It then reinstalls the seek
     * listener and the play/pause state. With no audio service only the lookup happens.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isCurrentPlaylist = false;
            if (audioService != null) {
                isCurrentPlaylist = (playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && audioService.currentTrackIndex == currentTrackIndex);

                if (audioService.isPrepared() && isCurrentPlaylist) {

                    // Max and total time come from the service here, replacing the item-based
                    // values that showItem set.
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The updater is posted only while playing. It reposts itself every second and
                    // stops on the first tick after playback stops playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {

                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(currentTrackIndex);
                    }
                    if (cacheService != null && item != null) {
                        int percent = cacheService.getPercent(item.uri);
                        if (percent > 0) {
                            seekBar.setProgress(percent);
                            setCurrentTime(TimeFormatter.formatTime(percent));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            android.widget.SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags are handled, because the setProgress calls from the
                        // receivers and the updater also fire this callback. A drag while another
                        // track plays moves only the bar and the stored position, not the service.
                        if (fromUser) {

                            if (audioService != null) {
                                boolean isCurrentPlaylist = (playlist != null
                                        && playlist.matches(audioService.getPlaylist())
                                        && audioService.currentTrackIndex == currentTrackIndex);

                                if (isCurrentPlaylist) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.formatTime(progress));

                                if (cacheService != null) {
                                    cacheService.setPercent(getCurrentFile(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(
                            android.widget.SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(
                            android.widget.SeekBar seekBar) {
                    }
                });

                // Pause shows only when the service is playing and is on this track.
                updateControls(audioService.isPlaying() && isCurrentPlaylist);
            }
        }
    }

    private void startBlink() {
        // Starts the blink timer when it exists; onCreate creates it.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Makes the time view visible again so that stopping mid-blink cannot leave it hidden. It is
     * skipped until setCurrentTime has first looked the view up.
     */
    private void stopBlink() {

        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label this activity reports to the superclass for analytics.
        return "Podcast Episode";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }


    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper with the key material.
        return activityHelper.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public void onBackPressed() {
        // Finishes the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 are the entries added in onCreateContextMenu. Download, download & play and
     * delete fall back to a started-service intent carrying the current file as FROM_URI when the
     * cache service is unbound; cancel has no fallback. Other ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case 11: // download & play
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false, true);
                } else {
                    Intent downloadIntent = new Intent(
                            "com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra(
                            "com.mivorio.dev245803.app671607.extra.FROM_URI",
                            getCurrentFile());
                    downloadIntent
                            .putExtra(
                                    "com.mivorio.dev245803.app671607.extra.AUTOPLAY",
                                    true);
                    startService(downloadIntent);
                }
                break;
            case 12: // download
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent downloadIntent = new Intent(
                            "com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra(
                            "com.mivorio.dev245803.app671607.extra.FROM_URI",
                            getCurrentFile());
                    downloadIntent
                            .putExtra(
                                    "com.mivorio.dev245803.app671607.extra.AUTOPLAY",
                                    false);
                    startService(downloadIntent);
                }
                break;
            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            case 14: // stream
                playEpisode(PlayerMode.STREAM);
                break;
            case 15: // play
                playEpisode(playerMode);
                break;
            case 16: // pause
                if (isPlayingThisEpisode()) {
                    pausePlayback();
                }
                break;
            case 17: // stop
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            "com.mivorio.dev245803.app671607.audio.action.STOP", null, this
                            .getApplicationContext(),
                            AudioService.class));
                }
                break;
            case 18: // rewind
                // Rewind seeks the service to 0 whenever it plays this playlist and zeroes the
                // stored position of the playlist's current item. The shown bar is reset only when
                // that item is the shown track.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            cacheService.setPercent(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisEpisode()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case 19: // delete cache
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent(
                            "com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra(
                            "com.mivorio.dev245803.app671607.extra.FROM_URI",
                            getCurrentFile());
                    startService(deleteIntent);
                }
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Sets up service connections, timers and listeners. Binding and receiver registration are
        // left to onStart.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Podcast26249_activity_title);

        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name,
                                                 IBinder binder) {
                // The binder carries a reference to the service. If that reference has been
                // cleared, the bound flag stays false and nothing else happens.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                if (audioService != null) {
                    audioBound = true;

                    refreshPlaybackUi();

                    // With a playlist of its own, the activity adopts the service's instance when
                    // they match, so both share one object. A different playlist replaces the
                    // service's list only when the service is not preparing, playing or paused, so
                    // other audio is not cut off. An empty or missing service list is simply
                    // replaced.
                    if (playlist != null) {
                        Playlist loadedPlaylist = audioService.getPlaylist();
                        if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                            if (playlist.matches(loadedPlaylist)) {

                                playlist = loadedPlaylist;
                            } else {

                                if (loadedPlaylist.mState != AudioService.PlaybackState.Preparing
                                        && loadedPlaylist.mState != AudioService.PlaybackState.Playing
                                        && loadedPlaylist.mState != AudioService.PlaybackState.Paused) {

                                    audioService.setPlaylist(playlist);
                                    audioService.playerType = 2;
                                }
                            }
                        } else {

                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                        supportInvalidateOptionsMenu();
                        // If the service is paused on the shown track, the time starts blinking at
                        // once instead of waiting for a broadcast.
                        if ((audioService != null)
                                && (playlist.getCurrentIndex() == currentTrackIndex)
                                && (audioService.state == AudioService.PlaybackState.Paused)) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    } else {
                        // With no playlist yet, the activity takes the service's list when the
                        // player type is 2 and the list's class name equals this class or is
                        // contained in it. It then shows the service's current track.
                        Playlist loadedPlaylist = audioService.getPlaylist();
                        if (loadedPlaylist != null && loadedPlaylist.size() > 0) {
                            if (audioService.getPlayerType() == 2) {
                                String className = Podcast26249_Episode.this.getClass().getName();
                                if (className.equals(loadedPlaylist.className)
                                        || className.contains(loadedPlaylist.classNameFragment)) {
                                    playlist = loadedPlaylist;
                                    showItem(playlist.getCurrentIndex());
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // The service process went away; clearing the handle makes every helper treat
                // playback as unavailable until onStart binds again.
                audioBound = false;
                audioService = null;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name,
                                                 IBinder binder) {
                // Requests the saved cache file and shows the stored status. The stored position
                // is restored only when the audio service is not on this track, because otherwise
                // refreshPlaybackUi shows the live position.
                cacheService = (AudioCacheService) ((ServiceBinder) binder)
                        .serviceRef.get();
                cacheBound = true;
                if (cacheService != null) {
                    cacheService.requestFile(CACHEFILENAME);

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(currentTrackIndex);
                        if (item != null) {
                            refreshStatus(item.uri);

                            if (audioService != null) {
                                boolean isCurrentPlaylist = true;
                                if (!playlist.matches(audioService.getPlaylist()) || audioService.currentTrackIndex != currentTrackIndex) {
                                    isCurrentPlaylist = false;
                                }
                                if (!isCurrentPlaylist) {
                                    showCachedProgress(item.uri);
                                }
                            } else {
                                showCachedProgress(item.uri);
                            }
                        }

                        updateCacheMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheService = null;
            }
        };

        // Each tick sets the time view from blinkVisible and then flips it, so the view alternates
        // between visible and invisible on every tick.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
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
        // Acts only while the service is playing or paused, and moves the bar only for the shown
        // track. It keeps rescheduling while playing, even when another track is shown, and stops
        // on the first tick after playback is no longer playing.
        seekUpdater = new Runnable() {
            @Override
            public void run() {

                if (seekBar != null) {
                    if (audioService != null
                            && (audioService.isPlaying() || audioService.isPaused())) {

                        boolean isCurrentPlaylist = false;

                        if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                            isCurrentPlaylist = true;
                        }

                        if (isCurrentPlaylist
                                && audioService.currentTrackIndex == currentTrackIndex) {
                            int position = audioService.getPosition();
                            if (position > 0) {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.formatTime(position));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(seekUpdater, 1000);
                        }
                    }
                }
            }
        };
        pauseListener = new PauseClickListener();
        playListener = new PlayClickListener();

        // Both buttons and the buttons area open the context menu on a long press. updateControls
        // later swaps the area's click listener between play and pause.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // themeIndex is resolved once from the activity's name and later used for the name lookup
        // in showItem.
        if (themeIndex == -1) {
            themeIndex = ActivityIdLookup
                    .getIdByName(
                            this,
                            "com.mivorio.dev245803.app671607.Podcast26249");
        }

        if (bundle != null) {
            // The restored index is kept even when the playlist is not yet known, so onStart can
            // show it after fetching the playlist.
            currentTrackIndex = bundle.getInt("Track");
            if (playlist != null) {
                if (currentTrackIndex != -1) {
                    showItem(currentTrackIndex);
                }
            }
        }

        if (playlist != null) {
            if (currentTrackIndex == -1) {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast26249_PlaylistManager.getCurrentPlaylist();

                    showItem(index);
                }
            }
        }

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Starts with the theme colour; onToolbarSwatchReady may replace it later.
        applyThemeColor(-1);

    }

    /**
     * The menu is built only when both the cache service and a playlist are available. An uncached
     * URL item gets download, cancel, stream, pause and stop entries, each by its own state rule.
     * Other items get play, pause and stop by the service state. Rewind appears once the bar is
     * past 0, and delete once the cache holds the file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(currentTrackIndex);
                if (item != null && item.isFromUrl() && !cacheService.hasFile(getCurrentFile())) {

                    if (downloadEnabled && canStartDownload(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused; a QUEUED file can still be streamed.
                    boolean canStream = false;
                    String file = getCurrentFile();
                    if (cacheService != null) {
                        CacheItem.CacheState status = cacheService.getStatus(file);
                        canStream = status != CacheItem.CacheState.STREAMING
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING
                                && status != CacheItem.CacheState.PAUSED;
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isPlayingThisEpisode() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisEpisode() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    if (!isPlayingThisEpisode() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisEpisode() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisEpisode() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (!isPlayingThisEpisode() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (cacheService.hasFile(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps the items that later code toggles. The share item is removed unless showShare is set;
     * that field starts false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * A new intent reuses this instance. The manager's playlist replaces the held one only if it
     * is not null, and a TRACK_INDEX other than -1 is shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist playlist = Podcast26249_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showItem(index);
            }
        }
    }

    /**
     * Covers stop, rewind, download, cancel and delete as in the context menu, plus go to current,
     * preferences and share. Unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            "com.mivorio.dev245803.app671607.audio.action.STOP", null, this
                            .getApplicationContext(),
                            AudioService.class));
                }
                break;
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            cacheService.setPercent(item1.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisEpisode()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent downloadIntent = new Intent(
                            "com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra(
                            "com.mivorio.dev245803.app671607.extra.FROM_URI",
                            getCurrentFile());
                    downloadIntent
                            .putExtra(
                                    "com.mivorio.dev245803.app671607.extra.AUTOPLAY",
                                    false);
                    startService(downloadIntent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent(
                            "com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra(
                            "com.mivorio.dev245803.app671607.extra.FROM_URI",
                            getCurrentFile());
                    startService(deleteIntent);
                }
                break;
            case R.id.goto_current_track:

                // Go to current shows the playlist's current index, or shows a toast when the
                // index is -1 or there is no playlist.
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showItem(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.share:

                // The shared text is the episode title, an optional parenthesis with artist, album
                // and a formatted date, then the uri. For example, title Ep, artist A and a
                // parseable date give Ep (A, date) followed by the uri. With no artist, album or
                // date it is Ep and the uri. Without a playlist the activity title is shared
                // instead.
                String shareText = "";
                String title = this.getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        // title + artist + album + date + uri
                        String shareTitle = currentItem.title, shareArtist = currentItem.artist, shareAlbum = currentItem.album, shareDate = currentItem.date;

                        boolean haveArtist = false, haveAlbum = false, haveDate = false;
                        haveArtist = shareArtist != null && shareArtist.length() > 0;
                        haveAlbum = shareAlbum != null && shareAlbum.length() > 0;
                        haveDate = shareDate != null && shareDate.length() > 0;
                        if (haveArtist || haveAlbum || haveDate) {
                            shareTitle += " (";
                            if (haveArtist) {
                                shareTitle += shareArtist;
                                if (haveAlbum) {
                                    shareTitle += ", " + shareAlbum;
                                }
                                if (haveDate) {
                                    Date d = DateParser.parse(shareDate);
                                    if (d != null) {
                                        shareTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                shareTitle += shareAlbum;
                                if (haveDate) {
                                    Date d = DateParser.parse(shareDate);
                                    if (d != null) {
                                        shareTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date d = DateParser.parse(shareDate);
                                if (d != null) {
                                    shareTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareTitle += ")";
                        }
                        shareTitle += " ";
                        shareText = shareTitle + currentItem.uri;
                    }
                } else {
                    shareText = title;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs after every invalidate. Go to current needs the service on this playlist and a current
     * index that is neither -1 nor the shown one. The cache items follow updateCacheMenuItems,
     * except that cancel also shows for QUEUED. All three stay hidden unless downloadEnabled is
     * true.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean inQueue = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean currentTrackSelected = (currentTrackIndex != -1 && currentTrackIndex != this.currentTrackIndex);
                goToTrackItem.setVisible(inQueue && currentTrackSelected);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null) {

            String file = this.getCurrentFile();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean fromInternet = (item != null)
                    && item.isFromUrl()
                    && (!(cacheService.hasFile(file)));

            if (downloadItem != null) {
                downloadItem.setVisible(fromInternet
                        && canStartDownload(file));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(fromInternet
                        && isQueuedOrDownloading(file));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null && item.isFromUrl())
                        && (cacheService.hasFile(getCurrentFile())));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The Track key is read back in onCreate when the activity is recreated.
        bundle.putInt("Track", currentTrackIndex);
    }

    /**
     * Fetches the playlist from the manager if none is held, shows the saved or requested track,
     * reads the play mode, then binds both services and registers the receivers. The binding flags
     * and null receiver fields keep a repeated onStart from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast26249_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast26249_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (currentTrackIndex != -1) {
                showItem(currentTrackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showItem(index);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBinding) {

            audioBinding = true;

            // The START intent carries player type 2; BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent intent = new Intent(
                    "com.mivorio.dev245803.app671607.audio.action.START", null, this
                    .getApplicationContext(),
                    AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev245803.app671607.extra.PLAYER_TYPE",
                    2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(
                    new Intent(
                            "com.mivorio.dev245803.app671607.AudioCache.action.START", null,
                            this.getApplicationContext(),
                            AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so every start pairs with exactly one stop.
        if (audioReceiver == null) {
            IntentFilter changeFilter = new IntentFilter(
                    "com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
            changeFilter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
            changeFilter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
            changeFilter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
            changeFilter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
            changeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, changeFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter changeFilter = new IntentFilter(
                    "com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADED");
            changeFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS");
            changeFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED");
            changeFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR");
            changeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, changeFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter changeFilter = new IntentFilter(
                    "com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
            changeFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
            changeFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
            changeFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING");
            changeFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
            changeFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
            changeFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
            changeFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
            changeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, changeFilter);
            }
        }
        // Refreshes the UI now; if the audio service is not bound yet, onServiceConnected
        // refreshes it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // The cache is saved before unbinding, either directly through the bound service or, when
        // it is not bound, through a SAVE_CACHE intent naming the same file.
        if (cacheService != null) {
            cacheService.saveCache(CACHEFILENAME);
        } else {
            Intent intent = new Intent(
                    "com.mivorio.dev245803.app671607.AudioCache.action.SAVE_CACHE", null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra(
                    "com.mivorio.dev245803.app671607.extra.FILENAME",
                    CACHEFILENAME);
            startService(intent);
        }

        // Unbinding happens for connections that completed or are still pending. The binding
        // flags are reset so the next onStart binds again.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        // Dropping these cached views makes the lazy getters look them up again after the next
        // start.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * A toolbar colour of -1 leaves the backgrounds unchanged; any other value becomes the
     * background of the music controls and the episode header. The state colour then goes to
     * applyThemeColor, where -1 means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int stateColor) {

        if (toolbarColor != -1) {
            swatchColor = toolbarColor;

            LinearLayout floatingLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (floatingLayout != null) {
                floatingLayout.setBackgroundColor(swatchColor);
            }

            floatingLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (floatingLayout != null) {
                floatingLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(stateColor);
    }


    @Override
    protected void setContentView() {
        // The episode layout provides every view id that the lookups in this class use.
        setContentView(R.layout.audio_episode_main);
    }
}
