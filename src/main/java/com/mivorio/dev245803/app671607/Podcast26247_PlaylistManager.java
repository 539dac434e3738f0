/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through a broadcast. Each LOAD, EXPAND or SAVE request moves through PlaylistStatus values, and
 * setStatus keeps each value both in a volatile field and in shared preferences under "STATUS", so
 * the static isLoading, isSaving and isExpanding can read it from any context. A loaded or
 * expanded playlist is handed over through the static sharedPlaylist before its broadcast goes
 * out, and SAVE writes whatever sharedPlaylist holds. CANCEL is handled in onStartCommand on the
 * main thread, which flags the running loader or builder; onHandleIntent checks those flags once
 * its work returns.
 */
package com.mivorio.dev245803.app671607;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26247_PlaylistManager extends IntentService {

	/*****************************************************************************************************
	*
	*	Instance variables
	*
	******************************************************************************************************/
	
	private volatile Playlist.PlaylistLoader store;
	
	/**
	 * Builder for the current EXPAND, kept in a field so that onStartCommand and onDestroy can
	 * cancel it from another thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared here, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last value passed to setStatus; onDestroy reads it, and broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast26247_PlaylistManager(){
		super("Podcast26247_PlaylistManager");
	}

	/*****************************************************************************************************
	*
	*	Static variables and methods
	*
	******************************************************************************************************/
	
	private static Playlist sharedPlaylist;
	
	/**
	 * Receivers of PLAYLIST_LOADED or PLAYLIST_EXPANDED read the playlist here, because the
	 * broadcasts carry only a file name or id.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
	 * expansion runs.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager", 0);
		if ((preferences != null) && preferences.contains("STATUS")) {
			String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	/*****************************************************************************************************
	*
	*	Helper methods
	*
	******************************************************************************************************/
	
	/**
	 * Load a playlist. If loaded successfully and not older than maxAge milliseconds, it is
	 *   returned. Note that the playlist file does not need to exist - if it does not, null
	 *   will be returned.
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylist(String name, long maxAge) {
		// Returns null for a stale, missing, failed or cancelled load, and the status set here
		// tells those cases apart.
		Playlist playlist = null;
		// Stored in the field rather than a local so that a CANCEL or onDestroy can mark this
		// loader cancelled while open() runs.
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.open(this, name);
				// If open() ends cancelled, null is returned and the status stays as the caller left
				// it; an error sets ERROR_LOADING.
				if (!store.isCancelled() && !store.hasError()) {
					long age = now - store.lastModified;
					// A maxAge of zero or less turns off the age check; with the default one day
					// (86400000 ms), a file changed 25 hours ago has an age of 90000000 ms and is
					// STALE; a modification time later than now gives a negative age and is also
					// STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The file is read only after the age check passes, so a stale playlist is
						// never read.
						playlist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (store.hasError()) {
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

	private void savePlaylist(Playlist playlist, String name) {
		// A null playlist or a null or empty name skips the write and falls through to
		// ERROR_SAVING below.
		if (playlist != null && name != null && !"".equals(name)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) {
				return;
			}
			try {
				store.write(this, name);
				// SAVED is set before the broadcast, so a receiver calling isSaving already gets
				// false.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", name);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for rejected input or when write throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(name, null);
	}

	/**
	 * commit() writes synchronously, so the status is in preferences before any broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the current field value, so every caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/*****************************************************************************************************
	*
	*	IntentService overrides
	*
	******************************************************************************************************/
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel a running or pending load unless a save is in progress
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isWaiting())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			String action = intent.getAction();
			String name;

			if ("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				name = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE_MILLISECS extra, a playlist may be up to 24 hours old.
				long maxAge = intent.getLongExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (name == null || "".equals(name)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(name, null);
				}
				else {
					playlist = loadPlaylist(name, maxAge);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back. The expander test also
					// catches a builder that an earlier EXPAND in this instance left cancelled.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(name, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Have to do this _before_ sending the broadcast so that the activity can
							//   retrieve the playlist immediately on receipt of the broadcast.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", name);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The STATUS extra can be STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", name);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = sharedPlaylist;
				if (source != null) {
					String base = source.id;
					// All four IDs must name string-array resources; an absent extra gives 0.
					int filesRID = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRID = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsRID = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRID = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					name = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
					// A null name passes the empty test, so with the flag set savePlaylist is
					// called and rejects the null name with ERROR_SAVING.
					boolean save = !"".equals(name) && intent.getBooleanExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base);
					}
					else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(source.id, source.title);
							if (expander != null) {
								String[] filePaths = resources.getStringArray(filesRID);
								String[] mediaTitles = resources.getStringArray(titlesRID);
								String[] mediaDescs = resources.getStringArray(descriptionsRID);
								String[] trackTypes = resources.getStringArray(trackTypesRID);
								// The expanded playlist keeps the source's sort order, order,
								// filter and flags.
								expander.sortOrder = source.sortOrder;
								expander.order = source.order;
								expander.filter = source.filter;
								expander.flags = source.flags;
								playlist = expander.build(filePaths, mediaTitles, mediaDescs, trackTypes).create();
							}
						}
					}
					// A request already cancelled before building is not reported a second time.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Have to do this _before_ sending the broadcast so that the activity can
							//   retrieve the playlist immediately on receipt of the broadcast.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving follows the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, name);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, base);
					}
				}
				else {
					// With no shared playlist there is nothing to expand, and the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				name = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
				savePlaylist(sharedPlaylist, name);
			}
			else if ("com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent is busy on the worker, so
		// the running job is flagged at once. The CANCEL intent is still queued by the super call,
		// and onHandleIntent then does nothing with it.
		if (intent != null && "com.mivorio.dev245803.app671607.Podcast26247.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() with no start ID asks Android to stop the service even if other intents
			// are queued, and onDestroy then runs its own cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
