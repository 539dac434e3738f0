/*
 * Shows one podcast's episode list and drives playback, downloads, ringtone setting and track-info
 * dialogs for its rows. The playlist is either built straight from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Podcast26247_PlaylistManager, which answers with
 * broadcasts; in both directions the playlist object travels through that manager's
 * shared-playlist slot, not through intents. onStart binds an audio playback service and an audio
 * cache service and registers four broadcast receivers, and onStop unbinds and unregisters them.
 * Buttons, options items and context-menu entries become calls or intents to those services.
 * CacheCleanupTask reconciles cache entries with storage and the player after each connection or
 * cache load.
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

/**
 * Implements three callbacks: clicks on the player buttons, row taps from PodcastListAdapter that
 * open the episode screen, and creation of a row's context menu.
 */
public class Podcast26247
    extends MivorioActivity
    implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener
{
    /**
     * Request codes for WRITE_EXTERNAL_STORAGE. startSaveWithPermission stores one in
     * pendingGroupId and passes it to requestPermissions, and onRequestPermissionsResult maps it
     * back to ringtone, notification or alarm, so the three values must stay distinct from each
     * other and from 50.
     */
    private final static int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    private final static int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    private final static int REQUEST_CODE_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and, once the
     * grant is present, continues with the storage-permission step.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids of the two managed dialogs built in onCreateDialog and prepared in onPrepareDialog: the
     * track-info dialog and the progress dialog shown while its data is fetched.
     */
    private final static int DLG_TRACK_INFO = 2;
    private final static int DLG_WAIT_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onEpisodeContextMenu adds every entry with one of these as the group
     * and the row position as the item id, and onContextItemSelected switches on the group and
     * reads the row back from the item id.
     */
    private final static int MENU_SET_RINGTONE = 1;
    private final static int MENU_SET_NOTIFICATION = 2;
    private final static int MENU_SET_ALARM = 3;
    private final static int MENU_SHARE_TRACK_TITLE = 4;
    private final static int MENU_DISPLAY_TRACK_INFO = 6;
    private final static int MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
    private final static int MENU_DOWNLOAD_TRACK = 12;
    private final static int MENU_CANCEL_DOWNLOAD = 13;
    private final static int MENU_STREAM_TRACK = 14;
    private final static int MENU_PLAY_TRACK = 15;
    private final static int MENU_PAUSE_TRACK = 16;
    private final static int MENU_STOP_TRACK = 17;
    private final static int MENU_REWIND_TRACK = 18;
    private final static int MENU_DELETE_TRACK = 19;

    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * While false, onEpisodeContextMenu offers neither the download nor the download-and-play
     * entry; it is static, so it is shared by every instance of this screen.
     */
    private static boolean downloadOptionsEnabled = false;

    /**
     * Action and row waiting for a permission, -1 meaning none. Both are set before any permission
     * prompt and reset to -1 on denial, cancel or once the result has been handled.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quick taps on the repeat indicator replace the shown
     * text instead of queueing a new toast each time.
     */
    private Toast toast = null;

    private int savedSeekPositionA = -536870913;
    private int savedSeekPositionB = -536870913;

    /**
     * Bound means onServiceConnected has run; requested means bindService was called. onStart
     * binds only when both are false, and onStop unbinds when either is true, then clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The cleanup pass in progress, kept so startCacheCleanup and onStop can cancel it.
     */
    private CacheCleanupTask cacheCleanupTask;
    /**
     * Content of the track-info dialog, inflated in onCreateDialog and read in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each flag gates the matching action in onContextItemSelected; all three start false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * shareMenuEnabled adds the per-row share entry; shareActionEnabled keeps the toolbar share
     * item, which onCreateOptionsMenu otherwise removes.
     */
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Flipped on every run of blinkTask, so the time view alternates between visible and
     * invisible.
     */
    private boolean timeVisibleFlag = false;
    /**
     * A Handler built with no looper argument posts to the looper of the thread that constructed
     * it, here the thread creating the activity; showTrackInfo and onPrepareDialog post dialog
     * changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Vertical scroll offset of the track-info text, saved across recreation and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Text for the sections of the track-info dialog; a null or empty value hides that whole
     * section in onPrepareDialog. All six are saved and restored through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. The wait dialog's onPrepareDialog starts the fetch for it,
     * and onSaveInstanceState stores it so a recreated activity fetches again.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch in progress; cancelled from the wait dialog or in onDestroy and cleared when a
     * result arrives.
     */
    ItemInfoTask trackInfoTask;
    /**
     * Uri of the last live stream that gave no stream info; isNewHtml compares against it so that
     * stream is not queried again. It is saved in the instance state.
     */
    volatile String lastErrorHtml;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * True when the resource track list needs the playlist manager to expand it; it decides
     * between loading through the manager and building from resources, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point that has both playlist and service plays track 0 and clears it;
     * onCreate sets it to false.
     */
    private boolean refreshPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Current playlist; replaced by PlaylistManagerReceiver, or by the service's own instance in
     * audioConnection when both describe the same list.
     */
    private Playlist playlist;
    private AdapterDataHolder cacheListing;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Toolbar refresh item, null while the menu is not built or the refresh action was removed
     * from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before refreshMenuItem existed; onCreateOptionsMenu
     * then applies it. Saved in the instance state.
     */
    private boolean actionProgressPending;
    /**
     * Whether the refresh action belongs in the toolbar; true for expandable playlists.
     */
    private boolean refreshActionNeeded;

    /**
     * True while the track-info dialog should be showing; cleared by its button or by cancelling
     * it, and saved so a recreated activity fetches again.
     */
    boolean showingTrackInfo;

    private int toolbarColor;
    /**
     * Last status or error text put in the title view, saved and re-applied after recreation.
     */
    private String statusText;

    /**
     * Index from ActivityIdLookup, looked up in onCreate while still -1; used for the screen title
     * in the fallback share text.
     */
    int themeIndex = -1;

