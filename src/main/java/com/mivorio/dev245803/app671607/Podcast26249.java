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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// The podcast episode list activity
public class Podcast26249 extends MivorioActivity
        implements View.OnClickListener,
        PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener
{
    // The instance state key for the item whose track info was being fetched (If the activity is killed
    // while we are fetching the track info, this is used to restart the fetch)
    private static final String CSKEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    // The instance state key for the last "bad html" URI
    private static final String CSKEY_LAST_BAD_HTML = "LastBad7Html";

    // The instance state key for the flag that we are or were showing track info
    private static final String CSKEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    // The instance state key for the track info view scroll position
    private static final String CSKEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // The instance state key for the track info shoutcast metadata
    private static final String CSKEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    // The instance state key for the track info title
    private static final String CSKEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    // The instance state key for the track info artist
    private static final String CSKEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    // The instance state key for the track info album
    private static final String CSKEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    // The instance state key for the track info year
    private static final String CSKEY_TRACK_INFO_YEAR = "TrackInfoYear";

    // The instance state key for the track info description
    private static final String CSKEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    // The instance state key for the saved pending progress action indicator
    private static final String CSKEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    // The instance state key for the saved "need refresh action" indicator
    private static final String CSKEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    // The instance state key for the saved "playlist is expandable" indicator
    private static final String CSKEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    // The instance state key for the status text
    private static final String CSKEY_STATUS_TEXT = "StatusText";

    // Dialogs
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Showing this dialog is what starts a track-info fetch: onPrepareDialog reads
     * pendingTrackItem and launches the matching task, and showTrackInfo removes the dialog again
     * when the result arrives.
     */
    private static final int DIALOG_TRACK_INFO_WORKING_ID = 3;

    // Context menu items
    private static final int CONTEXT_MENU_SHARE = 4;

    // Saves the list position, current track, etc.
    private static final String PREF_LIST_INDEX = "listIndex";

    // Saves the current playlist
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Written by savePlaybackState together with PREF_PLAYER_STATE into this activity's private
     * preferences; it holds the playlist's current index, which is -1 when no track is current.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    // True if the download options are offered in the context menu
    private static boolean showDownloadOptions = false;

    // Handles general activity setup
    private static ActivityHelper helper = new ActivityHelper();

    // The list view and its LayoutManager
    protected RecyclerView recyclerView;
    /**
     * Used in two directions: refreshList scrolls it to the saved first visible row, and
     * savePlaybackState reads the first fully visible row back from it.
     */
    protected LinearLayoutManager layoutManager;

    // The inflated view of the "track info" dialog
    private View trackInfoView;

    // True if we need to show the progress action item when it is ready
    private boolean progressPending;

    // True if we need to show the refresh action item
    private boolean needRefreshAction;

    // True if the playlist can be expanded by the playlist manager
    private boolean playlistExpandable;

    // True if the first track should be played once the list is refreshed
    private boolean refreshPending;

    // True while the activity is retaining its instance across a configuration change
    private boolean retainingInstance;

    // The R.id.refresh action item (Progress spinner is shown on top of this)
    private MenuItem refreshMenuItem;

    // The item whose track info is being fetched; saved so the fetch can be restarted after rotation
    AudioItem pendingTrackItem;

    // The "get track info" task (This is not restored on rotation)
    ItemInfoTask pendingTask;

    // A handler for starting actions on the UI thread when we may not be on the UI thread already
    private final Handler uiHandler = new Handler();

    // True if the "track info" dialog is displayed (Or being re-created)
    boolean showingTrackInfo;

    // Restoring track info dialog's positions
    int trackInfoScrollY;

    // Shows information on the item (See showTrackInfo() method)
    String trackTitle;
    /**
     * Album, artist and year are set to empty strings by showTrackInfo on every fetch, so they
     * show only when restored from the instance state bundle; onPrepareDialog hides any row whose
     * string is null or empty.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // Status text (See setStatusText() method)
    private String statusText;

    // The playlist shown in the list
    private Playlist playlist;

    // Shows our current position in a track (updated by service notifications)
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the status blinker toggles its visibility, so it
     * must be found before blinking has any effect.
     */
    private TextView currentTimeView;

    // The track title view
    private TextView trackTitleView;

    // Cache data holder for the list entries
    private AdapterDataHolder cacheSnapshot;

    // Receivers for cache, audio, ringtone and playlist broadcasts
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null and is
     * unregistered and set back to null in onStop, so the null check is what prevents a second
     * registration of the same receiver.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Updates the cached status indicators
    private CacheStatusUpdateTask cacheStatusTask;

    // The last URI whose page could not be parsed
    volatile String lastBadHtml;

    // Helps to identify pending set ringtone requests (request code and item id)
    private int pendingRequestGroup = -1;
    /**
     * Both hold -1 when no ringtone request is in flight. They carry the request across the
     * confirm dialog, the system write-settings screen (request code 50) and
     * onRequestPermissionsResult, and each exit path, whether granted, denied or cancelled, puts
     * them back to -1.
     */
    private int pendingItemId = -1;

    // The type of player (streaming, cached, etc.) we are currently using
    private PlayerMode playerType = PlayerMode.STREAM;

    // Toast notifications
    private Toast toast = null;

    private int defaultSwatch = 0xDFFFFFFF;
    private int fallbackSwatch = 0xDFFFFFFF;

    // The toolbar color reported when the swatch is ready
    private int toolbarColor;

    /**
     * audioBinding is set just before bindService and is not cleared by the connection callback;
     * it stays set until onStop, which unbinds when either flag is set and then clears both, and
     * bindAudioService refuses a second bind while either is true.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    // The bound audio service
    private AudioService audioService;

    // Set to true while bound (or binding) to the audio cache service
    private boolean cacheServiceBound;
    /**
     * Same pairing as the audio flags: onStart only binds when both are false, and onStop unbinds
     * when either is true, so a bind still in progress is also released.
     */
    private boolean cacheServiceBinding;

    // The bound audio cache service
    private AudioCacheService cacheService;

    // True if items can be shared from the context menu
    private boolean shareEnabled = false;

    // True if the share action is shown in the action bar
    private boolean showShareAction = false;

    // True if we can set ringtones, notification sounds and alarms
    private boolean canSetRingtone = false;
    /**
     * Context-menu groups 1 to 3 act only when the matching flag is true; otherwise the selection
     * is consumed and does nothing.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    // Used for blinking the "current" time
    private boolean blinkOn = false;

    // The theme index for this activity
    int themeIndex = -1;

    // The display rotation
    private int rotation = -1;

    // This class defines the connection to a service running in the same process
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to a local service now (Because it runs in the same process)
            Podcast26249.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // Set only here, after the binder is unwrapped; onServiceDisconnected clears it, but
            // the audioService reference itself is kept until onDestroy.
            Podcast26249.this.audioBound = true;
            // Reconciliation needs our playlist to exist; when it does not, only the options menu
            // is invalidated at the end of this callback. The menu is rebuilt in every case
            // because onPrepareOptionsMenu needs audioService to decide whether goto_current_track
            // is visible.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Three outcomes: the service has a non-empty playlist with the same identity, so
                // we adopt its object; it has none or an empty one, so it gets ours; or it holds a
                // different non-empty playlist, which is left alone while our list stays local to
                // this screen.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // If they are the same playlist, then use the service's copy so that we
                    // keep its current item
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Replacing our field with the service's object means later index changes
                        // made by the service are visible here without copying.
                        playlist = currentPlaylist;
                        // 2 is the value written wherever this class sets the service's playerType
                        // or a PLAYER_TYPE extra, so all requests from this screen use the same
                        // player type.
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        // The adapter is pointed at the same object so rows reflect the service's
                        // current item and playback state.
                        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The audio service does not have its own playlist, or it has no tracks, so use ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }

                // Make sure the cache status gets updated when we are connected to the service
                if (cacheStatusTask != null) {
                    // The previous scan is cancelled before a new one is started so the old one
                    // stops at its next isCancelled check instead of working through the playlist
                    // alongside the new scan.
                    cacheStatusTask.cancel(true);
                }
                cacheStatusTask = new CacheStatusUpdateTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // Play the first track if a refresh asked for it
                if (refreshPending) {
                    // Plays track 0 once for a pending refresh; clearing the flag right after
                    // keeps a later reconnect from starting it again.
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Make sure our options menu gets updated when we are connected to the service
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared here; audioService still points at the old object until
        // onDestroy, so code that tests audioService for null can still reach it after a
        // disconnect.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // The service crashed, or we unbound from it
            Podcast26249.this.audioBound = false;
        }
    };

    // This class defines the connection to a service running in the same process
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to a local service now (Because it runs in the same process)
            Podcast26249.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Podcast26249.this.cacheServiceBound = true;
            // The same file name is matched in AudioCacheServiceReceiver's LOADED handler, which
            // starts a new cache scan and redraws the list when that broadcast names this file.
            Podcast26249.this.cacheService.requestFile("Podcast26249_cache.dat");
            // The two service connections can complete in either order, so the playlist is marked
            // active here only if the audio service is already bound and holds our playlist; the
            // audio callback does the same from its side.
            if (Podcast26249.this.audioService != null && Podcast26249.this.playlist != null
                    && Podcast26249.this.playlist.isSamePlaylist(Podcast26249.this.audioService.getPlaylist())) {
                Podcast26249.this.audioService.setPlaylistActive(true);
            }
            // The adapter reads each row's cache state from the service once it is connected;
            // until then it was created with a null cache source.
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            // Make sure the cache status gets updated when we are connected to the service
            if (cacheStatusTask != null) {
                cacheStatusTask.cancel(true);
            }
            cacheStatusTask = new CacheStatusUpdateTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // The service crashed, or we unbound from it
            Podcast26249.this.cacheServiceBound = false;
            // The snapshot and the adapter's cache source are dropped together so rows stop
            // reading cache state from a service that has gone away.
            Podcast26249.this.cacheSnapshot = null;
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((AdapterDataHolder)null);
            }
        }
    };

    // Blinks the "current" time view
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick reads blinkOn before flipping it, so successive ticks alternate: a tick
            // with blinkOn false hides the time and the next one shows it again.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reschedules itself one second later only while the service reports playing, so after
            // a pause or stop the updates end and the runnable must be posted again to resume
            // them.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to the bar as is but shown as 0:00 instead of
                    // going through TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatDuration(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast26249.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Create or recreate a track info display
    private void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        // Remember that we are not fetching info any more (regardless of whether we succeed)
        pendingTask = null;
        // Cleared before posting, so once a result has arrived the working dialog's cancel handler
        // finds no task and does nothing.
        pendingTrackItem = null;
        if (uiHandler != null) {
            // The result handling is posted to the UI thread because this method is reached from a
            // task's listener, and the dialogs and fields it touches belong to the UI thread.
            uiHandler.post(new Runnable(){
                @Override
                public final void run()
                {
                    // removeDialog rather than dismiss, so the next showDialog for this id builds
                    // a fresh dialog through onCreateDialog.
                    Podcast26249.this.removeDialog(DIALOG_TRACK_INFO_WORKING_ID);
                    // The test is a reference comparison against the object TrackResult.empty()
                    // returns, plus null; any other result takes the metadata branch.
                    if (result != null && result != TrackResult.empty()) {
                        // Save the track title
                        String CRLF = System.getProperty("line.separator");
                        // With a stream title the dialog title becomes two lines apart: item title
                        // "Episode 5" and stream title "Live now" give "Episode 5", two line
                        // separators, then "Live now", leaving one blank line between them.
                        if (result.getStreamTitle().length() > 0) {
                            trackTitle = item.title + CRLF + CRLF + result.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Save the shoutcast metadata
                        StringBuilder sb = new StringBuilder();
                        // online is an int flag; any non-zero value is shown as online.
                        String onOffline = result.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        sb.append(onOffline).append(CRLF);
                        // Five lines are built in order: status, current listeners over the limit,
                        // peak, maximum and bitrate, joined by the system line separator with none
                        // after the last.
                        sb.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.listenerLimit)).append(CRLF);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(CRLF);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(CRLF);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackShoutcast = sb.toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Cleared on every fetch, so only the title, the stream metadata and the
                    // item's own description can appear in the dialog.
                    trackYear = "";
                    trackAlbum = "";
                    trackArtist = "";
                    trackDescription = item.description;

                    // Show the dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast26249.this.showDialog(DIALOG_TRACK_INFO_ID);

                    // Any item whose fetch gave no result records its URI here, but only the
                    // live-stream path in onPrepareDialog consults lastBadHtml, where a match
                    // skips the network fetch and shows the item's own data directly.
                    if ((result == null || result == TrackResult.empty()) && hasNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }});
        }
    }

    // True if the URI differs from the last "bad html" URI
    private boolean hasNewBadHtml(String uri)
    {
        // A null URI gives false; while lastBadHtml is still null, any non-null URI gives true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // True if the cached file for this URI exists on storage
    private boolean cachedFileExists(String uri)
    {
        // Runs inside the background cache scan. No bound cache service, or a null or empty URI,
        // counts as a missing file, which makes the scan mark a completed entry as not downloaded.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Shows a message with positive/negative buttons
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Callers pass one click listener that switches on BUTTON_POSITIVE versus anything else,
        // plus a cancel listener; every non-positive outcome in those listeners resets the pending
        // request values.
        new AlertDialog.Builder(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Set the repeat mode and show an optional status message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
    {
        // Applied to both the service and our playlist object, so the mode holds whether or not
        // the service is bound at the moment.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the new repeat mode in preferences
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev245803.app671607.SoundBoardActivity", Context.MODE_PRIVATE);
        // The mode is stored as its enum name, such as ALL_TRACKS, so it can be read back with
        // valueOf; commit writes synchronously on the UI thread.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Display an informational message
        if (statusText != null && statusText.length() > 0) {
            if (statusText != null && statusText.length() > 0) {
                // One Toast is created lazily and reused, so repeated taps replace the text of the
                // message being shown instead of queueing a new toast each time.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    // Creates a long title we can use for "share" messages
    private String buildItemTitle(AudioItem item)
    {
        // Build the title string from its different parts
        String fullTitle = "";
        // fullTitle stays empty for a null item or for an item with neither title nor URI, but the
        // returned text is still the listening_to format applied to that empty string.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String lpAlbum = item.album;
                String lpArtist = item.artist;
                String lpDate = item.date;
                boolean haveAlbum = lpAlbum != null && lpAlbum.length() > 0;
                boolean haveArtist = lpArtist != null && lpArtist.length() > 0;
                boolean haveDate = lpDate != null && lpDate.length() > 0;
                // Extra fields appear in the fixed order album, artist, date, comma-separated and
                // only when present: title "Ep 1" with artist "Host" and no album or date gives
                // "Ep 1 (Host)"; adding album "Show" gives "Ep 1 (Show, Host)".
                if (haveAlbum || haveArtist || haveDate) {
                    // We have at least one additional field, so append them in parentheses
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    if (haveAlbum) {
                        sb.append(lpAlbum);
                        if (haveArtist) {
                            sb.append(", ").append(lpArtist);
                        }
                        if (haveDate) {
                            // The stored date string goes through DateParser and comes out as an
                            // abbreviated localized date, so the share text carries the formatted
                            // date rather than the stored string.
                            sb.append(", ").append(DateUtils.formatDateTime(this,
                                    DateParser.parse(lpDate).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (haveArtist) {
                        sb.append(lpArtist);
                        if (haveDate) {
                            sb.append(", ").append(DateUtils.formatDateTime(this,
                                    DateParser.parse(lpDate).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (haveDate) {
                        sb.append(DateUtils.formatDateTime(this,
                                DateParser.parse(lpDate).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // Append the URI
                if (title.length() > 0) {
                    // The title is known to be non-empty here, so a single space separates it from
                    // the URI: "Ep 1 (Host)" and URI u give "Ep 1 (Host) u".
                    title += " ";
                }
                title += item.uri;
                fullTitle = title;
            } else {
                // Without a title only the URI is used; a null or empty URI leaves fullTitle
                // empty.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    fullTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, fullTitle);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The type string the base activity reports for analytics.
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    // Called when the permission needed before we can save files is granted (or denied)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the request groups that requestStorageAccess passed to
        // requestPermissions, mapping to ringtone, notification and alarm in that order; they are
        // also the context-menu group ids. An empty grantResults array means the request was
        // cancelled and nothing is set.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Forget the pending request group and item ID
        pendingRequestGroup = -1;
        // The pending values are cleared after every result, including a denial and request codes
        // handed to the superclass.
        pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the "modify system settings" screen
        if (requestCode == 50) {
            // Request code 50 is the one requestWriteSettings uses for the system write-settings
            // screen; resultCode is ignored and the permission is read again with canWriteSettings
            // instead.
            if (canWriteSettings()) {
                // On success the flow continues to the storage-permission step with the remembered
                // group and item; the -1 checks stop it if the request was already forgotten.
                if (pendingRequestGroup != -1 && pendingItemId != -1) {
                    requestStorageAccess(pendingRequestGroup, pendingItemId);
                }
            } else {
                pendingRequestGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Checks that we have permission to save the file, then sets the file as a ringtone.
     */
    private void requestStorageAccess(int requestGroup, int itemId)
    {
        // Remember the request group and item ID (We will need them later)
        pendingRequestGroup = requestGroup;
        // Stored before any dialog because the permission result arrives later in a separate
        // callback that only receives the request code.
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The system asks for a rationale, so our own confirm dialog comes first; only its
                // positive button issues the real request, using pendingRequestGroup as the
                // request code so onRequestPermissionsResult can map it back to a ringtone type.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast26249.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Forget the pending request group and item ID
                                        pendingRequestGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }},
                        new DialogInterface.OnCancelListener(){
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Forget the pending request group and item ID
                                pendingRequestGroup = -1;
                                pendingItemId = -1;
                            }});
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestGroup);
            }
        } else {
            // We already have the permission we need
            switch (requestGroup) {
                // Permission is already held, so the ringtone is set at once; an unknown group
                // does nothing but still clears the pending values.
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Forget the pending request group and item ID
            pendingRequestGroup = -1;
            pendingItemId = -1;
        }
    }

    // Asks the user to allow writing the system settings, needed to set ringtones
    private void requestWriteSettings(int requestGroup, int itemId)
    {
        // Remember the request group and item ID (We will need them later)
        pendingRequestGroup = requestGroup;
        // Kept across the trip to the system settings screen; onActivityResult reads them when
        // that screen returns.
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen that lets the user grant write-settings
                                // access; its return arrives in onActivityResult with request code
                                // 50, which continues into requestStorageAccess.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app671607"));
                                Podcast26249.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Forget the pending request group and item ID
                                pendingRequestGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }},
                new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Forget the pending request group and item ID
                        pendingRequestGroup = -1;
                        pendingItemId = -1;
                    }});
    }

    /**
     * Update the status text view.
     */
    private void setStatusText(String newStatusText)
    {
        // Kept in statusText so onSaveInstanceState can store it and onCreate can show it again
        // after recreation.
        statusText = newStatusText;

        // Get the track title view
        if (trackTitleView == null) {
            // The view is looked up once and cached; playTrack and onStop null the cache so the
            // next call finds the view again.
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        // Update the track title view
        if (trackTitleView != null) {
            trackTitleView.setText(newStatusText);
        }
    }

    // Update the current time view
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // On UI thread, cause a track to play
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            // The index is set before the item is read, so the playlist handed to the service
            // already points at the requested track.
            playlist.setCurrentIndex(trackIndex);
        }
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // If the adapter returns no item for this index, or the service is not connected,
            // nothing is sent and playback does not start.
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            trackIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // A value of zero or more from getPercent for this URI is forwarded as the SEEK_TO
                // extra; a negative value sends no extra. After a rewind stores 0, the next play
                // sends SEEK_TO 0.
                int currentPosition = cacheService.getPercent(item.uri);
                if (currentPosition >= 0) {
                    trackIntent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", currentPosition);
                }
            }
            // The play command is delivered by startService; audioService can still be non-null
            // after a disconnect while audioBound is false, and the bind below reconnects in that
            // case.
            startService(trackIntent);
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(trackIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Items are added with the list position as their id and a group id that selects the
        // action in onContextItemSelected: 11 download and play, 12 download, 13 cancel download,
        // 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, plus CONTEXT_MENU_SHARE.
        // isCurrent starts true and is cleared when the service is not on our playlist or the
        // position is not its current index.
        boolean isCurrent = true;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // Set the context menu header title
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Actions that apply only if items can be cached
            if (cacheService != null) {
                // The first branch serves remote items that are not yet downloaded, offering
                // download and stream commands; the other branch serves the remaining items with
                // play, pause, stop, rewind and delete.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    // "Download" track commands
                    if (showDownloadOptions) {
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheState status = cacheService.getState(item.uri);
                            // Downloading is offered only when the item is not queued,
                            // downloading, downloaded or playing; download-and-play is
                            // additionally hidden while the item is streaming.
                            canDownload = status != CacheItem.CacheState.QUEUED
                                    && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED
                                    && status != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // "Cancel Download" command
                    if (cacheService != null && cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // "Stream" track command
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState status = cacheService.getState(item.uri);
                        // Streaming is offered only when the item is not already streaming,
                        // downloading, downloaded or playing.
                        canStream = status != CacheItem.CacheState.STREAMING
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // With no service, isCurrent becomes false here, and that short-circuits the
                    // audioService calls in the pause and stop checks below.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // "Pause" command
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // "Stop" and "Rewind" commands
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPercent(item.uri) > 0) {
                        // For an item that is not current, rewind is offered when the cache
                        // service holds a value above zero for its URI.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // This branch reads the playback state stored on our playlist object rather
                    // than asking the service.
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // "Play" command
                    if (!isCurrent || playerState != AudioService.PlaybackState.Playing) {
                        // Play is offered for every item except the current one while it is
                        // playing, so a paused or stopped current item can be resumed from here.
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    // The following actions only make sense if the item is the current one
                    if (isCurrent) {
                        // "Pause" command
                        if (playerState == AudioService.PlaybackState.Playing
                                || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // "Stop" command
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        // "Rewind" command
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPercent(item.uri) > 0) {
                        // "Rewind" command
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // "Delete" command if the file is downloaded
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // "Share" command
            if (shareEnabled) {
                // Shown for any valid position when sharing is enabled, after the cache-related
                // entries.
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void openEpisode(int position)
    {
        // Negative positions are ignored. The intent carries only TRACK_INDEX; the playlist itself
        // is handed over through Podcast26249_PlaylistManager.setCurrentPlaylist, and
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing episode activity forward by closing the
        // activities above it.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast26249_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast26249_PlaylistManager.setCurrentPlaylist(this.playlist);
            // The launch goes through AdManager.runAfterInterstitial with an IntentLauncher
            // instead of calling startActivity directly.
            AdManager.runAfterInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given our playlist first, and the play intent names its
                    // current index, or 0 when there is no playlist, so play resumes from the
                    // track the list considers current.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing our playlist the step is delegated to it; otherwise
                // only our playlist's current index moves and the list is redrawn, with no
                // playback change.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The new order is not applied to the playlist
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first tap sets ONE_TRACK and shows its toast.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position set by populateContextMenu; an id of -1 goes straight
        // to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            boolean handled = true;
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // For groups 1 to 3, write-settings access is requested first when it is missing;
                // once held, the flow goes to the storage-permission step and then setAsRingtone.
                // The inner break skips requestWriteSettings when access is already granted.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStorageAccess(1, position);
                            break;
                        }
                        requestWriteSettings(1, position);
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStorageAccess(2, position);
                            break;
                        }
                        requestWriteSettings(2, position);
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStorageAccess(3, position);
                            break;
                        }
                        requestWriteSettings(3, position);
                    }
                    break;
                // The share text is built from the item's title parts and URI, falling back to the
                // activity's name when it comes out empty; with no playlist or item a toast is
                // shown and no intent is sent.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String statusMsg = buildItemTitle(audioItem);
                                if (statusMsg.length() == 0) {
                                    statusMsg = getString(R.string.listening_to,
                                            ActivityIdLookup.getName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, statusMsg);
                            } else {
                                Toast.makeText(Podcast26249.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast26249.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only records the item and shows the working dialog; onPrepareDialog starts the
                // actual fetch for pendingTrackItem.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackItem = track;
                            showDialog(DIALOG_TRACK_INFO_WORKING_ID);
                        }
                    }
                    break;
                // Groups 11 and 12 differ only in the autoplay flag. Non-remote items and live
                // streams are skipped; without a bound cache service the same request is sent as a
                // DOWNLOAD intent carrying FROM_URI and AUTOPLAY.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            // Ask the cache service to queue the download
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            // Ask the cache service to queue the download
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback as for
                // download and delete.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Stream and play both go through playTrack, which starts the track from our
                // playlist with the stored resume point.
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Pause, stop and rewind act on the player only when the service holds our
                // playlist and this position is its current index; for other positions pause and
                // stop do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean didRewind = false;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            // Rewind seeks the player to 0 and also stores 0 for the URI, so a
                            // later playTrack sends SEEK_TO 0; for a track that is not current
                            // only the stored value is reset.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPercent(playlist.getUri(position), 0);
                            }
                            didRewind = true;
                        } else if (cacheService != null) {
                            // Track is not playing, so just reset the saved position
                            cacheService.setPercent(playlist.getUri(position), 0);
                            didRewind = true;
                        }
                        if (didRewind) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Ask the cache service to delete the file
                            if (cacheService != null) {
                                cacheService.deleteFile(track.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // handled is true for every group that reaches here, including groups 1 to 3 when
            // their flag blocks the action.
            return handled;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26249_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that content changes do not alter its own size, so it can skip
        // measuring itself again on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; -1 marks it as not yet found, and the index is used later
        // for the fallback share text.
        if (themeIndex == -1) {
            themeIndex = ActivityIdLookup.findIndex(Podcast26249.this);
        }

        // Restore the saved activity state
        boolean flag_get_track_info = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(CSKEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(CSKEY_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(CSKEY_GETTING_TRACK_INFO);
            // A saved pending item means a fetch was interrupted; a saved showingTrackInfo flag
            // alone also counts, and either case asks for a max age of 0 when loading the playlist
            // below.
            if (pendingTrackItem != null) {
                flag_get_track_info = true;
            } else {
                flag_get_track_info = showingTrackInfo;
            }
            trackTitle = savedInstanceState.getString(CSKEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(CSKEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(CSKEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(CSKEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(CSKEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(CSKEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(CSKEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(CSKEY_STATUS_TEXT);
            // Reapplied through setStatusText so the title view shows the restored text.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(CSKEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(CSKEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(CSKEY_PLAYLIST_EXPANDABLE);
        }

        // Cleared on every creation, so a refresh that was waiting to play track 0 is not carried
        // across recreation.
        refreshPending = false;
        // See if the playlist manager is busy loading or expanding
        if (Podcast26249_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager is busy; give it a chance to do its job
            if (savedInstanceState == null) {
                // On a fresh start the expandable and refresh flags are computed here; after
                // recreation the values restored from the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26249_track_types, R.array.Podcast26249_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Display the progress action item
            if (Podcast26249_PlaylistManager.isExpanding(this)) {
                // While the manager is expanding, the spinner is requested; if the refresh item
                // does not exist yet, showProgress sets progressPending and onCreateOptionsMenu
                // applies it.
                showProgress();
            }
        } else {
            // Is this playlist expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26249_track_types, R.array.Podcast26249_track_files);
            // A non-expandable playlist is built directly from the resource arrays and shown at
            // once; an expandable one is loaded asynchronously and arrives through
            // PlaylistManagerReceiver.
            if (!playlistExpandable) {
                // Build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is given to the playlist built in expandPlaylist, so both ways of
                // building this playlist carry one identity.
                builder.id = "Podcast26249/podcast_playlist_671607_245803_26249";
                builder = builder.addTracks(this,
                        R.array.Podcast26249_track_files, R.array.Podcast26249_track_titles,
                        R.array.Podcast26249_track_descriptions, R.array.Podcast26249_track_types);
                builder.fillMode = Playlist.FillMode.MANUAL;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev245803.app671607.Podcast26249_Episode";
                playlist = builder.build();
                // Force the new playlist object contents into the list view
                refreshList();
            } else {
                // Ask the playlist manager to load the playlist (Or they can refresh it from the options menu)
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, the same value onRestart passes as
                // a literal.
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
                if (showingTrackInfo || flag_get_track_info) {
                    // When track info is being restored, a max age of 0 is requested instead of
                    // one day.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
        }

        // Make the volume control keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout
        AdManager.setupBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the display's rotation
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog is called, while
        // onPrepareDialog runs on every showDialog, so the info view is inflated here and filled
        // there.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Inflate the track info view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Build the dialog that will show the information
                dialog = new AlertDialog.Builder(this)
                        .a().a(trackInfoView)
                        .a(new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the info dialog by button or by cancel clears
                                // showingTrackInfo, so the dialog is not rebuilt on the next
                                // recreation.
                                showingTrackInfo = false;
                            }}).a(new DialogInterface.OnCancelListener(){
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }}).b();
                break;
            }
            case DIALOG_TRACK_INFO_WORKING_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Acts only when a task is pending; after a result has arrived showTrackInfo has
                // already cleared pendingTask, so a cancel at that point does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Make sure we won't get called again for this item
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            Podcast26249.this.removeDialog(DIALOG_TRACK_INFO_WORKING_ID);
                        }
                    }});
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Make sure the dialog contents are updated as soon as it is displayed
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        // Each optional section (heading, divider line and text) is shown when its string is
        // non-empty and set to GONE otherwise, so empty headings take no space.
        if (dialogId == DIALOG_TRACK_INFO_ID) {
            // Display the saved track information
            if (showingTrackInfo && trackInfoView != null) {
                // Set the "title" text (Always present)
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                // The title row is always present; an empty title falls back to the
                // track_has_no_title string.
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Set the "artist" text if available
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                // Set the "album" text if available
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Set the "year" text if available
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Set the "shoutcast" text if available
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Set the "description" text if available
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scroll to the saved position
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the text just set has been laid
                        // out; the offset is 0 for a new result and the saved value after
                        // recreation.
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_TRACK_INFO_WORKING_ID) {
            // Re-create the task to get the track info
            final AudioItem item = pendingTrackItem;
            // The fetch depends on the item: live streams use StreamTrackInfoTask unless their URI
            // matches lastBadHtml, assets read a file descriptor, and other items use
            // RemoteTrackInfoTask; each task reports through a listener that calls showTrackInfo.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        // Get the stream info
                        pendingTrackItem = item;
                        // pendingTrackItem stays set while the task runs so onSaveInstanceState
                        // can store it if the activity is recreated mid-fetch.
                        ItemInfoTask.Listener listener = new ItemInfoTask.Listener(){
                            @Override
                            public void onInfoReady(TrackResult result)
                            {
                                showTrackInfo(item, result);
                            }};
                        StreamTrackInfoTask streamInfoTask = new StreamTrackInfoTask(listener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        // Just display what we have
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    ItemInfoTask.Listener listener = new ItemInfoTask.Listener(){
                        @Override
                        public void onInfoReady(TrackResult result)
                        {
                            showTrackInfo(item, result);
                        }};
                    if (item.isAsset()) {
                        // Get the track info from the asset file
                        AssetInfoTask localInfoTask = new AssetInfoTask(listener);
                        pendingTask = localInfoTask;
                        try {
                            String trackPath = item.uri;
                            // Asset paths are relative to the playlist's asset folder: folder
                            // "audio" and URI "ep1.mp3" give "audio/ep1.mp3", while a null or
                            // empty folder leaves the URI unchanged.
                            String assetFolder = playlist.assetFolder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                trackPath = assetFolder + "/" + trackPath;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed; the catch then shows the item's own data without
                            // metadata.
                            AssetFileDescriptor fd = getAssets().openFd(trackPath);
                            localInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable(){
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackResult.empty());
                                    }});
                            }
                        }
                    } else {
                        // Get the track info from the remote file
                        RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(listener);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else if (uiHandler != null) {
                // With no pending item, for example after the task was dropped, the spinner is
                // removed on a later pass of the message loop instead of staying on screen.
                uiHandler.post(new Runnable(){
                    @Override
                    public void run()
                    {
                        Podcast26249.this.removeDialog(DIALOG_TRACK_INFO_WORKING_ID);
                    }});
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show the "share" action as an action bar item, or remove it
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the "refresh" action if the playlist can be refreshed
        if (needRefreshAction) {
            // The item is kept so showProgress can replace its action view with the spinner; a
            // progress request made before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancel any pending track info task
        if (pendingTask != null) {
            // Cancelling here stops a fetch from outliving the activity; pendingTrackItem is also
            // forgotten, after onSaveInstanceState has had its chance to store it.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (M) writing system settings needs no runtime grant, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.share: {
                String message = "";
                // With an active service the text is its now-playing string (skipped if empty or
                // equal to the no_track string) followed by the current item's URI; otherwise our
                // playlist's current item is used; with neither, the activity's name goes into the
                // listening_to format.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildItemTitle(playlist.getCurrentItem());
                }
                String shareText = message.length() == 0
                        ? getString(R.string.listening_to, ActivityIdLookup.getName(this, themeIndex)) : message;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The list position and state are saved first because the expanded playlist replaces
            // the current object when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                // Save the playlist state before releasing it
                savePlaybackState();
                // Request that the playlist manager expand our playlist
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            // Without a playlist these items are left unhandled, so the superclass receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Opens the episode screen for the service's current track without the interstitial
            // used by openEpisode; the playlist again travels through the manager's static current
            // playlist.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast26249_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast26249_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // handled short-circuits, so the superclass only sees items this method did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // The list position and playback state are written on every pause.
        super.onPause();
        // Save the playback state
        savePlaybackState();
        // Reset on pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // goto_current_track is visible only when the bound service holds our playlist and that
        // playlist has a current index; the menu is invalidated after binds and loads so this is
        // re-evaluated.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enableMenu = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                enableMenu = isCurrentPlaylist && currentTrack != -1;
            }
            item.setVisible(enableMenu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react to a restart: status EXPANDED triggers expandPlaylist,
        // and status SAVED reloads the saved playlist with a one-day max age.
        if (playlistExpandable) {
            AdManager.onActivityRestarted();
            // Check playlist status
            PlaylistStatus status = Podcast26249_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Remember the item whose track info we were fetching
        if (pendingTrackItem != null) {
            // Present only while a fetch is running; onCreate uses its presence to restart the
            // fetch.
            outState.putParcelable(CSKEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        // Remember the last "bad html" URI
        outState.putString(CSKEY_LAST_BAD_HTML, lastBadHtml);
        // Remember that we were showing track info
        outState.putBoolean(CSKEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll view's scroll position
            View mainScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (mainScrollView != null) {
                trackInfoScrollY = mainScrollView.getScrollY();
                outState.putInt(CSKEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // Remember the last track info
        outState.putString(CSKEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(CSKEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(CSKEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(CSKEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(CSKEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(CSKEY_TRACK_INFO_DESCRIPTION, trackDescription);

        // Remember we had to show a progress item
        outState.putBoolean(CSKEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);

        // Remember we need to show a refresh item
        outState.putBoolean(CSKEY_NEED_REFRESH_ACTION, needRefreshAction);

        // Remember if this playlist is expandable
        outState.putBoolean(CSKEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        // Save the status text
        outState.putString(CSKEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Use the default player type from the preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        bindAudioService();

        // And to the audio caching service
        if (!cacheServiceBound && !cacheServiceBinding) {
            // Set before binding so a second onStart before the connection completes does not bind
            // twice.
            cacheServiceBinding = true;
            Intent untypedIntent2 = new Intent(
                    "com.mivorio.dev245803.app671607.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            bindService(untypedIntent2, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for audio cache broadcasts
        if (cacheReceiver == null) {
            // Registered only while the activity is started and unregistered in onStop, so cache
            // broadcasts sent while the screen is stopped are not seen here.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Listen for audio service broadcasts
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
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

        // Listen for set ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listen for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Save the playlist unless the playlist manager is already busy with it
        if (playlistExpandable && !Podcast26249_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved only for expandable playlists and only while the manager does
            // not report saving or expanding.
            savePlaylist();
        }

        // Stop updating the cache status
        if (cacheStatusTask != null) {
            // The scan is cancelled and dropped so it does not work against a service that is
            // about to be unbound.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Release the audio service
        if (audioBound || audioBinding) {
            // Unbinding while only a bind is in progress also withdraws that pending bind, which
            // is why either flag triggers it.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // Release the cache from the adapter
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        // The adapter's cache source is cleared before the cache service is unbound so rows stop
        // reading from it.
        if (adapter != null) {
            adapter.setCacheSource((AdapterDataHolder)null);
        }

        // Release the audio cache service
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        // Release the audio cache service receiver
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Release the audio service receiver
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Release the set ringtone service receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Release the playlist manager receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release the track title view
        trackTitleView = null;

        // Release the seek bar
        seekBar = null;

        // Take the progress action item down
        hideProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor1, int statusBarColor)
    {
        // A value of -1 is ignored, keeping the previous toolbarColor.
        if (toolbarColor1 != -1) {
            toolbarColor = toolbarColor1;
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Puts the playlist into the list view and restores the list position.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            // The adapter is created on the first call and later only repointed at the new
            // playlist; the cache source is set only when the cache service is bound.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PodcastListAdapter(this, this,
                        this, playlist, cacheService, R.layout.podcast_list_row_podcast26249));
            } else {
                PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCacheSource(cacheService);
                    }
                }
            }

            // Go to the saved first visible item
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // Reads the same private preferences savePlaybackState writes; the default 0 scrolls
            // to the top.
            if (prefs != null) {
                int firstVisibleIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }

            // Play the first track after the automatic refresh
            if (refreshPending && playlist != null && audioService != null) {
                // A pending refresh plays track 0 when the service is stopped, or paused on a
                // different playlist; a paused session on our own playlist is left alone. The flag
                // is cleared either way.
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Gets the order to use for the playlist.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        // The result is used as the shuffle mode for every playlist this activity builds or
        // receives from the manager.
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the list position and the playlist's state in the preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // Save the current position in the list
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, for example with an empty list, and that is stored as 0.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleIndex);
                    // Remember the playlist's state and current track
                    if (playlist != null) {
                        // The playback state is stored by enum name and the current index as is,
                        // -1 when nothing is current.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Show the progress spinner on the refresh action item.
     */
    private void showProgress()
    {
        // If the refresh item does not exist yet, because the menu is not built or the refresh
        // action was removed, progressPending defers the spinner until onCreateOptionsMenu runs.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // Pending until we have created the menu item
            progressPending = true;
        }
    }

    /**
     * Remove the progress spinner from the refresh action item.
     */
    private void hideProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        // progressPending is cleared even without a menu item, so a deferred spinner is not shown
        // later.
        progressPending = false;
    }

    /**
     * Ask the playlist manager to save the playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.action.SAVE",
                null, this, Podcast26249_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26249_playlist.json");
        // The playlist travels through the manager's static current playlist, not the intent; the
        // intent only names the JSON file to write.
        Podcast26249_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ask the playlist manager to expand the playlist in the background.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast26249_PlaylistManager.class);
        // Give the playlist manager the default playlist to expand
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The manager gets a playlist built without tracks that carries this activity's id and
        // modes, plus the resource ids of the track arrays, and is asked to save after expanding;
        // the result returns as PLAYLIST_EXPANDED.
        builder.id = "Podcast26249/podcast_playlist_671607_245803_26249";
        builder.fillMode = Playlist.FillMode.MANUAL;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev245803.app671607.Podcast26249_Episode";
        Podcast26249_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast26249_track_files);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast26249_track_titles);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast26249_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast26249_track_types);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26249_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Launch the work and display the progress
        startService(intent);
        // The spinner is taken down when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives,
        // and in onStop.
        showProgress();
    }

    /**
     * Ask the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; PlaylistManagerReceiver
        // turns the latter into an expandPlaylist request.
        Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.action.LOAD",
                null, this, Podcast26249_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26249_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache entries with storage and playback on a worker thread, calling the cache
     * service directly, and returns whether anything changed so onPostExecute redraws the list
     * only then.
     */
    final class CacheStatusUpdateTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheStatusUpdateTask()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean refresh = false;
            // The playlist and audio service are copied into locals once so the scan works on one
            // pair even if the activity swaps its fields mid-run.
            final Playlist playlist = Podcast26249.this.playlist;
            final AudioService audioService = Podcast26249.this.audioService;
            if (playlist != null && cacheService != null) {
                boolean storageReadable = StorageUtils.isExternalStorageReadable();
                boolean storageWritable = StorageUtils.isExternalStorageWritable();
                if (audioService != null) {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Get the current item once, rather than on each iteration
                    AudioItem current = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // The cancel flag is checked before each track, so a cancelled scan stops
                        // at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            // Update cached item state
                            if (cacheService.contains(url)) {
                                CacheItem item = cacheService.getItem(url);
                                // A completed entry whose file cannot be read, or whose storage is
                                // unreadable, is marked not downloaded so the row stops offering
                                // playback from cache.
                                if (item.completed) {
                                    if (!(storageReadable && cachedFileExists(url))) {
                                        // The file is no longer available, so mark it as not downloaded
                                        cacheService.setCompleted(url, false);
                                        refresh = true;
                                    }
                                }
                                CacheItem.CacheState status = item.state;
                                // Queued entries are requested again only when storage is
                                // writable, and only for remote tracks that are not live streams.
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        // Restart the queued download
                                        cacheService.download(track.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // Mark tracks as stopped unless they are the current track of this playlist
                                    if (!isPlaylist || !isCurrent) {
                                        // A PLAYING or STREAMING entry that is not the current
                                        // track of this playlist is set to STOPPED.
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // If we are playing or paused, make sure the current item is marked as such
                            if (isPlaylist && isCurrent) {
                                // The current track is marked STREAMING, PLAYING or PAUSED from
                                // the service; refresh is set each time, so the list redraws after
                                // every scan while our track is playing or paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file-existence check runs; playback states
                    // are left as stored.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (cacheService.contains(url) && cacheService.getItem(url).completed
                                    && !(storageReadable && cachedFileExists(url))) {
                                cacheService.setCompleted(url, false);
                                refresh = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        // Runs on the UI thread
        @Override
        protected final void onPostExecute(Boolean refresh)
        {
            // Refresh the list view, if requested
            if (!isCancelled() && refresh && recyclerView != null) {
                // Skipped when the task was cancelled or nothing changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Broadcast receiver for audio cache updates
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A status change only redraws the list; the adapter reads the new state from the
            // cache source.
            if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Tell the list to update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download, or one found already in cache, plays its track only when
                // autoplay was requested and the URI is in our playlist; -1 from indexOfUri means
                // it is not, and nothing plays. bindAudioService reconnects if the service is not
                // bound.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int sequenceNum = playlist == null ? -1 : playlist.indexOfUri(uri);
                    // If autoplay was requested, then play the track as soon as it is downloaded
                    if (sequenceNum != -1
                            && intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                        }
                        Intent playIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY",
                                null, Podcast26249.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", sequenceNum);
                        playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        bindAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // If the deleted file is in this playlist, then tell the user
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast26249.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
                // Matches the file requested in the cache connection callback; LOADED broadcasts
                // for other files are ignored.
                if (filename != null && filename.equals("Podcast26249_cache.dat")) {
                    // Make sure the cache status gets updated
                    if (cacheStatusTask != null) {
                        cacheStatusTask.cancel(true);
                    }
                    cacheStatusTask = new CacheStatusUpdateTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }
                    // Tell the list to update
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
                // Show the error message, if any
                String message = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast26249.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Broadcast receiver for audio service updates
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds our playlist; with audioService null
            // every broadcast is ignored.
            if (!isPlayingPlaylist()) {
                // Ignore broadcasts about other playlists
                return;
            }
            if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
                intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
                // Update the list items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the position of the seek bar
                if (seekBar != null) {
                    // The bar and time text follow the SEEK_POSITION extra, defaulting to 0 when
                    // it is missing.
                    int position = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatDuration(position));
                }
            } else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Broadcast receiver for set ringtone results (No feedback is shown)
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev245803.app671607.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void bindAudioService()
    {
        // Bind to the audio service
        if (!audioBound && !audioBinding) {
            // BIND_AUTO_CREATE creates the service if needed; audioBinding blocks a second bind
            // until the connection arrives or onStop clears it.
            audioBinding = true;
            Intent untypedIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.START",
                    null, this, AudioService.class);
            untypedIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
            bindService(untypedIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True if the audio service is using our playlist
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Carries the service's current track and state over to a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Needs both the service and a new playlist; otherwise the service is left unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                // At both call sites the playlist field has already been set to newPlaylist, so
                // this compares the service's playlist with the new one; when identical, the index
                // search is skipped.
                if (!currentPlaylist.isIdentical(playlist)) {
                    // A service on some other playlist is left untouched: the early return skips
                    // the setPlaylist below.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Look for the current track index in the new playlist
                    int newIndex = currentPlaylist.getCurrentIndex();
                    // The old playlist's index is kept when its item still matches the service's
                    // current item; otherwise that item is looked up in the new playlist, first as
                    // an item, then by URI. If old index 3 no longer holds it and it is found at
                    // 5, index 5 is used; if index 3 still matches, 3 is carried over as is.
                    if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newIndex = newPlaylist.indexOfItem(current);
                            if (newIndex == -1) {
                                // Look for the URI, since we couldn't find the current track in the new list
                                newIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that is invalid in the new playlist, such as -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Keep the service's playback state
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // Set the given track as a ringtone, notification sound or alarm
    private void setAsRingtone(int trackIndex, int requestedType)
    {
        // First make sure we can use external storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External storage must be mounted before anything is attempted; the type name in the
            // message comes from ringtoneTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(requestedType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Get the item, or else give up
        AudioItem item;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            } else {
                item = null;
            }
            if (item == null) {
                Toast.makeText(Podcast26249.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams cannot be set as any sound type.
        if (!item.type.isLiveStream()) {
            TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // Without a phone radio only the ringtone type is refused; notification and alarm
            // sounds are still set.
            boolean hasPhone = manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            // Ringtones can only be set on devices with a phone
            if (hasPhone || requestedType != RingtoneManager.TYPE_RINGTONE) {
                // The work is done by SetRingtoneService, which receives the item, the asset
                // folder and the type; its results come back as RINGTONE_SET or ERROR broadcasts.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                ringtoneIntent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_TYPE", requestedType);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(requestedType)), Toast.LENGTH_LONG).show();
        }
    }

    // Get the display name of a ringtone type
    private String ringtoneTypeName(int typeCode)
    {
        String typeName;
        switch (typeCode) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Callers in this class pass only the three RingtoneManager type constants; any
                // other code throws.
                throw new IllegalArgumentException("Invalid type: " + typeCode);
        }
        return typeName;
    }

    // Broadcast receiver for playlist manager updates
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // flag_play is computed before the field changes, comparing the service's playlist
            // with the old one, so a service that was on our previous playlist, or had none,
            // receives the loaded one.
            if ("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it is using ours (or none)
                boolean flag_play = audioService != null &&
                        (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist gets repeat OFF and the order from getPlaylistOrder, whatever
                // was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Podcast26249_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList so the service's current track
                    // and state are carried into the new object before the rows are drawn.
                    syncServicePlaylist(playlist);
                    // Force the new playlist data into the list view
                    refreshList();
                    // Save the playlist
                    savePlaylist();
                    if (flag_play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist if it could not be loaded
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service if it is using ours (or none)
                boolean flag_play = audioService != null &&
                        (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Podcast26249_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Force the new playlist data into the list view
                    refreshList();
                    if (flag_play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Take the progress spinner away
                hideProgress();
            } else if ("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING changes
                    // anything here, taking the spinner down.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
