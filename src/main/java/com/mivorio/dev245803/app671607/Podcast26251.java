/*
 * Shows a podcast episode list in a RecyclerView and controls playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService keeps per-URL download records
 * and files. The playlist is either built straight from resource arrays in onCreate or, when it is
 * expandable, loaded, expanded and saved by the Podcast26251_PlaylistManager service, whose
 * results come back as broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers four broadcast receivers; onStop saves the playlist, cancels the cache sync task,
 * unbinds and unregisters, so each onStart must be paired with an onStop. Context menu entries
 * carry the action in their group id and the list position in their item id. Setting a track as a
 * ringtone runs through a write-settings step and a storage-permission step, and the request code
 * and position are carried between them in two pending fields.
 */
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev245803.app671607.CacheItem.CacheState;
import com.mivorio.dev245803.app671607.Playlist.AdvanceMode;
import com.mivorio.dev245803.app671607.Playlist.FillMode;
import com.mivorio.dev245803.app671607.Playlist.PlaylistBuilder;
import com.mivorio.dev245803.app671607.Playlist.RepeatMode;
import com.mivorio.dev245803.app671607.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays three listener roles at once: onClick handles the transport and indicator buttons,
 * onItemClick opens the episode screen for a row, and onCreateContextMenu builds the per-row menu
 * from the adapter position it is given.
 */
