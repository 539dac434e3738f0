/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, downloads and ringtone
 * export for them. It binds to AudioService for playback and AudioCacheService for cached files,
 * and it sends intents to Podcast26250_PlaylistManager, which loads, expands and saves the
 * playlist JSON; answers come back as broadcasts to four receivers. onCreate either asks the
 * manager to load an expandable playlist or builds a fixed one from resource arrays. onStart binds
 * both services and registers the receivers, and onStop saves the list, unbinds and unregisters
 * them. The playlist field is shared by all callbacks: the connection callbacks and applyPlaylist
 * reconcile it with the service's list, and PlaylistCacheCleanupTask then brings the cache entries
 * in line.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity serves as its own view click listener, item click listener and context menu
 * listener. updateAdapter passes this instance to PodcastListAdapter in those three roles, so row
 * taps arrive in onEpisodeClicked and long presses arrive in populateContextMenu.
 */
public class Podcast26250 extends MivorioActivity
        implements View.OnClickListener,
        PodcastListAdapter.ItemClickListener,
        PodcastListAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing the
     * progress dialog (3) starts the info fetch, and showTrackInfo then removes it and shows the
     * info dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsForTrack;
     * onActivityResult matches it to go on to the storage permission step.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Equals 24 * 60 * 60 * 1000 = 86,400,000 ms. It is passed to the manager as the maximum
     * playlist age in onCreate and onRestart, while onCreate passes 0 when it restores track info.
     */
    private static final long MILLISECS_IN_DAY = 86400000L;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Renaming a key loses
     * that value across a configuration change. Note that the REFRESH_PENDING key holds
     * refreshProgressPending, the deferred spinner flag, and not refreshPending.
     */
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    private static final String SAVED_STATE_REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * While this is false, populateContextMenu adds neither the "download and play" item (group
     * 11) nor the "download" item (group 12).
     */
    private static boolean debugLogging = false;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Taken from the binder in audioServiceConnection and cleared in onDestroy; most code
     * null-checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * "Bound" is set by the connection callback. "Binding" is set before bindService, so a second
     * onStart before the callback does not bind again. onStop unbinds and clears both, whether
     * bound or still binding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * Taken from the binder in audioCacheServiceConnection; every use is guarded by a null check
     * because the binding completes asynchronously after onStart.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * At most one cleanup runs at a time. Each start cancels the previous task first, starts come
     * from both connection callbacks and the cache LOADED broadcast, and onStop cancels and clears
     * it.
     */
    private PlaylistCacheCleanupTask cacheCleanupTask;

    /**
     * Inflated in onCreateDialog for the info dialog. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState, restored in onPrepareDialog through a post, and reset to 0 each time
     * showTrackInfo produces new info.
     */
    int trackInfoScrollY;

    /**
     * The value -1 means not yet looked up. onCreate fills it from ActivityIdLookup, and the share
     * paths use it for the fallback "listening to" text.
     */
    int themeIndex = -1;

    /**
     * These info strings are filled by showTrackInfo or restored from the Bundle. onPrepareDialog
     * hides a section's heading, divider and text when its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It must be set before
     * showDialog(DIALOG_TRACK_INFO_PROGRESS), because onPrepareDialog reads it to choose and start
     * the fetch. It is saved as a Parcelable, so a recreated activity can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and showTrackInfo sets it to null once a result arrives.
     */
    ItemInfoTask trackInfoTask;
    /**
     * URI of the last item whose fetch returned no Shoutcast info. For a live item with this same
     * URI, onPrepareDialog skips the network request and shows the dialog with empty info straight
     * away.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It selects
     * the load, expand and save paths in onCreate, onRestart and onStop, and it survives
     * recreation through the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the audio connection callback and updateAdapter start track 0 and then clear it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only after onCreateOptionsMenu has run with needRefreshAction set;
     * showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * replays it once the menu exists.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up. The dialog's click and cancel listeners clear it. It gates
     * the filling in onPrepareDialog and makes onCreate request a fresh load with a maximum age of
     * 0.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist. When it matches the service's list, the connection callback
     * replaces it with the service's instance, so both sides then share one object, including its
     * current index and play state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheDataSource cacheDataSource;

    /**
     * onStop sets this to null. After that, seekBarUpdater and the POSITION_CHANGED handler skip
     * their seek bar updates.
     */
    private SeekBar seekBar;
    /**
     * Both views are looked up lazily by id on first use. playTrack and onStop reset
     * trackTitleView to null so the next showStatusText looks it up again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Keeps the previous colour when the reported vibrant colour is 0xffffffff, which is opaque
     * white as an ARGB int.
     */
    private int toolbarSwatchColor;
    /**
     * The last text passed to showStatusText. It is saved in the Bundle and shown again in
     * onCreate.
     */
    private String statusText;

    /**
     * A ringtone request waiting on a permission step, stored as request type 1, 2 or 3 and the
     * track index; -1 means none. Every dialog exit, activity result and permission result either
     * completes the request or resets both fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerMode playerPreference = PlayerMode.STREAM;

    /**
     * A single Toast that setRepeatMode reuses, so repeated taps on the repeat indicator update
     * one message.
     */
    private Toast toast = null;

    private int defaultTrackIndex = 0xdfff_ffff;
    private int defaultNoTrackIndex = 0xdfff_ffff;

    /**
     * Same bound and binding scheme as the cache flags. startAudioService binds only when both are
     * false, and playTrack binds when not yet bound.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Gate the context menu groups in onContextItemSelected. rewindAllowed gates group 1 (request
     * type 1, ringtone), downloadAllowed gates group 2 (notification) and ringtoneAllowed gates
     * group 3 (alarm). shareAllowed gates group 4 and also decides whether populateContextMenu
     * adds the share item.
     */
    private boolean rewindAllowed = false;
    private boolean downloadAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; otherwise
     * it removes the item from the menu.
     */
    private boolean shareInActionBar = false;

    /**
     * Toggled by blinkTimer on each tick, so the current time text alternates between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. showTrackInfo and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName serviceName, final IBinder binder) {
            // Reconciles playlists when the player binds. If the service has no list or an empty
            // one, it takes ours. If its list matches ours, we adopt its instance and point the
            // adapter at it. Any other list on the service is left alone, because it belongs to
            // something else that may be playing.
            final ServiceBinder playerBinder = (ServiceBinder) binder;
            audioService = (AudioService) playerBinder.serviceRef.get();
            audioServiceBound = true;
            if (playlist != null) {
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playState = 2;
                        audioService.setPendingRefresh(true);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playState = 2;
                        audioService.setPendingRefresh(true);
                        final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Restarts the cleanup now that audioService is set, so it takes the branch
                    // that also syncs PLAYING, STREAMING and PAUSED states from the player.
                    if (cacheCleanupTask != null) {
                        cacheCleanupTask.cancel(true);
                    }
                    cacheCleanupTask = new PlaylistCacheCleanupTask();
                    if (cacheCleanupTask != null) {
                        cacheCleanupTask.execute();
                    }
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // Rebuilds the options menu so that onPrepareOptionsMenu re-evaluates
            // goto_current_track now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName serviceName) {
            // Only the bound flag is cleared here; the audioService field keeps its value.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName serviceName, final IBinder binder) {
            final ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheServiceBound = true;
            // Loads the cache index from this podcast's own file. The cache service later answers
            // with a LOADED broadcast carrying the same filename, and AudioCacheServiceReceiver
            // then runs another cleanup and redraws the list.
            audioCacheService.loadCache("Podcast26250_cache.dat");
            // When the player is already on our list, it is flagged for a refresh so the newly
            // available cache data can show.
            if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())) {
                audioService.setPendingRefresh(true);
            }
            final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            if (cacheCleanupTask != null) {
                cacheCleanupTask.cancel(true);
            }
            cacheCleanupTask = new PlaylistCacheCleanupTask();
            if (cacheCleanupTask != null) {
                cacheCleanupTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName serviceName) {
            // Detaches the adapter from the cache so rows stop reading cache state from the
            // disconnected service.
            cacheServiceBound = false;
            cacheDataSource = null;
            final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheDataSource) null);
            }
        }
    };

    // alternately shows and hides the current time text
    private IntervalTimer blinkTimer = new IntervalTimer(new Runnable() {
        // Applies the current titleVisible value and then inverts it, so successive ticks
        // alternate; until timeCurrentView has been looked up, a tick does nothing and
        // titleVisible keeps its value.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    // updates the seek bar every second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has no position. The bar is set to -1 and
                    // the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    // Reschedules itself only while playing, so the loop ends by itself once
                    // playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast26250.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "Title (Artist, Album, Date) URI" from whichever fields are non-empty and wraps it in
     * R.string.listening_to. For example, title "Ep", artist "A", album "B" and no year give "Ep
     * (A, B) " followed by the URI. With no title only the URI is used, and with a null item an
     * empty string goes into the template.
     */
    private String describeTrack(final AudioItem item) {
        String trackDescription = "";

        if (item != null) { // have high-level info about some track
            String trackName = item.title;
            if ((trackName != null) && (trackName.length() > 0)) { // has a title, so build the string
                final String artist = item.artist;
                boolean hasArtist = false;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }

                final String album = item.album;
                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }

                final String year = item.year;
                boolean hasYear = false;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            // The year field goes through DateParser and is shown as an
                            // abbreviated date in the device's locale format.
                            final Date yearDate = DateParser.parse(year);
                            trackName += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            final Date yearDate = DateParser.parse(year);
                            trackName += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else { // hasYear
                        final Date yearDate = DateParser.parse(year);
                        trackName += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackName += ")";
                }
                // trackName starts as a non-empty title in this branch and only grows, so a space
                // always separates it from the URI.
                trackDescription = trackName;
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }
                trackDescription += item.uri;
            } else { // no title, so just provide the URI or something
                if ((item.uri != null) && (item.uri.length() > 0)) { // at least we have a URI
                    trackDescription = item.uri;
                }
            }
        }

        final String message = getString(R.string.listening_to, trackDescription);

        return message;
    }

    /**
     * Completes a ringtone request once external storage write permission is held. Request types
     * 1, 2 and 3 map to the ringtone, notification and alarm sound types. The request is
     * remembered in the pending fields so that onRequestPermissionsResult can finish it after the
     * system dialog.
     */
    private void requestStoragePermissionForTrack(final int requestType, final int trackIndex) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises explaining the request, a dialog comes first. Its positive
            // answer requests the permission with pendingPermissionType as the request code, and
            // any other answer or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast26250.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, cancelListener);
            } else {
                // The request code equals requestType, which is how onRequestPermissionsResult
                // maps the result back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission already granted: the sound is set right away and the pending request is
            // cleared.
            switch (requestType) {
                case 1: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist JSON, sending along the maximum age. The answer
     * arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which triggers
     * refreshPlaylist to expand it anew.
     */
    private void loadPlaylistIfStale(final long maxAgeMilliSecs) {
        final Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.action.LOAD", null, this, Podcast26250_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26250_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The callback target of every info task. It clears the task and pending item at once, then
     * posts the dialog work to handler, where it removes the progress dialog and fills the info
     * fields before showing the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    final String br = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as "no info".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getTitle().length() > 0) {
                            // With a stream title, the dialog title becomes the item title, two
                            // line separators and then the stream title.
                            trackInfoTitle = item.title + br + br + shoutcastInfo.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds one line per statistic: online or offline (status non-zero means
                        // online), then the current and unique listeners, peak, maximum and
                        // bitrate, joined by the platform line separator.
                        trackInfoShoutcast = (shoutcastInfo.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + br + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + br + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + br + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + br + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A fetch that returned no Shoutcast info records the URI, so the next info
                    // request for that live item skips the network (see onPrepareDialog).
                    if (((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the player and to our playlist and persists its enum name under
     * "REPEAT_MODE". commit() writes synchronously. The toast appears only for a non-empty
     * message: the indicator button passes one, while the options menu passes null and changes the
     * mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Uses a preferences file named after SoundBoardActivity rather than this activity's
        // getPreferences file.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app671607.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows a confirmation dialog with the message. The listeners that callers pass either
     * continue the request or reset the pending permission fields.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
        final android.support.v7.app.c dialog = builder.b(message).a(listener).b(listener).a(cancelListener).b();
        dialog.show();
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml; a null URI returns
     * false. For example, with lastBadHtml "u1", "u2" gives true and "u1" gives false.
     */
    private boolean isNewBadHtml(final String html) {
        boolean isNewBad = false;
        if (html != null) {
            isNewBad = !html.equals(lastBadHtml);
        }
        return isNewBad;
    }

    /**
     * The first of two steps when the app cannot write system settings. The positive answer opens
     * the system screen for this package, and onActivityResult with REQUEST_CODE_WRITE_SETTINGS
     * re-checks and then continues with the storage permission step. Any other answer or a cancel
     * drops the request.
     */
    private void requestWriteSettingsForTrack(final int requestType, final int trackIndex) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = trackIndex;
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app671607"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, cancelListener);
    }

    /**
     * Remembers the text so it survives recreation, then shows it in the track title view once
     * that view is found.
     */
    private void showStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showCurrentTime(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Installs a freshly loaded list in the player while keeping its position. Callers have
     * already assigned playlist = newPlaylist, so isSameAs(playlist) asks whether the service
     * already holds the new list. A service list that is neither that list nor a match is left
     * untouched and the method returns early. The play state is always copied from the service
     * when it has a list.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist == null) {
                return;
            }

            final Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.empty();
                if (!oldServicePlaylist.isSameAs((Object) playlist)) {
                    if (!oldServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service list's index when it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by URI. For example, when track X sits at index 3 in the old
                    // list and at 5 in the new one, the current index becomes 5.
                    int index = oldServicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.isSameTrack(oldServicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    // An index of -1, for a track that is not found, fails isValidIndex and leaves
                    // the new list's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playState = audioService.getPlayState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playState = 2;
        }
    }

    /**
     * Starts the track at the given row. It sets our current index, hands our list to the player
     * and sends the play intent, adding the cache's saved percent for the URI as SEEK_TO when that
     * value is 0 or more. If the adapter has no item there or the service is null, nothing is
     * sent, but the index change remains.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItemAt(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playState = 2;
            audioService.setPendingRefresh(true);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                final int pos = audioCacheService.getPercent(item.uri);
                if (pos >= 0) {
                    playIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", pos);
                }
            }
            startService(playIntent);
            // Clears the cached view so the next showStatusText looks up the title view again.
            trackTitleView = null;
            // Binds again when the connection was lost; the connection callback then reconciles
            // the playlists.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and that the item is not a live stream; each failure shows its own toast. A
     * ringtone is also refused on devices whose phone type is NONE. On success SetRingtoneService
     * receives the item, the playlist folder and the sound type, and it reports back through
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(final int trackIndex, final int ringtoneType) {
        final boolean sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdCardAvailable) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        boolean onCellularNetwork = true;
                        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            final int currentPhoneType = telephonyManager.getPhoneType();
                            if (currentPhoneType == TelephonyManager.PHONE_TYPE_NONE) { // probably is a Wifi tablet
                                onCellularNetwork = false;
                            }
                        }

                        if (!onCellularNetwork && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value. Its only caller, setTrackAsSound, receives only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM in the shown call sites.
     */
    private String soundTypeName(final int ringtoneType) {
        String result = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save the result
     * (SAVE_AFTER_EXPANDING). A bare builder list carrying the folder, modes and item class goes
     * into the manager's static slot before the intent is sent. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26250_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.filePath = "Podcast26250/podcast_playlist_671607_245803_26250";
        builder.fillMode = Playlist.FillMode.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev245803.app671607.Podcast26250_Episode";
        final Playlist list = builder.build();
        // The manager's static slot is shared: savePlaylist, onEpisodeClicked and the
        // goto-current-track action also write to it.
        Podcast26250_PlaylistManager.setPlaylist(list);

        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26250_track_files);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26250_track_titles);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26250_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26250_track_types);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26250_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist and
     * cache service. It then scrolls to the "listIndex" position that savePosition stored. When
     * refreshPending is set, it starts track 0 if the player is active, or if it is paused on some
     * other list.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                final PodcastListAdapter adapter = new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast26250);
                recyclerView.setAdapter(adapter);
            } else {
                final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheService(audioCacheService);
                    }
                }
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (refreshPending && (playlist != null) && (audioService != null)) {
                final boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isOurPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The mode starts as SEQUENTIAL and is returned; it becomes the shuffle mode of every playlist
     * this activity builds or receives from the manager.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible
     * (findFirstCompletelyVisibleItemPosition returns -1), plus the play state name and current
     * index when a playlist exists. It is called from onPause and before a refresh, so
     * updateAdapter can scroll back afterwards.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and our playlist exist and the service's list matches ours;
     * the receivers and transport buttons use this to decide who handles an action.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            playingThisPlaylist = playlist.matches(audioService.getPlaylist());
        }

        return playingThisPlaylist;
    }

    /**
     * Before API 23 (M), apps need no runtime grant to write settings, so the method reports true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = android.provider.Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Shows the spinner in place of the refresh item. When the menu is not built yet, the request
     * is recorded in refreshProgressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears any deferred request too, so a later menu rebuild does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressPending = false;
    }

    /**
     * Publishes the current list through the manager's static slot and asks the manager to write
     * it to the playlist JSON file; the PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.action.SAVE", null, this, Podcast26250_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26250_playlist.json");
        Podcast26250_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds with BIND_AUTO_CREATE but does not start the service; playTrack and the play button
     * call startService, so playback can outlive this binding. The binding flag blocks a second
     * bind before the callback arrives.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. The playlist is
     * published through the manager's static slot, and the episode screen is launched through
     * AdManager. FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in the task and clears
     * the activities above it.
     */
    @Override
    public final void onEpisodeClicked(final int position) {
        if (position >= 0) {
            final Intent intent = new Intent(this, Podcast26250_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast26250_PlaylistManager.setPlaylist(playlist);
            AdManager.launch(this, new AdActivityIntent(this, intent));
        }
    }

    /**
     * Builds the long-press menu for a row. The group id chooses the action in
     * onContextItemSelected and the item id carries the row index, so both sides must keep the
     * same numbers. A remote file that is not cached gets the cancel, stream, pause, stop and
     * rewind groups (13, 14, 16, 17, 18). A local or cached file gets play, pause, stop, rewind
     * and delete (15 to 19). Share (4) depends only on shareAllowed.
     */
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int menuItemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(menuItemIndex)) {
                final AudioItem item = playlist.getItem(menuItemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                boolean isOurPlaylist;
                boolean isCurrentTrack;
                boolean isPlaying;

                if (audioCacheService != null) {
                    if ((item != null) && item.isRemote() && !item.isLocal() && !audioCacheService.hasFile(item.uri)) {
                        if (debugLogging) {
                            CacheItem.CacheState downloadState;
                            final boolean allowDownloadAndStream = (audioCacheService != null)
                                    && ((downloadState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED)
                                    && (downloadState != CacheItem.CacheState.DOWNLOADING)
                                    && (downloadState != CacheItem.CacheState.DOWNLOADED)
                                    && (downloadState != CacheItem.CacheState.PLAYING);
                            if (allowDownloadAndStream) {
                                if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(11, menuItemIndex, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, menuItemIndex, 0, R.string.audio_context_menu_download);
                            }
                        }

                        // Cancel is offered only while the cache reports DOWNLOADING for this URI.
                        final boolean canCancelDownload = (audioCacheService != null)
                                && (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
                        if (canCancelDownload) {
                            menu.add(13, menuItemIndex, 0, R.string.audio_context_menu_cancel_download);
                        }
                        CacheItem.CacheState streamState;
                        // Stream is offered unless the URI is already streaming, playing,
                        // downloading or downloaded.
                        final boolean isStreamable = (audioCacheService != null)
                                && ((streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING)
                                && (streamState != CacheItem.CacheState.DOWNLOADING)
                                && (streamState != CacheItem.CacheState.DOWNLOADED)
                                && (streamState != CacheItem.CacheState.PLAYING);
                        if (isStreamable) { // not streaming, playing, downloading or downloaded
                            menu.add(14, menuItemIndex, 0, R.string.audio_context_menu_stream);
                        }

                        isOurPlaylist = (audioService != null) && playlist.matches(audioService.getPlaylist());
                        isCurrentTrack = isOurPlaylist && playlist.isCurrentTrack(menuItemIndex);
                        // isCurrentTrack can be true only when isOurPlaylist is, and that requires
                        // a non-null audioService, so these calls on audioService are reached only
                        // with a service present.
                        if (isCurrentTrack && audioService.isPlaying()) {
                            menu.add(16, menuItemIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, menuItemIndex, 0, R.string.audio_context_menu_stop);
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // For a row that is not current, rewind is offered when the cache
                            // holds a saved percent above 0 for its URI, since clearing that
                            // percent is all rewind does for such a row.
                            if (audioCacheService.getPercent(item.uri) > 0) {
                                menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        isOurPlaylist = (audioService != null) && playlist.matches(audioService.getPlaylist());
                        isCurrentTrack = isOurPlaylist && playlist.isCurrentTrack(menuItemIndex);

                        // Reads the state from our playlist object, which shares its state with
                        // the service when the connection callback adopted the service's instance
                        // or applyPlaylist copied it.
                        final AudioService.PlaybackState state = playlist.playState;

                        // Play is offered unless this row is the current track and Playing; pause
                        // needs Playing or Preparing; stop is offered in any state except Stopped.
                        if (!isCurrentTrack || (state != AudioService.PlaybackState.Playing)) {
                            menu.add(15, menuItemIndex, 0, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack) {
                            isPlaying = (state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing);
                            if (isPlaying) {
                                menu.add(16, menuItemIndex, 0, R.string.audio_context_menu_pause);
                            }

                            if (state != AudioService.PlaybackState.Stopped) {
                                menu.add(17, menuItemIndex, 0, R.string.audio_context_menu_stop);
                            }
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (audioCacheService.getPercent(item.uri) > 0) {
                                menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        if ((item != null) && audioCacheService.hasFile(item.uri)) {
                            menu.add(19, menuItemIndex, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }

                if (shareAllowed) {
                    menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the user returns from the write-settings screen. The resultCode is not consulted;
     * instead the permission is re-read, and if granted the remembered request goes on to the
     * storage permission step. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestStoragePermissionForTrack(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play sends the current index, or 0 with no playlist. Prev and
     * next go to the service when it is playing this list, and otherwise they only move our own
     * index and redraw the rows. Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
     * again, with a toast for each step.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playState = 2;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                final boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                final boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final String message;
                final Playlist.ShuffleMode oldOrder = getPlayOrder();
                Playlist.ShuffleMode newOrder;
                if (oldOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    newOrder = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
                final Playlist.RepeatMode oldMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (oldMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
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
     * Dispatches on the group ids set in populateContextMenu, using the item id as the row index;
     * an id of -1 goes to the superclass. Groups 1 to 3 pass through the write-settings and
     * storage steps, using the group id as the request type. Every handled group returns true even
     * when its guard skips the action, and unknown groups return the superclass result directly.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        final int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (rewindAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForTrack(1, menuItemIndex);
                        } else {
                            requestWriteSettingsForTrack(1, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (downloadAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForTrack(2, menuItemIndex);
                        } else {
                            requestWriteSettingsForTrack(2, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForTrack(3, menuItemIndex);
                        } else {
                            requestWriteSettingsForTrack(3, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        String trackDescription = "";
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(menuItemIndex);
                            if (selectedItem != null) {
                                // describeTrack wraps even an empty description in the
                                // listening_to template, so the fallback below applies only when
                                // that template itself yields an empty string.
                                trackDescription = describeTrack(selectedItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            ActivityIdLookup.lookupActivityId(this, themeIndex));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            pendingTrackInfoItem = selectedItem;
                            // pendingTrackInfoItem is set before showDialog because showDialog
                            // calls onPrepareDialog, which reads that field to choose and start
                            // the fetch.
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuItemIndex);

                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.source.isLive()) {
                            // Uses the bound cache service directly when it is available.
                            // Otherwise an explicit DOWNLOAD intent starts the service, with an
                            // AUTOPLAY extra that mirrors the third download argument (true here,
                            // false in group 12).
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuItemIndex);

                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem selectedItem = playlist.getItem(menuItemIndex);

                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: {
                    playTrack(menuItemIndex);
                    handled = true;
                    break;
                }
                case 15: {
                    playTrack(menuItemIndex);
                    handled = true;
                    break;
                }
                case 16: {
                    if (audioService != null) {
                        final boolean isOurPlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
                        final boolean isCurrentTrack = isOurPlaylist && playlist.isCurrentTrack(menuItemIndex);
                        // Pause and stop act only on the track that is current in a list the
                        // player shares with us; for any other row the menu choice is consumed
                        // without effect.
                        if (isCurrentTrack) {
                            audioService.playState = 2;
                            audioService.setPendingRefresh(true);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        final boolean isOurPlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
                        final boolean isCurrentTrack = isOurPlaylist && playlist.isCurrentTrack(menuItemIndex);
                        if (isCurrentTrack) {
                            audioService.playState = 2;
                            audioService.setPendingRefresh(true);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    boolean refresh = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            final boolean isOurPlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
                            final boolean isCurrentTrack = isOurPlaylist && playlist.isCurrentTrack(menuItemIndex);
                            // For the current track, playback seeks to 0 and the saved percent is
                            // reset. For any other row only the saved percent is reset, which
                            // needs the cache service. The rows are redrawn only when something
                            // changed.
                            if (isCurrentTrack) {
                                refresh = true;
                                audioService.playState = 2;
                                audioService.setPendingRefresh(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPercent(playlist.getUriAt(menuItemIndex), 0);
                                }
                            } else {
                                if (audioCacheService != null) {
                                    refresh = true;
                                    audioCacheService.setPercent(playlist.getUriAt(menuItemIndex), 0);
                                }
                            }
                        }
                    }
                    if (refresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            // Deletion also falls back to an explicit DELETE intent when not
                            // bound. The DELETED broadcast then triggers a toast if the URI is in
                            // our list.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(selectedItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * The recycler and layout manager must be set up before any updateAdapter call. Saved state is
     * restored first. Then, if the manager is idle, an expandable list is requested from it, while
     * a fixed list is built from the resource arrays and shown immediately. If the manager is
     * already loading, as after a rotation during a load, only the flags are computed on a fresh
     * start and the spinner is shown while expanding.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26250_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ActivityIdLookup.lookupActivityId(this);
        }

        boolean retainedProperly = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            // True when the previous instance was fetching or showing track info; it then forces a
            // fresh load below.
            retainedProperly = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (statusText != null) {
                showStatusText(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean(SAVED_STATE_REFRESH_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE);
        }

        refreshPending = false;
        if (!Podcast26250_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26250_track_types, R.array.Podcast26250_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with the info dialog showing before rotation, the maximum age is 0, so
                // the manager reloads regardless of the file's age; otherwise a list older than
                // one day is reloaded.
                loadPlaylistIfStale(showingTrackInfo || retainedProperly ? 0 : MILLISECS_IN_DAY);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.filePath = "Podcast26250/podcast_playlist_671607_245803_26250";
                final Playlist.PlaylistBuilder filledBuilder = builder.withResources(this, R.array.Podcast26250_track_files, R.array.Podcast26250_track_titles, R.array.Podcast26250_track_descriptions, R.array.Podcast26250_track_types);
                filledBuilder.fillMode = Playlist.FillMode.MANUAL;
                filledBuilder.shuffleMode = getPlayOrder();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.itemClassName = "com.mivorio.dev245803.app671607.Podcast26250_Episode";

                playlist = filledBuilder.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26250_track_types, R.array.Podcast26250_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast26250_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The info dialog is inflated once into trackInfoView so onPrepareDialog can fill it each
     * time. The click and cancel listeners both clear showingTrackInfo, so a later recreation does
     * not reopen it. Cancelling the progress dialog cancels the fetch, and removeDialog discards
     * the managed dialog so the next showDialog creates a fresh one and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
                dialog = builder
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Keeps the share item only when shareInActionBar is set, and the refresh item only when
     * needRefreshAction is set. A spinner requested before the menu existed is replayed here
     * through showRefreshProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareInActionBar) {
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
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any info fetch so its callback does not post dialogs for a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * The goto-current-track action applies the same test as onPrepareOptionsMenu: the service
     * must share our list and the index must not be -1. Refresh saves the scroll position first so
     * updateAdapter can restore it after expansion. The repeat items set the mode without a toast.
     * Unhandled items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                if ((playlist != null) && (audioService != null)) {
                    final boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                    final int currentTrack = playlist.getCurrentIndex();
                    if (isOurPlaylist && (currentTrack != -1)) {
                        intent = new Intent(this, Podcast26250_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast26250_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            }
            case R.id.preferences: {
                final Intent settingsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(settingsActivity);
                handled = true;
                break;
            }
            case R.id.refresh: {
                savePosition();
                refreshPlaylist();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off: {
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String statusSuffix = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    final String title = audioService.getTrackTitle();
                    // The service's placeholder title R.string.no_track is not worth sharing, so
                    // the share text then holds only the URI.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        statusSuffix = getString(R.string.listening_to, title);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (statusSuffix.length() > 0) {
                            statusSuffix += " ";
                        }
                        final String uri = item2.uri;
                        statusSuffix += uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    statusSuffix = describeTrack(playlist.getCurrentItem());
                }
                String trackDescription = statusSuffix;
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, ActivityIdLookup.lookupActivityId(this, themeIndex));
                }

                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sharingIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the list position on every pause, so updateAdapter can restore it on the next
     * creation or refresh.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each of the artist, album, year, Shoutcast and description sections is
     * shown with its heading and divider when its string is non-empty, and all three views are set
     * to GONE otherwise. For the progress dialog, this is where the fetch begins: remote live
     * streams, assets and other streams each use their own task type, and every callback lands in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream already known to return no info is shown at once with empty
                    // info instead of being queried again.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new ItemInfoTaskCallback() {
                            @Override
                            public final void infoReady(final ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final ItemInfoTaskCallback callback = new ItemInfoTaskCallback() {
                        @Override
                        public final void infoReady(final ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            final String url = item.uri;
                            String path = playlist.folder;
                            // The asset path joins the playlist folder and the item URI. For
                            // example, folder "audio" and URI "a.mp3" give "audio/a.mp3", and an
                            // empty or null folder gives "a.mp3".
                            if (path != null && !"".equals(path)) {
                                path += "/" + url;
                            } else {
                                path = url;
                            }
                            final AssetFileDescriptor assetFd = getAssets().openFd(path);
                            assetTask.execute(assetFd);
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // There is no item to fetch, for example after a restore without one, so the
                // dialog is removed through a post. The removal then runs after the current
                // showDialog call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows goto-current-track only when the player shares our list and it has a current index;
     * supportInvalidateOptionsMenu in the connection callback and the playlist receiver re-runs
     * this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isValid = false;
            if ((playlist != null) && (audioService != null)) {
                final boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                isValid = isOurPlaylist && (currentTrack != -1);
            }
            item.setVisible(isValid);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from requestStoragePermissionForTrack and map to ringtone,
     * notification and alarm. Only the first grant result is checked, and an empty result array,
     * as for an interrupted request, does nothing. The pending request is cleared after every
     * result, including codes that are passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only expandable playlists are rechecked when the activity restarts. If the manager reports
     * EXPANDED, the list is expanded again; if it reports SAVED, the file is reloaded when older
     * than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast26250_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(MILLISECS_IN_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when non-null, and onCreate's getParcelable then yields
     * null. The scroll offset is captured from the live view only while the dialog shows;
     * otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_STATE_REFRESH_PENDING, refreshProgressPending);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Each binding and receiver is guarded by its flag or by a null check, so a repeated onStart
     * does not bind or register twice; onStop undoes all of them. The four receivers listen for
     * the cache, player, ringtone and playlist-manager broadcasts that this class reacts to, each
     * with CATEGORY_DEFAULT.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerPreference = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving, and stops the cleanup task.
     * Both services are unbound whether they are bound or still binding. The adapter is detached
     * from the cache service before that service is unbound. The receivers are unregistered and
     * nulled so onStart registers them again, and the cached views and spinner are reset.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast26250_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheDataSource) null);
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

    @Override
    protected void onToolbarSwatchReady(final int vibrantColor, final int mutedColor) {
        if (vibrantColor != 0xffffffff) {
            toolbarSwatchColor = vibrantColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Supplies R.layout.audio_main, whose views (recycler, track_title, time_current,
     * contentAdLayout, scrollview not included) are found by id elsewhere in this class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to cache broadcasts. A status change redraws the rows. A finished or already-cached
     * download with AUTOPLAY set and a URI in our list starts that track. A deletion of one of our
     * URIs shows a toast. A loaded index for our own cache file reruns the cleanup, and an error
     * message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    int trackPos = -1;
                    if (playlist != null) {
                        trackPos = playlist.indexOfUri(fromUri);
                    }

                    if (trackPos != -1) {
                        final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playState = 2;
                                audioService.setPendingRefresh(true);
                            }
                            // Uses the literal PLAY action and an explicit service class instead
                            // of audioService.getPlayAction(), so playback can start even when
                            // audioService is null.
                            final Intent playIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, Podcast26250.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackPos);
                            playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            // Binding after starting the service lets the connection callback
                            // reconcile playlists; the call does nothing when already bound or
                            // binding.
                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
                        final Toast toast = Toast.makeText(Podcast26250.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
                if ((filename != null) && filename.equals("Podcast26250_cache.dat")) {
                    if (cacheCleanupTask != null) {
                        cacheCleanupTask.cancel(true);
                    }
                    cacheCleanupTask = new PlaylistCacheCleanupTask();
                    if (cacheCleanupTask != null) {
                        cacheCleanupTask.execute();
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                if ((error != null) && (error.length() > 0)) {
                    final Toast toast = Toast.makeText(Podcast26250.this, error, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Ignores every player broadcast unless the service is playing this list, which also requires
     * a bound service. State changes redraw the rows, position updates move the seek bar and time
     * text, and errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean isOurPlaylist = isPlayingThisPlaylist();
            if (isOurPlaylist) {
                if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateText = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
                    final int playerType = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int pos = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        showCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
                    final String error = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                    if (error != null) {
                        showStatusText(error);
                    }
                }
            }
        }
    }

    /**
     * Installs lists delivered by the manager. On LOADED and EXPANDED the new list replaces ours
     * with OFF repeat and the default order, is reconciled with the player and is shown; only
     * LOADED saves it again, because the expand request already asked the manager to save.
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            boolean forcePlay;
            if ("com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. For example, a service with no list gives true, and the new list is
                // then handed to it.
                forcePlay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();
                final Playlist newPlaylist = Podcast26250_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (forcePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playState = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                forcePlay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();
                final Playlist newPlaylist = Podcast26250_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateAdapter();
                    if (forcePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playState = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stateText = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS");
                if (stateText != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that is not one of its constants.
                    final PlaylistStatus state = PlaylistStatus.valueOf(stateText);
                    switch (state) {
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
     * Receives the outcome broadcasts of the SetRingtoneService that setTrackAsSound starts; it is
     * registered in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // brings the cache entries of the playlist's items in line with the files and the player state
    final class PlaylistCacheCleanupTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Copies the three fields into locals once, so the loop works on a fixed snapshot even if
         * the main thread replaces them. With a player, it clears the completed flag when a cached
         * file is absent, starts queued downloads on Wi-Fi, resets stale PLAYING and STREAMING
         * entries to STOPPED and marks the current track from the player. Without a player only
         * the file check runs. It returns true when any entry changed, and isCancelled is checked
         * on each pass so cancel(true) ends the loop early.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean success = false;
            final Playlist playlist = Podcast26250.this.playlist;
            final AudioCacheService audioCacheService = Podcast26250.this.audioCacheService;
            final AudioService audioService = Podcast26250.this.audioService;
            if ((playlist != null) && (audioCacheService != null)) {
                final boolean storageAvailable = StorageUtils.isStorageAvailable();
                final boolean onWifiNetwork = StorageUtils.isOnWifi();
                if (audioService != null) {
                    final boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                    // For a list the player does not share, currentItem is AudioItem.empty().
                    // isCurrent then has no effect, because both uses below combine it with
                    // isOurPlaylist.
                    final AudioItem currentItem = isOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;

                            final boolean isCurrent = item.isSameTrack(currentItem);

                            if (audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    // When storage is unavailable, the file counts as absent and
                                    // the completed flag is cleared. For example, an unmounted
                                    // card marks every completed entry as incomplete.
                                    boolean isFile = storageAvailable && (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists();

                                    if (!isFile) {
                                        audioCacheService.setCompleted(uri, false);
                                        success = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is downloaded only on Wi-Fi, and only for a
                                // remote item that is not a live stream.
                                if (onWifiNetwork && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isOurPlaylist || !isCurrent) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        success = true;
                                    }
                                }
                            }

                            // Sets the current track's entry to STREAMING or PLAYING while the
                            // player plays, and to PAUSED while it is paused. A stopped player
                            // leaves the entry as it is.
                            if (isOurPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        success = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        success = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    success = true;
                                }
                            }
                        }
                    }
                } else {
                    final int playlistSize = playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    final boolean isFile = (storageAvailable && (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists());

                                    if (!isFile) {
                                        audioCacheService.setCompleted(uri, false);
                                        success = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(success);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Redraws the rows only when the task finished without being cancelled and reported a
         * change, and only when the recycler exists.
         */
        @Override
        protected final void onPostExecute(final Boolean result) {
            if (!isCancelled()) {
                if (result && (recyclerView != null)) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
