/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, stream,
 * download, cancel, rewind or delete it. The activity binds to AudioService for playback and
 * AudioCacheService for cached copies, stored positions and per-file states. Three broadcast
 * receivers turn service events into updates of the seek bar, status text, play/pause buttons and
 * menus. onStart binds the services and registers the receivers, and onStop saves the cache,
 * unbinds and unregisters, so every update path has to cope with either service reference being
 * null. trackIndex names the displayed item, and most checks compare it with the service's current
 * index on the same playlist to decide whether the live playback position or the cached one
 * applies.
 */
package com.mivorio.dev245803.app671607;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * Screen state lives in instance fields shared by lifecycle callbacks, menu handlers, service
 * connections and receivers, all of which run on the main thread. No locking is used, and each
 * path rechecks the service fields for null because onStop clears them.
 */
public class Podcast26250_Episode extends MivorioActivity {

    /**
     * Holds -1 until onCreate resolves it by class name through ActivityIdLookup. The lookup runs
     * only while the field is still -1, so it happens once per instance. The value is read only in
     * showTrack to build a name string.
     */
    int activityId = -1;

    private Playlist playlist;
    /**
     * Index of the displayed playlist item, or -1 when nothing is shown. showTrack assigns it only
     * after the index resolves to an item, so an out-of-range request leaves the previous value in
     * place. onSaveInstanceState stores it under "Track" and onCreate reads it back.
     */
    private int trackIndex = -1;
    /**
     * While this is false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and the context menu's Play entry. It starts as STREAM and
     * onStart reloads it from PodcastPreferences. In any mode other than STREAM, startPlayback
     * downloads an uncached streamable item with autoplay instead of streaming it.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Flipped by the blink runnable on each tick, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean blinkState;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, which for an activity is the main thread. It is used only for the
     * delayed status reset after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Static gate for the download options. onPrepareOptionsMenu requires it for the download,
     * cancel and delete items, and onCreateContextMenu requires it only for the two download
     * entries. The cancel and delete context entries do not depend on it.
     */
    private static boolean downloadEnabled = false;
    private ProgressBar downloadProgress;
    /**
     * Set only by onToolbarSwatchReady when the reported toolbar colour is not white, and then
     * used as the background of the controls bar and the episode header.
     */
    private int toolbarColor;
    /**
     * Tint applied to the play/pause icons and the time, status, track and date labels.
     * applyToolbarColor replaces it, and when the toolbar theme attribute does not resolve it
     * keeps whatever value it already had.
     */
    private int tintColor = 0xdfffffff;

    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the options menu is
     * first built. Every helper that toggles their visibility therefore checks them for null
     * first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the play/pause buttons. updatePlayButtons swaps its click listener, so a
     * tap anywhere on it does what the visible button would do.
     */
    private View buttonsView;