public class Podcast26251 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Gates the download and download-and-play entries in onCreateContextMenu; while it stays
     * false, a downloadable item's menu offers only the cancel, stream, pause, stop, rewind and
     * share entries that its other conditions allow.
     */
    private static boolean cacheDebugEnabled = false;

    /**
     * Works out to 60*60*1000*24 = 86,400,000 ms, one day, which fits in an int. It is passed to
     * startPlaylistLoad as the maximum file age unless onCreate passes 0 instead.
     */
    private final static int MAX_FILE_AGE_MILLISECS = (60*60*1000*24);

    // player type this activity registers with the audio service
    private final static int PODCAST_PLAYER_TYPE = 2;

    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable uses
     * it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * -1 means the colour has not been looked up yet; onCreate fills it from ActivityIdLookup, and
     * the share fallback text passes it to ActivityIdLookup.getActivityName.
     */
    int themeColor = -1;
    /**
     * Set true when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Only overwritten by onToolbarSwatchReady when the swatch colour is not -1.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Dialog ids for the managed dialogs: showDialog with DIALOG_GET_INFO_LOADING shows a spinner,
     * and preparing that dialog starts the lookup that later opens DIALOG_TRACK_INFO.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GET_INFO_LOADING = 3;

    /**
     * REQUEST_WRITE_STORAGE is multiplied by 1, 2 and 3 to form the request codes 1, 2 and 3 for
     * ringtone, notification and alarm. onRequestPermissionsResult and requestStoragePermission
     * map these codes back to RingtoneManager types, so changing this value changes all three
     * codes.
     */
    private final static int REQUEST_WRITE_STORAGE = 1;
    /**
     * Request code for the system write-settings screen; it is 50 so it cannot collide with the
     * storage request codes 1 to 3 when onActivityResult checks it.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These values are used as menu group ids, and onContextItemSelected switches on the group id.
     * Several entries in onCreateContextMenu are added with the bare numbers 4 and 13 to 19, which
     * equal these constants, so renumbering a constant also requires changing those literals.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_GET_INFO = 6;
    private static final int CONTEXT_MENU_START_FILE_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_FILE = 12;
    private static final int CONTEXT_MENU_CANCEL_FILE_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_REWIND_TRACK = 18;

    private static final int CONTEXT_MENU_DELETE_ITEM = 19;

    /**
     * Holds the request code (1, 2 or 3) waiting for a permission answer; -1 means none. It is set
     * before any dialog or system request and reset to -1 once the request is answered, refused or
     * cancelled.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name this holds the list position of the track to turn into a sound; setAsSound
     * receives it as the playlist index once permission arrives.
     */
    private int pendingPermissionType = -1;
    /**
     * Each of these flags gates its set-as case in onContextItemSelected; all three start false.
     */
    private boolean storageRingtoneAllowed;
    private boolean storageNotificationAllowed;
    private boolean storageAlarmAllowed;
    /**
     * True while the track info dialog is meant to be visible. It is saved in the Bundle and
     * cleared by the dialog's button and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView; onSaveInstanceState captures it from the live
     * view and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, saved and restored under matching Bundle
     * keys, and read by onPrepareDialog; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * shareAllowed gates the per-row share entry and its handler, while shareMenuVisible decides
     * whether the toolbar share action is kept or removed in onCreateOptionsMenu.
     */
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Records that showRefreshProgress ran before the refresh menu item existed, so
     * onCreateOptionsMenu shows the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is set for expandable playlists only and survives
     * recreation through the Bundle.
     */
    private boolean needRefreshAction;
    /**
     * audioBound becomes true when AudioService connects, and audioBindRequested becomes true as
     * soon as bindService is called. onStop unbinds if either is set, which also covers a bind
     * that has been requested but has not connected yet.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Tracks the AudioCacheService connection, not AudioService: it is set in
     * audioCacheServiceConnection, and audioCacheBindPending marks a requested cache bind. onStop
     * uses the pair the same way it uses the audio flags.
     */
    private boolean audioServiceBound;
    private boolean audioCacheBindPending;

    /**
     * When true, refreshAdapter and the audio connection start track 0 and then clear it; onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * Whether the track resources describe a playlist that PlaylistManager must expand, as decided
     * by Playlist.isExpandable. It controls loading in onCreate, reloading in onRestart and saving
     * in onStop.
     */
    private boolean playlistExpandable;

    /**
     * The list the adapter shows. Once AudioService is connected it may be replaced by the
     * service's own instance of the same playlist, or by the playlist that PlaylistManager
     * delivers.
     */
    private Playlist playlist;
    /**
     * Replaced in onStart by the user's default play mode from PodcastPreferences.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Set when AudioService connects and cleared only in onDestroy; most handlers check it for
     * null before sending the service an intent.
     */
    private AudioService audioService;
    /**
     * Toggled by blinkTask on each run to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * The cache sync currently running; startCacheSync cancels it before replacing it and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Looked up lazily by setStatusText; playTrack and onStop null it so that the next call finds
     * the view again.
     */
    private TextView trackTitleView;
    /**
     * The running info lookup task, and the item it is for. The loading dialog's cancel listener
     * and onDestroy cancel the task, and pendingItem is saved in the Bundle so that a rotation
     * restarts the lookup.
     */
    ItemInfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * URL of the last item whose info lookup produced no station data; hasChangedHtml compares
     * against it so the same stream is not queried again. It is volatile so that a write on one
     * thread is seen by reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it to remove
     * and show dialogs from whatever thread they run on.
     */
    private final Handler handler = new Handler();
    /**
     * Cleared when the cache service disconnects.
     */
    private AdapterDataHolder cachedPlaylistTrack;
    /**
     * seekBar and timeCurrentView show the playback position; progressUpdater and the
     * POSITION_CHANGED broadcast write to them when they are set.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Found in onCreateOptionsMenu only when the refresh action is kept; showRefreshProgress and
     * hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart registers
     * only the null ones and onStop unregisters and nulls them.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    private View trackInfoView;
    /**
     * Last status or error text, saved in the Bundle and shown again by onCreate after recreation.
     */
    private String statusText;
    /**
     * A single Toast reused by setRepeatMode so that repeated taps replace its text instead of
     * queuing new toasts.
     */
    private Toast toast;
    /**
     * Rotation of the default display at creation; -1 if no display was available.
     */
    private int displayRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reports to the base activity that this is the list screen, not a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the service gives for it. It runs on CacheSyncTask's background thread, so it reads the
     * field once into a local.
     */
    private boolean isFileCached(String uri) {
        boolean fileCached = false;
        AudioCacheService cacheService = audioCacheService;
        if (cacheService != null) {
            if (uri != null && uri.length() > 0) {
                File f = new File(cacheService.getFilePath(uri));
                if (f != null) {
                    if (f.exists()) {
                        fileCached = true;
                    }
                }
            }
        }

        return fileCached;
    }

    /**
     * Builds the share text as title, then a bracket of whichever of artist, album and formatted
     * date exist, then the URL. For example, title "Ep", artist "A", album "B" and no year give
     * "Ep (A, B) " followed by the URL. With no title the URL alone is used, or an empty string if
     * that is missing too. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String str = "";
        if (item != null) {
            str = item.title;
            if (str != null && str.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The opening bracket is added only when at least one detail exists, so a bare
                // title produces no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    str = str + " (";
                    if (haveArtist) {
                        str = str + artist;
                        if (haveAlbum) {
                            str = str + ", " + album;
                        }
                        if (haveYear) {
                            // The year field is run through DateParser and shown as an
                            // abbreviated-month date, not printed as stored.
                            long when = DateParser.parse(year).getTime();
                            int flags = (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            str = str + ", " + DateUtils.formatDateTime(this, when, flags);
                        }
                    } else if (haveAlbum) {
                        str = str + album;
                        if (haveYear) {
                            long when = DateParser.parse(year).getTime();
                            int flags = (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            str = str + ", " + DateUtils.formatDateTime(this, when, flags);
                        }
                    } else if (haveYear) {
                        long when = DateParser.parse(year).getTime();
                        int flags = (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        str = str + DateUtils.formatDateTime(this, when, flags);
                    }
                    str = str + ")";
                }

                if (str.length() > 0) {
                    str = str + " ";
                }
                str = str + item.url;
            } else {
                str = item.url;
                if (str == null || str.length() <= 0) {
                    str = "";
                }
            }
        }

        // The text goes through a format resource, so an empty str still yields the resource's own
        // wording.
        return getString(R.string.listening_to, str);
    }

    /**
     * Restores saved state first, then decides where the playlist comes from: an expandable list
     * is loaded through PlaylistManager and arrives later by broadcast, while a fixed list is
     * built here from resource arrays and shown at once. If PlaylistManager is still loading from
     * an earlier instance, no new request is made.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26251_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when a track info lookup was interrupted by recreation, so that the
        // playlist load below is requested with a maximum age of 0.
        boolean force = false;
        if (themeColor == -1) {
            themeColor = ActivityIdLookup.getThemeColor(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item here means the loading dialog was up; the framework re-prepares that
            // managed dialog, and preparing it restarts the lookup for this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                force = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a previously saved status is pushed to the title view; a null value leaves the
            // layout's own text.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // Loading is not started while PlaylistManager is already loading, so a rotation during a
        // load waits for the same broadcast instead of sending a second request.
        if (!Podcast26251_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26251_track_types, R.array.Podcast26251_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 instead of one day as the maximum file age while track info is showing
                // or being fetched; otherwise the one-day limit is passed.
                long age = showingTrackInfo || force ? 0 : MAX_FILE_AGE_MILLISECS;
                startPlaylistLoad(age);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with
                // manual fill, repeat off and the episode activity as the track screen, then shown
                // straight away.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.storagePath = "Podcast26251/podcast_playlist_671607_245803_26251";
                builder = builder.addTracks(this, R.array.Podcast26251_track_files, R.array.Podcast26251_track_titles, R.array.Podcast26251_track_descriptions, R.array.Podcast26251_track_types);
                builder.fillMode = FillMode.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.trackActivityName = "com.mivorio.dev245803.app671607.Podcast26251_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during an ongoing load, the expandable flags are recomputed; after
            // recreation they came from the Bundle instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26251_track_types, R.array.Podcast26251_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner, or defers it until the menu exists, when the ongoing work
            // is an expansion.
            if (Podcast26251_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.show(this, adLayout);

        // Records the current display rotation for this instance.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist and,
     * if bound, the cache service, so the same adapter instance survives playlist reloads. It then
     * scrolls to the position saved under "listIndex" by saveListPosition, defaulting to 0.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast26251));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        listAdapter.setCacheService(audioCacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // When a refresh is pending, track 0 is played if the service is preparing, or if it
            // is paused on a different playlist. Because && binds tighter than ||, a paused
            // service on this same playlist is left alone; for example, preparing=false,
            // paused=true, isSame=true plays nothing.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Builds the menu for list position i1. A downloadable remote item that is not yet cached gets
     * download-state entries driven by the cache status; any other item gets play controls driven
     * by the playlist's own playback state. Nothing is added for an invalid position or while the
     * cache service is unbound, apart from the share entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int i1) {
        if (playlist != null && playlist.isValid(i1)) {
            AudioItem item = playlist.getItem(i1);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            AudioCacheService cacheService = audioCacheService;
            if (cacheService != null) {
                // This branch is for items that can be fetched and are not on the device or in the
                // cache; local or already cached items take the else branch.
                if (item != null && (item.isDownloadable() && !item.isLocal() && !cacheService.hasFile(item.url))) {
                    if (cacheDebugEnabled) {
                        CacheState queueStatus = cacheService.getStatus(item.url);
                        // Download entries appear only for items not already queued, downloading,
                        // downloaded or playing; for a streaming item only the plain download
                        // entry is offered.
                        if (queueStatus != CacheState.QUEUED && queueStatus != CacheState.DOWNLOADING && queueStatus != CacheState.DOWNLOADED && queueStatus != CacheState.PLAYING) {
                            if (cacheService.getStatus(item.url) != CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_START_FILE_DOWNLOAD, i1, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD_FILE, i1, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getStatus(item.url) == CacheState.DOWNLOADING) {
                        // Group 13 is CONTEXT_MENU_CANCEL_FILE_DOWNLOAD, offered only while the
                        // cache reports DOWNLOADING.
                        menu.add(13, i1, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheState status = cacheService.getStatus(item.url);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING) {
                        menu.add(14, i1, 0, R.string.audio_context_menu_stream);
                    }
                    // True only when the service holds this playlist and i1 is its current index,
                    // so controls for a track playing from another playlist never appear here.
                    boolean thisIsPlayingTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(i1));
                    if (thisIsPlayingTrack && audioService.isPlaying()) {
                        menu.add(16, i1, 0, R.string.audio_context_menu_pause);
                    }
                    // For the playing or paused track, stop is always offered, and rewind only
                    // once playback has moved past 0. Other tracks get rewind when the cache has a
                    // stored progress percent above 0.
                    if (thisIsPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, i1, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, i1, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPercent(item.url) > 0) {
                        menu.add(18, i1, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean thisIsPlayingTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(i1));
                    // This branch reads the playlist's recorded playbackState rather than asking
                    // the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered for every row except the current track while it is Playing.
                    if (!thisIsPlayingTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, i1, 0, R.string.audio_context_menu_play);
                    }
                    if (thisIsPlayingTrack) {
                        if ((state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, i1, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop appears for the current track in any state other than Stopped, so a
                        // paused track can be stopped.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, i1, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, i1, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPercent(item.url) > 0) {
                        menu.add(18, i1, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete (group 19) is offered only when the cache holds a file for this URL.
                    if (item != null && cacheService.hasFile(item.url)) {
                        menu.add(19, i1, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareAllowed) {
                menu.add(4, i1, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list position and the group id selects the action. Handled groups return
     * true; unknown groups and an INVALID_POSITION id fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int position = item.getItemId();
        if (position != AdapterView.INVALID_POSITION) {
            int category = item.getGroupId();
            switch (category) {
                case CONTEXT_MENU_GET_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isStream = audioItem.source.isStream();
                            // Only records the item and shows the loading dialog; the lookup
                            // itself starts when that dialog is prepared.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_INFO_LOADING);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SET_AS_RINGTONE: {
                    // If the app may already write system settings, the storage permission is
                    // requested next; otherwise the write-settings screen is requested first, and
                    // onActivityResult resumes with the same code and position.
                    if (storageRingtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SET_AS_NOTIFICATION: {
                    if (storageNotificationAllowed) {
                        if (canWriteSettings()) {
                            // Notification and alarm use request codes 2 and 3, which the
                            // permission handlers map to TYPE_NOTIFICATION and TYPE_ALARM.
                            requestStoragePermission(REQUEST_WRITE_STORAGE * 2, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE * 2, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SET_AS_ALARM: {
                    if (storageAlarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE * 3, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE * 3, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    // Shares the row's text built by buildNowPlayingText as plain text through the
                    // system chooser; an unknown item or a missing playlist shows an error toast
                    // instead.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        String s = "";
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                s = buildNowPlayingText(item1);
                                if (s.length() == 0) {
                                    String activityName = ActivityIdLookup.getActivityName(this, themeColor);
                                    s = getString(R.string.listening_to, activityName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Queues the file and asks for playback when the download ends. If the cache
                // service is not bound yet, the same request goes as a DOWNLOAD intent with
                // AUTOPLAY true, which starts the service. The DOWNLOADED broadcast handler then
                // plays the track when AUTOPLAY is set. Streams are never queued.
                case CONTEXT_MENU_START_FILE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.source.isStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false, true);
                                    } else {
                                        Intent i = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", audioItem.url);
                                        i.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
                                        startService(i);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Same as the download-and-play case except that the last download argument and
                // the AUTOPLAY extra are false, so finishing the download does not start playback.
                case CONTEXT_MENU_DOWNLOAD_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.source.isStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false, false);
                                    } else {
                                        Intent i = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", audioItem.url);
                                        i.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                                        startService(i);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_FILE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                // Stream and play both go through playTrack; the service's play action decides how
                // the source is opened.
                case CONTEXT_MENU_STREAM_TRACK: {
                    playTrack(position);
                    break;
                }
                case CONTEXT_MENU_PLAY_TRACK: {
                    playTrack(position);
                    break;
                }
                case CONTEXT_MENU_PAUSE_TRACK: {
                    // Pause acts only when this row is the current track of the playlist held by
                    // the service; the pause request is sent as a service intent after the player
                    // type is set and play-on-connect is enabled.
                    boolean thisIsPlayingTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (thisIsPlayingTrack) {
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setPlayOnConnect(true);
                        String action = audioService.pauseAction();
                        Intent i = new Intent(action, null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case CONTEXT_MENU_STOP_TRACK: {
                    boolean thisIsPlayingTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (thisIsPlayingTrack) {
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setPlayOnConnect(true);
                        String action = audioService.stopAction();
                        Intent i = new Intent(action, null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case CONTEXT_MENU_REWIND_TRACK: {
                    // Rewinding the current track seeks the service to 0; every rewind also sets
                    // the cached percent to 0, which playTrack later sends as the SEEK_TO extra,
                    // so a non-current track restarts from the beginning next time. The list is
                    // redrawn to show the reset progress.
                    if (audioService != null && playlist != null) {
                        boolean thisIsPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                        boolean updated = false;
                        if (thisIsPlayingTrack) {
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                            audioService.setPlayOnConnect(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUrl(position);
                                audioCacheService.setPercent(uri, 0);
                            }
                            updated = true;
                        } else {
                            AudioCacheService cacheService = audioCacheService;
                            if (cacheService != null) {
                                String uri = playlist.getUrl(position);
                                cacheService.setPercent(uri, 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE_ITEM: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            if (cacheService != null) {
                                // Deletes through the bound cache service, or with a DELETE intent
                                // when it is not bound; the DELETED broadcast then shows a toast
                                // if the URL is in this playlist.
                                cacheService.deleteFile(audioItem.url);
                            } else {
                                Intent i = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", audioItem.url);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Returns directly so that result is not forced to true for groups this class
                    // does not own.
                    return super.onContextItemSelected(item);
                }
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Inflates the list menu, then removes or keeps items depending on state. The refresh item is
     * remembered only when kept, and a spinner requested before the menu existed
     * (startProgressWhenReady) is applied now. The call at the end goes to a base-class overload
     * that also receives the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    /**
     * Handles the toolbar actions. Each handled case sets result, and the base class is consulted
     * only for items left unhandled, including both shuffle items, which return false here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Opening the current track requires the service to hold this playlist and the
                // playlist to have a current index. The playlist is handed over through
                // PlaylistManager's static cache because the episode activity receives only the
                // index.
                if (playlist != null && audioService != null) {
                    boolean thisIsPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.currentIndex();
                    if (thisIsPlayingTrack && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast26251_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast26251_PlaylistManager.setCachedPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before expanding, so that refreshAdapter can scroll
                // back to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                result = true;
                break;
            }
            case R.id.share: {
                // Prefers the service's live track title, skipping the no_track placeholder, then
                // appends the playing item's URL. Without a loaded service track it falls back to
                // this playlist's current item, and with nothing at all it names the activity.
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);

                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.url;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.currentIndex();
                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        s = buildNowPlayingText(currentItem);
                    }
                }
                if (s.length() == 0) {
                    String activityName = ActivityIdLookup.getActivityName(this, themeColor);
                    s = getString(R.string.listening_to, activityName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(sendIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                result = true;
                break;
            }
        }

        result = result || super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and it has a current
     * index, matching the test the handler makes before navigating.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = false;

        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean thisIsPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.currentIndex();
                visible = thisIsPlayingTrack && currentTrack != -1;
            }
            currentTrackItem.setVisible(visible);
        }

        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no colour was extracted, so the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int alpha) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Asks the shared ActivityHelper whether a parent of type "material" can be reached from this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        String activityType = "material";
        boolean reachable = activityHelper.isReachable(this, activityType);
        return reachable;
    }

    /**
     * Parent candidates come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] parentClassNames = resources.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * Negative positions, such as RecyclerView's no-position value -1, are ignored. The playlist
     * goes through PlaylistManager's static cache, and the episode intent is wrapped in
     * AdActivityIntent so that AdManager.launch starts it.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast26251_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast26251_PlaylistManager.setCachedPlaylist(playlist);
            AdManager.launch(this, new AdActivityIntent(this, intent));
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback state on a
     * background thread, and reports whether anything changed. Fields are copied into locals at
     * the start so the loop keeps working on the same playlist and services even if the activity
     * swaps them meanwhile.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            final Playlist playlist = Podcast26251.this.playlist;
            final AudioCacheService audioCacheService = Podcast26251.this.audioCacheService;
            final AudioService audioService = Podcast26251.this.audioService;
            if (playlist != null && audioCacheService != null) {
                // Both storage permissions are read once per run; allowCached decides whether a
                // completed record may stay completed, and allowDownload whether queued items are
                // sent for download.
                boolean allowCached = StorageUtils.canDeleteFiles();
                boolean allowDownload = StorageUtils.canQueueDownloads();
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean thisIsPlayingTrack = playlist.isSamePlaylist(servicePlaylist);
                    // When the service is on another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem serviceItem = thisIsPlayingTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    int totalItems = playlist.size();
                    // The loop checks isCancelled on every item, so a new startCacheSync or onStop
                    // ends this run between items.
                    for (int i = 0; i < totalItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean thisIsCurrentTrack = item.matches(serviceItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A record marked completed is reset when storage use is not
                                // allowed or its file no longer exists, so the list stops showing
                                // it as downloaded.
                                if (cacheItem.completed) {
                                    if (!allowCached || !isFileCached(uri)) {
                                        audioCacheService.setCompleted(uri, false);
                                        updated = true;
                                    }
                                }
                                CacheState status = cacheItem.state;
                                // Items left QUEUED are handed to the cache service again when
                                // downloads are allowed, except streams and items that cannot be
                                // downloaded.
                                if (allowDownload && status == CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isStream()) {
                                            audioCacheService.download(item.url, false, false);
                                        }
                                    }
                                } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    if (!thisIsPlayingTrack || !thisIsCurrentTrack) {
                                        audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's status is rewritten from the live service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This
                            // happens even when the cache has no record for it yet.
                            if (thisIsPlayingTrack && thisIsCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the completed-file check runs; play
                    // statuses are left unchanged.
                    int totalItems = playlist.size();
                    for (int i = 0; i < totalItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    if (!allowCached || !isFileCached(uri)) {
                                        audioCacheService.setCompleted(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        /**
         * Runs on the main thread and redraws the list only when the background pass changed
         * something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Returning from the write-settings screen: if the app may now write settings, the
     * storage-permission step resumes with the stored request code and position; otherwise both
     * are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1) {
                    if (pendingPermissionType != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                    }
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone, notification and alarm, and acts only when the
     * first result is a grant. Only one permission is ever requested. The stored position is used
     * as the playlist index, and both pending fields are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }
            case REQUEST_WRITE_STORAGE * 2: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }
            case REQUEST_WRITE_STORAGE * 3: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Creates each managed dialog once; the content is filled in onPrepareDialog. The info
     * dialog's inflated view is kept in trackInfoView so that preparation and onSaveInstanceState
     * can reach its children. Its button and cancel listeners both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = (View)inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            }
            case DIALOG_GET_INFO_LOADING: {
                // Indeterminate spinner shown while track info is fetched. Cancelling it cancels
                // the running task and removes the dialog, so the next showDialog creates a fresh
                // one.
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_INFO_LOADING);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. For the info dialog it
     * fills each section from the stored strings; for the loading dialog it starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = null;

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, station and description sections follow the same pattern: a
                // non-empty value shows its heading, divider and text, while a null or empty value
                // hides all three with GONE so they take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the text was just set and the
                            // ScrollView has not laid it out; scrolling immediately could clamp to
                            // the old content height.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_INFO_LOADING) {
            // A null item, for example after the lookup was cancelled, removes the spinner on the
            // next main-thread turn instead of leaving it up.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isStream()) {
                    // A stream is queried only when its URL differs from lastBadHtml; a stream
                    // whose last lookup returned nothing goes straight to the dialog with empty
                    // station data.
                    if (hasChangedHtml(audioItem.url)) {
                        pendingItem = audioItem;
                        ServiceCallback<ShoutcastInfo> callback = new ServiceCallback<ShoutcastInfo>() {
                            // All three callback outcomes end in showTrackInfo, on failure with
                            // empty info, so the dialog always opens once the task reports back.
                            public void onResult(String url, final ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            public void onError(String url) {
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }

                            public void onNetworkError() {
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        pendingTask = task;
                        task.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    ServiceCallback<AudioInfo> callback = new ServiceCallback<AudioInfo>() {
                        // For non-stream items a successful lookup passes ShoutcastInfo.empty()
                        // on, so setTrackInfo fills only the item's title and description; error
                        // callbacks instead clear pending state and only close the spinner.
                        public void onResult(String url, AudioInfo info) {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }

                        public void onError(final String url) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GET_INFO_LOADING);
                                    }
                                });
                            }
                        }

                        public void onNetworkError() {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GET_INFO_LOADING);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened as an AssetFileDescriptor under the playlist folder;
                    // for example folder "sounds" and URL "a.mp3" open "sounds/a.mp3", and an
                    // empty or null folder uses the URL alone. A failed open clears pending state
                    // and removes the spinner.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String url = audioItem.url;
                            String folder = playlist.folder;
                            String uri;
                            if (folder == null || "".equals(folder)) {
                                uri = url;
                            } else {
                                uri = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GET_INFO_LOADING);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-stream item is looked up by URL.
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        pendingTask = task;
                        task.execute(audioItem.url);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        removeDialog(DIALOG_GET_INFO_LOADING);
                    }
                });
            }
        }
    }

    /**
     * Stores the request code and position before asking, so that onActivityResult can resume the
     * storage step. The positive button opens the system write-settings screen for this package
     * with REQUEST_WRITE_SETTINGS; any other button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        String promptText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(promptText,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev245803.app671607"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                        default: {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            }
        );
    }

    /**
     * Stores the request code and position, then checks WRITE_EXTERNAL_STORAGE. If it is missing,
     * the system is asked either directly or after a rationale dialog, and the answer arrives in
     * onRequestPermissionsResult. If it is already granted, the sound is set now and the pending
     * pair is cleared here.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        boolean permit = (android.support.v4.content.a_2.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED);
        if (!permit) {
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (show) {
                String promptText = getString(R.string.file_save_permission_request);
                showConfirmDialog(promptText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Uses the stored request code rather than the argument
                                    // because the dialog answers later; both hold the same value
                                    // unless another request overwrote it meanwhile.
                                    ActivityCompat.requestPermissions(Podcast26251.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                    break;
                                }
                                default: {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_STORAGE * 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_STORAGE * 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the method reports true;
     * from API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Saves the scroll position and playback summary every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Cancels any running info lookup and drops the item and service references with the activity;
     * the service connection itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * For expandable playlists, returning to the screen either asks for a new expansion, when the
     * manager reports EXPANDED, or reloads the saved file with the one-day age limit, when it
     * reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast26251_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MAX_FILE_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here is read back in onCreate under the same spelling, "LastBad7Html"
     * included, so renaming one side alone loses that value. The scroll offset is taken from the
     * live dialog only while it is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Fills the info dialog fields. With station info, the title gains the station name after a
     * blank line, for example "T" and "N" give "T", two line separators, then "N", and the station
     * section lists online or offline status, listeners and bitrate. Without it only the title is
     * set and the station section is empty. Artist, album and year are always blanked, so those
     * sections stay hidden. Info is compared by reference with ShoutcastInfo.empty().
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String lineSeparator = System.getProperty("line.separator");
        if (info != null && info != ShoutcastInfo.empty()) {
            String name = info.getName();
            if (name.length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + name;
            } else {
                trackInfoTitle = item.title;
            }
            String status;
            if (info.online != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }
            status += "" + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            status += "" + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
            status += "" + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
            status += "" + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);

            trackInfoShoutcast = status;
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
     * Called from task callbacks that may run off the main thread. Pending state is cleared at
     * once, and everything touching dialogs is posted to the handler: the spinner is removed, the
     * fields filled, the scroll reset to 0, and the info dialog shown. Empty info for a new URL
     * records that URL in lastBadHtml so it is not queried again.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GET_INFO_LOADING);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if ((info == null || info == ShoutcastInfo.empty()) && hasChangedHtml(item.url)) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Builds and shows an unmanaged confirmation dialog for a message; both callers pass a click
     * listener that separates buttons by their which value and a cancel listener that clears the
     * pending permission state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).b(message).a(positiveListener).b(positiveListener).setOnCancelListener(cancelListener).b().show();
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; for example, with lastBadHtml
     * null any non-null URL counts as changed, and a null URL never does.
     */
    private boolean hasChangedHtml(String newHtml) {
        boolean changed = (newHtml != null && !newHtml.equals(lastBadHtml));
        return changed;
    }
    /**
     * Reads the play mode, binds AudioService, binds AudioCacheService unless that is already
     * bound or requested, and registers each receiver that is not yet registered. The null checks
     * keep a receiver from being registered twice, and onStop clears the fields so the next
     * onStart registers afresh.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!audioServiceBound) {
            if (!audioCacheBindPending) {
                audioCacheBindPending = true;
                Intent audioServiceIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START", null, this, AudioCacheService.class);
                bindService(audioServiceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioCacheReceiver == null) {
            // Cache broadcasts: download finished or already cached (both may autoplay), status
            // change, delete, cache file loaded, cancel and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track change and error;
            // AudioServiceReceiver acts on them only while the service holds this playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // PlaylistManager results: loaded, not loaded (which falls back to expanding), saved,
            // expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless PlaylistManager is already saving, then stops the cache
     * sync and releases the two bindings and four receivers. Each unbind is guarded by its flags
     * because unbindService throws IllegalArgumentException for a connection that is not bound.
     * The view references are dropped and the spinner hidden so nothing points at stale state
     * until onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast26251_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
            if (listAdapter != null) {
                // Detaches the adapter's data holder while the screen is stopped.
                listAdapter.setDataHolder(null);
            }
        }
        if (audioServiceBound || audioCacheBindPending) {
            unbindService(audioCacheServiceConnection);
            audioServiceBound = false;
            audioCacheBindPending = false;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Binds at most once: the request flag is set before bindService, so calls made before the
     * connection arrives do nothing. The PLAYER_TYPE extra tells the service which player this
     * client is.
     */
    private void bindAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * On connect, the service gets this playlist when it has none or an empty one. When it already
     * holds the same playlist, the activity and adapter adopt the service's instance so the
     * current index and state match. A different playlist in the service is left alone. A cache
     * sync then starts, and the menu is rebuilt so "go to current track" reflects the new service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setPlayOnConnect(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setPlayOnConnect(true);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                startCacheSync();
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its old reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Stores the cache service, asks it to load this screen's record file
     * "Podcast26251_cache.dat", and hands it to the adapter. The LOADED broadcast for that file
     * name triggers a second sync once the records are actually available.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            audioServiceBound = true;
            audioCacheService.requestFile("Podcast26251_cache.dat");
            if (audioService != null && playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (playlist.isSamePlaylist(serviceList)) {
                    audioService.setPlayOnConnect(true);
                }
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
                if (listAdapter != null) {
                    listAdapter.setCacheService(audioCacheService);
                }
            }
            startCacheSync();
        }

        // Clears the connected flag and detaches the adapter's data holder; audioCacheService
        // keeps its reference.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            cachedPlaylistTrack = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
                if (listAdapter != null) {
                    listAdapter.setDataHolder(null);
                }
            }
        }
    };

    /**
     * True when the service is bound and holds the same playlist as this screen, whichever track
     * it is on.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisIsPlayingPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return thisIsPlayingPlaylist;
    }

    /**
     * Each run flips the current-time view between visible and invisible, starting from whatever
     * blinkVisible holds.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        public void run()
        {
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
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms only while the service is playing, so pausing or stopping ends the loop. A position of -1
     * shows "0:00", and the seek bar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * "REPEAT_MODE" with a synchronous commit. A non-empty toast text is shown through the reused
     * toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app671607.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Starts from SEQUENTIAL, which is what every caller receives when building or reloading a
     * playlist.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode result = ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reacts to cache broadcasts on the main thread; URLs that are not in this playlist are
     * ignored for autoplay and delete notices.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOf(uri);
                    }
                    if (index != -1) {
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = PODCAST_PLAYER_TYPE;
                                audioService.setPlayOnConnect(true);
                            }
                            Intent audioServiceIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, Podcast26251.this, AudioService.class);
                            audioServiceIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", index);
                            audioServiceIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                            startService(audioServiceIntent);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOf(uri);
                    }
                    if (index != -1) {
                        Toast.makeText(Podcast26251.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the load of this screen's own cache file triggers a resync and redraw;
                // other screens' cache files are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
                if (filename != null && filename.equals("Podcast26251_cache.dat")) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast26251.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Finds time_current on first use and silently does nothing if the layout lacks it.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies PlaylistManager results. For LOADED and EXPANDED, playerUpdated is decided before
     * the playlist is replaced: it is true when the service is bound and either holds no playlist
     * or holds the same one as the old list. The new playlist comes from the manager's static
     * cache with repeat reset to OFF and the current shuffle mode, is synced with the service, and
     * is then shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playerUpdated = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerUpdated = false;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist item = Podcast26251_PlaylistManager.getCachedPlaylist();
                if (item != null) {
                    playlist = item;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // Only the loaded case saves again; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (playerUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays, which also shows
                // the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerUpdated = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerUpdated = false;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist item = Podcast26251_PlaylistManager.getCachedPlaylist();
                if (item != null) {
                    playlist = item;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (playerUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf needs the extra to be the exact name of a PlaylistStatus constant;
                    // only ERROR_EXPANDING has an effect, hiding the spinner that expandPlaylist
                    // showed.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. Both callers set the
     * playlist field to newPlaylist before calling. When the service's list is another object for
     * the same playlist, the current index is carried over, and a service list for a different
     * playlist makes the method return without handing anything over. When the service has no
     * playlist, newPlaylist is handed over directly.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureLoaded();
                    if (!servicePlaylist.isSameAs((Object) playlist)) {
                        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        // The service's index is kept when its item is the same track as the
                        // service's current item. Otherwise the current item is searched for in
                        // the new list by item, then by URL. For example, index -1 with the
                        // playing URL at position 4 in the new list sets index 4. An index that is
                        // not valid in the new list leaves its current index unchanged.
                        int index = servicePlaylist.currentIndex();
                        if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            index = -1;
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = newPlaylist.indexOf(item);
                                if (index == -1) {
                                    index = newPlaylist.indexOf(item.url);
                                }
                            }
                        }
                        if (newPlaylist.isValid(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // Copies the live playback state so the context menu, which reads
                    // playlist.playbackState, offers the right play, pause and stop entries.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = PODCAST_PLAYER_TYPE;
            }
        }
    }

    /**
     * Applies player broadcasts only while the service holds this playlist, so events from another
     * screen's playlist cannot move this seek bar or status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {
                    String currentState = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
                    // Any state change redraws the whole list, since the playing row and its
                    // neighbours change appearance.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra is in milliseconds and defaults to 0; it is written
                        // to the seek bar and formatted for the time view.
                        int ms = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(ms);
                        String time = TimeFormatter.format(ms);
                        setTimeCurrentText(time);
                    }
                } else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }

    /**
     * Stores the text so that onSaveInstanceState can keep it, and shows it in track_title when
     * that view exists.
     */
    private void setStatusText(String msg)
    {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Saves the first fully visible row under "listIndex" for refreshAdapter, using 0 when no row
     * is fully visible, for example an empty list, where the layout manager returns -1. The
     * playlist's playback state name and current index are stored alongside it with a synchronous
     * commit in this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.currentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Needs mounted external storage and a valid playlist index; streams are refused with a toast
     * naming the sound type. On a device whose phone type is PHONE_TYPE_NONE only the ringtone is
     * refused, so a notification or alarm request there still goes through, since the condition
     * reads false || true. Accepted requests go to SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValid(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isStream()) {
                        String soundName = soundTypeName(soundType);
                        String s = getString(R.string.unable_to_set_live_stream, soundName);
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSetRingtone = true;
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            int phoneType = tm.getPhoneType();
                            switch (phoneType) {
                                case TelephonyManager.PHONE_TYPE_NONE: {
                                    canSetRingtone = false;
                                    break;
                                }
                                default: {
                                    canSetRingtone = true;
                                    break;
                                }
                            }
                        }
                        if (canSetRingtone || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = soundTypeName(soundType);
            String s = getString(R.string.unable_to_set_no_external_storage, soundName);
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; the callers here pass only those three.
     */
    private String soundTypeName(int soundType) {
        String result = null;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return result;
    }

    /**
     * Moves the playlist's current index first, so even without a service the list shows the new
     * selection. Playback starts only when the adapter has an item at that index and the service
     * is bound. The cached progress percent, including 0 after a rewind, goes as SEEK_TO when it
     * is not negative. If the service is not bound, the same play intent is used to bind it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        int index = trackIndex;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item =  null;
        if (adapter != null) {
            PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
            if (listAdapter != null) {
                item = (AudioItem)listAdapter.getItem(index);
            }
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
            audioService.setPlayOnConnect(true);
            String action = audioService.playAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int percentComplete = audioCacheService.getPercent(item.url);
                if (percentComplete >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", percentComplete);
                }
            }
            startService(intent);
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks PlaylistManager to load the saved playlist file, accepting a file up to the given age
     * in milliseconds; PlaylistManagerReceiver handles the LOADED or NOT_LOADED outcome.
     */
    private void startPlaylistLoad(long maxFileAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.action.LOAD", null, this, Podcast26251_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26251_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliSecs);
        startService(intent);
    }

    /**
     * Seeds the manager's static cache with a builder playlist that has storage path and modes set
     * but no tracks added, then passes the four resource array ids so the manager can fill it.
     * Saving after expansion is requested too. The spinner shown here is hidden by the EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26251_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.storagePath = "Podcast26251/podcast_playlist_671607_245803_26251";
        builder.fillMode = FillMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.trackActivityName = "com.mivorio.dev245803.app671607.Podcast26251_Episode";
        Podcast26251_PlaylistManager.setCachedPlaylist(builder.build());
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26251_track_files);
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26251_track_titles);
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26251_track_descriptions);
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26251_track_types);
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26251_playlist.json");
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.action.SAVE", null, this, Podcast26251_PlaylistManager.class);
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26251_playlist.json");
        // The manager saves whatever its static cache holds, so the cache must be set before the
        // SAVE intent is sent.
        Podcast26251_PlaylistManager.setCachedPlaylist(playlist);
        startService(i);
    }

    /**
     * Shows the spinner in the refresh item if the menu exists; otherwise it records the request
     * so onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request so a later menu rebuild does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Each call cancels the previous task and starts a new one, the one onStop cancels.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // An AsyncTask can be executed only once, so each sync needs a new instance.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Prev and next go through the service when it holds this playlist; otherwise they only move
     * this playlist's current item and redraw. Play always hands this playlist to the service and
     * starts its current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.prevAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    String action = audioService.playAction();
                    Intent i = new Intent(action, null, this, audioService.getClass());
                    int saveIndex = 0;
                    if (playlist != null) {
                        saveIndex = playlist.currentIndex();
                    }
                    i.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", saveIndex);
                    i.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.pauseAction();
                    Intent i = new Intent(action, null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.stopAction();
                    Intent i = new Intent(action, null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Each tap on the repeat indicator moves one step through OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, with a toast naming the new mode; without a playlist
                // it starts from OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Supplies audio_main as the content layout for the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
