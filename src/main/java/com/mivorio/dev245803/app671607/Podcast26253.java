/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, download caching, sharing and
 * ringtone setting for them. The playlist either comes from resource arrays at once or is loaded,
 * expanded and saved by Podcast26253_PlaylistManager, whose results come back as broadcasts. The
 * activity binds AudioService and AudioCacheService in onStart and unbinds them in onStop, and
 * registers four broadcast receivers over the same span. The playlist, audioService and
 * cacheService fields are shared by the menus, the receivers, CacheSyncTask and the track-info
 * dialogs, and each reader checks them for null because the services connect asynchronously. A
 * Playlist is handed to the manager and the episode screen through the static setCurrentPlaylist
 * slot, not through intent extras.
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
 * Passes itself three times to the PodcastListAdapter constructor in setupList, and it is the
 * click handler for the player buttons that onClick switches on by view id.
 */
public class Podcast26253 extends MivorioActivity implements View.OnClickListener,
        PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener {
    /**
     * When set, the item context menu also offers download and download-and-play entries for
     * remote items that have no cached file.
     */
    private static boolean debugCache = false;
    /**
     * Shared by all instances and used only by isParentReachable, which asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * The view inflated for track-info dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * A value of -1 means not yet looked up. onCreate sets it from
     * ActivityIdLookup.getActivityIndex, and the share actions pass it to getActivityTitle for
     * their fallback text.
     */
    int themeColor = -1;
    /**
     * Set only by audioConnectionCallback. It stays null until the bind completes, so every user
     * checks it first; onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnectionCallback, and the list adapter gets it through setCache. A disconnect
     * detaches it from the adapter but leaves this field set.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * audioBindRequested is set before bindService so that a second onStart or a playTrack call
     * does not bind again before the connection callback arrives. onStop unbinds when either flag
     * is set and then clears both.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same pair of bound and requested flags for the cache service: onStart checks both before
     * binding, and onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * pendingGroupId and pendingItemId hold a ringtone request while a permission dialog or the
     * system write-settings screen is open. Group 1 is ringtone, 2 is notification and 3 is alarm,
     * and -1 in either field means nothing is pending.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * groupOneEnabled, groupTwoEnabled and groupThreeEnabled gate context-menu groups 1 to 3 in
     * onContextItemSelected. shareEnabled adds the per-item share entry, and shareMenuEnabled
     * keeps the toolbar share item.
     */
    private boolean groupOneEnabled = false;
    private boolean groupTwoEnabled = false;
    private boolean groupThreeEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * onStart reloads this from PodcastPreferences.getDefaultPlayMode each time the activity
     * becomes visible.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Podcast26253.CacheSyncTask cacheSyncTask;
    /**
     * One Toast is kept and reused by setRepeatMode, so repeated taps replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int unusedFlagsA = -536870913;
    /**
     * True when the resource arrays mark the playlist as expandable. In that case the playlist is
     * loaded through the manager, saved on onStop and reloaded on onRestart, and the flag is kept
     * across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When set, the first point where both the playlist and the audio service exist starts track
     * 0: either setupList or the audio connection callback. Both places clear it after acting.
     */
    private boolean refreshPending;
    /**
     * Set while the activity is retaining state for a configuration change and reset by the next
     * onPause.
     */
    private boolean configRetained;
    /**
     * The trackInfo fields hold the contents of dialog 2. showTrackInfo fills them,
     * onPrepareDialog renders them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description. It is saved only while the dialog is showing
     * and re-applied by a posted scrollTo once the dialog has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched for progress dialog 3. It is saved under
     * "GettingTrackInfo", and a restored value makes onCreate load the playlist with a maximum age
     * of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling progress dialog 3 and onDestroy both cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    ItemInfoTask infoTask;
    /**
     * The uri of the last live stream whose info lookup gave nothing. Written from handler
     * runnables and compared in isNewInfoHtml. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastInfoHtml;
    private int unusedFlagsB = -536870913;
    /**
     * The list's playlist. It can be replaced by the service's matching instance on connect, or by
     * the manager's loaded or expanded playlist, and the adapter is always re-pointed after a
     * replacement.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects, so no snapshot outlives the service that
     * produced it.
     */
    private AdapterDataHolder pendingSnapshot;
    /**
     * seekBar and trackTitleView are dropped in onStop. setStatusText and setTimeText look their
     * views up again the next time the reference is null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * The last text given to setStatusText. It is saved under "StatusText" and shown again by
     * onCreate after recreation.
     */
    private String statusText;
    private int toolbarSwatch;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the looper of the thread that
     * built the activity. Info-task results and dialog changes are funnelled through it.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null while the menu is not built or the refresh action is not
     * needed. showRefreshProgress replaces its view with a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshActionNeeded decides whether onCreateOptionsMenu keeps the refresh item.
     * refreshProgressPending remembers a spinner that was requested before the menu existed.
     */
    private boolean refreshActionNeeded;
    private boolean refreshProgressPending;

    private Playlist.ShuffleMode getShuffleMode() {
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
     * Stores the first fully visible row as "listIndex", along with the playlist's playback state
     * name and current index, in the activity's private preferences. setupList scrolls back to the
     * stored row. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // RecyclerView reports NO_POSITION (-1) when no row is fully visible, for example with
            // an empty list or a row taller than the screen. Storing 0 keeps the later
            // scrollToPosition call on a valid index.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Turns a RingtoneManager type into the localized name used inside toast messages. Any other
     * value throws IllegalArgumentException, so callers may pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * The second step of a ringtone request, after write-settings access. With
     * WRITE_EXTERNAL_STORAGE granted it saves at once and clears the pending pair. Otherwise it
     * requests the permission with the group as the request code, so onRequestPermissionsResult
     * can map 1, 2 or 3 back to a ringtone type. A rationale dialog comes first when the system
     * says one should be shown.
     */
    private void startStorageAction(int group, int itemId) {
        pendingGroupId = group;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast26253.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button drop the
                                        // pending request, as dismissing the dialog does below.
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Group numbers outside 1 to 3 save nothing, but the pending pair is still cleared
            // below.
            switch (group) {
                case 1:
                    saveAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Runs a chain of checks, each failure showing its own long toast: external storage mounted, a
     * playlist present, a valid index, an item that is not a live stream, and for TYPE_RINGTONE a
     * device whose phone type is not PHONE_TYPE_NONE. When all checks pass, SetRingtoneService
     * gets the item, the playlist's asset folder and the type, and reports back through the
     * RINGTONE_SET or ERROR broadcast.
     */
    private void saveAsRingtone(int itemId, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyService = (TelephonyManager)
                                getSystemService(Context.TELEPHONY_SERVICE);
                        // isGSM is false only when a TelephonyManager exists and reports
                        // PHONE_TYPE_NONE. Only that case is refused, and only for ringtones;
                        // notification and alarm sounds are still allowed on such devices.
                        boolean isGSM = !(telephonyService != null &&
                                telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (!isGSM && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts an asynchronous expansion. An empty MANUAL playlist with the fixed id goes into the
     * manager's static slot, and the EXPAND intent carries the four resource array ids plus the
     * file name, with SAVE_AFTER_EXPANDING asking for the result to be written to that file.
     * PlaylistManagerReceiver takes the PLAYLIST_EXPANDED or ERROR reply and hides the spinner
     * shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast26253_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Podcast26253/podcast_playlist_671607_245803_26253";
        builder.fillMode = Playlist.FillMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev245803.app671607.Podcast26253_Episode";
        // The playlist travels through the static slot, so it has to be set before startService.
        // Otherwise the manager could pick up whatever playlist was left there before.
        Podcast26253_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast26253_track_files);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast26253_track_titles);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast26253_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast26253_track_types);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26253_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call; later calls only swap in the current playlist and,
     * when bound, the cache. It then scrolls to the row that savePlaybackState stored. With
     * refreshPending set and the service bound, it starts track 0 if the service is stopped, or
     * paused on another playlist.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PodcastListAdapter adapter = new PodcastListAdapter(this, this, this, playlist, cacheService,
                        R.layout.podcast_list_row_podcast26253);
                recyclerView.setAdapter(adapter);
            } else {
                PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // A null cache is never set here. onStop and the cache disconnect callback
                    // detach it explicitly instead.
                    if (cacheService != null) {
                        adapter.setCache(cacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // The flag stays set when the playlist or the service is still missing, so the audio
            // connection callback can start track 0 later.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Points the playlist at index, takes the track from the adapter and, when the service is
     * bound, hands it the playlist and sends its play action with TRACK_INDEX. When the cache
     * service returns a non-negative getPercent value for the track's uri, that value is sent as
     * SEEK_TO, so playback resumes where the cache says it stopped. The same intent is then used
     * to bind if needed; startService keeps the service running past a later unbind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, and this method is reached only from the context menu
        // and setupList, both after that.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int startPos = cacheService.getPercent(track.uri);
                if (startPos >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", startPos);
                }
            }
            startService(intent);
            // Clearing the cached title view makes the next setStatusText look it up again.
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnectionCallback, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static slot and asks it to write
     * Podcast26253_playlist.json. The resulting PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.action.SAVE", null,
                this, Podcast26253_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26253_playlist.json");
        Podcast26253_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the audio service is bound and playing a playlist that matches this one. It
     * gates every AudioServiceReceiver broadcast and chooses between service actions and local
     * cursor moves for prev and next.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Binds without starting, with the START action and player type 2, so only playTrack or
     * another start call keeps the service alive beyond the binding. The requested flag blocks
     * repeated binds until onStop clears it.
     */
    private void bindAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnectionCallback, BIND_AUTO_CREATE);
        }
    }

    /**
     * Builds "title (artist, album, date) uri", adding the parentheses only when at least one
     * extra is present. With title "Ep 5", no artist, album "Show" and a pubDate, the text is "Ep
     * 5 (Show, <short date>) <uri>". With no title, the text is just the uri, or empty when there
     * is no uri. The result is wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasDate) {
                            // The date is parsed by DateParser and formatted for the device locale
                            // as an abbreviated date with no time.
                            Date d = DateParser.parse(date);
                            String formattedDate = DateUtils.formatDateTime(this,
                                    d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            trackInfo += ", " + formattedDate;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            String formattedDate = DateUtils.formatDateTime(this,
                                    d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            trackInfo += ", " + formattedDate;
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        String formattedDate = DateUtils.formatDateTime(this,
                                d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        trackInfo += formattedDate;
                    }
                    trackInfo += ")";
                    title = trackInfo;
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The uri follows the title after a single space, so shared text always carries
                // the episode link when a title exists.
                nowPlaying = title + audioItem.uri;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Receives the service from the binder's serviceReference. When the service has no playlist or
     * an empty one, it gets this playlist. When it already holds a matching playlist, the activity
     * adopts the service's instance and re-points the adapter, so the list shows the service's
     * live index and state. A cache sync and a pending auto-play follow, and the menu is rebuilt
     * so goto_current_track visibility is recomputed.
     */
    private ServiceConnection audioConnectionCallback = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.matches(currentPlaylist)) {
                    // From here on the activity and the service share one Playlist object, so
                    // cursor changes made by either side are visible to the other.
                    playlist = currentPlaylist;

                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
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

        // Only the flag is cleared. The audioService reference stays until onDestroy, and every
        // use still checks it for null.
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * True for a non-null uri that differs from the last live stream whose lookup returned
     * nothing. For example, after a lookup of stream X comes back empty, lastInfoHtml is X; asking
     * for X's info again skips the network task and opens the dialog at once without the server
     * section.
     */
    private boolean isNewInfoHtml(String html) {
        return html != null && !html.equals(lastInfoHtml);
    }

    /**
     * Called by the info task callbacks. The dialog work is posted to handler so it runs on that
     * looper. infoTask and pendingItem are cleared first, so a state save made after this point
     * does not record a fetch as still running. The posted step closes progress dialog 3, fills
     * the dialog fields and opens dialog 2.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    Podcast26253.this.removeDialog(3);

                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance,
                    // or null, counts as no server info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A server song title is placed below the item title with one blank line
                        // between them.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero serverStatus reads as online. The listener counts and bitrate
                        // each take a line of their own, joined with the system line separator.
                        trackInfoShoutcast = (info.serverStatus != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so onPrepareDialog hides those
                    // three sections. Only title, server info and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast26253.this.showDialog(2);
                    // Remembering the uri of an empty result lets isNewInfoHtml skip the lookup
                    // next time for the same stream.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        lastInfoHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * removeDialog discards the dialog instead of hiding it, so the next showDialog(2) builds it
     * again through onCreateDialog.
     */
    void closeTrackInfoDialog() {
        removeDialog(2);
    }

    /** A new track info dialog opens at its top. */
    void logTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** The track info dialogs need no server address in this build. */
    void registerServerAddressReceiver() {
    }

    /**
     * Asks the manager to read Podcast26253_playlist.json, passing maxAge as the MAX_AGE_MILLISECS
     * extra. Callers pass 86400000 (24 hours) or 0. The reply is PLAYLIST_LOADED, which installs
     * the playlist, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.action.LOAD", null,
                this, Podcast26253_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26253_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the mode to the service and to the playlist when each exists, and stores its enum
     * name under REPEAT_MODE in the preferences file named after SoundBoardActivity. A non-empty
     * message is shown through the shared toast, and menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app671607.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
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
     * Both buttons get the same click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog, which call neither button.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        Dialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so the answer is true.
     * From M on, it is Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * The first step of a ringtone request when settings cannot be written. It stores the pending
     * pair and, on the positive button, opens the system write-settings screen for this package
     * with request code 50. onActivityResult then continues with startStorageAction if access was
     * given, and the negative button or cancelling drops the request.
     */
    private void startWriteSettingsAction(int pendingGroup, int pendingId) {
        pendingGroupId = pendingGroup;
        pendingItemId = pendingId;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app671607"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Swaps the refresh item's view for an indeterminate progress layout. With no menu yet, it
     * records the request in refreshProgressPending, which onCreateOptionsMenu honours and
     * onSaveInstanceState keeps.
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
     * Restores the plain refresh icon and drops any recorded request, so a menu built later does
     * not show a stale spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    /**
     * Brings the cache entries of the playlist in line with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Three passes per playlist item. A "downloaded" mark is cleared when writing is
         * disallowed or the file is gone. Queued remote, non-live items are restarted when
         * downloading is allowed. Cache states are brought in line with the service's current
         * item. The loop checks isCancelled so onStop's cancel(true) stops it between items. The
         * activity's playlist and services are read once, so the pass works on one set of them.
         */
        @Override
        protected Boolean doInBackground(Void[] params) {
            CacheItem cacheItem;
            boolean changedCache = false;
            final Playlist playlist = Podcast26253.this.playlist;
            final AudioCacheService cacheService = Podcast26253.this.cacheService;
            final AudioService audioService = Podcast26253.this.audioService;
            if (playlist != null && cacheService != null) {
                // Both flags come from the same storage check, so queued downloads are restarted
                // only when their files can also be written.
                boolean writeFilesAllowed = StorageUtils.isStorageAvailable();
                boolean downloadFilesAllowed = StorageUtils.isStorageAvailable();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(), and none is treated as the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.contains(url)) {
                                cacheItem = cacheService.getItem(url);
                                // Clears the downloaded mark when the cached file cannot be used:
                                // storage is unavailable or the file is missing from the cache
                                // path.
                                if (cacheItem.downloaded && !(writeFilesAllowed &&
                                        isCachedFileOnDisk(url))) {
                                    cacheService.setCompleted(url, false);
                                    changedCache = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Download restart and the stop reset are alternatives. A QUEUED
                                // item with downloading disallowed reaches the second test, which
                                // it fails, so it stays queued.
                                if (downloadFilesAllowed &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changedCache = true;
                                }
                            }
                            // This step runs whether or not the cache already has an entry for the
                            // url. It copies the service's playing, streaming or paused state onto
                            // the current item.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changedCache = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changedCache = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service no row can be current, so only the downloaded
                    // marks are checked.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url)) {
                                cacheItem = cacheService.getItem(url);
                                if (cacheItem.downloaded &&
                                        !(writeFilesAllowed && isCachedFileOnDisk(url))) {
                                    cacheService.setCompleted(url, false);
                                    changedCache = true;
                                }
                            }
                        }
                    }
                }
            }
            return changedCache;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // onPostExecute runs on the UI thread. The list is redrawn only when the pass changed
            // something and was not cancelled by a newer sync or by onStop.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the cache service and asks it to load Podcast26253_cache.dat; the LOADED broadcast
     * for that name triggers another sync in AudioCacheServiceReceiver. If the audio service
     * already plays this playlist, caching is switched on for it. The adapter then gets the cache,
     * and a sync starts at once.
     */
    private ServiceConnection cacheConnectionCallback = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.requestFile("Podcast26253_cache.dat");
            if (audioService != null && playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (playlist.matches(currentPlaylist)) {
                    audioService.setCacheEnabled(true);
                }
            }

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheSync();
        }

        // The adapter drops the cache so rows stop reading from a service that is gone. The
        // cacheService field itself stays set.
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingSnapshot = null;

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * The menu is built per row, with the row index as the item id and the group id naming the
     * action: 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause,
     * 17 stop, 18 rewind, 19 delete, 4 share. Only the header and share are added when the cache
     * service is not bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            final AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean mayDownload = false;
                boolean streaming;
                // The first branch covers remote items with no cached file; local files and cached
                // items take the else branch.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasFile(item.uri)) {
                    if (Podcast26253.debugCache) {
                        String url = item.uri;
                        CacheItem.CacheState state;
                        if (cacheService != null) {
                            state = cacheService.getStatus(url);
                            // In this debug block, download is offered in any state other than
                            // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and download-and-play is
                            // also hidden while STREAMING.
                            streaming = (state != CacheItem.CacheState.QUEUED &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING);
                        } else {
                            streaming = false;
                        }
                        if (streaming) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, itemId, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemId, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    String url = item.uri;
                    if (cacheService != null) {
                        // Cancel is offered only while the item is DOWNLOADING.
                        streaming = (cacheService.getStatus(url) ==
                                CacheItem.CacheState.DOWNLOADING);
                    } else {
                        streaming = false;
                    }
                    if (streaming) {
                        menu.add(13, itemId, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    url = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(url);
                        // Stream is offered in any state other than STREAMING, DOWNLOADING,
                        // DOWNLOADED or PLAYING.
                        streaming = (state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING);
                    } else {
                        streaming = false;
                    }
                    if (streaming) {
                        menu.add(14, itemId, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // mayDownload ends up true only when the service plays this playlist and the
                    // row is its current item; the later entries depend on that.
                    if (audioService != null && playlist.matches(audioService.getPlaylist())) {
                        mayDownload = playlist.isCurrent(itemId);
                    }
                    // For the current item, pause needs playing, stop needs playing or paused, and
                    // rewind needs a position above 0. With the item neither playing nor paused,
                    // or not current, rewind appears when the cache's stored value for it is above
                    // 0.
                    if (mayDownload) {
                        if (audioService.isPlaying()) {
                            menu.add(16, itemId, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            menu.add(17, itemId, 0,
                                    R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getCurrentPosition() > 0) {
                                menu.add(18, itemId, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else if (cacheService.getPercent(item.uri) > 0) {
                            menu.add(18, itemId, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPercent(item.uri) > 0) {
                        menu.add(18, itemId, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or cached items the play state is read from playlist.playbackState
                    // instead of from the service, because playback of these items does not go
                    // through the streaming checks above.
                    if (audioService != null && playlist.matches(audioService.getPlaylist())) {
                        mayDownload = playlist.isCurrent(itemId);
                    }
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is hidden only for the current item while it is Playing. For example, a
                    // paused current item still offers Play, Stop and, with a position above 0,
                    // Rewind.
                    if (!mayDownload || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, itemId, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (mayDownload) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, itemId, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPercent(item.uri) > 0) {
                        menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null) {
                        String url = item.uri;
                        // Delete is offered only when the cache service holds a file for the item.
                        if (cacheService.hasFile(url)) {
                            menu.add(19, itemId, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Opens the episode screen at the tapped row, with CLEAR_TOP so an existing episode screen
     * above this one is reused. The playlist goes through the manager's static slot, and the
     * launch is wrapped in an ActivityLauncher passed to AdManager.showInterstitial. Negative
     * positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast26253_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast26253_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * -1 means no colour was found, and the earlier swatch is kept in that case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarSwatch = color;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Each tick toggles the elapsed-time view. Since blinkVisible starts false, the first tick
     * hides the view and the second shows it again. Nothing happens while the view has not been
     * looked up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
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

    // Updates the seek bar once a second while playback is running.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The update reschedules itself on the seek bar every 1000 ms only while the service
            // reports playing, so it stops after a pause or stop until something posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved on every pause, so setupList can restore it even if the process
     * ends while the activity is in the background.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * The flag is raised here and reset by the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returning from the background refreshes an expandable playlist from the manager's last
     * status: EXPANDED starts a fresh expansion, and SAVED loads the file if it is at most 24
     * hours (86400000 ms) old. Any other status leaves the playlist as it is.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetInterstitial();
            PlaylistStatus pStatus = Podcast26253_PlaylistManager.readStatus(this);
            if (pStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * The counterpart of onStop. It binds both services, each guarded by its bound and requested
     * flags, and registers the cache, audio, ringtone and playlist-manager receivers once each,
     * their null fields marking them as unregistered. Broadcasts sent while stopped are missed;
     * the cache sync run after binding brings row states back in line with the services.
     */
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();

        // Binding is enough to create the cache service, and the requested flag prevents a
        // duplicate bind before cacheConnectionCallback runs.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START",
                            null, this, AudioCacheService.class),
                    cacheConnectionCallback, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in a fixed order. An expandable playlist is saved unless the manager is
     * already saving or expanding, the running sync is cancelled, and the audio service is
     * unbound. The adapter drops the cache before the cache service is unbound, so rows do not
     * read from a released service. All four receivers are unregistered, cached views are dropped
     * and the spinner is hidden.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast26253_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is called even when only the bind request was made, since the connection
        // is registered from the bindService call on.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnectionCallback);
            audioBound = false;
            audioBindRequested = false;
        }

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnectionCallback);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels an outstanding info fetch so its callback does not post a dialog to a destroyed
     * activity, and drops the service reference.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Player buttons. Play hands the playlist to the service and plays its current index, or 0
     * with no playlist, while pause and stop send the service's own actions. Prev and next go to
     * the service only while it plays this playlist; otherwise they move the playlist's own cursor
     * and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String shuffleText = "";
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // For example, a playlist at ONE_TRACK moves to ALL_TRACKS and shows
                // repeating_all_songs. With no playlist the cycle starts from OFF, and
                // setRepeatMode then updates only the service and the stored preference.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String repeatText = "";
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        repeatText = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatText = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        repeatText = getString(R.string.repeat_is_off);
                        break;
                }
                setRepeatMode(repeatMode, repeatText);
            }
        }
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and the playlist has
     * a current index, the same test onOptionsItemSelected applies before opening the episode.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackMenuItem.setVisible(isCurrent && currentTrackIndex != -1);
            } else {
                gotoCurrentTrackMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Share is pinned to the toolbar with its icon or removed. Refresh is kept and captured in
     * refreshMenuItem only when refreshActionNeeded is set, and a spinner requested before the
     * menu existed is applied now. The three-argument super variant finishes the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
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
     * Reachability is decided by the shared ActivityHelper for the "material" parent.
     */
    protected boolean isParentReachable() {
        boolean parentReachable = parentChecker.isReachable(this, "material");
        return parentReachable;
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns true for the actions handled here. Other ids, and repeat items chosen while there is
     * no playlist, go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before the refresh, so the rebuilt list can scroll
                // back to the same row.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                handled = true;
                break;
            }
            case R.id.share: {
                String shareTitle = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, followed by the current item's uri. Without a service that has
                // now-playing data, it uses the playlist's current item through nowPlayingText,
                // and with neither, the activity title.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, track);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += item2.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        shareTitle = nowPlayingText(item2);
                    }
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, ActivityIdLookup.getActivityTitle(this, themeColor));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (isCurrent && currentTrackIndex != -1) {
                        Intent intent = new Intent(this, Podcast26253_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast26253_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Every key written here is read back in onCreate. The dialog's scroll offset is taken from
     * the live view only while the dialog shows, and the last failed live-stream uri is kept under
     * "LastBad7Html" so the skip in isNewInfoHtml survives recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * All saved state is read in onCreate instead, because the playlist load decision there
     * depends on it.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds dialogs 2 and 3; other ids go to the superclass. Dialog 2 shows the track info in the
     * view kept in trackInfoView, and closing it either way clears showingTrackInfo so it is not
     * restored later. Dialog 3 is the indeterminate progress shown while a fetch runs.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and discards the dialog. The next
                // showDialog(3) then rebuilds it, and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before every showDialog. For id 2 it renders the stored fields into trackInfoView, and
     * for id 3 it starts the info fetch for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoHeading = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoHeading != null) {
                    // An empty or null title falls back to the track_has_no_title string, while
                    // the other sections are hidden instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        infoHeading.setText(trackInfoTitle);
                    } else {
                        infoHeading.setText(getString(R.string.track_has_no_title));
                    }
                }

                TextView infoSubheading;
                View artistHeaderText = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeaderLine = trackInfoView.findViewById(R.id.artist_line);
                infoSubheading = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider line and text together, or sets all
                // three to GONE when its field is null or empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderText != null) {
                        artistHeaderText.setVisibility(View.VISIBLE);
                    }
                    if (artistHeaderLine != null) {
                        artistHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (infoSubheading != null) {
                        infoSubheading.setText(trackInfoArtist);
                        infoSubheading.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderText != null) {
                        artistHeaderText.setVisibility(View.GONE);
                    }
                    if (artistHeaderLine != null) {
                        artistHeaderLine.setVisibility(View.GONE);
                    }
                    if (infoSubheading != null) {
                        infoSubheading.setVisibility(View.GONE);
                    }
                }

                View albumHeaderText = trackInfoView.findViewById(R.id.album_heading);
                View albumHeaderLine = trackInfoView.findViewById(R.id.album_line);
                infoSubheading = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderText != null) {
                        albumHeaderText.setVisibility(View.VISIBLE);
                    }
                    if (albumHeaderLine != null) {
                        albumHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (infoSubheading != null) {
                        infoSubheading.setText(trackInfoAlbum);
                        infoSubheading.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeaderText != null) {
                        albumHeaderText.setVisibility(View.GONE);
                    }
                    if (albumHeaderLine != null) {
                        albumHeaderLine.setVisibility(View.GONE);
                    }
                    if (infoSubheading != null) {
                        infoSubheading.setVisibility(View.GONE);
                    }
                }

                View yearHeaderText = trackInfoView.findViewById(R.id.year_heading);
                View yearHeaderLine = trackInfoView.findViewById(R.id.year_line);
                infoSubheading = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderText != null) {
                        yearHeaderText.setVisibility(View.VISIBLE);
                    }
                    if (yearHeaderLine != null) {
                        yearHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (infoSubheading != null) {
                        infoSubheading.setText(trackInfoYear);
                        infoSubheading.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeaderText != null) {
                        yearHeaderText.setVisibility(View.GONE);
                    }
                    if (yearHeaderLine != null) {
                        yearHeaderLine.setVisibility(View.GONE);
                    }
                    if (infoSubheading != null) {
                        infoSubheading.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeaderText = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeaderLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoSubheading = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeaderText != null) {
                        shoutcastHeaderText.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeaderLine != null) {
                        shoutcastHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (infoSubheading != null) {
                        infoSubheading.setText(trackInfoShoutcast);
                        infoSubheading.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeaderText != null) {
                        shoutcastHeaderText.setVisibility(View.GONE);
                    }
                    if (shoutcastHeaderLine != null) {
                        shoutcastHeaderLine.setVisibility(View.GONE);
                    }
                    if (infoSubheading != null) {
                        infoSubheading.setVisibility(View.GONE);
                    }
                }

                View descHeaderText = trackInfoView.findViewById(R.id.description_heading);
                View descHeaderLine = trackInfoView.findViewById(R.id.description_line);
                infoSubheading = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeaderText != null) {
                        descHeaderText.setVisibility(View.VISIBLE);
                    }
                    if (descHeaderLine != null) {
                        descHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (infoSubheading != null) {
                        infoSubheading.setText(trackInfoDescription);
                        infoSubheading.setVisibility(View.VISIBLE);

                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the dialog has measured the
                            // text. Scrolling at once could be clamped to the height before
                            // layout.
                            scroller.post(new Runnable() {
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeaderText != null) {
                        descHeaderText.setVisibility(View.GONE);
                    }
                    if (descHeaderLine != null) {
                        descHeaderLine.setVisibility(View.GONE);
                    }
                    if (infoSubheading != null) {
                        infoSubheading.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use RemoteTrackInfoTask unless isNewInfoHtml says the same uri just
            // failed, in which case empty info is shown at once. Other items use AssetInfoTask on
            // a file descriptor for asset items, or StreamTrackInfoTask on the uri. Each task
            // reports through showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewInfoHtml(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new ItemInfoTaskCallback() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    ItemInfoTaskCallback callback = new ItemInfoTaskCallback() {
                        @Override
                        public void onInfoLoaded(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String assetDir = playlist.assetFolder;
                            if (assetDir != null && !"".equals(assetDir)) {
                                // The asset folder is prefixed when set. For example, folder
                                // "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                uri = assetDir + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        String trackTitle = item.title;
                                        String noInfo = "";
                                        trackInfoTitle = trackTitle;

                                        trackInfoShoutcast = noInfo;
                                        trackInfoArtist = noInfo;
                                        trackInfoAlbum = noInfo;
                                        trackInfoYear = noInfo;
                                        trackInfoDescription = noInfo;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        removeDialog(3);
                                        Podcast26253.this.showDialog(2);
                                        lastInfoHtml = noInfo;
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing to fetch, for example when dialog 3 comes back after recreation
                // without a saved item, the progress dialog is removed in a posted step, after the
                // current showDialog call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the write-settings screen opened by startWriteSettingsAction. If access
     * is now given and a request is pending, the flow moves on to the storage permission step;
     * otherwise the request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingGroupId != -1 && pendingItemId != -1) {
                        startStorageAction(pendingGroupId, pendingItemId);
                    }
                } else {
                    pendingGroupId = -1;
                    pendingItemId = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu group from startStorageAction, so 1, 2 and 3 map to ringtone,
     * notification and alarm. A grant saves the pending item. The pending pair is cleared for
     * every code, granted or not, and unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * The menu item's id is the playlist index, and its group picks the action; an id of -1 and
     * unknown groups go to the superclass. Groups 1 to 3 start the ringtone flow, through
     * write-settings access first when needed. Download, delete and cancel requests go to the
     * bound cache service, or as intents to AudioCacheService when it is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId != -1) {
            handled = true;
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    if (groupOneEnabled) {
                        if (canWriteSettings()) {
                            startStorageAction(group, itemId);
                        } else {
                            startWriteSettingsAction(group, itemId);
                        }
                    }
                    break;
                case 2:
                    if (groupTwoEnabled) {
                        if (canWriteSettings()) {
                            startStorageAction(group, itemId);
                        } else {
                            startWriteSettingsAction(group, itemId);
                        }
                    }
                    break;
                case 3:
                    if (groupThreeEnabled) {
                        if (canWriteSettings()) {
                            startStorageAction(group, itemId);
                        } else {
                            startWriteSettingsAction(group, itemId);
                        }
                    }
                    break;
                case 4: {
                    Intent sendIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            // shareText comes from nowPlayingText, with the activity title as the
                            // fallback text.
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = nowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActivityIdLookup.getActivityTitle(this, themeColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            if (item1.type.isLiveStream()) {
                                // Both branches store the item and open progress dialog 3, whose
                                // onPrepareDialog chooses the fetch task.
                                pendingItem = item1;
                                showDialog(3);
                            } else {
                                pendingItem = item1;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Download and play sets the third argument to true. The unbound
                                // path sends the same request with AUTOPLAY true, and
                                // AudioCacheServiceReceiver starts playback when a DOWNLOADED or
                                // ALREADY_IN_CACHE broadcast for a playlist uri carries AUTOPLAY
                                // true.
                                cacheService.download(item2.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(itemId);
                        if (item3 != null && item3.isRemote() && !item3.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item3.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", item3.uri);
                                intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem2 = playlist.getItem(itemId);
                            if (audioItem2 != null) {
                                cacheService.cancelDownload(audioItem2.uri);
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(itemId);
                    break;
                }
                case 15: {
                    playTrack(itemId);
                    break;
                }
                // Pause and stop act only when the row is the current item of the service's
                // playlist. Menu entries for other rows do nothing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean playing = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            playing = playlist.isCurrent(itemId);
                        }
                        if (playing) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playing = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            playing = playlist.isCurrent(itemId);
                        }
                        if (playing) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    break;
                }
                // Rewinding the current item seeks the service to 0 and zeroes the cache's stored
                // value. Any other row only has its stored value zeroed, so the next playTrack
                // sends SEEK_TO 0 for it. The list is redrawn when either happens.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changedPosition = false;
                        boolean playing = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            playing = playlist.isCurrent(itemId);
                        }
                        if (playing) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getUri(itemId);
                                cacheService.setPercent(url, 0);
                            }
                            changedPosition = true;
                        } else if (cacheService != null) {
                            String url = playlist.getUri(itemId);
                            cacheService.setPercent(url, 0);
                            changedPosition = true;
                        }
                        if (changedPosition) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem3 = playlist.getItem(itemId);
                        if (audioItem3 != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem3.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", audioItem3.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the list views, restores the saved dialog and refresh state, and picks the playlist
     * source. If the manager is idle, an expandable playlist is loaded asynchronously and other
     * playlists are built from the resource arrays and shown at once. If the manager is busy
     * loading or expanding, the result arrives later as a broadcast, with the spinner shown for an
     * expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast26253_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The index is looked up only once per instance, so the share fallback always uses the
        // same theme index.
        if (themeColor == -1) {
            themeColor = ActivityIdLookup.getActivityIndex(this);
        }

        boolean useGettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                useGettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        if (!Podcast26253_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast26253_track_types, R.array.Podcast26253_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                long maxAge = 86400000L;
                // When track-info dialog state is being restored, the load asks for maximum age 0
                // instead of the 24-hour limit.
                if (showingTrackInfo || useGettingInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Podcast26253/podcast_playlist_671607_245803_26253";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Podcast26253_track_files, R.array.Podcast26253_track_titles,
                        R.array.Podcast26253_track_descriptions, R.array.Podcast26253_track_types);

                resourceBuilder.fillMode = Playlist.FillMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev245803.app671607.Podcast26253_Episode";
                playlist = resourceBuilder.build();
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flags are computed here. After recreation, the
                // saved values restored above are kept.
                playlistExpandable = refreshActionNeeded = Playlist.isExpandable(this,
                        R.array.Podcast26253_track_types, R.array.Podcast26253_track_files);
            }
            if (Podcast26253_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // While this activity is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The default display's rotation, read at the end of onCreate. It stays -1 if no display was
     * found.
     */
    private int displayRotation = -1;

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view, looking the
     * view up again whenever the cached reference was cleared.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * False without a cache service or with a null or empty url. Otherwise it checks whether the
     * file at the cache service's path for the url exists.
     */
    private boolean isCachedFileOnDisk(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the current track where the service has one.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                // When the service already holds this very instance, no index mapping is needed
                // and only the playback state is copied. A different instance that does not match
                // leaves the service untouched.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while the item at that index is still its
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first as an item and then by uri. For example, index -1 with the current uri
                    // at position 2 of the new list gives 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid, such as -1 when nothing was found, leaves the
                    // new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Each call cancels the previous task and starts a new one in the field, which onStop cancels.
     * AsyncTask.execute runs tasks one at a time on a shared background thread.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Keeps the list in step with the cache service. STATUS_CHANGE redraws the list, DELETED shows
     * a toast for uris in this playlist, and ERROR shows the message text. DOWNLOADED and
     * ALREADY_IN_CACHE with AUTOPLAY start the item through the audio service. LOADED for this
     * activity's cache file starts a sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean refreshBoundList = false;
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int n = -1;
                    if (playlist != null) {
                        n = playlist.indexOfUri(uri);
                    }
                    // A uri that is not in this playlist, shown as -1, is ignored even when
                    // AUTOPLAY is set, because the track index sent to the service must refer to
                    // this playlist.
                    if (n != -1) {
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                            }
                            Intent playIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null,
                                    Podcast26253.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", n);
                            playIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            // Binding after the play request lets the activity follow the
                            // playback. bindAudioService does nothing if a bind is already in
                            // place or requested.
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast26253.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
                if (name != null) {
                    if (name.equals("Podcast26253_cache.dat")) {
                        startCacheSync();
                        refreshBoundList = true;
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast26253.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            // The redraw follows at once after a LOADED broadcast. The sync it started redraws
            // again from onPostExecute if it changes any row.
            if (refreshBoundList) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED both install the manager's
     * playlist with repeat OFF and the shuffle mode from getShuffleMode, sync it into the service
     * and rebuild the list. LOADED also saves it, and EXPANDED hides the spinner. NOT_LOADED leads
     * to an expansion, and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent is computed against the old playlist before it is replaced. It is true
                // when the service has no playlist or plays the old one, and then the service is
                // switched to the new instance below.
                boolean isCurrent = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Podcast26253_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupList();
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Podcast26253_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupList();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status string
                    // that names no constant of the enum.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Acts only while the service plays this playlist. STATE_CHANGED redraws the list so rows show
     * the new state, POSITION_CHANGED moves the seek bar and elapsed time when the seek bar is
     * present, and ERROR puts the message into the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    // The time view is looked up again if onStop or startup left the reference
                    // empty.
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(seekPos));
                    }
                }
            } else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
}
