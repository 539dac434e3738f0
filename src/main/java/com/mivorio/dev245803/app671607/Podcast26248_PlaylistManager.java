/*
 * Runs playlist work on a worker thread. LOAD reads a saved playlist and rejects it when it is
 * older than a maximum age. EXPAND rebuilds the current playlist with tracks from string-array
 * resources named in the intent. SAVE writes the current playlist to a file. Each step writes a
 * PlaylistStatus to a field and to shared preferences, then broadcasts the outcome, and the static
 * currentPlaylist passes a load or expansion result on to later EXPAND or SAVE intents.
 */
package com.mivorio.dev245803.app671607;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26248_PlaylistManager extends IntentService {
	/**
	 * Holds the loader during LOAD and the saver during SAVE, so onDestroy and onStartCommand,
	 * which run on the main thread, can reach whichever one is active; volatile makes the worker's
	 * assignment visible to them.
	 */
	private volatile Playlist.PlaylistLoader loadStore;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so after one cancellation every later
	 * LOAD or EXPAND handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status written; broadcastError and the not-loaded broadcast read it, so callers write
	 * the new status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance: a later EXPAND or SAVE works on whatever the
	 * last successful LOAD, EXPAND or setCurrentPlaylist stored here.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Podcast26248_PlaylistManager() {
		super("Podcast26248_PlaylistManager");
	}

	/**
	 * Returns null on cancellation, failure, expiry, a missing file or an IOException.
	 * Cancellation leaves the status as the caller set it, and failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long flushMilliseconds) {
		Playlist playlist = null;
		final long now = System.currentTimeMillis();
		loadStore = new Playlist.PlaylistLoader();
		if (loadStore != null)
		{
			try {
				loadStore.load(this, filename);
				if (loadStore.isCancelled() || loadStore.hasFailed()) {
					if (loadStore.hasFailed()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
				} else {
					// Has the expanded store expired?
					final long timeDiff = now - loadStore.timestamp;
					boolean expired = false;
					// A max age of zero or less turns expiry off; otherwise a timestamp in the
					// future also counts as expired. For example, with the default of 86400000 ms,
					// a playlist saved 90000000 ms ago exceeds the limit and yields STALE.
					if ((flushMilliseconds > 0) && ((timeDiff < 0) || (timeDiff > flushMilliseconds))) {
						// The expanded store is out of date
						expired = true;
					}
					if (expired) {
						// The expanded store is out of date
						writeStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist =loadStore.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * These static helpers read only the status stored in shared preferences, not the live field,
	 * so other components can poll the state.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context); 
		final boolean loading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		return (loading);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context); 
		final boolean saving = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		return (saving);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A successful save returns right after PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename or an IOException falls through to ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if ((filename != null) && !"".equals(filename)) {
				writeStatus(PlaylistStatus.SAVING);
				loadStore = new Playlist.PlaylistLoader(playlist);
				if (loadStore != null) {
					try {
						loadStore.save(this, filename);
						writeStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", filename);
						// Broadcasts the Intent
						sendBroadcast(broadcastIntent);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		// Mode 0 is private; readStatus uses the same file name and STATUS key, so the two must
		// stay in step.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so a receiver that calls readStatus after a
				// following broadcast sees the new status.
				edit.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so it reports whatever was written last; the filename
	 * and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// Broadcasts the Intent
		sendBroadcast(broadcastIntent);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context
				.getSharedPreferences("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager", 0);
		if ((settings != null) && settings.contains("STATUS")) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException; a missing key yields UNKNOWN.
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a pending or running load (unless a save is in progress) and a
	 * pending or running expansion.
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING because savePlaylist reuses loadStore for the
		// saver, and cancelling here would hit the save.
		if ((status != PlaylistStatus.SAVING) && (loadStore != null) && (loadStore.isPending() || loadStore.isRunning())) {
			loadStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * onStartCommand receives Intents for actions to cancel the background
	 * load/expander/saver
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService handles one intent at a time on its worker thread, so a CANCEL queued
			// behind a long load would arrive only after it; acting here on the main thread
			// reaches the running loader or builder at once.
			if ("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loadStore != null) {
					loadStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, so onHandleIntent receives it too and
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written before the filename is checked, so pollers see the load as
				// started even when it fails at once.
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day, when the intent carries no max age.
				final long maxAge = intent.getLongExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist =loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even though loadPlaylist returned null.
					if (cancelled || ((loadStore != null) && loadStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null){
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell expiry from failure.
						broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", filename);
						// Broadcasts the Intent
						sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", filename);
							// Broadcasts the Intent
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else 	if ("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// With no current playlist, expansion reports ERROR_EXPANDING with no playlist id.
				final Playlist playlist =currentPlaylist;
				String inPlaylistId = null;
				Playlist outPlaylist = null;
				if (playlist != null) {
					inPlaylistId = playlist.id;
					final int filesId = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesId = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savedFilename = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
					// A missing filename still passes the empty-string test, so saving then
					// depends only on the boolean extra, and savePlaylist reports ERROR_SAVING.
					final boolean save = !"".equals(savedFilename) && intent.getBooleanExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// This skips building when cancellation arrives first. All cancellation is
					// reported afterwards.
					if (cancelled) {
						outPlaylist = null;
					} else if (playlist == null) {
						outPlaylist = null;
					} else {
						final Resources resources = getResources();
						if (resources == null) {
							outPlaylist = null;
						} else {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] products = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(typesId);
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.annotation = playlist.annotation;
								expander.info = playlist.info;
								// Each array comes from a resource id in the intent that defaults
								// to 0; the result keeps the input's id, title, creator, image,
								// annotation and info.
								outPlaylist = expander.addTracks(products, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylistId);
					} else if (outPlaylist == null) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inPlaylistId);
					} else {
						writeStatus(PlaylistStatus.EXPANDED);
						if (outPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = outPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID", outPlaylist.id);
							// Broadcasts the Intent
							sendBroadcast(broadcastIntent);
						}
						// Saving runs only after a successful expansion and after
						// PLAYLIST_EXPANDED is sent, so the status moves from EXPANDED to SAVING,
						// then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(outPlaylist, savedFilename);
						}
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is written before savePlaylist checks its inputs; the playlist saved is
				// whatever the static field holds.
				writeStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev245803.app671607.Podcast26248.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
}