    private AudioService audioService;
    /**
     * audioServiceBound turns true only in onServiceConnected, and audioServiceBinding turns true
     * as soon as bindService is requested. onStart checks both so it does not bind twice while a
     * connection is pending. onStop unbinds when either is set, because a pending binding also has
     * to be released.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * The receiver fields double as "registered" flags. onStart registers a receiver only while
     * its field is null, and onStop unregisters it and nulls the field, so each receiver is
     * registered at most once per start/stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * A single static helper is shared by all instances. It is used only by isParentReachable to
     * test the current theme for a style.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up only when their fields are still null, so references held from an
        // earlier call are reused.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26250_activity_title);

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Registering for a context menu makes a long press on the play button, the pause
            // button or the container open the menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The lookup key is this screen's fully qualified name without its class suffix, and the
        // result is cached in activityId.
        if (activityId == -1) {
            activityId = ActivityIdLookup.getActivityId(this, "com.mivorio.dev245803.app671607.Podcast26250");
        }

        // The restored index is kept in trackIndex, and onStart shows it once the playlist has
        // been fetched from Podcast26250_PlaylistManager.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast26250_PlaylistManager.getPlaylist();
                showTrack(trackIndex);
            }
        }

        // Ads are loaded into contentAdLayout by AdManager on every creation.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, adLayout);

        // While this activity is in the foreground, the hardware volume keys adjust the music
        // stream that playback uses, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing white takes the branch of applyToolbarColor that reads the text colour from the
        // toolbar theme. onToolbarSwatchReady later repeats this with the colour it receives.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The label this screen reports to the base class for analytics.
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the current theme has a style named
        // "material", as checked by the shared helper.
        return themeChecker.hasStyle(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_episode_main, which holds every view id this class looks up, including
        // seekbar, play, pause, buttons, status_text and download_progress.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onStart() {
        // onStart first settles the playlist and the displayed track, then reloads the play mode,
        // binds both services, registers the receivers and finally syncs the UI. The steps are
        // undone in reverse by onStop.
        super.onStart();

        // Update from our static playlist if we don't have one already.
        if (playlist == null) {
            // Get the last playlist used by the app.
            playlist = Podcast26250_PlaylistManager.getPlaylist();
            playlist = Podcast26250_PlaylistManager.getPlaylist();
        }

        // A track already held in trackIndex, from a restore or an earlier start, takes priority.
        // The TRACK_INDEX extra of the launching intent is used only when nothing is shown yet.
        if (playlist != null) {
            if (trackIndex != -1) {
                // Show the currently playing track (or the last one selected).
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    // This local variable shadows the field. showTrack stores it into the field
                    // only if the playlist has an item at that index, so -1 or an out-of-range
                    // index leaves the screen as it is.
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // The play mode is re-read on every start, so a change made on the preferences screen
        // applies as soon as the user comes back here.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the audio service, if we don't already have an existing connection.
        if (!audioServiceBound && !audioServiceBinding) {
            // The flag is raised before bindService, so that a second onStart arriving before
            // onServiceConnected does not issue another bind.
            audioServiceBinding = true;
            // The player-type value 2 written here also appears in every PLAY intent, on
            // audioService.playerType, in the STATE_CHANGED check and in onServiceConnected. Keep
            // all of these uses in step.
            Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if it is not already running. The connection
            // result arrives later through audioConnection.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the audio cache service, if we don't already have an existing connection.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver for audio service broadcasts.
        if (audioServiceReceiver == null) {
            // The filter covers the five AudioService broadcasts that AudioServiceReceiver
            // handles, and it is registered only while the field is null.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
            // Android matches a broadcast only if all of its categories are in the filter, so
            // adding DEFAULT still accepts broadcasts that carry no category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register a receiver for file downloads.
        if (fileDownloaderReceiver == null) {
            // The FileDownloader filter registers four actions. FileDownloaderReceiver reacts only
            // to PROGRESS, CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register a receiver for audio cache broadcasts.
        if (audioCacheReceiver == null) {
            // The cache filter lists every AudioCache broadcast that AudioCacheServiceReceiver
            // branches on, in any order, because the receiver dispatches on the action string.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Service connections are delivered later on the main thread, so audioService is normally
        // still null here. In that case this call only re-fetches the seek bar that onStop
        // cleared, and onServiceConnected repeats the sync once the service is available.
        syncWithService();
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
    protected void onStop() {
        // The cache is saved before unbinding, while audioCacheService may still be usable. After
        // that the services are released, then the receivers, so no callback reaches a stopped
        // screen.
        super.onStop();

        // Save the cache state.
        if (audioCacheService != null) {
            // The file name is the same one requested in audioCacheConnection and checked in the
            // LOADED broadcast, so this screen saves and loads the same cache file.
            audioCacheService.saveCache("Podcast26250_cache.dat");
        } else {
            // When the cache service is not bound, a SAVE_CACHE intent with the FILENAME extra
            // asks the service to save through startService.
            Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", "Podcast26250_cache.dat");
            startService(intent);
        }

        // Disconnect from services.
        if (audioServiceBound || audioServiceBinding) {
            // Both flags and the reference are cleared together. The next onStart then binds
            // again, and every null check treats the service as gone.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        // Unregister receivers.
        if (audioServiceReceiver != null) {
            // The receivers are unregistered and nulled, so onStart registers new instances next
            // time.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping these view references makes the lazy getters and syncWithService look the views
        // up again after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // This stores -1 when no track is shown. onCreate reads the value back under the same key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept so that onPrepareOptionsMenu, updateGotoTrackItem and
        // updateDownloadMenuItems can change their visibility without searching the menu again.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled the share item is pinned to the action bar with its own icon.
        // Otherwise it is removed from the menu altogether.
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
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case returns true once it handles its item, and ids not listed here fall through to
        // the base class.
        switch (item.getItemId()) {

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            case R.id.share: {
                // The share text is built as the title, an optional parenthesis of artist, album
                // and date, a space and the item URL. For example, "Ep 5" by "Ann" on "Show" with
                // a parseable date gives "Ep 5 (Ann, Show, <short date>) <url>", which is then
                // wrapped by the listening_to string.
                String text = "";

                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        String itemTitle = item2.title;
                        String artist = item2.artist;
                        String album = item2.album;
                        String dateString = item2.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;

                        // The parenthesis is opened only when at least one of artist, album or
                        // date is non-empty. Artist comes first, and album and date follow it with
                        // comma separators.
                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";

                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum) {
                                    itemTitle += ", " + album;
                                }
                                if (hasDate) {
                                    // Dates are parsed by DateParser and formatted as an
                                    // abbreviated date without time. A date string that does not
                                    // parse is left out of the text.
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(Podcast26250_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(Podcast26250_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    itemTitle += DateUtils.formatDateTime(Podcast26250_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }

                        itemTitle += " ";

                        itemTitle += item2.url;    // Show the URL.

                        text = itemTitle;
                    }
                } else {
                    text = title;
                }

                // The text is sent as a plain-text ACTION_SEND, so any app that handles that
                // action can receive it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(intent);
                return true;
            }

            case R.id.stop: {
                // STOP is sent only when the service is playing this screen's playlist, so
                // stopping from here does not end playback started by another screen.
                if (isPlaylistActive()) {
                    // Tell AudioService to stop.
                    Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            case R.id.download: {
                // A bound service is called directly. Otherwise a DOWNLOAD intent carries the URL
                // and AUTOPLAY false. The third argument of download matches the AUTOPLAY extra of
                // the intent fallback.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                // A cancel is attempted only through a bound cache service, and no intent is sent
                // when it is unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case R.id.goto_current_track: {
                // Show the currently playing track
                if (playlist != null) {
                    // The playlist's current index can differ from the displayed trackIndex. This
                    // jumps the screen to it, and -1 produces the no_current_track toast.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        // Show the currently playing track (or the last one selected).
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.rewind: {
                // Rewinding seeks the service to 0 and stores 0 as the position of the playlist's
                // current item. The seek bar and time label are cleared only when the service is
                // on the displayed track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playListItem = playlist.getCurrentItem();
                        if (playListItem != null) {
                            audioCacheService.setPercent(playListItem.url, 0);
                        }
                    }
                    // Update the UI.
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.delete: {
                // The item's URL is passed as the cache key. When the service is unbound, a DELETE
                // intent with FROM_URI is sent instead.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
        }

        // Unhandled items are passed to the base class, which may handle items it added itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu rawMenu) {
        // Called before each menu display and after each supportInvalidateOptionsMenu, so its
        // results replace any visibility set earlier by the update helpers.
        if (gotoTrackItem != null) {
            // Hide the goto current track menu item when it isn't needed, to simplify the interface for users.
            if (playlist != null && audioService != null) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                // The goto item is shown only when the service holds this playlist, the playlist
                // has a current index and that index differs from the displayed one. Example:
                // current 3 and displayed 1 show it, while displayed 3 or current -1 hide it.
                boolean hideCurrentTrackMenuItem = !activePlaylist
                        || (currentTrack == -1)
                        || (currentTrack == trackIndex);

                gotoTrackItem.setVisible(!hideCurrentTrackMenuItem);
            } else {
                // Always hide the current track menu item when no playlist exists
                gotoTrackItem.setVisible(false);
            }
        }

        // All three download-related items need downloadEnabled, a bound cache service and a
        // playlist. notDownloaded means the item is streamable and its URL is not cached.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem curItem = playlist.getItem(trackIndex);
            boolean canStream = curItem != null?curItem.isStreamable(): false;
            boolean notDownloaded = canStream && !audioCacheService.hasFile(currentFile);
            if (downloadItem != null) {
                // Show the download option if the current item is streamable but not cached.
                downloadItem.setVisible(notDownloaded && canDownload(currentFile));
            }
            // Here cancel is visible for both QUEUED and DOWNLOADING states, through
            // isDownloadQueued. Delete depends only on whether the cache holds the file.
            if (cancelDownloadItem != null) {
                // Show the cancel download option only if the current download is queued or downloading.
                cancelDownloadItem.setVisible(notDownloaded && isDownloadQueued(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.hasFile(getCurrentFile()));
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(rawMenu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replacing the stored intent means later getIntent calls, such as the one in onStart,
            // read the new TRACK_INDEX.
            setIntent(intent);

            // The manager's playlist replaces the current one only when it is non-null, so a null
            // result keeps the playlist already shown.
            Playlist playlist = Podcast26250_PlaylistManager.getPlaylist();
            if (playlist != null) {
                // Use the new playlist.
                this.playlist = playlist;
            }

            // Without a TRACK_INDEX extra the displayed track is kept, even if the playlist was
            // swapped.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The activity is finished explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        // A white toolbar colour leaves the controls and header backgrounds untouched. Any other
        // colour is stored and painted behind both, while the tint is always refreshed from the
        // title colour.
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;

            // Colorize controls to match the toolbar.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    private void applyToolbarColor(int titleColor) {
        // A white title colour means the text colour comes from the theme named by the
        // toolbar_theme attribute. If that attribute resolves to 0, tintColor keeps its previous
        // value.
        if (titleColor == Color.WHITE) {
            // Is a theme associated with the toolbar?
            int defaultThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (defaultThemeId != 0) {
                Context tintContext = ThemeUtils.createThemedContext(this, defaultThemeId);
                tintColor = ThemeUtils.getTextColor(tintContext);
            }
        } else {
            // Any title colour other than white is used as the tint directly.
            this.tintColor = titleColor;
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colour with the tint. The
            // text views then get the same colour.
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }

        TextView track = (TextView)findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(tintColor);
        }

        TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(tintColor);
        }

    }

    /**
     * Adds the item only if its id is not already in the menu, so each id appears at most once
     * however the branches below combine.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResourceId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The header title is set first. No items are added at all unless both the cache service
        // and the playlist are present.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            // Do nothing.
        } else {
            // Ids 11 to 19 added here are the ids handled by onContextItemSelected, so a new entry
            // needs a case there with the same number.
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isStreamable = (currentItem != null && currentItem.isStreamable());
            // The first branch covers a streamable track whose URL is not cached. The else branch
            // covers cached, local and non-streamable tracks, which can only be played, paused or
            // stopped.
            if (isStreamable && !audioCacheService.hasFile(getCurrentFile())) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel is offered while the URL is QUEUED or DOWNLOADING, whether or not
                // downloadEnabled is set.
                if (isDownloadQueued(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Offer streaming if this track is streamable and not playing.
                boolean offerStreaming = false;
                String currentFile = getCurrentFile();
                if (audioCacheService != null) {
                    CacheItem.CacheState currentState = audioCacheService.getStatus(currentFile);
                    // Streaming is offered only when the URL's cache state is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. For example, NONE, QUEUED or
                    // CANCELLED allow it.
                    offerStreaming = currentState != CacheItem.CacheState.STREAMING
                            && currentState != CacheItem.CacheState.DOWNLOADING
                            && currentState != CacheItem.CacheState.DOWNLOADED
                            && currentState != CacheItem.CacheState.PLAYING
                            && currentState != CacheItem.CacheState.PAUSED;
                }

                if (offerStreaming) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be on this track and actually playing. Stop also
                // accepts the paused state.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Offer play/pause/stop for current track
                if (audioService != null) {
                    // Offer to play the track if the current track isn't playing this track.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        // Play is offered unless this exact track is currently playing, so it also
                        // appears while the track is paused.
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    // Offer to pause the track only if the current track is playing this track.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Offer to play the track if the current track isn't playing this track.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        // When the service is null, isCurrentTrackPlaying is false, so the
                        // condition is decided before audioService is dereferenced and Play is
                        // always offered.
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind depends on the seek bar alone, so a stored position above zero offers it even
            // when nothing is playing. Its handler then acts only if the playlist is active.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the cache holds the file, in both branches above.
            if (audioCacheService.hasFile(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each case below handles the id that onCreateContextMenu added with the matching label.
        switch (item.getItemId()) {
            // Download-and-play passes true as the third argument, or AUTOPLAY true in the intent
            // fallback. The DOWNLOADED or ALREADY_IN_CACHE broadcast then starts playback.
            case 11: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
                    startService(intent);
                }
                return true;
            }

            // Download-only mirrors the options-menu download item and stores the file without
            // starting playback.
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Cancel works only through a bound cache service, and no intent fallback is sent.
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            // Forces streaming for this request regardless of the preferred play mode.
            case 14:  // Stream
            {
                startPlayback(PlayerMode.STREAM);
                return true;
            }

            // Plays with the preferred mode, which for an uncached streamable track may start a
            // download with autoplay instead of streaming.
            case 15: {  // Play
                startPlayback(playerMode);
                return true;
            }

            // The pause request is dropped unless the service is on this track.
            case 16: { // Pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }

            case 17: { // Stop
                if (isPlaylistActive()) {
                    // Tell AudioService to stop.
                    Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Same sequence as the options-menu rewind: a service seek, a zero stored position for
            // the playlist's current item, and a UI reset only for the displayed track.
            case 18: {
                // Reset the player progress to zero.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // Also reset the progress of the AudioCacheService.
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playListItem = playlist.getCurrentItem();
                        if (playListItem != null) {
                            audioCacheService.setPercent(playListItem.url, 0);
                        }
                    }
                    // Update the UI.
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            // Deletion goes through the bound service or through a DELETE intent, and the DELETED
            // broadcast then updates the display.
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    private boolean isPlaylistActive() {
        // Requires a bound service and a playlist, and then leaves the comparison of the two
        // playlists to isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canDownload(String filename) {
        boolean canDownload = false;

        if (audioCacheService != null) {
            CacheItem.CacheState currentStatus = audioCacheService.getStatus(filename);
            // Returns false when the cache service is unbound. Otherwise a download is allowed
            // unless the URL is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Example: PAUSED or
            // NONE allow it, while QUEUED does not.
            canDownload = currentStatus != CacheItem.CacheState.QUEUED
                    && currentStatus != CacheItem.CacheState.DOWNLOADING
                    && currentStatus != CacheItem.CacheState.DOWNLOADED
                    && currentStatus != CacheItem.CacheState.PLAYING;
        }

        return canDownload;
    }

    private boolean isDownloadQueued(String filename) {
        boolean downloadQueued = false;

        if (audioCacheService != null) {
            CacheItem.CacheState currentStatus = audioCacheService.getStatus(filename);
            // True only for QUEUED and DOWNLOADING, and false when the cache service is unbound.
            downloadQueued = currentStatus == CacheItem.CacheState.QUEUED
                    || currentStatus == CacheItem.CacheState.DOWNLOADING;
        }

        return downloadQueued;
    }

    private boolean isCurrentTrackPlaying() {
        // Checks only that the service holds this playlist and that its index equals trackIndex,
        // not whether audio is playing. It is therefore also true while that track is paused or
        // stopped, and callers add isPlaying or isPaused when they need them.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * With no playlist, or when trackIndex resolves to no item, this returns an empty string,
     * which isCurrentFile never matches.
     */
    private String getCurrentFile() {
        AudioItem item = playlist != null?playlist.getItem(trackIndex):null;
        // The item URL is the key for every AudioCacheService call and the value compared with the
        // FROM_URI and FILE extras of broadcasts.
        return item != null?item.url:"";
    }

