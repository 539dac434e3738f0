/*
 * Shows a podcast episode list in a RecyclerView and controls playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads, cache state and saved positions
 * for each episode URI. onStart binds both services and registers four broadcast receivers, and
 * onStop unbinds both and unregisters all four, so service calls and broadcasts only reach this
 * screen between those two callbacks. The playlist is built from resource arrays or, when it is
 * expandable, loaded, expanded and saved by a separate playlist manager service that reports back
 * by broadcast. Each time a service connects or the cache file finishes loading, CacheSyncTask
 * reconciles every episode's cache state with the files on storage and with the player's state.
 * Context-menu actions, the options menu and a track-info dialog drive the remaining work.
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

/**
 * The activity is its own click and context-menu listener; updateList passes this activity three
 * times to the PodcastListAdapter constructor, and the adapter reports row clicks and context
 * menus back through onItemClick and onCreateItemContextMenu.
 */
public class Podcast26252
	extends MivorioActivity
	implements
		View.OnClickListener,
		PodcastListAdapter.ItemClickListener,
		PodcastListAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this screen shares one helper; in this class it is read only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper appHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Static gate for the download entries in the episode context menu; while it is false,
	 * onCreateItemContextMenu adds neither the download nor the download-and-play entry.
	 */
	private static boolean downloadsEnabled = false;

	/**
	 * Set from the binder in audioServiceConnection and cleared in onDestroy; many paths test it
	 * for null before use.
	 */
	private AudioService audioService;
	/**
	 * True once onServiceConnected has run; together with serviceStarted it keeps
	 * startAudioService and playTrack from binding a second time.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested, before the connection arrives, so a second start request
	 * in that gap does not bind again; onStop unbinds when either flag is set and then clears
	 * both.
	 */
	private boolean serviceStarted = false;
	private AudioCacheService audioCacheService;
	/**
	 * Set on connection; cacheServiceBinding is set when the bind is requested, and onStop unbinds
	 * if either is true.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	/**
	 * Each receiver field is null while unregistered; onStart registers only null receivers and
	 * onStop unregisters and nulls them, so each is registered at most once per start/stop cycle.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * -1 means the screen's index has not been looked up yet; onCreate fills it and the share
	 * actions use it to name the screen when there is no episode text.
	 */
	int themeIndex = -1;

	/**
	 * The trackInfo fields hold what dialog 2 shows; showTrackInfo writes them, onPrepareDialog
	 * reads them, and onSaveInstanceState and onCreate carry them across a recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The episode whose info is being fetched; onPrepareDialog for dialog 3 reads it to start the
	 * fetch, and a non-null value saved in the instance state makes onCreate load the playlist
	 * with no age limit.
	 */
	AudioItem pendingItem;
	/**
	 * The fetch running for pendingItem; cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	ItemInfoTask pendingTask;
	/**
	 * URI of the last episode whose info fetch gave no info. Volatile because it is written inside
	 * a Runnable posted to the handler and read from other methods.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager instead of straight from resource
	 * arrays; it decides whether onStop saves and onRestart reloads through the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or updateList call starts track 0 and then clears the
	 * flag; onCreate sets it false.
	 */
	private boolean autoPlayPending;
	private boolean retainedForConfigChange;

	/**
	 * At most one CacheSyncTask is kept here; every restart cancels the previous task before
	 * creating a new one, and onStop cancels it and clears the field.
	 */
	private CacheSyncTask loadTask;

	/**
	 * The inflated track-info layout, kept so onPrepareDialog and onSaveInstanceState can reach
	 * its child views.
	 */
	private View trackInfoView;

	boolean showingTrackInfo;

	private AdapterDataHolder pendingCacheItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * When true the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Records that refresh progress was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can show it once the item is found.
	 */
	private boolean progressPending;
	private MenuItem refreshItem;
	private int toolbarColor;
	private String statusText;

	/**
	 * -1 in both fields means no permission request is pending; otherwise they hold the sound type
	 * (1 ringtone, 2 notification, 3 alarm) and the playlist position across the asynchronous
	 * permission prompts.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private PlayerMode playerType = PlayerMode.STREAM;
	
	private Toast toast = null;
	private int pendingSeekPosition = -536870913;
	private int savedSeekPosition = -536870913;

	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	private boolean blinkOn = false;
	
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * that thread's looper; showTrackInfo and onPrepareDialog use it to run dialog work later on
     * that thread.
     */
    private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * On connection, the service and this screen settle on one playlist: the service's own
	 * instance is adopted when it holds the same playlist, ours is handed over when the service
	 * has none, and a different non-empty service playlist is left untouched.
	 */
	private ServiceConnection audioServiceConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className,
			                                     IBinder service)
			{
				Podcast26252.this.audioService =
					(AudioService)((ServiceBinder)service).serviceReference.get();
				Podcast26252.this.serviceBound = true;

				if(Podcast26252.this.playlist != null && Podcast26252.this.audioService != null)
				{
					Playlist audioPlaylist = Podcast26252.this.audioService.getPlaylist();
					if(audioPlaylist != null && audioPlaylist.size() != 0)
					{
						// Adopting the service's instance makes this screen and the player share
						// one current index and playback state, and the adapter is pointed at that
						// same object.
						if(Podcast26252.this.playlist.isSamePlaylist(audioPlaylist))
						{
							Podcast26252.this.playlist = audioPlaylist;
							Podcast26252.this.audioService.playerType = 2;
							Podcast26252.this.audioService.setUseCache(true);
							PodcastListAdapter adapter =
								(PodcastListAdapter)Podcast26252.this.recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.setPlaylist(audioPlaylist);
							}
						}
					}
					else
					{
						// Reached when the service has no playlist or an empty one, so our
						// playlist becomes the player's.
						Podcast26252.this.audioService.setPlaylist(Podcast26252.this.playlist);
						Podcast26252.this.audioService.playerType = 2;
						Podcast26252.this.audioService.setUseCache(true);
					}
					// Cancels any sync already running so two tasks never rewrite cache states for
					// the same playlist at once.
					if(Podcast26252.this.loadTask != null)
					{
						Podcast26252.this.loadTask.cancel(true);
					}
					Podcast26252.this.loadTask = new CacheSyncTask();
					if(Podcast26252.this.loadTask != null)
					{
						Podcast26252.this.loadTask.execute();
					}
					// Runs after the playlist hand-over above so track 0 is played from the
					// playlist the service now holds.
					if(Podcast26252.this.autoPlayPending)
					{
						Podcast26252.this.playTrack(0);
						Podcast26252.this.autoPlayPending = false;
					}
				}
				// Re-runs onPrepareOptionsMenu, whose go-to-current-track item depends on
				// audioService being set.
				Podcast26252.this.supportInvalidateOptionsMenu();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				Podcast26252.this.serviceBound = false;
			}
		};

	private ServiceConnection cacheServiceConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className,
			                                     IBinder service)
			{
				Podcast26252.this.audioCacheService =
					(AudioCacheService)((ServiceBinder)service).serviceReference.get();
				Podcast26252.this.cacheServiceBound = true;
				// Loads this screen's own cache file; AudioCacheServiceReceiver restarts the sync
				// when a LOADED broadcast names this same file name.
				Podcast26252.this.audioCacheService.loadCache("Podcast26252_cache.dat");
				if(Podcast26252.this.audioService != null)
				{
					if(Podcast26252.this.playlist != null)
					{
						Playlist audioPlaylist = Podcast26252.this.audioService.getPlaylist();
						if(Podcast26252.this.playlist.isSamePlaylist(audioPlaylist))
						{
							// Cache use is only switched on when the service is playing this same
							// playlist.
							Podcast26252.this.audioService.setUseCache(true);
						}
					}
				}
				PodcastListAdapter adapter =
					(PodcastListAdapter)Podcast26252.this.recyclerView.getAdapter();
				if(adapter != null)
				{
					// Gives the adapter the cache service so each row can show cached, downloading
					// and saved-position state.
					adapter.setCacheSource(Podcast26252.this.audioCacheService);
				}
				if(Podcast26252.this.loadTask != null)
				{
					Podcast26252.this.loadTask.cancel(true);
				}
				Podcast26252.this.loadTask = new CacheSyncTask();
				if(Podcast26252.this.loadTask != null)
				{
					Podcast26252.this.loadTask.execute();
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				Podcast26252.this.cacheServiceBound = false;
				PodcastListAdapter adapter;

				// Clearing the adapter's cache source on disconnect keeps rows from reading a
				// service that is gone; onStop does the same.
				Podcast26252.this.pendingCacheItem = null;

				adapter = (PodcastListAdapter)Podcast26252.this.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.setCacheSource((AdapterDataHolder)null);
				}
			}
		};

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reschedules itself through seekBar.postDelayed only while the service reports
			// isPlaying, so the updates stop by themselves after a pause or stop.
			if(Podcast26252.this.audioService != null)
			{
				if(Podcast26252.this.seekBar != null)
				{
					int position = Podcast26252.this.audioService.getCurrentPosition();
					// A position of -1 still goes to the seek bar, but the time text shows 0:00
					// rather than a formatted -1.
					if(position != -1)
					{
						Podcast26252.this.seekBar.setProgress(position);
						Podcast26252.this.setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						Podcast26252.this.seekBar.setProgress(position);
						Podcast26252.this.setCurrentTimeText("0:00");
					}
					if(Podcast26252.this.audioService.isPlaying())
					{
						Podcast26252.this.seekBar.postDelayed(Podcast26252.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from an item's metadata: the title, then the album, artist and formatted
	 * date that are present in parentheses, then the URI, all wrapped in the listening_to string.
	 * Example: title "Ep 1", album "Show", no artist, date present, uri "ep1.mp3" gives "Ep 1
	 * (Show, <short date>) ep1.mp3". With no title only the URI is used, and with neither the
	 * empty text is still passed to getString.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				boolean hasAlbum, hasArtist, hasDate;
				String album = item.album;
				String artist = item.artist;
				String date = item.date;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasDate = date != null && date.length() > 0;
				nowPlayingText = title;
				// The parenthesis is added only when at least one of album, artist or date is
				// non-empty, and commas appear only between parts that exist.
				if(hasAlbum || hasArtist || hasDate)
				{
					nowPlayingText += " (";
					if(hasAlbum)
					{
						nowPlayingText += album;
						if(hasArtist)
						{
							nowPlayingText += ", " + artist;
						}
						if(hasDate)
						{
							// The raw date string goes through DateParser and is reformatted by
							// DateUtils as an abbreviated date in the device locale.
							nowPlayingText += ", " +
								DateUtils.formatDateTime(this,
								                         DateParser.parse(date).getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasArtist)
					{
						nowPlayingText += artist;
						if(hasDate)
						{
							nowPlayingText += ", " +
								DateUtils.formatDateTime(this,
								                         DateParser.parse(date).getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasDate)
					{
						nowPlayingText +=
							DateUtils.formatDateTime(this,
							                         DateParser.parse(date).getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
					}

					nowPlayingText += ")";
				}
				if(nowPlayingText.length() > 0)
				{
					// The title is non-empty here, so a space always separates it from the URI
					// that follows.
					nowPlayingText += " ";
				}
				nowPlayingText += item.uri;
			}
			else
			{
				String fileName = item.uri;
				if(fileName != null && fileName.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

    /**
     * Records the pending sound type and position, then either acts at once when external storage
     * write permission is held or asks for it. The request code passed to requestPermissions is
     * the sound type itself, which is how onRequestPermissionsResult knows which sound to set.
     */
    private void requestStoragePermission(final int permissionType, final int item)
    {
        pendingPermissionType = permissionType;
        pendingPermissionItem = item;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the confirm dialog explains
            // first and only a positive answer requests the permission; any other answer or a
            // cancel clears the pending fields.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast26252.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }
		}
		else	// Has permission
		{
            // Type codes map 3 to alarm, 2 to notification and 1 to ringtone; any other code does
            // nothing here but still clears the pending fields below.
            switch(permissionType)
            {
                case 3 :
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                case 2 :
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1 :
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            // Reset after a direct call so a later onActivityResult does not repeat this request.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
		}
	}

    // Binds to the audio service if it is not already bound or binding
    private void startAudioService()
    {
        Intent intent;

        // serviceStarted is set before bindService returns, so a second call in the gap before
        // onServiceConnected does not bind twice.
        if(!this.serviceBound && !this.serviceStarted)
        {
            this.serviceStarted = true;
            intent = new Intent("com.mivorio.dev245803.app671607.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
    }

	/**
	 * Asks the playlist manager service to read the saved playlist file, passing maxAge in
	 * milliseconds; onCreate and onRestart pass 86400000 (one day) or 0. The answer arrives in
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
	 * expansion.
	 */
	private void loadPlaylist(final long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.action.LOAD", null,
		                           this, Podcast26252_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26252_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS",
		                maxAge);
		startService(intent);
	}

	/**
	 * Called from the info task listeners; clears the pending fetch at once, then posts the dialog
	 * work to the handler so it runs on the handler's thread whichever thread the listener runs
	 * on.
	 */
	private void showTrackInfo(final AudioItem item,
	                           final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				String title, shoutcast;

				@Override
				public void run()
				{
					String eol = System.getProperty("line.separator");

					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown.
					removeDialog(3);

					// Comparing against ShoutcastInfo.empty() by reference means only that exact
					// object counts as no info; the error listeners pass that object.
					if(info != null && info != ShoutcastInfo.empty())
					{
						// Write shoutcast status text
						if(info.getSongTitle().length() > 0)
						{
							// Example: item title "Live" and song title "Song A" give "Live", two
							// line breaks, then "Song A".
							title = item.title + eol + eol + info.getSongTitle();
						}
						else
						{
							title = item.title;
						}
						// Builds the status block line by line: online or offline, current and
						// unique listeners, peak, maximum and bitrate, joined with the platform
						// line separator.
						shoutcast = (info.serverStatus != 0 ?
							getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						title = item.title;
						shoutcast = "";
					}
					trackInfoTitle = title;
					// Artist, album and year are set to empty strings, so onPrepareDialog hides
					// those sections for info shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Records a URI that produced no info; for a live stream, onPrepareDialog then
					// skips the remote fetch for that URI and shows the dialog directly.
					if((info == null || info == ShoutcastInfo.empty()) && isNewHtml(item.uri))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, stores mode.name() under
	 * REPEAT_MODE in a private preferences file, and shows modeText when it is non-empty. The
	 * options-menu callers pass null, so they change the mode without a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode,
	                           final String modeText)
	{
		if(this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		if(this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app671607.SoundBoardActivity",
			Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
		if(modeText != null && modeText.length() > 0)
		{
			if(modeText != null && modeText.length() > 0)
			{
				// One Toast is created on first use and reused afterwards, so repeated taps
				// replace its text rather than creating a new toast each time.
				if(this.toast == null)
				{
					this.toast = Toast.makeText(this, "",
					                            Toast.LENGTH_SHORT);
				}
				if(this.toast != null)
				{
					this.toast.setText(modeText);
					this.toast.show();
				}
			}
		}
	}

	/**
	 * Both callers pass one click listener that switches on BUTTON_POSITIVE versus any other
	 * button, plus a cancel listener, and each clears the pending permission fields on anything
	 * but a positive answer.
	 */
	private void showConfirmDialog(final String text,
	                               final DialogInterface.OnClickListener clickListener,
	                               final DialogInterface.OnCancelListener cancelListener)
	{
		String message = text;
		android.support.v7.app.c.a dlgBuilder =
			new android.support.v7.app.c.a(this);
		dlgBuilder.b(message)
			.a(clickListener)
			.b(clickListener)
			.a(cancelListener)
			.b().show();
	}

	// Hands the loaded playlist to the audio service, keeping the current track if the
	//  service is playing the same playlist
	private void syncServicePlaylist(final Playlist playlist)
	{
		// Does nothing when either the service or the given playlist is missing.
		if(this.audioService != null && playlist != null)
		{
			Playlist audioPlaylist = this.audioService.getPlaylist();
			if(audioPlaylist != null)
			{
				Playlist.isStrictMatching();
				// Compares the service's playlist with the field, not the parameter;
				// PlaylistManagerReceiver assigns the field first, so both are the same object
				// there. When the service already holds that object, the current index is left
				// alone.
				if(!audioPlaylist.isSameAs((Object)this.playlist))
				{
					// A service playing some other playlist keeps it: the method returns before
					// setPlaylist.
					if(!audioPlaylist.isSamePlaylist(playlist))
					{
						return;
					}
					int trackIndex = audioPlaylist.getCurrentIndex();
					// The service's own index is trusted only if the item at it matches the
					// service's current item; otherwise the current item is looked up in the new
					// playlist, first as an item and then by URI. Example: the service plays item
					// B at index 3, the new playlist has B at index 5, so index 5 becomes current.
					if(trackIndex == -1 ||
					   !AudioItem.areSame(audioPlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null)
						{
							trackIndex = playlist.indexOfItem(currentItem);
							if(trackIndex == -1)
							{
								trackIndex = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index of -1 or one outside the new playlist leaves the new playlist's
					// current index unchanged.
					if(playlist.isValidIndex(trackIndex))
					{
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the player's state onto the new playlist so the context menu's play,
				// pause and stop choices match what is playing.
				playlist.state = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * Runs off the main thread to check each playlist episode against the cache service and
	 * storage, and reports through its Boolean result whether any cache entry changed so
	 * onPostExecute refreshes the list only then.
	 */
	private final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
			super();
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean modified = false;
			// The playlist and service are read once into locals, so a field replaced during the
			// run does not switch the loop to another playlist halfway.
			final Playlist playlist = Podcast26252.this.playlist;
			final AudioService audioService = Podcast26252.this.audioService;
			String uri;
			AudioItem activeItem = null;

			if(playlist != null && Podcast26252.this.audioCacheService != null)
			{
				// Storage state is sampled once per run: mounted decides whether cached files can
				// be found, writable decides whether queued downloads may start.
				boolean mediaMounted = StorageUtils.isMediaMounted();
				boolean mediaWritable = StorageUtils.isMediaWritable();

				if(audioService != null)
				{
					// When the service plays another playlist, AudioItem.empty() is used as the
					// active item for the match tests below.
					boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());

					if(playlistIsActive)
					{
						activeItem = audioService.getCurrentItem();
					}
					else
					{
						activeItem = AudioItem.empty();
					}
					final int trackCount = playlist.size();
					// isCancelled is checked before each episode so a cancel from a newer task or
					// from onStop ends the loop early.
					for(int i = 0 ; i < trackCount && !this.isCancelled() ; i++)
					{
						final AudioItem item = playlist.getItem(i);
						boolean activeMatch = false;

						if(item != null)
						{
							uri = item.uri;
							activeMatch = item.matches(activeItem);
							if(Podcast26252.this.audioCacheService.hasCacheItem(uri))
							{
								final CacheItem cacheItem = Podcast26252.this.audioCacheService.getCacheItem(uri);
								// An entry marked cached is cleared when storage is not mounted,
								// the URI is null or empty, or the cache file for the URI does not
								// exist.
								if(cacheItem.cached && !(mediaMounted && Podcast26252.this.audioCacheService != null &&
									uri != null && uri.length() > 0 && new File(Podcast26252.this.audioCacheService.getCacheFilePath(uri)).exists()))
								{
									// Marked as in cache but is not or can't be found
									Podcast26252.this.audioCacheService.setCached(uri, false);
									modified = true;
								}

								final CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when storage is writable
								// and the item is remote and not a live stream.
								if(mediaWritable && state == CacheItem.CacheState.QUEUED)
								{
									// Start the download of a queued item
									if(item.isRemote() && !item.type.isLiveStream())
									{
										Podcast26252.this.audioCacheService.download(item.uri, false, false);
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// If playing or streaming but there is no current item, or this item is not the
									//  active item reset it to stopped
									if(!playlistIsActive || !activeMatch)
									{
										Podcast26252.this.audioCacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// This runs for each episode, including ones with no cache entry, so
							// the active item's state is set from the player even when it was
							// never cached.
							if(playlistIsActive)
							{
								// Update the status of the active item if playing or paused
								if(activeMatch)
								{
									// Playing maps to STREAMING or PLAYING depending on
									// isStreaming, and paused maps to PAUSED; in any other player
									// state the entry is left as it is.
									if(audioService.isPlaying())
									{
										if(audioService.isStreaming())
										{
											Podcast26252.this.audioCacheService.setCacheState(uri, CacheItem.CacheState.STREAMING);
											modified = true;
										}
										else
										{
											Podcast26252.this.audioCacheService.setCacheState(uri, CacheItem.CacheState.PLAYING);
											modified = true;
										}
									}
									else if(audioService.isPaused())
									{
										Podcast26252.this.audioCacheService.setCacheState(uri, CacheItem.CacheState.PAUSED);
										modified = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Look for missing files and remove from cache if it can't be found
					final int trackCount = playlist.size();
					// Without the audio service only the missing-file check runs; play and queue
					// states are left untouched.
					for(int i = 0 ; i < trackCount && !this.isCancelled() ; i++)
					{
						final AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							uri = item.uri;
							if(Podcast26252.this.audioCacheService.hasCacheItem(uri))
							{
								final CacheItem cacheItem = Podcast26252.this.audioCacheService.getCacheItem(uri);
								if(cacheItem.cached && !(mediaMounted && Podcast26252.this.audioCacheService != null &&
									uri != null && uri.length() > 0 && new File(Podcast26252.this.audioCacheService.getCacheFilePath(uri)).exists()))
								{
									// Marked as in cache but is not or can't be found
									Podcast26252.this.audioCacheService.setCached(uri, false);
									modified = true;
								}
							}
						}
					}
				}
			}

			// Every state change above sets modified, so an unchanged list does not trigger a
			// redraw.
			return Boolean.valueOf(modified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean modified)
		{
			RecyclerView.Adapter adapter;

			// A cancelled task does not touch the adapter, and a run that changed nothing does not
			// redraw it.
			if(!this.isCancelled() && modified && Podcast26252.this.recyclerView != null)
			{
				adapter = Podcast26252.this.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public Podcast26252()
	{
		super();
	}

	/**
	 * Each tick flips currentTimeView between visible and invisible. Example: blinkOn starts
	 * false, so the first tick hides the time and sets blinkOn true, and the second shows it
	 * again.
	 */
	private BlinkTimer blinkHelper =
		new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if(Podcast26252.this.currentTimeView != null)
				{
					if(Podcast26252.this.blinkOn)
					{
						Podcast26252.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						Podcast26252.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					Podcast26252.this.blinkOn = !Podcast26252.this.blinkOn;
				}
			}
		});
		
	/**
	 * Example: with lastBadHtml null any non-null URI counts as new; after a failed fetch for URI
	 * X, X is no longer new until another failed URI replaces it.
	 */
	private boolean isNewHtml(final String html)
	{
		// Returns true if different than the last bad html.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The title view is looked up lazily and cached; onStop and playTrack clear the cached
	 * reference so the next call looks it up again.
	 */
	private void setStatusText(final String text)
	{
		this.statusText = text;
		if(this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(this.trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text)
	{
		if(this.currentTimeView == null)
		{
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Negative positions are ignored. The episode screen is opened with the row position as
	 * TRACK_INDEX and FLAG_ACTIVITY_CLEAR_TOP, after publishing this playlist through the
	 * manager's setCurrentPlaylist; the launch goes through AdManager.showInterstitial.
	 */
	@Override
	public final void onItemClick(final int position)
	{
		if(position >= 0)
		{
			Intent intent = new Intent(this, Podcast26252_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast26252_PlaylistManager.setCurrentPlaylist(this.playlist);
			AdManager.showInterstitial(this,
								 new AdActivityIntent(this, intent));
		}
	}

	// ContextMenuListener methods
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu,
	                                          final int position)
	{
		Playlist playlist;

		// Each entry is added with the row position as its item id and its action as its group id,
		// and onContextItemSelected dispatches on those same two numbers. Entries other than share
		// are added only while the cache service is bound.
		if(this.playlist != null && this.playlist.isValidIndex(position))
		{
			boolean addDownloadOption, addCancelDownloadOption, addStreamOption, addPlayOption, audioIsActive;
			AudioItem item;

			playlist = this.playlist;
			item = playlist.getItem(position);
			if(item != null)
			{
				contextMenu.setHeaderTitle(item.title);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.audioCacheService != null)
			{
				// Remote episodes that are neither local nor cached get download, stream and
				// playback entries; all other episodes go to the else branch, which adds play,
				// pause, stop, rewind and delete entries.
				if(item != null && item.isRemote() && !item.isLocal() && !this.audioCacheService.isCached(item.uri))
				{
					// Add download buttons if not already queued, downloading, downloaded or playing
					if(downloadsEnabled)
					{
						CacheItem.CacheState cacheState;
						// The download entries are offered unless the episode is queued,
						// downloading, downloaded or playing; download-and-play is also left out
						// while it is streaming.
						addDownloadOption = this.audioCacheService != null &&
							(cacheState = this.audioCacheService.getCacheState(item.uri)) != CacheItem.CacheState.QUEUED &&
							cacheState != CacheItem.CacheState.DOWNLOADING &&
							cacheState != CacheItem.CacheState.DOWNLOADED &&
							cacheState != CacheItem.CacheState.PLAYING;
						if(addDownloadOption)
						{
							// Only if not already streaming
							if(this.audioCacheService.getCacheState(item.uri) !=
								CacheItem.CacheState.STREAMING)
							{
								contextMenu.add(
									11,
									position,
									0,
									R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(
								12,
								position,
								0,
								R.string.audio_context_menu_download);
						}
					}
					// Add cancel download button if downloading
					addCancelDownloadOption = this.audioCacheService != null &&
						this.audioCacheService.getCacheState(item.uri) ==
							CacheItem.CacheState.DOWNLOADING;
					if(addCancelDownloadOption)
					{
						contextMenu.add(
							13,
							position,
							0,
							R.string.audio_context_menu_cancel_download);
					}

					// Add stream button
					CacheItem.CacheState streamState;
					// Streaming is offered unless the episode is already streaming, downloading,
					// downloaded or playing.
					addStreamOption = this.audioCacheService != null &&
						(streamState = this.audioCacheService.getCacheState(item.uri)) != CacheItem.CacheState.STREAMING &&
						streamState != CacheItem.CacheState.DOWNLOADING &&
						streamState != CacheItem.CacheState.DOWNLOADED &&
						streamState != CacheItem.CacheState.PLAYING;
					if(addStreamOption)
					{
						contextMenu.add(
							14,
							position,
							0,
							R.string.audio_context_menu_stream);
					}
					// Add play button
					audioIsActive = (this.audioService != null &&
						playlist.isSamePlaylist(this.audioService.getPlaylist()));
					// Pause, stop and the live-position rewind apply only to the current episode
					// of the playlist the service is playing.
					addPlayOption = audioIsActive && playlist.isCurrentIndex(position);
					if(addPlayOption &&
					   this.audioService.isPlaying())
					{
						contextMenu.add(
							16,
							position,
							0,
							R.string.audio_context_menu_pause);
					}
					// Stop needs the player to be playing or paused; rewind is added under it when
					// the player position is past 0, while for other episodes rewind depends on
					// the cache service's saved position.
					if(addPlayOption &&
					   (this.audioService.isPlaying() || this.audioService.isPaused()))
					{
						contextMenu.add(
							17,
							position,
							0,
							R.string.audio_context_menu_stop);
						if(this.audioService != null &&
							this.audioService.getCurrentPosition() > 0)
						{
							contextMenu.add(
								18,
								position,
								0,
								R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						if(this.audioCacheService.getSavedPosition(item.uri) > 0)
						{
							contextMenu.add(
								18,
								position,
								0,
								R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					// Add play button
					audioIsActive = (this.audioService != null &&
						playlist.isSamePlaylist(this.audioService.getPlaylist()));
					AudioService.PlaybackState state;

					// In this branch the menu uses the playlist's stored state rather than asking
					// the service.
					addPlayOption = audioIsActive && playlist.isCurrentIndex(position);
					state = playlist.state;
					// Play is offered for every episode except the current one while its playlist
					// state is Playing.
					if(!addPlayOption || state != AudioService.PlaybackState.Playing)
					{
						contextMenu.add(
							15,
							position,
							0,
							R.string.audio_context_menu_play);
					}

					if(addPlayOption)
					{
						// Pause is offered while Playing or Preparing, and stop for any state
						// except Stopped.
						if(state == AudioService.PlaybackState.Playing ||
						   state == AudioService.PlaybackState.Preparing)
						{
							contextMenu.add(
								16,
								position,
								0,
								R.string.audio_context_menu_pause);
						}
						if(state != AudioService.PlaybackState.Stopped)
						{
							contextMenu.add(
								17,
								position,
								0,
								R.string.audio_context_menu_stop);
						}
						if(this.audioService != null &&
							this.audioService.getCurrentPosition() > 0)
						{
							contextMenu.add(
								18,
								position,
								0,
								R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						if(this.audioCacheService.getSavedPosition(item.uri) > 0)
						{
							contextMenu.add(
								18,
								position,
								0,
								R.string.audio_context_menu_rewind);
						}
					}

					// Add delete option
					if(item != null && this.audioCacheService.isCached(item.uri))
					{
						contextMenu.add(
							19,
							position,
							0,
							R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for any valid position, even when the cache service is not bound.
			if(this.shareAllowed)
			{
				contextMenu.add(4, position, 0,
												R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return appHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		switch(requestCode)
		{
			case 50:
				if(this.canWriteSettings())
				{
					// If the user granted write-settings access and a request is still pending,
					// the flow moves on to the storage permission step; otherwise the pending
					// request is dropped.
					if(this.pendingPermissionType != -1 && this.pendingPermissionItem != -1)
					{
						this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionItem);
					}
				}
				else
				{
					this.pendingPermissionType = -1;
					this.pendingPermissionItem = -1;
				}
				break;
		}
		// The base class is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons: play, pause and stop send the matching action intent to the
	 * audio service, while previous and next move the service when it plays this playlist and
	 * otherwise only move the local playlist's index and redraw.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			if(id == R.id.play)
			{
				if(this.audioService != null)
				{
					// Play always hands this playlist to the service first and starts at the
					// playlist's current index, or 0 when there is no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;
					Intent intent = new Intent(this.audioService.getPlayAction(), null,
						this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			}
			else if(id == R.id.pause)
			{
				if(this.audioService != null)
				{
					startService(new Intent(this.audioService.getPauseAction(), null,
						this, this.audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(this.audioService != null)
				{
					startService(new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				// With no active service playlist, previous changes only the highlighted row;
				// nothing starts playing.
				if(this.isPlaylistActive())
				{
					startService(new Intent(this.audioService.getPreviousAction(), null,
						this, this.audioService.getClass()));
				}
				else if(this.playlist != null)
				{
					this.playlist.moveToPrevious();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(this.isPlaylistActive())
				{
					startService(new Intent(this.audioService.getNextAction(), null,
						this, this.audioService.getClass()));
				}
				else if(this.playlist != null)
				{
					this.playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = this.getShuffleMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					this.getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					this.getString(R.string.audio_shuffle_is_off);
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Rotate through modes
				Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast naming
				// the new mode each time.
				switch(mode)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

		@Override
		public boolean onContextItemSelected(final MenuItem item)
		{
			boolean handled = true;
			// The item id is the episode position stored by onCreateItemContextMenu and the group
			// id chooses the action; an id of -1 goes straight to the base class.
			int position = item.getItemId();
			AudioItem audioItem;

			if(position != -1)
			{
				switch(item.getGroupId())
				{
					// Groups 3, 2 and 1 set the episode as alarm, notification or ringtone:
					// write-settings access is needed first, then storage permission, and each
					// step resumes through onActivityResult or onRequestPermissionsResult using
					// the pending fields.
					case 3:
						// Check if the settings permission is granted,
						//  then set sound as alarm
						if(this.alarmSoundAllowed)
						{
							if(this.canWriteSettings())
							{
								this.requestStoragePermission(3, position);
							}
							else
							{
								requestWriteSettingsPermission(3, position);
							}
						}
						break;
					case 2:
						if(this.notificationSoundAllowed)
						{
							if(this.canWriteSettings())
							{
								this.requestStoragePermission(2, position);
							}
							else
							{
								requestWriteSettingsPermission(2, position);
							}
						}
						break;
					case 1:
						if(this.ringtoneAllowed)
						{
							if(this.canWriteSettings())
							{
								this.requestStoragePermission(1, position);
							}
							else
							{
								requestWriteSettingsPermission(1, position);
							}
						}
						break;
					// Shares the selected episode's text built by buildNowPlayingText as plain
					// text, falling back to the screen name when that text is empty; errors are
					// shown as toasts and no chooser starts.
					case 4:
						if(this.shareAllowed)
						{
							Intent intent = null;
							Playlist playlist = this.playlist;
							if(playlist != null)
							{
								audioItem =
									playlist.getItem(position);
								if(audioItem != null)
								{
									String text = buildNowPlayingText(audioItem);

									if(text.length() == 0)
									{
										text = getString(R.string.listening_to, ActivityIdLookup.getActivityName(this, this.themeIndex));
									}
									intent = new Intent(
										Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT,
									                text);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
									               Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist,
											Toast.LENGTH_LONG).show();
							}
							if(intent != null)
							{
								this.startActivity(intent);
							}
						}
						break;
					// Both branches store the episode and show progress dialog 3; onPrepareDialog
					// then picks the info task from the episode's type.
					case 6:
						if(this.playlist != null)
						{
							audioItem =
								this.playlist.getItem(position);
							if(audioItem != null)
							{
								if(audioItem.type.isLiveStream())
								{
									this.pendingItem = audioItem;
									this.showDialog(3);
								}
								else
								{
									this.pendingItem = audioItem;
									this.showDialog(3);
								}
							}
						}
						break;
					// Download and play: with the cache service bound it is called directly,
					// otherwise the service is started with a DOWNLOAD intent carrying AUTOPLAY
					// true, which AudioCacheServiceReceiver honours when the DOWNLOADED or
					// ALREADY_IN_CACHE broadcast arrives.
					case 11:
						if(this.playlist != null)
						{
							audioItem = this.playlist.getItem(position);
							if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
							{
								if(this.audioCacheService != null)
								{
									this.audioCacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
									this.startService(intent);
								}
							}
						}
						break;
					// Same as group 11 but without autoplay, so the episode is only stored.
					case 12:
						if(this.playlist != null)
						{
							audioItem = this.playlist.getItem(position);
							if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
							{
								if(this.audioCacheService != null)
								{
									this.audioCacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
									this.startService(intent);
								}
							}
						}
						break;
					case 13:
						if(this.playlist != null && this.audioCacheService != null)
						{
							audioItem = this.playlist.getItem(position);
							if(audioItem != null)
							{
								this.audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					// Stream and play share the same path; playTrack sends the saved position with
					// the play intent when there is one.
					case 14:
						this.playTrack(position);
						break;
					case 15:
						this.playTrack(position);
						break;
					// Pause and stop act only when the tapped row is the current episode of the
					// playlist the service is playing.
					case 16:
						if(this.audioService != null && this.playlist != null &&
							this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(position))
						{
							this.audioService.playerType = 2;
							this.audioService.setUseCache(true);
							startService(new Intent(this.audioService.getPauseAction(),
								null, this, this.audioService.getClass()));
						}
						break;
					case 17:
						if(this.audioService != null && this.playlist != null &&
							this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(position))
						{
							this.audioService.playerType = 2;
							this.audioService.setUseCache(true);
							startService(new Intent(this.audioService.getStopAction(),
								null, this, this.audioService.getClass()));
						}
						break;
					// Rewind seeks the player to 0 only for the current episode of the active
					// playlist; for any other episode it resets the saved position so the next
					// play starts from the beginning.
					case 18:
						boolean updateDisplay = false;
						if(this.audioService != null && this.playlist != null)
						{
							if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
								this.playlist.isCurrentIndex(position))
							{
								this.audioService.playerType = 2;
								this.audioService.setUseCache(true);
								this.audioService.seekTo(0);
								if(this.audioCacheService != null)
								{
									this.audioCacheService.setSavedPosition(this.playlist.getItemUri(position), 0);
								}
								updateDisplay = true;
							}
							else if(this.audioCacheService != null)
							{
								this.audioCacheService.setSavedPosition(this.playlist.getItemUri(position), 0);
								updateDisplay = true;
							}
						}
						if(updateDisplay)
						{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						break;
					// Deletes the cached file, directly when the cache service is bound or through
					// a DELETE intent otherwise; the DELETED broadcast then shows a toast.
					case 19:
						if(this.playlist != null)
						{
							audioItem = this.playlist.getItem(position);
							if(audioItem != null)
							{
								if(this.audioCacheService != null)
								{
									this.audioCacheService.deleteCached(audioItem.uri);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null,
													getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", audioItem.uri);
									this.startService(intent);
								}
							}
						}
						break;
					default:
						handled = super.onContextItemSelected(item);
						break;
				}
			}
			else
			{
				handled = super.onContextItemSelected(item);
			}

			return handled;
		}

	/**
	 * Sets up the list and restores dialog and refresh state, then obtains the playlist in one of
	 * three ways: built from resource arrays, loaded through the playlist manager, or left to a
	 * manager operation already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Podcast26252_activity_title);
		
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);


		// Only looked up while still -1, so a value set earlier is kept.
		if(this.themeIndex == -1)
		{
			this.themeIndex = ActivityIdLookup.getActivityIndex(this);
		}

		boolean fetchTrack = false;
		if(savedInstanceState != null)
		{
			// The keys here must match those written in onSaveInstanceState, including the
			// LastBad7Html spelling.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An episode whose info fetch was under way when the activity was destroyed;
			// fetchTrack makes the playlist load below ignore the file age.
			if(this.pendingItem != null)
			{
				fetchTrack = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null)
			{
				this.setStatusText(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		this.autoPlayPending = false;

		// While the manager is loading or expanding, a second load is not started; its broadcast
		// will deliver the playlist.
		if(!Podcast26252_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast26252_track_types,
				R.array.Podcast26252_track_files);
			
			if(!this.playlistExpandable)
			{
				// Setup for regular playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same base path and settings are used by expandPlaylist, so both ways of
				// building produce playlists with the same settings.
				builder.basePath = "Podcast26252/podcast_playlist_671607_245803_26252";
				Playlist.PlaylistBuilder trackBuilder = builder.loadTracks(this,
						R.array.Podcast26252_track_files,
						R.array.Podcast26252_track_titles,
						R.array.Podcast26252_track_descriptions,
						R.array.Podcast26252_track_types);
				// Repeat starts OFF here no matter what setRepeatMode stored earlier.
				trackBuilder.fillMode = Playlist.FillMode.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.activityClassName = "com.mivorio.dev245803.app671607.Podcast26252_Episode";
				Playlist currentPlaylist = trackBuilder.build();

				this.playlist = currentPlaylist;
				
				this.updateList();
			}
			else	// Set up playlist manager
			{
				this.needRefresh = true;
				// Example: on a plain start the saved playlist may be up to 86400000 ms (one day)
				// old; when the info dialog is showing or a fetch is pending, 0 is passed.
				this.loadPlaylist(
					this.showingTrackInfo ||
					fetchTrack ?
						0L :
						86400000L);
			}
		}
		else
		{
			// The expandable indicator was not saved in the instance data
			//  so set it now
			if(savedInstanceState == null)
			{
				// Assignment inside the condition: the flag is stored and, when true, the refresh
				// item is kept in the menu.
				if(this.playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Podcast26252_track_types,
						R.array.Podcast26252_track_files))
				{
					this.needRefresh = true;
				}
			}
			// The progress is shown, or deferred until the menu exists, while an expansion started
			// earlier is still running.
			if(Podcast26252_PlaylistManager.isExpanding(this))
			{
				this.showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            this.rotation = display.getRotation();
        }
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog shown while the
	 * info is fetched; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int which)
	{
		Dialog dialog;

		switch(which)
		{
			case 2 :
				// Both listeners attached below clear showingTrackInfo, so a recreation does not
				// reopen the dialog after the user closed it.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this)
					.a()
					.a(this.trackInfoView)
					.a(new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							Podcast26252.this.showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Podcast26252.this.showingTrackInfo = false;
						}
					})
					.b();
				break;
			case 3 :
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and clears the pending
						// fields so the result does not open the info dialog afterwards.
						if(Podcast26252.this.pendingTask != null)
						{
							Podcast26252.this.pendingTask.cancel(true);
							Podcast26252.this.pendingTask = null;
							Podcast26252.this.pendingItem = null;
							Podcast26252.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(which);
				break;
		}

		return dialog;
	}

	/**
	 * Share is shown only when shareVisible is set, and refresh only when needRefresh is set; a
	 * progress request made before the refresh item existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled;

		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if(this.shareVisible)
		{
			MenuItem share = menu.findItem(R.id.share);
			if(share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if(this.needRefresh)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if(this.progressPending)
			{
				this.showRefreshProgress();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		handled = super.onCreateOptionsMenu(inflater, menu, true);

		return handled;
	}

	/**
	 * Cancels any running info fetch so its listener does not post dialog work for a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
	}

	/**
	 * Handles the options menu; anything not handled here falls through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId())
		{
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case R.id.share:
			{
				String text = "";

				// While the service is active, share text comes from the service's now-playing
				// text, skipping the no_track placeholder, followed by the current item's URI.
				if(this.audioService != null && this.audioService.isActive())
				{
					text = this.audioService.getNowPlayingText();

					if(text != null && text.length() > 0 &&
						!text.equals(this.getString(R.string.no_track)))
					{
						text = this.getString(R.string.listening_to, text);
					}
					else
					{
						text = "";
					}
					AudioItem mediaItem = this.audioService.getCurrentItem();
					if(mediaItem != null)
					{
						if(text.length() > 0)
						{
							text += " ";
						}
						text += mediaItem.uri;
					}
				}
				else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					AudioItem item1 =
						this.playlist.getCurrentItem();
					text = buildNowPlayingText(item1);
				}
				if(text.length() == 0)
				{
					text = getString(R.string.listening_to, ActivityIdLookup.getActivityName(this, this.themeIndex));
				}
				Intent intent = new Intent(
					Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
				                text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if(this.audioService != null)
				{
					startService(new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass()));
				}
				handled = true;
				break;
			// Stores the list position before asking the manager for a fresh expansion.
			case R.id.refresh:
				this.savePreferences();
				this.expandPlaylist();
				handled = true;
				break;
			// The shuffle entries return false, so they go to the base class.
			case R.id.shuffle_mode_on:
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Opens the episode screen for the current track only when the service is playing this
			// playlist and there is a current index; otherwise shows a toast.
			case R.id.goto_current_track:
				if(this.playlist != null && this.audioService != null)
				{
					boolean playlistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					int trackIndex = this.playlist.getCurrentIndex();
					if(playlistActive && trackIndex != -1)
					{
						Intent intent = new Intent(this, Podcast26252_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast26252_PlaylistManager.setCurrentPlaylist(this.playlist);
						this.startActivity(intent);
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
				break;
		}

		return handled ||
			super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and player state each time the screen loses focus.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		this.savePreferences();
		this.retainedForConfigChange = false;
	}
		
	@Override
	protected void onPrepareDialog(int which, Dialog dialog)
	{
		super.onPrepareDialog(which, dialog);
		// Fills dialog 2 from the trackInfo fields; each optional section is shown with its
		// heading and divider only when its text is non-empty, and hidden with GONE otherwise.
		if(which == 2)
		{
			if(this.showingTrackInfo && this.trackInfoView != null)
			{
				String text;
				TextView textView;

				textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					// An empty or null title shows the track_has_no_title string instead.
					if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
					{
						textView.setText(this.trackInfoTitle);
					}
					else
					{
						text = getString(R.string.track_has_no_title);
						textView.setText(text);
					}
				}
				View artistHeading, artistLine;
				artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading, albumLine;
				albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				albumLine = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading, yearLine;
				yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				yearLine = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading, shoutcastLine;
				shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading, descriptionLine;
				descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been set,
						// restoring the offset saved in onSaveInstanceState.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, Podcast26252.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(which == 3)
		{
			// Starts the right info task for pendingItem each time dialog 3 is prepared; with no
			// pending item the dialog is removed again.
			final AudioItem item = this.pendingItem;

			if(item != null)
			{
				ItemInfoTaskListener listener;

				if(item.type.isLiveStream())
				{
					// A live stream whose URI last produced no info skips the remote fetch and
					// opens the info dialog straight away.
					if(isNewHtml(item.uri))
					{
						listener = new ItemInfoTaskListener()
						{
							@Override
							public void onSuccess(ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError()
							{
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};

						// pendingItem and pendingTask stay set while the fetch runs so a
						// recreation can restart it and a cancel can stop it.
						this.pendingItem = item;
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						this.pendingTask = task;
						task.execute(item.uri);
					}
					else
					{
						// Show the item without Shoutcast info
						this.showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					this.pendingItem = item;
					listener = new ItemInfoTaskListener()
					{
						@Override
						public void onSuccess(ShoutcastInfo info)
						{
							showTrackInfo(item, info);
						}

						@Override
						public void onError()
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					};

					if(item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						this.pendingTask = task;
						try
						{
							String assetUri = item.uri;
							// Asset paths are relative to the playlist folder. Example: folder
							// "sounds" and uri "ep1.mp3" open "sounds/ep1.mp3"; an empty or null
							// folder opens the URI as it stands.
							String path = playlist.folder;

							if(path != null && !"".equals(path))
							{
								assetUri = path + "/" + assetUri;
							}
							AssetFileDescriptor afd = this.getAssets().openFd(assetUri);
							task.execute(afd);
						}
						catch(IOException e)
						{
							// If the asset cannot be opened, the pending fields are cleared and
							// the progress dialog is removed through the handler, after this
							// method returns.
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						// Non-asset, non-live episodes are read through StreamTrackInfoTask using
						// their URI.
						StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
						this.pendingTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		int trackIndex;
		boolean playlistActive;

		// The go-to-current-track item is visible only while the service plays this playlist and
		// it has a current index.
		item = menu.findItem(R.id.goto_current_track);
		if(item != null)
		{
			if(this.playlist != null && this.audioService != null)
			{
				playlistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				trackIndex = this.playlist.getCurrentIndex();
				item.setVisible(playlistActive && trackIndex != -1);
			}
			else
			{
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type set by requestStoragePermission, and
		// pendingPermissionItem gives the episode; a denied or empty result sets nothing.
		switch(requestCode)
		{
			case 3 :
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case 2 :
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 1 :
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared for every request code, so a later result cannot reuse a stale episode position.
		this.pendingPermissionType = -1;
		this.pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		PlaylistStatus status;

		// For expandable playlists the manager's saved status decides what happens on return:
		// EXPANDED triggers a new expansion and SAVED reloads the file with a one-day age limit.
		if(this.playlistExpandable)
		{
			AdManager.refreshInterstitial();
			if((status = Podcast26252_PlaylistManager.readStatus(this)) == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else
			{
				if(status == PlaylistStatus.SAVED)
				{
					this.loadPlaylist(
						86400000L);
				}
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
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark.
		this.retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if(this.pendingItem != null)
		{
			// Stored only when a fetch is pending; onCreate treats its presence as a fetch to
			// resume.
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is left out and onCreate falls back to 0.
		if(this.showingTrackInfo && this.trackInfoView != null)
		{
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if(view != null)
			{
				this.trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the default play mode, binds both services and registers the four receivers; onStop
	 * undoes each of these.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		IntentFilter filter;
		Intent intent;
		
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		this.startAudioService();
		// The binding flag is set before bindService so a repeated onStart before the connection
		// arrives does not bind twice.
		if(!this.cacheServiceBound && !this.cacheServiceBinding)
		{
			this.cacheServiceBinding = true;
			intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START", null, this,
				AudioCacheService.class);
			bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(this.audioCacheServiceReceiver == null)
		{
			filter = new IntentFilter(
				"com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(this.audioCacheServiceReceiver != null)
			{
				this.registerReceiver(this.audioCacheServiceReceiver, filter);
			}
		}
		if(this.audioServiceReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null)
			{
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if(this.setRingtoneReceiver == null)
		{
			filter = new IntentFilter(
				"com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app671607.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null)
			{
				this.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if(this.playlistManagerReceiver == null)
		{
			filter = new IntentFilter(
				"com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null)
			{
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops the
	 * sync task, unbinds both services, detaches the adapter from the cache service and
	 * unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(this.playlistExpandable &&
			!Podcast26252_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if(this.loadTask != null)
		{
			this.loadTask.cancel(true);
			this.loadTask = null;
		}

		// Unbinds when a bind was requested even if the connection never arrived, then clears both
		// flags so onStart binds again.
		if(this.serviceBound || this.serviceStarted)
		{
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceStarted = false;
		}
		PodcastListAdapter adapter =
			(PodcastListAdapter)this.recyclerView.getAdapter();
		if(adapter != null)
		{
			adapter.setCacheSource((AdapterDataHolder)null);
		}
		if(this.cacheServiceBound || this.cacheServiceBinding)
		{
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			this.cacheServiceBinding = false;
		}
		if(this.audioCacheServiceReceiver != null)
		{
			this.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		if(this.audioServiceReceiver != null)
		{
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if(this.setRingtoneReceiver != null)
		{
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if(this.playlistManagerReceiver != null)
		{
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Dropping the cached views makes setStatusText and the receivers look them up again after
		// a restart.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int color,
	                                    final int populationRank)
	{
		// A color of -1 is ignored and the previous toolbar color is kept.
		if(color != -1)
		{
			this.toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
    }

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type)
	{
		String typeName = null;

		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE :
				typeName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				typeName = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM :
				typeName = this.getString(R.string.alarm_sound);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Publishes a playlist with no tracks, built with the same base path, fill, shuffle, repeat
	 * and activity settings as onCreate, through setCurrentPlaylist, then asks the manager to fill
	 * it from the resource arrays and save it to the playlist file. The result arrives as
	 * PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING, and both hide the progress shown
	 * here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast26252_PlaylistManager.class);

		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);
		builder.basePath = "Podcast26252/podcast_playlist_671607_245803_26252";
		builder.fillMode = Playlist.FillMode.MANUAL;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev245803.app671607.Podcast26252_Episode";
		Playlist playlist = builder.build();
		Podcast26252_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast26252_track_files);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast26252_track_titles);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast26252_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast26252_track_types);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26252_playlist.json");
		// Saving after expansion is why the EXPANDED handler does not call savePlaylist itself.
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		this.showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise gives it the current playlist and, when
	 * bound, the cache service; then scrolls to the saved list position and handles a pending
	 * autoplay.
	 */
	private void updateList()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(
					new PodcastListAdapter(
						this,
						this,
						this,
						this.playlist,
						this.audioCacheService,
						R.layout.podcast_list_row_podcast26252));
			}
			else
			{
				PodcastListAdapter adapter =
					(PodcastListAdapter)recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(this.playlist);
					if(this.audioCacheService != null)
					{
						adapter.setCacheSource(this.audioCacheService);
					}
				}
			}

			// listIndex is written by savePreferences. Example: if row 7 was the first fully
			// visible row when the screen paused, the list scrolls to row 7 here.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if(this.layoutManager != null)
				{
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if(this.autoPlayPending && this.playlist != null &&
			   this.audioService != null)
			{
				boolean playlistActive = this.playlist.isSamePlaylist(
					this.audioService.getPlaylist());

				// Start the first item if playback is stopped, or paused on another playlist
				if(this.audioService.isStopped() ||
				   (this.audioService.isPaused() && !playlistActive))
				{
					this.playTrack(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if(shuffleMode == null)
		{
			if(this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist state
	 * name and current index, in this activity's own preferences.
	 */
	private void savePreferences()
	{
		int firstVisibleItem = 0;
		LinearLayoutManager layoutManager = this.layoutManager;

		SharedPreferences.Editor editor;
		SharedPreferences preferences;

		if(layoutManager != null)
		{
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}
			preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null)
			{
				editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex",
					                  firstVisibleItem);
					if(this.playlist != null)
					{
						editor.putString("playerState",
						                 this.playlist.state.name());
						editor.putInt("currentTrack",
						              this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both services and playlist exist and the service's playlist is the same
	 * playlist as ours.
	 */
	private boolean isPlaylistActive()
	{
		return this.audioService != null &&
					this.playlist != null &&
					this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		// Before API 23 apps are not asked for write-settings access, so the answer is true.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * If the refresh item is not in the menu yet, the request is remembered in progressPending and
	 * onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		}
		else
		{
			this.progressPending = true;
		}
	}

	/**
	 * Clears a deferred request too, so a later menu build does not show a stale spinner.
	 */
	private void hideRefreshProgress()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		this.progressPending = false;
	}

    /**
     * Stores the pending request and, on a positive answer, opens the system write-settings screen
     * for this package with request code 50; onActivityResult then continues with the storage
     * permission.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int item)
    {
        this.pendingPermissionType = permissionType;
        this.pendingPermissionItem = item;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev245803.app671607"));
						    startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

	/**
	 * Publishes the current playlist through the manager's setCurrentPlaylist before starting the
	 * save, so the manager writes this playlist to the file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.action.SAVE", null,
		                           this, Podcast26252_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", "Podcast26252_playlist.json");
		Podcast26252_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Makes position current in the local playlist, hands the playlist to the service and sends a
	 * play intent for that index, adding the saved position as SEEK_TO when the cache service has
	 * one; nothing is sent when the adapter has no item there or the service is not bound.
	 */
	private void playTrack(final int position)
	{
		Intent intent;

		if(this.playlist != null)
		{
			this.playlist.setCurrentIndex(position);
		}
		PodcastListAdapter adapter =
			(PodcastListAdapter)recyclerView.getAdapter();
		AudioItem item;

		if(adapter != null)
		{
			item = (AudioItem)adapter.getItem(position);
		}
		else
		{
			item = null;
		}

		if(item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setUseCache(true);
			intent = new Intent(this.audioService.getPlayAction(), null,
				this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", position);

			if(this.audioCacheService != null)
			{
				int pos = this.audioCacheService.getSavedPosition(item.uri);
				// Example: a saved position of 90000 is sent as SEEK_TO 90000; a negative value
				// sends no SEEK_TO.
				if(pos >= 0)
				{
					intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", pos);
				}
			}
			startService(intent);
			this.trackTitleView = null;
			// Binding with the same play intent when not yet bound gives this screen the service
			// reference once it connects.
			if(!this.serviceBound)
			{
				this.serviceStarted = true;
				this.bindService(intent, audioServiceConnection,
				                 Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the episode is not a live stream and, for ringtones, that the device has a phone radio; the
	 * first failing check shows its toast. Otherwise SetRingtoneService is started with the item,
	 * the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(final int position, final int type)
	{
		String state;
		Intent intent;
		TelephonyManager telephony;

		state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			if(this.playlist != null)
			{
				AudioItem audioItem = null;
				if(this.playlist.isValidIndex(position))
				{
					audioItem = this.playlist.getItem(position);
				}
				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						// The user is setting a stream, display error message
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
							          getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean onCellularNetwork = true;
						telephony = (TelephonyManager)getSystemService(
							Context.TELEPHONY_SERVICE);
						if(telephony != null)
						{
							// Without a telephony service the device is treated as having a phone
							// radio.
							onCellularNetwork = telephony.getPhoneType() !=
								TelephonyManager.PHONE_TYPE_NONE;
						}
						if(!onCellularNetwork && type ==
							RingtoneManager.TYPE_RINGTONE)
						{
							// Can't set a ringtone on a wifi only device
							Toast.makeText(
								this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							intent = new Intent(this,
								SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_ITEM",
								audioItem);
							intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_TYPE",
								type);
							this.startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
					               Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
				               Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
				          getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reacts to player broadcasts only while the service is playing this playlist; broadcasts
	 * about any other playlist are ignored.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(isPlaylistActive())
			{
				// A state change redraws every row so play and pause markers follow the player.
				if("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
					int stateIndex = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE",
						0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}

				}
				else if("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position updates are applied only while seekBar is set; onStop sets it to
					// null.
					if(seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						if(currentTimeView == null)
						{
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if(currentTimeView != null)
						{
							currentTimeView.setText(TimeFormatter.formatTime(position));
						}
					}
				}
				else if("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
				else if("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action))
				{
					// Player errors replace the title line through setStatusText, which also
					// stores the text for onSaveInstanceState.
					String errorMessage = intent.getStringExtra(
						"com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
					if(errorMessage != null)
					{
						Podcast26252.this.setStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Keeps the list in step with the cache service: redraws on status changes, plays finished
	 * downloads that asked for autoplay, reports deletions and errors, and restarts the sync when
	 * this screen's cache file has loaded.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			String uri;

			if("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final RecyclerView.Adapter adapter = Podcast26252.this.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			        "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// The finished download is located in the playlist by URI; a URI not in this
				// playlist is ignored.
				int pos = -1;
				uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if(uri != null && uri.length() > 0)
				{
					if(Podcast26252.this.playlist != null)
					{
						pos = Podcast26252.this.playlist.indexOfUri(uri);
					}
					if(pos != -1)
					{
						if(intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false))
						{
							if(Podcast26252.this.audioService != null)
							{
								Podcast26252.this.audioService.setPlaylist(Podcast26252.this.playlist);
								Podcast26252.this.audioService.playerType = 2;
								Podcast26252.this.audioService.setUseCache(true);
							}
							Intent serviceIntent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY",
								null, Podcast26252.this, AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", pos);
							serviceIntent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
							Podcast26252.this.startService(serviceIntent);
							// Called after starting playback so this screen binds to the service
							// if it is not already bound.
							Podcast26252.this.startAudioService();
						}
					}
				}
			}
			else if("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action))
			{
				uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
				if(uri != null && uri.length() > 0)
				{
					if(Podcast26252.this.playlist != null &&
					   Podcast26252.this.playlist.indexOfUri(uri) != -1)
					{
						Toast.makeText(
							Podcast26252.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
				// Only this screen's cache file triggers a resync; loads of other cache files are
				// ignored.
				if(fileName != null && fileName.equals("Podcast26252_cache.dat"))
				{
					if(Podcast26252.this.loadTask != null)
					{
						Podcast26252.this.loadTask.cancel(true);
					}
					Podcast26252.this.loadTask = new CacheSyncTask();
					if(Podcast26252.this.loadTask != null)
					{
						Podcast26252.this.loadTask.execute();
					}
					RecyclerView.Adapter adapter = Podcast26252.this.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
				if(errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast26252.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.mivorio.dev245803.app671607.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev245803.app671607.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results to this screen; load and expand results replace the
	 * playlist, reset repeat to OFF and set shuffle from getShuffleMode.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Computed before the playlist field is replaced: true when the service has no
			// playlist or holds the same playlist as the old one, so it keeps following this
			// screen after the swap.
			boolean playlistWasActive = Podcast26252.this.audioService != null &&
				(Podcast26252.this.audioService.getPlaylist() == null ||
				 Podcast26252.this.audioService.getPlaylist().
					isSamePlaylist(Podcast26252.this.playlist));

			if("com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = null;

				if((playlist = Podcast26252_PlaylistManager.getCurrentPlaylist()) != null)
				{
					Podcast26252.this.playlist = playlist;
					Podcast26252.this.playlist.repeatMode = repeatMode;
					Podcast26252.this.playlist.shuffleMode = shuffleMode;
					// Moves the current track over to the new playlist before the list is rebuilt.
					Podcast26252.this.syncServicePlaylist(Podcast26252.this.playlist);

					Podcast26252.this.updateList();
					// A loaded playlist is written back to the file at once.
					Podcast26252.this.savePlaylist();
					if(playlistWasActive)
					{
						Podcast26252.this.audioService.setPlaylist(Podcast26252.this.playlist);
						Podcast26252.this.audioService.playerType = 2;
					}
					Podcast26252.this.supportInvalidateOptionsMenu();
				}
			}
			else if("com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is built from the resource arrays.
				Podcast26252.this.expandPlaylist();
			}
			else if("com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except the manager already saves after expanding and
				// the refresh progress is hidden afterwards.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = null;

				if((playlist = Podcast26252_PlaylistManager.getCurrentPlaylist()) != null)
				{
					Podcast26252.this.playlist = playlist;
					Podcast26252.this.playlist.repeatMode = repeatMode;
					Podcast26252.this.playlist.shuffleMode = shuffleMode;
					Podcast26252.this.syncServicePlaylist(Podcast26252.this.playlist);

					Podcast26252.this.updateList();
					if(playlistWasActive)
					{
						Podcast26252.this.audioService.setPlaylist(Podcast26252.this.playlist);
						Podcast26252.this.audioService.playerType = 2;
					}
					Podcast26252.this.supportInvalidateOptionsMenu();
				}
				Podcast26252.this.hideRefreshProgress();
			}
			else if("com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String value = intent.
					getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS");
				if(value != null)
				{
					// valueOf throws IllegalArgumentException for a status string that names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch(status)
					{
						case ERROR_EXPANDING :
							Podcast26252.this.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