    /**
     * Builds share text for an item: its title, then whichever of artist, album and formatted date
     * exist, in parentheses joined by commas, then a space and the uri, all passed to the
     * listening_to string. Example: title Intro, artist Band, album Live and no date give "Intro
     * (Band, Live) " followed by the uri. An item without a title is named by its uri alone; a
     * null item, or one with neither title nor uri, leaves songName at its initial value.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String songName = "";

        if (currentItem != null)
        {
            String trackTitle = currentItem.title;

            if ( (trackTitle != null) && (trackTitle.length() > 0) )
            {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.date;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of the three parts exists, so a
                // bare title gets no empty brackets.
                if ( hasArtist || hasAlbum || hasYear )
                {
                    trackTitle += " (";

                    if (hasArtist)
                    {
                        trackTitle += artist;

                        if (hasAlbum)
                        {
                            trackTitle += (", " + album);
                        }

                        if (hasYear)
                        {
                            // The stored date string is parsed by DateParser and shown as an
                            // abbreviated date in the device's date format; the same formatting is
                            // used in the two branches below.
                            trackTitle += (", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += album;

                        if (hasYear)
                        {
                            trackTitle += (", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    trackTitle += ")";
                }

                if (trackTitle.length() > 0)
                {
                    trackTitle += " ";
                }

                trackTitle += currentItem.uri;

                songName = trackTitle;
            }
            else
            {
                // Without a title the uri names the track, and only when it is non-empty.
                String trackPath = currentItem.uri;

                if ( (trackPath != null) && (trackPath.length() > 0) )
                {
                    songName = currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, songName);
    }

    /**
     * Opens the episode screen for the tapped row; negative positions are ignored. The playlist is
     * passed through the manager's shared slot and the index through TRACK_INDEX, and with
     * FLAG_ACTIVITY_CLEAR_TOP an episode activity already in the task is reused, with the
     * activities above it closed.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            Intent i = new Intent(this, Podcast26247_Episode.class);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TRACK_INDEX", position);
            Podcast26247_PlaylistManager.setSharedPlaylist(playlist);

            // The launch goes through AdManager, which receives the intent wrapped in an
            // AdActivityIntent.
            AdManager.launchWithAd(this, new AdActivityIntent(this, i));
        }
    }

    /**
     * Sets a row as ringtone, notification or alarm once WRITE_EXTERNAL_STORAGE is granted.
     * rootGroupId is one of the REQUEST_CODE constants and doubles as the permission request code,
     * so onRequestPermissionsResult can tell which sound type to set; rootItemId is the row. With
     * the permission already held it calls setAsSound at once and clears the pending ids.
     */
    private void startSaveWithPermission(int rootGroupId, int rootItemId)
    {
        pendingGroupId = rootGroupId;
        pendingItemId = rootItemId;

        if (android.support.v4.content.a_2.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial a rationale dialog comes first; only its positive button
            // requests the permission, and every other outcome clears the pending ids.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast26247.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt)
                    {
                        switch (paramInt)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The stored group id is the request code, so the result maps back
                                // to the right sound type.
                                ActivityCompat.requestPermissions(Podcast26247.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
                            }

                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }

                            break;

                            default:
                            {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }

                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rootGroupId);
            }
        }
        else
        {
            // A group id outside the three codes sets nothing but still clears the pending ids
            // below.
            switch (rootGroupId)
            {
                case REQUEST_CODE_RINGTONE_PERMISSION:
                {
                    setAsSound(rootItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;

                case REQUEST_CODE_NOTIFICATION_PERMISSION:
                {
                    setAsSound(rootItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

                case REQUEST_CODE_ALARM_PERMISSION:
                {
                    setAsSound(rootItemId, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAge is in milliseconds:
     * onCreate passes 0 when track info has to be restored and one day otherwise. The answer
     * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent i = new Intent("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.action.LOAD", null, this, Podcast26247_PlaylistManager.class);

        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26247_playlist.json");
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(i);
    }

    /**
     * Called with the result of a live-stream info fetch. It clears the task state at once and
     * posts the switch from the wait dialog to the info dialog to handler, so the dialog work runs
     * on the handler's thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DLG_WAIT_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    // A stream that gave no info is remembered, so the next request for it skips
                    // the query in onPrepareDialog. Example: stream S returns empty info,
                    // lastErrorHtml becomes S, and isNewHtml(S) is false from then on.
                    if ((info == null || info == ShoutcastInfo.empty()) && isNewHtml(item.uri)) {
                        lastErrorHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores its name under
     * REPEAT_MODE with a blocking commit, and shows toastText in the shared toast when it is
     * non-empty. The options-menu callers pass null and get no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app671607.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( (toastText != null) && (toastText.length() > 0) )
        {
            if ( (toastText != null) && (toastText.length() > 0) )
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
            }

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields from an item and optional stream info. With real info the stream
     * title follows the item title after a blank line, and the status section lists online state,
     * current and unique listeners, peak, maximum and bitrate on separate lines. Artist, album and
     * year are cleared; the tags listener in onPrepareDialog sets them right after calling this.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // Null and the value returned by ShoutcastInfo.empty(), compared by reference, both mean
        // no stream info.
        if ( (info != null) && (info != ShoutcastInfo.empty()) )
        {
            String lineSep = System.getProperty("line.separator");

            if (info.getStreamTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSep + lineSep + info.getStreamTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Any non-zero serverStatus counts as online.
            trackInfoShoutcast = (info.serverStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

            trackInfoShoutcast += (lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            trackInfoShoutcast += (lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners));
            trackInfoShoutcast += (lineSep + getString(R.string.metadata_max_listeners, info.maxListeners));
            trackInfoShoutcast += (lineSep + getString(R.string.metadata_bitrate, info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * From Android 6.0 the WRITE_SETTINGS grant must be checked at run time with
     * Settings.System.canWrite; on earlier versions it is granted at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Shows the message in a dialog set up with the given listeners. Callers pass one click
     * listener that switches on the button pressed and a cancel listener that clears the pending
     * ids.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener rationaleDialogListener, DialogInterface.OnCancelListener cancelListener)
    {
        Dialog dialog = new android.support.v7.app.c.a(this).b(message).a(rationaleDialogListener)
                .b(rationaleDialogListener)
                .a(cancelListener)
                .b();

        dialog.show();
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service gives for that uri. CacheCleanupTask calls it from its background thread.
     */
    private boolean hasCachedFile(final String uri)
    {
        if ( (audioCacheService != null) && (uri != null) && (uri.length() > 0) )
        {
            String filePath = audioCacheService.getFilePath(uri);
            File file = new File(filePath);

            if (file.exists())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Binds the playback service with player type 2, keeping at most one bind in flight;
     * BIND_AUTO_CREATE creates the service when needed, and audioConnection receives it. onStop
     * clears both flags.
     */
    private void startAudioService()
    {
        if ( (audioServiceBound == false) && (audioServiceBindRequested == false) )
        {
            audioServiceBindRequested = true;

            Intent i = new Intent("com.mivorio.dev245803.app671607.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);

            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Builds a row's context menu from the item, its cache state and the player state. Remote,
     * non-local items not yet cached get download, cancel and stream entries by cache state plus
     * pause, stop and rewind; other items get play, pause, stop, rewind and delete by the
     * playlist's playback state. Both branches need the cache service bound, so without it only
     * the header and the share entry appear.
     */
    @Override
    public final void onEpisodeContextMenu(ContextMenu menu, int position)
    {
        if ( (playlist != null) && playlist.isValidIndex(position) )
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
                if ( (item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
                {
                    CacheItem.CacheState cacheState;

                    // Download entries need a cache state other than QUEUED, DOWNLOADING,
                    // DOWNLOADED and PLAYING; download-and-play is also left out while the uri is
                    // STREAMING.
                    if (downloadOptionsEnabled)
                    {
                        boolean canDownload = (audioCacheService != null)
                                && ((cacheState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED)
                                && (cacheState != CacheItem.CacheState.DOWNLOADING)
                                && (cacheState != CacheItem.CacheState.DOWNLOADED)
                                && (cacheState != CacheItem.CacheState.PLAYING);

                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(MENU_DOWNLOAD_AND_PLAY_TRACK, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(MENU_DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while the uri is DOWNLOADING.
                    boolean isDownloading = (audioCacheService != null) && (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);

                    if (isDownloading)
                    {
                        menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the uri is streaming, downloading, downloaded or
                    // playing; the assignment inside the condition lets the later checks reuse the
                    // one status read.
                    boolean canStream = (audioCacheService != null)
                            && ((cacheState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING)
                            && (cacheState != CacheItem.CacheState.DOWNLOADING)
                            && (cacheState != CacheItem.CacheState.DOWNLOADED)
                            && (cacheState != CacheItem.CacheState.PLAYING);

                    if (canStream)
                    {
                        menu.add(MENU_STREAM_TRACK, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is current only when the service holds this playlist and the row is
                    // its current index.
                    boolean isCurrentTrack = (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
                    isCurrentTrack = isCurrentTrack && playlist.isCurrentIndex(position);

                    if (isCurrentTrack && audioService.isPlaying())
                    {
                        menu.add(MENU_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs the current track playing or paused, and rewind also needs a
                    // position past 0. For any other row rewind is offered when the cache holds a
                    // saved position above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(MENU_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);

                        if ( (audioService != null) && (audioService.getPosition() > 0) )
                        {
                            menu.add(MENU_REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        int pausePosn = audioCacheService.getSavedPosition(item.uri);

                        if (pausePosn > 0)
                        {
                            menu.add(MENU_REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    boolean isCurrentTrack = (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
                    isCurrentTrack = isCurrentTrack && playlist.isCurrentIndex(position);

                    // Playback state here comes from the playlist, which attachPlaylist copied
                    // from the service.
                    AudioService.PlaybackState ps = playlist.state;

                    // Play is offered for every row except the current one while it is Playing.
                    if ( !isCurrentTrack || (ps != AudioService.PlaybackState.Playing) )
                    {
                        menu.add(MENU_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack)
                    {
                        // Pause is offered for the current row while it is Playing or Preparing,
                        // and stop in every state but Stopped.
                        if ( (ps == AudioService.PlaybackState.Playing) || (ps == AudioService.PlaybackState.Preparing) )
                        {
                            menu.add(MENU_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (ps != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(MENU_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                        }

                        if ( (audioService != null) && (audioService.getPosition() > 0) )
                        {
                            menu.add(MENU_REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        int pausePosn = audioCacheService.getSavedPosition(item.uri);

                        if (pausePosn > 0)
                        {
                            menu.add(MENU_REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items the cache reports as cached.
                    if ( (item != null) && audioCacheService.isCached(item.uri) )
                    {
                        menu.add(MENU_DELETE_TRACK, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareMenuEnabled)
            {
                menu.add(MENU_SHARE_TRACK_TITLE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Looks the time view up once and caches it; does nothing when the layout has no such view.
     */
    private void setTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Stores the pending action and row, explains the need, and on agreement opens the system
     * write-settings page for this package. onActivityResult receives the return under
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION and continues with startSaveWithPermission; declining
     * or cancelling clears the pending ids.
     */
    private void requestWriteSettingsPermission(int rootGroupId, int rootItemId)
    {
        pendingGroupId = rootGroupId;
        pendingItemId = rootItemId;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt)
            {
                switch (paramInt)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent1 = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent1.setData(Uri.parse("package:com.mivorio.dev245803.app671607"));
                        startActivityForResult(intent1, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                    }

                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }

                    break;

                    default:
                    {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }

                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts in setAsSound; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Gives pl to the playback service while keeping the service's current track. If the service
     * already holds a playlist that differs from this.playlist, pl is handed over only when it
     * describes the same list, and pl's current index is moved to the track the service is on. The
     * service's playback state is then copied into pl, where the context menu reads it.
     */
    private void attachPlaylist(Playlist pl)
    {
        if ( (audioService != null) && (pl != null) )
        {
            Playlist currentPl = audioService.getPlaylist();

            if (currentPl != null)
            {
                Playlist.prepare();

                if (!currentPl.isEqualTo(this.playlist))
                {
                    // Another playlist is playing; leave the service alone.
                    if (!currentPl.isSameAs(pl))
                    {
                        return;
                    }

                    // Start from the service playlist's current index and trust it only when it
                    // points at the item the service reports as current.
                    int activeTrackPos = currentPl.getCurrentIndex();

                    if ( (activeTrackPos == -1) || !AudioItem.areSame(currentPl.getItem(activeTrackPos), audioService.getCurrentItem()) )
                    {
                        AudioItem activeServiceItem = audioService.getCurrentItem();

                        if (activeServiceItem != null)
                        {
                            // Otherwise the service's item is looked up in pl, first as an item
                            // and then by uri; -1 means not found. Example: the service plays uri
                            // U and pl holds U at index 4, so index 4 becomes pl's current index.
                            activeTrackPos = pl.indexOf(activeServiceItem);

                            if (activeTrackPos == -1)
                            {
                                activeTrackPos = pl.indexOfUri(activeServiceItem.uri);
                            }
                        }
                        else
                        {
                            activeTrackPos = -1;
                        }
                    }

                    // An index not valid in pl, such as -1, leaves pl's current index as it was.
                    if (pl.isValidIndex(activeTrackPos))
                    {
                        pl.setCurrentIndex(activeTrackPos);
                    }
                }

                pl.state = audioService.getState();
            }

            audioService.setPlaylist(pl);
            audioService.playerType = 2;
        }
    }

    /**
     * Plays a row through the service: sets the playlist's current index, hands the playlist over
     * and sends the play action with the track index. A saved position of 0 or more from the cache
     * goes along as SEEK_TO, so a track resumes where it stopped. When the service is not
     * connected only the current index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The item is read from the adapter at the row index; without an adapter nothing plays.
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if ( (item != null) && (audioService != null) )
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null)
            {
                int savedPosn = audioCacheService.getSavedPosition(item.uri);

                if (savedPosn >= 0)
                {
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", savedPosn);
                }
            }

            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;

            // If the bound flag dropped after a disconnect, the same intent binds again so
            // audioConnection runs once more.
            if (audioServiceBound == false)
            {
                audioServiceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands an item to SetRingtoneService together with the playlist folder and the
     * RingtoneManager type; external storage must be mounted. Live streams are refused, and so is
     * a ringtone on a device whose TelephonyManager reports PHONE_TYPE_NONE. Each refusal or
     * missing item or playlist is reported with a long toast.
     */
    private void setAsSound(int rootItemId, final int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(rootItemId))
                {
                    item = playlist.getItem(rootItemId);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String errorMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

                        // A missing TelephonyManager counts as a phone, so only an explicit
                        // PHONE_TYPE_NONE blocks the ringtone.
                        boolean allowRingtone = !( (telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) );

                        if ( !allowRingtone && (type == RingtoneManager.TYPE_RINGTONE) )
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent i = new Intent(this, SetRingtoneService.class);

                            i.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the playback service. If the service has no playlist or an empty one it takes this
     * one; if it holds the same list, the activity adopts the service's instance so both share
     * current index and state, and the adapter switches to it. Otherwise the service keeps its
     * playlist. Either way a cache cleanup pass starts and the options menu is rebuilt, so
     * goto_current_track is re-evaluated.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder, and its serviceRef yields the service instance.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioServiceBound = true;

            if ( (playlist != null) && (audioService != null) )
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                if ( (currentPlaylist == null) || (currentPlaylist.size() == 0) )
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }
                else
                {
                    if (playlist.isSameAs(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            ((PodcastListAdapter)adapter).setPlaylist(playlist);
                        }
                    }
                }

                startCacheCleanup();

                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag drops; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the cache service, asks it for this screen's cache file and gives it to the adapter
     * as data holder. The LOADED broadcast for that file later triggers another cleanup pass and a
     * list refresh in AudioCacheServiceReceiver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.requestFile("Podcast26247_cache.dat");

            if ( (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) )
            {
                audioService.setPlaylistActive(true);
            }

            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setDataHolder(audioCacheService);
            }

            startCacheCleanup();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // On disconnect the adapter loses its data holder, so rows stop reading cache state.
            cacheServiceBound = false;
            cacheListing = null;

            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setDataHolder(null);
            }
        }
    };

    /**
     * Each run shows the time view when the flag is set and hides it otherwise, then flips the
     * flag, so consecutive runs alternate.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeVisibleFlag)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisibleFlag = !timeVisibleFlag;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time text, then reposts itself on the seek
     * bar after 1000 ms while the service is playing; once playback stops, the chain ends because
     * it is not reposted.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosn = audioService.getPosition();

                    // -1 means the player has no position; the text then reads 0:00.
                    if (seekPosn != -1)
                    {
                        seekBar.setProgress(seekPosn);
                        setTimeText(TimeFormatter.formatTime(seekPosn));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosn);
                        setTimeText("0:00");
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
     * True when the uri is non-null and differs from lastErrorHtml, the last live stream that gave
     * no info.
     */
    private boolean isNewHtml(String liveTrackHtml)
    {
        boolean isNew = (liveTrackHtml != null) && !liveTrackHtml.equals(lastErrorHtml);
        return isNew;
    }

    /**
     * Handles the player buttons. play hands the playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop send the service's own actions. prev and next
     * go through the service when it holds this playlist and otherwise only move the playlist's
     * current row.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is handed over again, so the service plays this list even if it
                    // held another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Without the service on this playlist only the highlighted row moves, and
                    // notifyDataSetChanged redraws the list to show it.
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle order is fixed, so nothing is changed here.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves on from the playlist's current mode: OFF, ONE_TRACK, ALL_TRACKS.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }

                    break;

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }

                    break;

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }

                    break;

                    default:
                    break;
                }
            }
        }
    }

    /**
     * Inflates the options menu, keeping share only when shareActionEnabled is set and refresh
     * only when refreshActionNeeded is set. If refresh progress was requested before the item
     * existed, it is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (actionProgressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. Without the item it sets
     * actionProgressPending, so onCreateOptionsMenu shows the progress once the item exists.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            actionProgressPending = false;
        }
        else
        {
            actionProgressPending = true;
        }
    }

    /**
     * Removes the progress view so the refresh item shows normally again, and clears any pending
     * request, so progress asked for before the menu existed is dropped too.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }

        actionProgressPending = false;
    }

    /**
     * On return from the write-settings page: if the grant is now present and an action is
     * pending, startSaveWithPermission goes on to the storage permission; otherwise the pending
     * ids are cleared. Every result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if ( (pendingGroupId != -1) && (pendingItemId != -1) )
                {
                    startSaveWithPermission(pendingGroupId, pendingItemId);
                }
            }
            else
            {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Supplies the shuffle mode given to built and loaded playlists and checked by the shuffle
     * indicator; it yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;

        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                order = audioService.getShuffleMode();
            }
            else
            {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Repeat mode applied to each playlist the playlist manager delivers; it is OFF.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the manager to write the playlist to its JSON file. The playlist itself goes through
     * the shared slot, filled before the service is started, not through the intent.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.action.SAVE", null, this, Podcast26247_PlaylistManager.class);
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26247_playlist.json");

        Podcast26247_PlaylistManager.setSharedPlaylist(playlist);

        startService(i);
    }

    /**
     * Asks the manager to rebuild the playlist from four resource arrays (files, titles,
     * descriptions, track types) and save it afterwards. A playlist built from the folder path and
     * mode settings alone is put in the shared slot first. Refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26247_PlaylistManager.class);
        Playlist.Builder pb = new Playlist.Builder(this);

        pb.path = "Podcast26247/podcast_playlist_671607_245803_26247";
        pb.expandMode = Playlist.ExpandMode.MANUAL;
        pb.shuffleMode = getPlaybackOrder();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.episodeActivityName = "com.mivorio.dev245803.app671607.Podcast26247_Episode";

        Playlist pl = pb.build();

        Podcast26247_PlaylistManager.setSharedPlaylist(pl);
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26247_track_files);
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26247_track_titles);
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26247_track_descriptions);
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26247_track_types);
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26247_playlist.json");
        i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        showRefreshProgress();
    }

    /**
     * Stores the first fully visible row as listIndex, 0 when no row is fully visible, so
     * setupAdapter can scroll back to it, plus the playlist's playback state name and current
     * index. Without a layout manager nothing is stored.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (itemIndex == RecyclerView.NO_POSITION)
            {
                itemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and holds this same playlist, whether or not it is
     * actually playing.
     */
    private boolean isPlayingPlaylist()
    {
        boolean isPlaying = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Receives the two outcome broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // No feedback is shown for either result.
            if ("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Updates the screen from playback broadcasts, but only while the service holds this playlist;
     * broadcasts about any other playlist are ignored. State changes redraw the list, position
     * changes move the seek bar and time text, and errors put their message in the title view.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION reads as 0.
                        int seekPos = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.formatTime(seekPos));
                    }
                }
                else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action))
                {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");

                    if (errorMsg != null)
                    {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Records the text as statusText even when the view is missing, so onSaveInstanceState keeps
     * it and onCreate shows it again after recreation.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the list, finished or already-cached
     * downloads flagged for autoplay start that row, deletion of a playlist item shows a toast,
     * loading this screen's cache file starts a cleanup pass, and errors with text are toasted.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String downloadedHttpUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");

                if ( (downloadedHttpUri != null) && (downloadedHttpUri.length() > 0) )
                {
                    int trackIndex = -1;

                    if (playlist != null)
                    {
                        // The downloaded uri is matched to a row; -1 means it belongs to no row
                        // here and the broadcast is ignored.
                        trackIndex = playlist.indexOfUri(downloadedHttpUri);
                    }

                    if (trackIndex != -1)
                    {
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);

                        if (autoplay)
                        {
                            if (audioService != null)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setPlaylistActive(true);
                            }

                            // The play action is named directly, since audioService may still be
                            // null; startAudioService then binds if no bind exists or is pending.
                            Intent playIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, Podcast26247.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);

                            startService(playIntent);

                            startAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");

                if ( (uri != null) && (uri.length() > 0) )
                {
                    int playlistIndex = -1;

                    if (playlist != null)
                    {
                        playlistIndex = playlist.indexOfUri(uri);
                    }

                    if (playlistIndex != -1)
                    {
                        Toast.makeText(Podcast26247.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");

                if (filename != null)
                {
                    if (filename.equals("Podcast26247_cache.dat"))
                    {
                        startCacheCleanup();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");

                if ( (errorMsg != null) && (errorMsg.length() > 0) )
                {
                    Toast.makeText(Podcast26247.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Takes the playlist manager's replies. A loaded or expanded playlist is read from the shared
     * slot, given repeat OFF and the shuffle order, attached to the service and shown; only a
     * loaded one is saved again. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status
     * ends the refresh progress.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist before it is replaced: true when the service
                // has no playlist or one that isSameAs the current list, false when the service is
                // not connected. Example: service and activity both show list X, so after the swap
                // the service is pointed at the new instance.
                boolean thisPlaylistIsPlaying = true;

                if (audioService == null)
                {
                    thisPlaylistIsPlaying = false;
                }
                else
                {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if ( (audioPlaylist != null) && !audioPlaylist.isSameAs(playlist) )
                    {
                        thisPlaylistIsPlaying = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist sharedPlaylist = Podcast26247_PlaylistManager.getSharedPlaylist();

                // A null shared playlist leaves the current playlist and the menu as they were.
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    setupAdapter();
                    // Each loaded playlist is written back through the manager.
                    savePlaylist();

                    if (thisPlaylistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean thisPlaylistIsPlaying = true;

                if (audioService == null)
                {
                    thisPlaylistIsPlaying = false;
                }
                else
                {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if ( (audioPlaylist != null) && !audioPlaylist.isSameAs(playlist) )
                    {
                        thisPlaylistIsPlaying = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist sharedPlaylist = Podcast26247_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    // No save here; expandPlaylist already asked the manager to save after
                    // expanding.
                    setupAdapter();

                    if (thisPlaylistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException when STATUS is not the name of a
                    // PlaylistStatus constant.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);

                    switch (result)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                        }

                        break;

                        default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26247_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Content changes in the adapter do not change the RecyclerView's own size, letting it
        // skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = ActivityIdLookup.getIndex(this);
        }

        boolean needToDownload = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog at save time means the track info must be
            // rebuilt, which forces a fresh playlist load below.
            needToDownload = (pendingTrackItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // While the manager is already loading, as after a recreation during a load, no second
        // load starts; its broadcast will deliver the playlist.
        if (Podcast26247_PlaylistManager.isLoading(this) == false)
        {
            // Expandability is derived from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26247_track_types, R.array.Podcast26247_track_files);

            if (playlistExpandable)
            {
                refreshActionNeeded = true;

                long maxAge;

                if (showingTrackInfo || needToDownload)
                {
                    maxAge = 0;
                }
                else
                {
                    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                    maxAge = (long)24*60*60*1000;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built directly from the four resource arrays and
                // needs no manager.
                Playlist.Builder pb = new Playlist.Builder(this);
                pb.path = "Podcast26247/podcast_playlist_671607_245803_26247";
                pb = pb.fromResources(this, R.array.Podcast26247_track_files, R.array.Podcast26247_track_titles, R.array.Podcast26247_track_descriptions, R.array.Podcast26247_track_types);
                pb.expandMode = Playlist.ExpandMode.MANUAL;
                pb.shuffleMode = getPlaybackOrder();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.episodeActivityName = "com.mivorio.dev245803.app671607.Podcast26247_Episode";

                playlist = pb.build();

                setupAdapter();
            }
        }
        else
        {
            // After a recreation the restored flags are kept; only a fresh start computes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26247_track_types, R.array.Podcast26247_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // An expansion still running gets its progress indicator back.
            if (Podcast26247_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs once each; onPrepareDialog fills or drives them on every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;

        switch (id)
        {
            case DLG_TRACK_INFO:
            {
                LayoutInflater li = LayoutInflater.from(this);
                // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.c.a(this).a().a(trackInfoView)
                                 .a(new DialogInterface.OnClickListener()
                                 {
                                     @Override
                                     public void onClick(DialogInterface arg0, int arg1)
                                     {
                                         // Both closing paths clear showingTrackInfo, so a
                                         // recreated activity does not reopen the dialog.
                                         showingTrackInfo = false;
                                     }
                                 })
                                 .a(new DialogInterface.OnCancelListener()
                                 {
                                     @Override
                                     public void onCancel(DialogInterface arg0)
                                     {
                                         showingTrackInfo = false;
                                     }
                                 })
                                 .b();

                break;
            }

            case DLG_WAIT_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        // Cancelling the wait dialog cancels the fetch and forgets the item, which
                        // also keeps it out of the saved state.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DLG_WAIT_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
            {
                result = super.onCreateDialog(id);
            }
        }

        return result;
    }

    /**
     * Runs the action named by the group id on the row named by the item id. An item id of -1 and
     * unknown groups go to the superclass; every known group returns true, even when its guard
     * blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        int itemNum = item.getItemId();

        if (itemNum == -1)
        {
            result = super.onContextItemSelected(item);
        }
        else
        {
            result = true;

            switch (item.getGroupId())
            {
                case MENU_SET_RINGTONE:
                {
                    // Ringtone, notification and alarm first need the write-settings grant, then
                    // the storage permission in startSaveWithPermission.
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startSaveWithPermission(REQUEST_CODE_RINGTONE_PERMISSION, itemNum);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, itemNum);
                        }
                    }
                }

                break;

                case MENU_SET_NOTIFICATION:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startSaveWithPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, itemNum);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, itemNum);
                        }
                    }
                }

                break;

                case MENU_SET_ALARM:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startSaveWithPermission(REQUEST_CODE_ALARM_PERMISSION, itemNum);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, itemNum);
                        }
                    }
                }

                break;

                case MENU_SHARE_TRACK_TITLE:
                {
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        AudioItem item2;

                        if (playlist != null)
                        {
                            item2 = playlist.getItem(itemNum);

                            if (item2 != null)
                            {
                                String text = buildNowPlayingText(item2);

                                if (text.length() == 0)
                                {
                                    // An empty share text falls back to the screen's title.
                                    text = getString(R.string.listening_to, ActivityIdLookup.getTitle(this, themeIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                }

                break;

                case MENU_DISPLAY_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        final AudioItem item3 = playlist.getItem(itemNum);

                        if (item3 != null)
                        {
                            item3.type.isLiveStream();
                            // The item is parked and the wait dialog shown; onPrepareDialog starts
                            // the actual fetch.
                            pendingTrackItem = item3;
                            showDialog(DLG_WAIT_TRACK_INFO);
                        }
                    }
                }

                break;

                case MENU_DOWNLOAD_AND_PLAY_TRACK:
                {
                    if (playlist != null)
                    {
                        AudioItem item4 = playlist.getItem(itemNum);

                        if ( (item4 != null) && item4.isRemote() && !item4.type.isLiveStream() )
                        {
                            // With the cache bound the download call is direct; otherwise a
                            // DOWNLOAD intent starts the cache service with AUTOPLAY true, so its
                            // DOWNLOADED broadcast later plays the row. The direct call's third
                            // argument matches that flag.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item4.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", item4.uri);
                                intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                        }
                    }
                }

                break;

                case MENU_DOWNLOAD_TRACK:
                {
                    if (playlist != null)
                    {
                        AudioItem item5 = playlist.getItem(itemNum);

                        if ( (item5 != null) && item5.isRemote() && !item5.type.isLiveStream() )
                        {
                            // Same paths as download-and-play, with autoplay off.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item5.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", item5.uri);
                                intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }

                break;

                case MENU_CANCEL_DOWNLOAD:
                {
                    if ( (playlist != null) && (audioCacheService != null) )
                    {
                        AudioItem cancelItem = playlist.getItem(itemNum);

                        if (cancelItem != null)
                        {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                }

                break;

                case MENU_STREAM_TRACK:
                {
                    // Streaming and playing both go through playTrack.
                    playTrack(itemNum);
                }

                break;

                case MENU_PLAY_TRACK:
                {
                    playTrack(itemNum);
                }

                break;

                case MENU_PAUSE_TRACK:
                {
                    // Pause and stop apply only to the current row of the service's playlist;
                    // other rows are ignored.
                    boolean isPlaying = (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
                    isPlaying = isPlaying && (playlist.isCurrentIndex(itemNum));

                    if (isPlaying)
                    {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        Intent i = new Intent(audioService.getPauseAction(), null, Podcast26247.this, audioService.getClass());
                        startService(i);
                    }
                }

                break;

                case MENU_STOP_TRACK:
                {
                    boolean isPlaying = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                    isPlaying = isPlaying && playlist.isCurrentIndex(itemNum);

                    if (isPlaying)
                    {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        Intent i = new Intent(audioService.getStopAction(), null, Podcast26247.this, audioService.getClass());
                        startService(i);
                    }
                }

                break;

                case MENU_REWIND_TRACK:
                {
                    if ( (audioService != null) && (playlist != null) )
                    {
                        boolean rewound;

                        // On the current row the player seeks to 0; on any other row only the
                        // saved position is reset, so the next playTrack sends SEEK_TO 0.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNum))
                        {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setSavedPosition(playlist.getUri(itemNum), 0);
                            }

                            rewound = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setSavedPosition(playlist.getUri(itemNum), 0);
                            rewound = true;
                        }
                        else
                        {
                            rewound = false;
                        }

                        if (rewound)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;

                case MENU_DELETE_TRACK:
                {
                    if (playlist != null)
                    {
                        AudioItem item6 = playlist.getItem(itemNum);

                        if (item6 != null)
                        {
                            if (audioCacheService != null)
                            {
                                // The outcome comes back as the DELETED broadcast handled in
                                // AudioCacheServiceReceiver.
                                audioCacheService.deleteFile(item6.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", item6.uri);

                                startService(intent);
                            }
                        }
                    }
                }

                break;

                default:
                {
                    result = super.onContextItemSelected(item);
                }
            }
        }

        return result;
    }

    /**
     * Stops any running info fetch and drops the parked item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar items; anything not handled here, including the shuffle items and repeat
     * items without a playlist, falls to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.preferences:
            {
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first, so setupAdapter returns to it once the
                // expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }

            case R.id.share:
            {
                String text = "";
                AudioItem playingItem;
                String track;

                // While the service is active its now-playing text is used unless it equals the
                // no_track string, followed by the current item's uri; otherwise the playlist's
                // current item goes through buildNowPlayingText. With neither, the screen title is
                // shared.
                if ( (audioService != null) && audioService.isActive() )
                {
                    track = audioService.getNowPlayingText();

                    if ( (track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track)) )
                    {
                        text = getString(R.string.listening_to, track);
                    }

                    playingItem = audioService.getCurrentItem();

                    if (playingItem != null)
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += playingItem.uri;
                    }
                }
                else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                {
                    playingItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(playingItem);
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ActivityIdLookup.getTitle(this, themeIndex));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(i);

                handled = true;

                break;
            }

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
            {
                // The shuffle order is fixed; left to the superclass.
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }

            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }

            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }

            break;

            case R.id.goto_current_track:
            {
                if ( (playlist != null) && (audioService != null) )
                {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    // Opens the episode screen only when the service is on this playlist and it
                    // has a current index.
                    if ( playingPlaylist && (trackIndex != -1) )
                    {
                        Intent i = new Intent(Podcast26247.this, Podcast26247_Episode.class);

                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", trackIndex);
                        Podcast26247_PlaylistManager.setSharedPlaylist(playlist);

                        startActivity(i);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
            }

            break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position on every pause so it survives leaving the screen.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it shows. For the wait dialog it
     * starts the fetch that fits pendingTrackItem: a stream-info query for live streams not known
     * to fail, or a tag read from an asset or from the remote stream otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (text != null)
                {
                    if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) )
                    {
                        text.setText(trackInfoTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section is a heading, a divider line and a text view, shown or hidden
                // together; the same pattern repeats for album, year, stream status and
                // description.
                View v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null)
                    {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null)
                    {
                        v2.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null)
                    {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null)
                    {
                        v2.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null)
                    {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null)
                    {
                        v2.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null)
                    {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null)
                    {
                        v2.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null)
                    {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog's layout, restoring
                            // the saved offset.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null)
                    {
                        v2.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DLG_WAIT_TRACK_INFO)
        {
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null)
            {
                // A live stream that gave no info before skips the query and shows empty stream
                // info at once.
                if (trackItem.type.isLiveStream())
                {
                    if (isNewHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;

                        RemoteTrackInfoTask.Listener listener = new RemoteTrackInfoTask.Listener()
                        {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(trackItem, info);
                            }
                        };

                        RemoteTrackInfoTask streamTrackTask;
                        streamTrackTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = streamTrackTask;
                        streamTrackTask.execute(new String[]{trackItem.uri});
                    }
                    else
                    {
                        ShoutcastInfo info = ShoutcastInfo.empty();
                        showTrackInfo(trackItem, info);
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;

                    // Tag results replace the artist, album and year that setTrackInfo cleared,
                    // then the wait dialog gives way to the info dialog.
                    ItemInfoTask.TagsListener listener = new ItemInfoTask.TagsListener()
                    {
                        @Override
                        public void onTagsRead(String artist, String album, String year)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DLG_WAIT_TRACK_INFO);
                            setTrackInfo(trackItem, null);
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DLG_TRACK_INFO);
                        }
                    };

                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String path = trackItem.uri;
                            // Assets sit under the playlist folder when one is set; for example
                            // folder pod and uri ep.mp3 open pod/ep.mp3.
                            String folder = playlist.folder;

                            if ( (folder != null) && !"".equals(folder) )
                            {
                                path = folder + "/" + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DLG_WAIT_TRACK_INFO);
                                        setTrackInfo(trackItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamTrackInfoTask streamTrackTask;
                        streamTrackTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTrackTask;
                        streamTrackTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DLG_WAIT_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * goto_current_track is visible only while the service holds this playlist and the playlist
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null)
        {
            if ( (playlist != null) && (audioService != null) )
            {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();

                item.setVisible(playingPlaylist && (trackIndex != -1));
            }
            else
            {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from startSaveWithPermission; on a grant the pending row is set as
     * the matching sound. Whatever the outcome, the pending ids are cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_RINGTONE_PERMISSION:
            {
                // An empty grantResults, as when the request was interrupted, counts as a denial.
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_CODE_NOTIFICATION_PERMISSION:
            {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_CODE_ALARM_PERMISSION:
            {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * On return to an expandable playlist: status EXPANDED triggers another expansion and SAVED
     * reloads the file with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus status = Podcast26247_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long oneDay = (long)24*60*60*1000;
                loadPlaylist(oneDay);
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

    /**
     * Marks the instance as retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the list adapter on the first call, with this activity as all three listeners, or
     * gives the existing one the new playlist and, when bound, the cache service. It then scrolls
     * to the saved listIndex, 0 by default, and plays track 0 if refreshPending is set and the
     * service is stopped or paused on another playlist.
     */
    private void setupAdapter()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null)
            {
                recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast26247));
            }
            else
            {
                PodcastListAdapter listAdapter = (PodcastListAdapter)adapter;

                if (listAdapter != null)
                {
                    listAdapter.setPlaylist(playlist);

                    if (audioCacheService != null)
                    {
                        listAdapter.setDataHolder(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                int lastIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }

            if (refreshPending && (playlist != null) && (audioService != null))
            {
                boolean thisPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                // Example: a stopped service starts track 0, while one paused on this same
                // playlist is left alone; refreshPending is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying))
                {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Saves what onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it shows; otherwise no key is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers. Each receiver is created only while
     * its field is null, and onStop unregisters and nulls the fields, so every start registers
     * exactly once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode is read again here so preference changes take effect on return.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        if ( (cacheServiceBound == false) && (cacheBindRequested == false) )
        {
            cacheBindRequested = true;
            Intent i = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // This section of code is used for cache tracking.

        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");

            // An intent's categories must all appear in a filter, so listing CATEGORY_DEFAULT lets
            // broadcasts that carry it match; the other three filters do the same.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
            {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels
     * cleanup, unbinds both services, unregisters all receivers, drops cached views and hides
     * refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast26247_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheCleanupTask != null)
        {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        if (audioServiceBound || audioServiceBindRequested)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter drops the cache service before it is unbound, so rows stop reading it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
        {
            PodcastListAdapter listAdapter = (PodcastListAdapter)adapter;

            if (listAdapter != null)
            {
                listAdapter.setDataHolder(null);
            }
        }

        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        // This section of code is used for cache tracking.

        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A colour of -1 leaves toolbarColor as it was.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean result = helper.isReachable(this, "material");
        return result;
    }

    /**
     * Class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Brings cache entries in line with storage and player state, off the main thread. It reads
     * activity fields once at the start and stops early once cancelled; onStop cancels it. onPostExecute
     * refreshes the list only when an entry changed.
     */
    final class CacheCleanupTask
        extends AsyncTask<Object, Integer, Boolean>
    {
        public CacheCleanupTask()
        {
            super();
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean needUpdate = false;
            final Playlist playlist = Podcast26247.this.playlist;
            final AudioCacheService audioCacheService = Podcast26247.this.audioCacheService;
            final AudioService audioService = Podcast26247.this.audioService;

            if ( (playlist != null) && (audioCacheService != null) )
            {
                // Storage readability and download permission are read once per pass and apply to
                // every row.
                boolean storageReadable = StorageUtils.isExternalStorageReadable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean playPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // playingItem is the service's current item only when the service plays this
                    // playlist.
                    AudioItem playingItem = playPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int fileCount = playlist.size();

                    for (int n = 0; (n < fileCount) && !isCancelled(); n++)
                    {
                        AudioItem item2 = playlist.getItem(n);

                        if (item2 != null)
                        {
                            String fileUri = item2.uri;
                            boolean playing = item2.isSameAs(playingItem);
                            boolean needUpdate2 = false;

                            if (audioCacheService.contains(fileUri))
                            {
                                CacheItem cacheItem2 = audioCacheService.getItem(fileUri);

                                // An entry marked complete whose file is gone, or any complete
                                // entry while storage is unreadable, is set back to incomplete and
                                // marks the pass as changed.
                                if (cacheItem2.completed)
                                {
                                    boolean exists = storageReadable && hasCachedFile(fileUri);

                                    if (!exists)
                                    {
                                        audioCacheService.setCompleted(fileUri, false);
                                        needUpdate2 = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem2.status;

                                // A QUEUED entry is started again as a plain download when
                                // downloads are allowed and the item is remote and not live.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item2.isRemote() && !item2.type.isLiveStream())
                                    {
                                        audioCacheService.download(item2.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // PLAYING or STREAMING is reset to STOPPED on every row the
                                    // service is not currently on.
                                    if (!playPlaylist || !playing)
                                    {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                        needUpdate2 = true;
                                    }
                                }
                            }

                            // The row the service is on takes its state from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused. This runs even when
                            // the cache has no entry for it and marks the pass as changed.
                            // Example: with three rows and row 1 streaming, only row 1 is set, and
                            // the list is redrawn.
                            if (playPlaylist && playing)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                        needUpdate2 = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                        needUpdate2 = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    needUpdate2 = true;
                                }
                            }

                            if (needUpdate2)
                            {
                                needUpdate = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only missing files are checked.
                    int fileCount = playlist.size();

                    for (int n = 0; (n < fileCount) && !isCancelled(); n++)
                    {
                        AudioItem item3 = playlist.getItem(n);
                        boolean needUpdate2 = false;

                        if (item3 != null)
                        {
                            String fileUri = item3.uri;

                            if (audioCacheService.contains(fileUri))
                            {
                                CacheItem cacheItem3 = audioCacheService.getItem(fileUri);

                                if (cacheItem3.completed)
                                {
                                    boolean exists = storageReadable && hasCachedFile(fileUri);

                                    if (!exists)
                                    {
                                        audioCacheService.setCompleted(fileUri, false);
                                        needUpdate2 = true;
                                    }
                                }
                            }
                        }

                        if (needUpdate2)
                        {
                            needUpdate = true;
                        }
                    }
                }
            }

            return new Boolean(needUpdate);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A cancelled pass leaves the list alone.
            if (!isCancelled())
            {
                boolean needUpdate = result.booleanValue();

                if (needUpdate && recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each call cancels the previous task and starts a new one, kept in cacheCleanupTask, which
     * onStop cancels.
     */
    private void startCacheCleanup()
    {
        if (cacheCleanupTask != null)
        {
            cacheCleanupTask.cancel(true);
        }

        cacheCleanupTask = new CacheCleanupTask();

        if (cacheCleanupTask != null)
        {
            cacheCleanupTask.execute();
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
