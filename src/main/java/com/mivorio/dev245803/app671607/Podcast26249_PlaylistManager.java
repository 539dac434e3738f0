/*
 * Runs playlist load, expand and save requests as an IntentService, so requests are handled one at
 * a time on a worker thread. Each step's progress is stored as a status in shared preferences and
 * reported through broadcasts. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions. LOAD
 * publishes the loaded playlist in the static currentPlaylist, EXPAND builds a new playlist from
 * it plus string-array resources and may then save it, and SAVE writes currentPlaylist to a file.
 * CANCEL is acted on in onStartCommand on the main thread, setting flags that the worker checks
 * once its current step returns.
 */
package com.mivorio.dev245803.app671607;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26249_PlaylistManager extends IntentService {

	/**
	 * Preferences file and key under which setStatus persists the status as the enum constant's
	 * name, read back by the static getStatus.
	 */
	private static final String PLAYLIST_PREFS = "com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so the playlist outlives this service instance and is shared with
	 * getCurrentPlaylist/setCurrentPlaylist callers; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile fields are written on the worker thread and read on the main thread by onDestroy
	 * and onStartCommand.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Podcast26249_PlaylistManager() {
		super("Podcast26249_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
	 * status is left as it was; on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean expired = false;
					// A maxAgeMillis of zero or less disables the age check. With the default of
					// 86400000 and a file stamped two hours ago, age is 7200000, which is not
					// expired. A timestamp in the future gives a negative age and counts as stale.
					if (maxAgeMillis > 0) {
						long age = now - loader.timestamp;
						expired = age < 0 || age > maxAgeMillis;
					}
					if (expired) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set only after readPlaylist returns; an IOException thrown
						// inside it skips this and ends in ERROR_LOADING.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are absent. A stored string that is not a
	 * constant name makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(status);
			}
		}
		return PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Podcast26249_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. Success sets SAVED and sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so that onDestroy and a CANCEL request can reach the
			// loader doing the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent saveBroadcast = new Intent();
					saveBroadcast.setAction("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					saveBroadcast.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saveBroadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The in-memory field changes first so broadcasts built afterwards carry it. commit() writes
	 * synchronously, so a static getStatus call from another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so that one error action can report every failure kind; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorBroadcast.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorBroadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper test) {
		PlaylistStatus status = getStatus(test);
		return 	status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper test) {
		PlaylistStatus status = getStatus(test);
		return 	status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader is not cancelled while the status is SAVING, so a save in progress is left to
	 * finish. A loader that is loading or saving under any other status, and a builder still
	 * adding tracks or building, are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, so a file older than a day is reported as STALE unless
				// the caller passes another age.
				long maxAge = intent.getLongExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first and overrides whatever status loadPlaylist
					// left, including the unchanged LOADING that a loader cancelled inside open
					// leaves.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent expandBroadcast = new Intent();
							expandBroadcast.setAction("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.PLAYLIST_LOADED");
							expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast26249_PlaylistManager.currentPlaylist = playlist;
							expandBroadcast.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(expandBroadcast);
						}
					} else {
						// A null result without cancellation carries the status from loadPlaylist,
						// such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the
						// reason.
						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcast.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS", status.name());
						notLoadedBroadcast.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedBroadcast);
					}
				}
			} else if ("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.playlistId;
					Playlist newPlaylist = null;
					// The four array ids default to 0 and are passed straight to getStringArray,
					// so callers must supply valid ids.
					int filesResId = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a missing (null) filename does not, and
					// then savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata into the builder so that
								// the expanded playlist keeps it.
								expander.sourceTime = playlist.sourceTime;
								expander.sourceFlag = playlist.sourceFlag;
								expander.resourceTag = playlist.resourceTag;
								expander.extra = playlist.extra;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder may be cancelled from the main thread during addTracks or build.
					// The status test keeps a cancel already reported above from being broadcast
					// twice.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent expandBroadcast = new Intent();
							expandBroadcast.setAction("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast26249_PlaylistManager.currentPlaylist = newPlaylist;
							expandBroadcast.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
							sendBroadcast(expandBroadcast);
						}
						// Saving runs only after currentPlaylist has been replaced and
						// PLAYLIST_EXPANDED sent, so the file holds the expanded playlist.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without
					// one there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread while the worker may still be inside a load, build or save, so
	 * CANCEL can stop that work. The intent is still passed to super and queued, and
	 * onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.Podcast26249.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
