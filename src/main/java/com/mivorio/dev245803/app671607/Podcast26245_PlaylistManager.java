package com.mivorio.dev245803.app671607;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread and reports
 * each outcome by broadcast. The status is also kept in shared preferences so the static getters
 * can read it without a service instance.
 */
public class Podcast26245_PlaylistManager extends IntentService {

	/** Name of the shared preferences file. */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev245803.app671607.Podcast26245.PlaylistManager";
	/** Action to take. */
	private static final String ACTION_LOAD = "com.mivorio.dev245803.app671607.Podcast26245.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev245803.app671607.Podcast26245.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev245803.app671607.Podcast26245.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev245803.app671607.Podcast26245.PlaylistManager.action.CANCEL";
	/** Broadcast actions. */
	private static final String BROADCAST_LOADED_PLAYLIST = "com.mivorio.dev245803.app671607.Podcast26245.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED_PLAYLIST = "com.mivorio.dev245803.app671607.Podcast26245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED_PLAYLIST = "com.mivorio.dev245803.app671607.Podcast26245.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED_PLAYLIST = "com.mivorio.dev245803.app671607.Podcast26245.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app671607.Podcast26245.PlaylistManager.broadcast.ERROR";
	/** Intent extras. */
	private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS";

	/** The currently loaded playlist. */
	private static Playlist currentPlaylist = null;

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread. It is never
	 * cleared, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;

	/** The playlist loader or saver currently in use, or null. */
	private volatile Playlist.PlaylistLoader loader;

	/** The playlist currently being expanded. */
	private volatile Playlist.PlaylistBuilder expander;

	/** The current status of the playlist manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Retrieves the current playlist, if loaded.
	 * 
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Retrieves the current status of the playlist manager.
	 * 
	 * @param ctx
	 *            The application context
	 * @return The current status code or "UNKNOWN" is none is set
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {

		// Stays UNKNOWN when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Read current playlist manager status from shared preferences
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Tests if the playlist manager is expanding a playlist.
	 * 
	 * @param ctx
	 *            The application context
	 * @return True if status is "EXPANDING" and false otherwise
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tests if the playlist manager is loading a playlist.
	 * 
	 * @param ctx
	 *            The application context
	 * @return True if status is "LOADING" or "EXPANDING" and false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tests if the playlist manager is saving or expanding a playlist.
	 * 
	 * @param ctx
	 *            The application context
	 * @return True if status is "SAVING" or "EXPANDING" and false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Assigns the current playlist.
	 * 
	 * @param playlist
	 *            The new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Podcast26245_PlaylistManager() {
		super("Podcast26245_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a write in progress is not flagged
		// by destruction.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the onStartCommand callback from the system.
	 * 
	 * Overridden to support cancelling currently running requests.
	 * 
	 * @param intent
	 *            The Intent supplied to startService
	 * @param flags
	 *            Additional data about the start request
	 * @param startId
	 *            A unique value specifying the request; used to stop requests
	 * @return Either START_STICKY, START_NOT_STICKY, or START_REDELIVER_INTENT
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a loader
		// or expander that is busy on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf with no start id stops the service even if other start ids are still
				// queued.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist file.
	 * 
	 * @param filename
	 *            The name of the playlist file to load
	 * @param maxAge
	 *            The maximum allowable age in milliseconds or 0 to accept any
	 *            age
	 * @return The Playlist object loaded, or null if the file does not exist,
	 *         isn't readable, or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}

		try {
			// The time is taken before open, so the time spent opening does not count toward the
			// age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled or failed open returns null with status CANCELLED_LOADING or
			// ERROR_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			} else {
				long age = now - loader.timestamp;
				// With the default 86,400,000 ms, a file stamped 25 hours ago has an age of
				// 90,000,000 and is STALE. A timestamp in the future gives a negative age, which
				// is also stale. A maxAge of 0 or less skips this check.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Saves a playlist file.
	 * 
	 * @param pl
	 *            The Playlist object to be saved
	 * @param filename
	 *            The name of the playlist file to save
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null or empty filename or a null playlist reports ERROR_SAVING and broadcasts an
		// error; the filename extra is omitted when null.
		if ((filename == null) || "".equals(filename) || (pl == null)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving; onDestroy checks for SAVING so it will not cancel
		// this write.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		}

		try {
			loader.write(this, filename);

			// Saved successfully, broadcast an intent to that effect
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_SAVED_PLAYLIST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Handles intents sent to our service.
	 * 
	 * @param intent
	 *            The intent being sent to our service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A filename is required to load a playlist
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was read. The expander may be left over
					// from an earlier EXPAND in this instance.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							// Loaded successfully, broadcast an intent to that
							// effect
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_LOADED_PLAYLIST);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// On success the status stays FRESH, as set by loadPlaylist.
							currentPlaylist = pl;
							bIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bIntent);
						}
					} else {
						// Playlist not loaded for some reason so broadcast an
						// intent to that effect
						Intent bIntent = new Intent();
						bIntent.setAction(BROADCAST_NOT_LOADED_PLAYLIST);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the current playlist. Without one it ends in ERROR_EXPANDING
				// with no playlist id.
				Playlist oldPlaylist = currentPlaylist;
				String oldPlaylistId = null;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					// A missing resource extra gives id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is excluded here; a null one reaches savePlaylist,
					// which reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist newPlaylist = null;
					if ( cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							
							if (expander != null) {
								try {
									String files[] = res.getStringArray(filesArrayId);
									String titles[] = res.getStringArray(titlesArrayId);
									String descriptions[] = res.getStringArray(descriptionsArrayId);
									String trackTypes[] = res.getStringArray(trackTypesArrayId);
									// Carries over the old playlist's metadata and tracks before the
									// resource tracks are added.
									expander.createdAt = oldPlaylist.createdAt;
									expander.source = oldPlaylist.source;
									expander.modifiedAt = oldPlaylist.modifiedAt;
									expander.tracks = oldPlaylist.tracks;
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException ex) {
									ex.printStackTrace();
								}
							}
						}
					}

					// This is checked after building, so an expansion cancelled mid-build reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if ((status != PlaylistStatus.CANCELLED_EXPANDING) && (expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							// Loaded successfully, broadcast an intent to that
							// effect
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_EXPANDED_PLAYLIST);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Assigned before the broadcast, so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = newPlaylist;
							bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(bIntent);
						}

						// Runs after the EXPANDED broadcast; the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Sets the current status of the playlist manager.
	 * 
	 * @param status
	 *            The status code
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first for this instance's broadcasts. commit writes synchronously,
		// so getStatus elsewhere sees the new value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(Podcast26245_PlaylistManager.PREF_STATUS, status.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * If there was an error, broadcast an intent to that effect.
	 * 
	 * @param filename
	 *            The playlist file
	 * @param playlistId
	 *            The playlist unique ID
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bIntent = new Intent();
		bIntent.setAction(BROADCAST_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers set the status before calling this.
		bIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(bIntent);
	}
}