    private boolean isCurrentFile(String filename) {
        // Null and empty names are rejected before the comparison, so a broadcast for an unnamed
        // file never matches an unresolved track.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    private SeekBar getSeekBar() {
        // Looked up lazily because onStop clears the field, and later calls reuse the found view.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private int getSeekPosition() {
        if (getSeekBar() != null) {
            // The progress is a millisecond position. startPlayback sends it as SEEK_TO, so
            // playback resumes where the bar stands, and a missing bar gives 0.
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void refreshStatusFromCache(String filename) {
        if (audioCacheService != null) {
            // Shows the cache's state label for the URL. Nothing changes while the cache service
            // is unbound.
            CacheItem.CacheState currentStatus = audioCacheService.getStatus(filename);
            updateStatusText(currentStatus);
        }
    }

    private void restoreProgressFromCache(String filename) {
        if (audioCacheService != null) {
            // The stored value is a millisecond position, the same unit as the seek bar, so it is
            // written to the bar and formatted as a time unchanged. Zero puts the bar back at the
            // start.
            int percent = audioCacheService.getPercent(filename);
            if (percent > 0) {
                // Update the position of the progress slider.
                if (getSeekBar() != null) {
                    // Example: a stored value of 90000 puts the bar at 90000 and the label at the
                    // formatted 90-second time.
                    seekBar.setProgress(percent);
                    setCurrentTime(TimeFormatter.formatMillis(percent));
                }
            } else {
                resetProgress();
            }
        }
    }

    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service once per tick while the seek bar exists and the service is playing
            // or paused. A stopped service, an unbound service or a null bar after onStop end the
            // loop.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // The bar moves only when the service is on the displayed track, so another
                // track's playback does not move this screen's slider.
                boolean forCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                if (forCurrentTrack) {
                    // Update the seek bar position only if playing this track.
                    int position = audioService.getPosition();
                    // Positions of 0 or below show the start, with a label of "0:00".
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // The runnable schedules itself again after 1000 ms only while playing, so after a
                // pause the loop ends once the bar is set.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            }
        }
    };

    private void startPlayback(PlayerMode playerMode) {
        // Nothing happens unless the playlist accepts trackIndex as valid. The service is given
        // the playlist and activated before any PLAY intent, so the intent's TRACK_INDEX refers to
        // this playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Adopting this playlist here means later isSamePlaylist checks, and with them the
                // UI updates, treat this screen as the active one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Is the track playable without the cache?
                if (item.isLocalFile() || item.isAsset()) {
                    // Prepare an intent to start playing the track.
                    Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, Podcast26250_Episode.this.getApplicationContext(), AudioService.class);
                    // Local files and assets play straight away. The intent carries the track, the
                    // player type and the seek bar position.
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                    // The same position is stored in the cache. Example: a bar at 30000 sends
                    // SEEK_TO 30000, and reopening the track restores 30000.
                    int progress = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", progress);
                    if (audioCacheService != null) {
                        audioCacheService.setPercent(item.url, progress);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    launchAudioService(intent);
                } else if (!item.isUnsupported() && item.isStreamable()) {
                    if (audioCacheService != null) {
                        // A cached copy plays from disk. The status reads STREAMING only if the
                        // service is already streaming this same URL, and PLAYING otherwise.
                        if (audioCacheService.hasFile(item.url)) {
                            // Prepare an intent to start playing the cached file.
                            Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, Podcast26250_Episode.this.getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", progress);
                            audioCacheService.setPercent(item.url, progress);
                            // isCurrentFile compares the service's current item URL with this
                            // screen's URL, so the label follows what the service is actually
                            // doing with this file.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) {
                                updateStatusText(CacheItem.CacheState.STREAMING);
                            } else {
                                updateStatusText(CacheItem.CacheState.PLAYING);
                            }
                            launchAudioService(intent);
                        } else {
                            // No cached file.

                            if (playerMode == PlayerMode.STREAM) {
                                // Prepare an intent to start playing the stream.
                                Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, Podcast26250_Episode.this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                                int progress = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", progress);
                                audioCacheService.setPercent(item.url, progress);
                                // In stream mode the status reads STREAMING unless the service is
                                // already playing a local copy of this same URL.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile()) {
                                    updateStatusText(CacheItem.CacheState.PLAYING);
                                } else {
                                    updateStatusText(CacheItem.CacheState.STREAMING);
                                }
                                launchAudioService(intent);
                            } else {
                                // Start downloading the file if available.
                                if (canDownload(item.url)) {
                                    // Other modes download with autoplay instead. The download
                                    // starts only if canDownload allows it, the URL is non-empty
                                    // and external storage is available.
                                    String currentUrl = item.url;
                                    if (currentUrl != null && currentUrl.length() > 0) {
                                        // Check if an external storage device is available.
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // The bar position is stored before the download
                                            // starts, so restoreProgressFromCache shows it while
                                            // the file arrives.
                                            audioCacheService.setPercent(item.url, getSeekPosition());
                                            boolean result = audioCacheService.download(currentUrl, false, true);

                                            // A false result from download is reported with a
                                            // toast, and no playback intent is sent on this path.
                                            if (result == false) {
                                                Toast.makeText(Podcast26250_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(Podcast26250_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a bound cache service a streamable track cannot be played from
                        // here, and only a toast is shown.
                        Toast.makeText(Podcast26250_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void launchAudioService(Intent intent) {
        // Start the service first to make sure it is really started, not just bound.
        Podcast26250_Episode.this.startService(intent);
        // When not bound yet, the PLAY intent is also used to bind, and syncWithService runs from
        // onServiceConnected.
        if (!audioServiceBound) {
            audioServiceBinding = true;
            Podcast26250_Episode.this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // If already bound, update the UI immediately.
            syncWithService();
        }
    }

    private void pausePlayback() {
        boolean isCurrentTrackPlaying = false;

        if (audioService != null && playlist != null) {
            // Repeats the isCurrentTrackPlaying test inline, so a pause request for a track the
            // service is not on is ignored.
            isCurrentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
        }

        if (isCurrentTrackPlaying) {
            if (audioCacheService != null) {
                // The cache status is set to PAUSED before PAUSE is sent, so cache-based status
                // lookups already read PAUSED when the service's own broadcast arrives.
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }

            // Prepare an intent to pause playing the stream.
            Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PAUSE", null, Podcast26250_Episode.this.getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Exactly one of the two buttons is visible at a time. Example: true hides play, shows
            // pause and makes a container tap pause playback.
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            // The label is fetched lazily, so this method also sets timeCurrent, which
            // startBlinking and the blink runnable need before they act.
            timeCurrent.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    private void startBlinking() {
        // This stops the BlinkTimer and forces the time label visible. It does nothing until
        // timeCurrent has been set by setCurrentTime.
        if (blinkController != null && timeCurrent != null) {
            blinkController.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        // This starts the BlinkTimer, so the time label flashes. It is called when playback is
        // paused.
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label when blinkState is true and hides it otherwise, then flips
            // the flag.
            if (timeCurrent != null) {
                if (blinkState) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    private void setStatusText(final String newText) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Shows raw text such as buffering, byte progress or error messages, bypassing the
            // state labels used by updateStatusText.
            statusText.setText(newText);
        }
    }

    private void updateStatusText(final CacheItem.CacheState newStatus) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            String statusMessage = null;

            // STOPPED and READY clear the status line. Every other state, QUEUED and DOWNLOADING
            // included, shows the label the state itself supplies.
            switch (newStatus) {
                case STOPPED:
                case READY:
                    statusMessage = "";
                    break;

                case QUEUED:
                case DOWNLOADING:
                default:
                    statusMessage = newStatus.getLabel(this);
                    break;
            }

            // A null label from getLabel also leaves the line empty.
            if (statusMessage != null) {
                statusText.setText(statusMessage);
            } else {
                statusText.setText("");
            }
        }
    }

    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultCacheState) {
        // Starts from NONE, so an unbound cache service behaves like a file the cache does not
        // know.
        CacheItem.CacheState currentCacheState = CacheItem.CacheState.NONE;

        if (audioCacheService != null) {
            currentCacheState = audioCacheService.getStatus(fileName);
        }

        // NONE gives way to the caller's default. Example: while playing, a DOWNLOADED cache entry
        // shows DOWNLOADED, and an unknown file shows PLAYING.
        if (currentCacheState == CacheItem.CacheState.NONE) {
            currentCacheState = defaultCacheState;
        }

        return currentCacheState;
    }

    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    private void showTrack(int trackIndex) {
        if (playlist != null) {
            // An index with no item leaves everything as it was, including trackIndex.
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // trackIndex is set before the rest of the method, because the helpers below read
                // the field and not the parameter.
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String artist = item.artist != null ? item.artist : "";
                String date;

                if (item.date != null && item.date.length() > 0) {
                    Date convertedDate = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    // A parseable date is shown relative to now at minute resolution with
                    // abbreviated forms, such as "5 min. ago". An unparseable date is shown as
                    // stored.
                    if (convertedDate != null) {
                        // Use DateUtils.getRelativeTimeSpanString to display "Seconds ago," "5 minutes ago," etc.
                        date = DateUtils.getRelativeTimeSpanString(convertedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // An empty date, or no date, hides the date label further down.
                        date = item.date;
                    }
                } else {
                    date = "";
                }

                // Set the episode title text.
                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // Track numbers are shown 1-based. Example: index 0 of a 12-item playlist
                    // passes 1 and 12 to the x_of_y string.
                    String trackTextString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackTextString);
                        trackText.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(TextView.GONE);
                    }
                }

                TextView dateText = (TextView)findViewById(R.id.date_text);
                // The label is hidden, not blanked, so it takes no space when the date is empty.
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(TextView.GONE);
                    }
                }

                // Show the description.
                TextView descriptionText = (TextView)findViewById(R.id.description_text);

                if (descriptionText != null) {
                    // A null description shows the no_description string, while an empty one is
                    // shown as it is.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                // Hide or display the artist section of the select track UI.
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                // artist was normalised to "" above, so a null artist also hides the heading, line
                // and text.
                if (artist.length() > 0) {
                    // Show the artist UI controls if an artist title exists.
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
                    // Remove the artist UI controls when no artist exists.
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

                // Display the status of this track.
                refreshStatusFromCache(item.url);

                // Restore the progress of this track.
                restoreProgressFromCache(item.url);

                // Set the duration of this track.
                if (item.duration > 0) {
                    // Durations are in seconds and the bar uses milliseconds. Example: 1800
                    // seconds shows the formatted total and sets the max to 1,800,000.
                    // syncWithService replaces the max with the service's own duration once that
                    // is prepared.
                    String duration = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(duration);
                    if (getSeekBar() != null) {
                        // Set the seek bar maximum to the total duration of the track in milliseconds.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Update the visibility of the goto menu item.
                updateGotoTrackItem();

                // Enable/disable download menu items.
                updateDownloadMenuItems();

                // Synchronize with the state of the audio service
                if (audioService != null && !isCurrentTrackPlaying()) {
                    // When the service is on another track or playlist, the play button is shown.
                    // The state-specific handling below is used only when the displayed track is
                    // the service's track.
                    updatePlayButtons(false);
                } else if (audioService != null) {
                    // Update the play/pause buttons based on the current state.
                    updatePlayButtons(audioService.isPlaying());

                    // Update the display if the audio service is playing or paused.
                    AudioService.PlaybackState currentState = audioService.getState();

                    // These branches mirror the STATE_CHANGED handling in AudioServiceReceiver.
                    // Paused starts the time-label flash, while the other states keep it steady.
                    if (currentState == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (currentState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (currentState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (currentState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(this.trackIndex);
                            boolean isStreamable = (currentItem != null && currentItem.isStreamable());
                            // The buffering text appears only for a streamable track with no
                            // cached copy, or when the cache service is unbound.
                            if (isStreamable && (audioCacheService == null || !audioCacheService.hasFile(currentItem.url))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }

                String subProductName = "Podcast (" + ActivityIdLookup.getActivityName(this, activityId) + ")";
            }
        }
    }

    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            // Hide the goto current track menu item when it isn't needed, to simplify the interface for users.
            boolean hidden = !gotoTrackItem.isVisible();
            // Hidden when the service is unbound, nothing is displayed, this playlist is not
            // active, or the playlist's current index is already the displayed one.
            boolean hide = (audioService == null)
                    || (trackIndex == -1)
                    || !isPlaylistActive()
                    || (playlist != null && playlist.getCurrentIndex() == trackIndex);

            // Visibility is changed and the menu invalidated only on a real change, which avoids
            // rebuilding the menu on every showTrack.
            if (hidden != hide) {
                gotoTrackItem.setVisible(!hide);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateDownloadMenuItems() {
        boolean changed = false;

        // Unlike onPrepareOptionsMenu this does not check downloadEnabled. The invalidation it
        // triggers runs onPrepareOptionsMenu, whose rules then decide what is finally shown.
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem curItem = playlist.getItem(trackIndex);
            boolean canStream = curItem != null?curItem.isStreamable(): false;
            // notDownloaded requires a streamable item whose URL the cache does not hold.
            // Non-streamable items never show download or cancel.
            boolean notDownloaded = canStream && !audioCacheService.hasFile(currentFile);
            if (downloadItem != null) {
                // Enable the download option if the current item is streamable but not cached.
                boolean enable = notDownloaded && canDownload(currentFile);
                if (downloadItem.isVisible() != enable) {
                    downloadItem.setVisible(enable);
                    changed = true;
                }
            }
            // Here cancel is enabled only for DOWNLOADING, not QUEUED.
            if (cancelDownloadItem != null) {
                // Enable the cancel download only while the current file is downloading.
                boolean enable = notDownloaded && (audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheItem.CacheState.DOWNLOADING);
                if (cancelDownloadItem.isVisible() != enable) {
                    cancelDownloadItem.setVisible(enable);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean enable = audioCacheService.hasFile(getCurrentFile());
                if (deleteItem.isVisible() != enable) {
                    deleteItem.setVisible(enable);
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
        // A single invalidation covers any number of changed items.
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    // Update the UI to reflect the state of the audio service.
    private void syncWithService() {
        // The bar is always looked up again, which restores the reference onStop cleared. The rest
        // needs a bound service.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean forCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;

            // Live values are used only when the service is prepared and on the displayed track.
            // Otherwise the position stored in the cache is shown, or zero when there is none.
            if (audioService.isPrepared() && forCurrentTrack) {
                // The max is reset to the service's duration, in milliseconds, overriding the
                // value derived from the item's duration in showTrack.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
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
                // Starts the one-second polling loop of seekRunnable while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            } else {
                AudioItem currentItem = playlist != null?playlist.getItem(trackIndex):null;
                // With no cache service or no item, only the bar is zeroed and the time label is
                // left unchanged.
                if (audioCacheService != null && currentItem != null) {
                    int percent = audioCacheService.getPercent(currentItem.url);
                    if (percent > 0) {
                        seekBar.setProgress(percent);
                        setCurrentTime(TimeFormatter.formatMillis(percent));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A fresh listener is installed on each sync. It reads the fields at event time, so it
            // always acts on the current service and track.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out programmatic setProgress calls from polling and
                    // broadcasts, so those updates are not fed back as seeks.
                    if (fromUser && audioService != null) {
                        boolean forCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                        if (forCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            // A drag is stored in the cache even when the service is not on this
                            // track, so the position is kept for the next play.
                            audioCacheService.setPercent(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Change the play/pause button to show what clicking it will do.
            updatePlayButtons(audioService.isPlaying() && forCurrentTrack);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder exposes the service through serviceReference, whose get() can return
            // null. In that case the bound flag stays false and nothing else runs.
            ServiceBinder binder = (ServiceBinder)service;
            // Once the reference is set, all the audioService null checks elsewhere pass, and
            // syncWithService can show the live position right away.
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService != null) {
                audioServiceBound = true;
                syncWithService();
                if (playlist != null) {
                    // If the AudioService has a Playlist and it's the same playlist as this activity,
                    // make sure to use the AudioService's playlist to get the same instances of
                    // AudioItems.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Reconciles the two playlists. An empty service playlist is given this one, a
                    // matching one replaces this screen's instance, and a different one is
                    // replaced only when it is not preparing, playing or paused.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // If the AudioService's Playlist has no tracks, use the Activity's Playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this, playlist and the service share one object, so
                        // getCurrentIndex and getCurrentItem here reflect the service's progress.
                        playlist = servicePlaylist;
                    } else {
                        // Leaving a busy service playlist in place keeps playback started
                        // elsewhere running, and isPlaylistActive stays false for this screen.
                        if (servicePlaylist.state == AudioService.PlaybackState.Preparing
                                || servicePlaylist.state == AudioService.PlaybackState.Playing
                                || servicePlaylist.state == AudioService.PlaybackState.Paused) {
                            // If the service playlist is currently playing/preparing, don't clobber it.

                        } else {
                            // Otherwise, switch the AudioService to the new playlist.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    // The goto and download items depend on the service, so the menu is rebuilt
                    // now that it is known.
                    supportInvalidateOptionsMenu();

                    // If the service is paused on this track and its current item matches, the
                    // time label starts flashing, just as a Paused broadcast would make it.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                            // The current AudioItem matches the current AudioService track.
                            stopBlinking();
                        }
                    }
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no playlist of its own, the screen adopts the service's playlist, but
                    // only when it is non-empty and was set up with player type 2.
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        // Use the service's playlist if it belongs to this activity.
                        String fullClassName = getClass().getName();
                        // The playlist must also name this class, either by its full name in
                        // className or by containing shortClassName.
                        if (fullClassName.equals(servicePlaylist.className) || fullClassName.contains(servicePlaylist.shortClassName)) {
                            playlist = servicePlaylist;
                            // The adopted playlist's current index decides which track is shown.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference makes all later checks treat the service as gone. With the
            // bound flag false, launchAudioService binds again on the next play.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The bound flag is set even when get() returns null, so onStop still unbinds. Every
            // use of the service is null-checked.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            // The requested file is the one onStop saves. Its LOADED broadcast arrives later and
            // refreshes the download items.
            audioCacheBound = true;
            if (audioCacheService != null) {
                // Specify which cache to load.
                audioCacheService.requestFile("Podcast26250_cache.dat");
                // The stored position is restored only when the service is not on this track, so a
                // live position from syncWithService is not overwritten with an older one.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatusFromCache(item.url);
                        boolean isPlaylistPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                        // isPlaylistPlaying repeats the isCurrentTrackPlaying test inline.
                        if (!isPlaylistPlaying) {
                            restoreProgressFromCache(item.url);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference disables cache-based menu items and status lookups until the
            // next bind.
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Uses the current playerMode at click time, so a preference reloaded in onStart
            // applies without recreating the listener.
            startPlayback(playerMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // pausePlayback ignores the click unless the service is on the displayed track.
            pausePlayback();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Dispatches on the action string. Only the actions registered in onStart reach this
            // receiver.
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app671607.extra.CURRENT_ITEM");
                // The state applies only when the broadcast has player type 2, carries an item,
                // and the playlist's current index equals the displayed track with a matching
                // item. Any other combination resets the display to a stopped look.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
                    // The button shows pause only for Playing, so Preparing, Paused and Stopped
                    // all show play.
                    updatePlayButtons(AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            boolean isStreamable = (item != null && item.isStreamable());
                            if (isStreamable && (audioCacheService == null || !audioCacheService.hasFile(item.url))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
                        // Check whether the GoTo menu item can be re-enabled.
                        updateGotoTrackItem();
                    }

                } else {
                    // A state change for another track or player resets the bar, shows the play
                    // button and steadies the time label.
                    resetProgress();
                    updatePlayButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
                // Position updates are matched by file URL, not by index.
                boolean forCurrentTrack = isCurrentFile(filename);

                if (forCurrentTrack) {
                    // Update the seek bar position only if playing this track.
                    int progress = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
                    // Example: SEEK_POSITION 42000 moves the bar to 42000 and stores 42000 as the
                    // file's cached position, so reopening the track shows the same spot.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    // Update the cache.
                    if (audioCacheService != null) {
                        audioCacheService.setPercent(filename, progress);
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {
                // Show the new track if it isn't the displayed track.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while it plays this playlist, and
                // ignores a broadcast for the track already shown.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only download events for the displayed URL are handled, and other files are ignored.
            if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                // Update the download progress of the track for this activity.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.TOTAL_BYTES", 0);
                    // A known total shows "x of y" text and a determinate bar. A total of 0 shows
                    // only the bytes so far and leaves the bar alone.
                    if (totalBytes > 0) {
                        // Display the current file download progress.
                        setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts pass through the same conversion, so the bar keeps the
                        // same ratio as the bytes.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar disappears once progress reaches max. Example: 50 of 100
                            // units keeps it visible, and 100 of 100 hides it.
                            downloadProgress.setVisibility(progress < max? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Each progress event also refreshes the download items, since canDownload
                        // and isDownloadQueued follow the cache state.
                        setStatusText(TimeFormatter.formatByteSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                // A cancelled download shows the CANCELLED label, hides the bar and refreshes the
                // menu items.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // Show the "downloading cancelled" notification
                    updateStatusText(CacheItem.CacheState.CANCELLED);

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // A non-empty ERROR_MESSAGE is shown through the error_message format.
                    // Otherwise the generic ERROR state label appears.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Each branch ignores events for other files. LOADED is matched by cache file name,
            // and the other actions by the item URL.
            if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
                // Only update the menu after the cached file for this activity is loaded.
                String loadedCacheFilename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
                // Only this screen's cache file triggers a refresh, because hasFile and getStatus
                // give reliable answers for it only after it loads.
                if (loadedCacheFilename != null && loadedCacheFilename.equals("Podcast26250_cache.dat")) {
                    updateDownloadMenuItems();
                }
            } else if("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                // A download that has started changes canDownload and isDownloadQueued, so the
                // items are recomputed.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                // A finished download hides the bar and refreshes the menus, then starts playback
                // or just records the new state, depending on AUTOPLAY.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                    // AUTOPLAY is true for downloads started by download-and-play or by
                    // startPlayback in a mode other than STREAM.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Prepare an intent to start/continue playing the downloaded file.
                        Intent audioIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, Podcast26250_Episode.this.getApplicationContext(), AudioService.class);
                        // The PLAY intent carries the track and player type but no SEEK_TO. The
                        // position written to the cache just below is the one recorded for the
                        // file.
                        updateStatusText(CacheItem.CacheState.PLAYING);
                        if (filename != null && audioCacheService != null && playlist != null) {
                            // -1 marks that no position is available because the service is
                            // unbound or on another track; then only the status is updated.
                            int playPosition = isCurrentTrackPlaying()?audioService.getPosition():-1;
                            if (playPosition != -1) {
                                audioCacheService.setPercentAndStatus(filename, playPosition, CacheItem.CacheState.PLAYING);
                            } else {
                                audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                            }
                        }
                        // launchAudioService starts the service and binds with this intent if
                        // needed, and otherwise syncs the UI at once.
                        audioIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                        launchAudioService(audioIntent);
                    } else {
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);
                        // Without autoplay, the service position is stored along with the
                        // DOWNLOADED status when the service is on this track.
                        if (filename != null && audioCacheService != null && playlist != null) {
                            // Update the position of the downloaded file.
                            int playPosition = isCurrentTrackPlaying()?audioService.getPosition():-1;
                            if (playPosition != -1) {
                                audioCacheService.setPercentAndStatus(filename, playPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                // ALREADY_IN_CACHE goes through the same steps as DOWNLOADED, so a request for a
                // file the cache already holds ends in the same state.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                    // Autoplay here plays the existing cached copy, storing the service position
                    // when it is on this track.
                    if (autoplay) {
                        // Prepare an intent to start/continue playing the downloaded file.
                        Intent audioIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, Podcast26250_Episode.this.getApplicationContext(), AudioService.class);
                        updateStatusText(CacheItem.CacheState.PLAYING);
                        if (filename != null && audioCacheService != null && playlist != null) {
                            int playPosition = isCurrentTrackPlaying()?audioService.getPosition():-1;
                            if (playPosition != -1) {
                                audioCacheService.setPercentAndStatus(filename, playPosition, CacheItem.CacheState.PLAYING);
                            } else {
                                audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                            }
                        }
                        audioIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                        launchAudioService(audioIntent);
                    } else {
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (filename != null && audioCacheService != null && playlist != null) {
                            int playPosition = isCurrentTrackPlaying()?audioService.getPosition():-1;
                            if (playPosition != -1) {
                                audioCacheService.setPercentAndStatus(filename, playPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                // DELETED events for other files are ignored.
                if (filename != null && filename.length() > 0) {
                    // Only update the display for the file this activity is playing.
                    if (filename.equals(getCurrentFile())) {
                        // The deleted message is shown at once, and the delayed task below
                        // replaces it with the regular status.
                        setStatusText(context.getString(R.string.status_deleted));

                        // Delay returning to the normal status for a few seconds, so the status text can be read.
                        if (handler != null) {
                            // After 4500 ms the status is recomputed from the fields as they are
                            // then: PLAYING or PAUSED from the service, otherwise the cache's
                            // state for the current URL.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // If the activity stopped in the meantime, both service fields
                                    // are null and only the menu refresh runs.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            // For the deleted file, show whatever its current status is in the cache.
                                            updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        // For the deleted file, show whatever its current status is in the cache.
                                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    // The menu is refreshed after the delay in every case, since
                                    // delete and download visibility depend on whether the file is
                                    // cached.
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown at once, alongside the status text.
                        Toast.makeText(Podcast26250_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                // A cancel reported by the cache updates the label and menu but leaves the
                // download bar unchanged.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file in the FILE extra, not FROM_URI, like
                // POSITION_CHANGED.
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // Only update the display for track details for the file this activity is playing.
                    String status = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra is parsed as a CacheItem.CacheState constant name, and
                        // a null status is ignored before parsing.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                        updateStatusText(cacheState);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
