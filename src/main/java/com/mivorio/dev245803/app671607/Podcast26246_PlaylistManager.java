/*
 * Runs playlist jobs (LOAD, EXPAND, SAVE) one at a time on the IntentService worker thread, and
 * keeps a single static current playlist that callers and jobs share. Each job records progress
 * through setStatus, which writes both the volatile field and private SharedPreferences, so the
 * static helpers can check it from any context. Results go out as broadcasts: loaded, not loaded,
 * expanded, saved or error. CANCEL takes effect in onStartCommand, which runs on the main thread,
 * so it can flag the store or expander a queued job is using. EXPAND needs currentPlaylist to be
 * set first, by a LOAD or setCurrentPlaylist, and can save its result afterwards.
 */
package com.mivorio.dev245803.app671607;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26246_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and caller; successful LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	static private Playlist currentPlaylist = null;
	
	/** Set to true or false according to user having cancelled running process. */
	volatile private boolean cancelled;
	
	/** A reference to any PlaylistStore currently being loaded or saved. */
	volatile private Playlist.PlaylistStore playlistStore;

	/** A reference to any PlaylistExpander currently being run. */
	volatile private Playlist.PlaylistExpander playlistExpander;

	/** Current playlist processing status. */
	volatile private Podcast26246_PlaylistStatus status = Podcast26246_PlaylistStatus.UNKNOWN;


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Reads the persisted status rather than the field, so it works without a reference to the
	 * service and still reports the last stored status after the service stops.
	 */
	static boolean isExpanding(ContextWrapper c) {
		Podcast26246_PlaylistStatus status = readStatus(c);
		boolean result = status.equals(Podcast26246_PlaylistStatus.EXPANDING);
		return result;
	}


	static boolean isLoadingOrExpanding(ContextWrapper c) {
		Podcast26246_PlaylistStatus status = readStatus(c);
		boolean result = status.equals(Podcast26246_PlaylistStatus.LOADING) || status.equals(Podcast26246_PlaylistStatus.EXPANDING);
		return result;
	}


	static boolean isSavingOrExpanding(ContextWrapper c) {
		Podcast26246_PlaylistStatus status = readStatus(c);
		boolean result = status.equals(Podcast26246_PlaylistStatus.SAVING) || status.equals(Podcast26246_PlaylistStatus.EXPANDING);
		return result;
	}
	
	
	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static Podcast26246_PlaylistStatus readStatus(ContextWrapper context) {
		Podcast26246_PlaylistStatus result = Podcast26246_PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", Podcast26246_PlaylistStatus.UNKNOWN.name());
			result = Podcast26246_PlaylistStatus.valueOf(name);
		}
		return result;
	}
	
	
	public Podcast26246_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Podcast26246_PlaylistManager");
	} 


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job that is
		// already running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The CANCEL intent is still passed to super below, and onHandleIntent does
				// nothing with it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(Podcast26246_PlaylistStatus.EXPANDING);
				// Get currently loaded playlist
				Playlist pl = currentPlaylist; 
				String playlistId = null;
				if (pl != null) {
					playlistId = pl.id;
					// Each missing resource ID extra defaults to 0; getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, and nothing here
					// catches it.
					final int filesResId = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// A null filename passes this test too, so save can be true; savePlaylist then
					// rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist playlist = null;

					// Only continue if expanding process has not been cancelled
					if (!cancelled) {
						// Get resources instance so we can extract data arrays
						if (pl != null) {
							Resources resources = getResources();

							// If we get resources instance continue
							if (resources != null) {
								// Instantiate a new PlaylistExpander
								playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);  

								if (playlistExpander != null) {			
									// Read data arrays from resources and build playlist
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Copy any details from original playlist like playlist name, subscribe URL, cover image resource ID and user agent
									playlistExpander.name = pl.name;
									playlistExpander.subscribeUrl = pl.subscribeUrl;
									playlistExpander.coverImageResId = pl.coverImageResId;
									playlistExpander.userAgent = pl.userAgent;

									// Get the expanded playlist for saving
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					} else {
						// Cancelled before any work began: report it with the playlist id and
						// return, so no save happens.
						setStatus(Podcast26246_PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}

					// The expander may have been cancelled during expand() by onStartCommand or
					// onDestroy; that wins even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(Podcast26246_PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else {
						if (playlist != null) {
							setStatus(Podcast26246_PlaylistStatus.EXPANDED);
							
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast is sent, so receivers calling
								// getCurrentPlaylist see the expanded playlist.
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(i);
							}
							
							// Saving happens after the expanded broadcast, and its SAVING and
							// SAVED or ERROR_SAVING statuses overwrite EXPANDED.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(Podcast26246_PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No current playlist to expand, so the error carries neither filename nor id.
					setStatus(Podcast26246_PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(Podcast26246_PlaylistStatus.LOADING);
				// Get filename to load from. There is no default
				String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day
				long maxAge = intent.getLongExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(Podcast26246_PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the requested playlist
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Only broadcast the result if neither loading nor expanding has been cancelled
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(Podcast26246_PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						} else {
							// The status extra is whatever loadPlaylist() left: STALE, NOT_FOUND
							// or ERROR_LOADING.
							Intent i = new Intent();
							i.setAction("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
				}
			} else if ("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and handles a null currentPlaylist or filename.
				setStatus(Podcast26246_PlaylistStatus.SAVING);
				// Get filename to save to. There is no default
				String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
				// Save playlist to given file
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled by onStartCommand()
			}
		}
	}	


	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and its age is
	 * within maxAge; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in
	 * status. On cancellation it leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistStore();

		if (playlistStore != null) {
			try {
				// Load playlist from internal storage
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// only return playlist if loading has not been cancelled or errored
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// a failed load is stored as ERROR_LOADING; a cancelled one is reported by the caller
					if (playlistStore.hasFailed()) {
						setStatus(Podcast26246_PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// check for stale data
					long age = now - playlistStore.timestamp;

					// maxAge of 0 or less turns the check off. With maxAge 86400000 and a
					// timestamp two days old, age is 172800000 > maxAge, giving STALE. A timestamp
					// in the future gives a negative age and is also treated as stale.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(Podcast26246_PlaylistStatus.STALE);
					} else {
						result = playlistStore.getPlaylist(this);
						setStatus(Podcast26246_PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(Podcast26246_PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(Podcast26246_PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}


	/**
	 * commit() writes synchronously on the worker thread, so the stored status is in place before
	 * any broadcast that follows.
	 */
	private void setStatus(Podcast26246_PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	
	/**
	 * Takes its STATUS extra from the field, so each caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}


	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
	 * playlistStore is replaced with a store wrapping the playlist, and onDestroy leaves that
	 * store alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)  {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(Podcast26246_PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(Podcast26246_PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistStore(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			setStatus(Podcast26246_PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction("com.mivorio.dev245803.app671607.Podcast26246.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
			// Returning here skips the error path; any IOException falls through to ERROR_SAVING
			// below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(Podcast26246_PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	  
	@Override
	public void onCreate() {
		super.onCreate();  
	}


	@Override
	public void onDestroy() {
		// A store is only marked cancelled when status is not SAVING, so a save in progress is
		// left alone while a load in progress is cancelled.
		if (status != Podcast26246_PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		
		// Cancelling lets an expand() that is still running see isCancelled() and report
		// CANCELLED_EXPANDING.
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
