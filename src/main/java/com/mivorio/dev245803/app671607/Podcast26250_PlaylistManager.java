/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome by broadcast. The result lives in the static currentPlaylist, so a LOAD
 * or setPlaylist must come before EXPAND or SAVE has anything to act on, and an EXPAND can chain
 * into a save. Every step records a PlaylistStatus both in the volatile field and in private
 * shared preferences, which the static getStatus and is… helpers read from any context. CANCEL is
 * handled in onStartCommand on the main thread, where it flags the loader or expander the worker
 * thread may be running.
 */
package com.mivorio.dev245803.app671607;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26250_PlaylistManager extends IntentService {

	// actions
	public static final String ACTION_CANCEL = "com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.action.CANCEL";
	/**
	 * Reads EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS; an empty or missing filename ends in
	 * ERROR_LOADING.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.action.LOAD";
	/**
	 * Reads the four resource-id extras and, optionally, EXTRA_FILENAME with
	 * EXTRA_SAVE_AFTER_EXPANDING to save the result.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.action.EXPAND";
	/**
	 * Writes currentPlaylist to the file named by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.action.SAVE";
	// broadcasts
	public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent for any load that ends without a playlist, including STALE and NOT_FOUND; EXTRA_STATUS
	 * tells which.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME";
	/**
	 * These ids default to 0 when absent and are passed straight to Resources.getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns the age check in loadPlaylist off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS";

	// shared prefs
	private static final String PREF_STATUS = "com.mivorio.dev245803.app671607.Podcast26250.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name(), read back with valueOf.
	 */
	private static final String PREFKEY_STATUS = "STATUS";

	/**
	 * Static so that it outlives this service instance, which IntentService stops once its queue
	 * is empty; other classes reach it through getPlaylist and setPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	// current loader (needed for cancellation)
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Only ever set to true, so it lasts for the life of this instance and any later LOAD or
	 * EXPAND it handles reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast put its name
	 * in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Podcast26250_PlaylistManager() {
		// Names the worker thread.
		super("Podcast26250_PlaylistManager");
	}

	/**
	 * Null until a load or expand succeeds or setPlaylist is called.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise null, with status set to
	 * STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		// create and load playlist
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				// load from file
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() &&
					!playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Example with the one-day default of 86,400,000 ms: a file stamped 25 hours
					// ago has age 90,000,000 and is STALE; a timestamp after now gives a negative
					// age and is STALE too.
					if ( maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis) ) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// store the result
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// the file doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for NOT_FOUND to be reported; every other I/O failure lands here.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;

	}

	/**
	 * Reads the persisted status, so it works outside the worker thread and after the service has
	 * stopped; gives UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_STATUS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Lets other code install the playlist that EXPAND or SAVE will act on.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; if either is missing, or the write
	 * throws IOException, status becomes ERROR_SAVING and an error is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean saved = playlist != null && filename != null && !"".equals(filename);
		
		Intent intent;
		
		if (saved) {

			setStatus(PlaylistStatus.SAVING);

			// create playlist loader with data from playlist
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					// save to file
					playlistLoader.save(this, filename);
					// Status becomes SAVED before the broadcast, so a receiver calling isSaving
					// already sees false.
					setStatus(PlaylistStatus.SAVED);
					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					// Clearing saved routes this failure into the shared error branch below.
					saved = false;
				}
			}
			else {
				return;
			}

		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads status, so setStatus must run first for EXTRA_STATUS to say
			// ERROR_SAVING.
			broadcastError(filename, null);
		}

	}
	
	/**
	 * commit() writes synchronously on the calling thread, so the stored status is in place before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// save current status
		status = newStatus;
		// remember status in shared prefs
		SharedPreferences prefs = getSharedPreferences(PREF_STATUS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFKEY_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * The filename and id extras are added only when non-null, so a receiver must allow for either
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader is left alone while status is SAVING, so a write in progress is not flagged
	 * cancelled; the expander is cancelled regardless.
	 */
	@Override
	public void onDestroy() {
		// cancel the loader, if applicable
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
				// The loader is cancelled by setting its state field, while the expander has a
				// cancel() method.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// using this intent service, we have the following benefits:
		// * running on a worker thread
		// * making sure that no other intent is run concurrently

		if (intent != null) {
			
			final String actionStr = intent.getAction();

			Intent resultIntent = null;
			Playlist newPlaylist = null;
			final String filename;

			if (ACTION_LOAD.equals(actionStr)) {

				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day counts as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation from the flag, the loader or the expander field all count; the
					// expander field may still hold one from an earlier EXPAND.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
		
						if (newPlaylist != null) {
							resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a fresh playlist was loaded.
							currentPlaylist = newPlaylist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(resultIntent);
						}
		
					}
					else {
						resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(resultIntent);
					}
				} else {
					// Null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(actionStr)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;

				// get params
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {

					playlistId = playlist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still passes here and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// create an expander with the received playlist id and version
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.version);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.title = playlist.title;
								playlistExpander.description = playlist.description;
								playlistExpander.tracks = playlist.tracks;
								playlistExpander.imageUrl = playlist.imageUrl;
								// now expand the playlist
								Playlist expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
								// remember it
								newPlaylist = expandedPlaylist;
							}
						}
					}

					// The status test keeps a second error broadcast from following the early
					// cancelled branch.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(resultIntent);
						}
						// The save runs after the EXPANDED broadcast, moving status on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						// Reached when Resources or the expander was unavailable.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
				else {
					// With no current playlist the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(actionStr)) {

				// savePlaylist sets SAVING again on success, or ERROR_SAVING when its checks fail.
				setStatus(PlaylistStatus.SAVING);

				// get filename
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// do it!
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(actionStr)) {
				// nothing to do here - cancelling is handled in onStartCommand
			}
		}

	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches work
	 * the worker thread is busy with; super still queues the intent, and onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String actionStr = intent.getAction();
			if (ACTION_CANCEL.equals(actionStr)) {
				cancelled = true;
				// cancel the loader and the expander, if any
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stop the service
				stopSelf();
			}
		}
		// The superclass call is what queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
