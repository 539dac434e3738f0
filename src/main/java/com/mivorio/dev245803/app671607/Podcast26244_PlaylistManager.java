/*
 * An IntentService that works through queued intents one at a time on its worker thread: it loads
 * a playlist from a saved file, expands the current playlist from four string-array resources, and
 * saves it. Outcomes go out as broadcasts, and a loaded or expanded playlist is kept in a static
 * field that getPlaylist returns and that SAVE and EXPAND read. Each stage writes its status to a
 * volatile field and to a private SharedPreferences file, which the static readStatus helpers
 * query. CANCEL is acted on in onStartCommand on the main thread by flagging the loader or
 * builder, and onHandleIntent checks those flags after the work returns.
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

public class Podcast26244_PlaylistManager extends IntentService
{
	/**
	 * Process-wide current playlist, replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps it equal to the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
	 * the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true, and only by a CANCEL intent.
	 */
	private volatile boolean cancelled;

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String fileName, long maxPlaylistAge)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{	long now = System.currentTimeMillis();

				playlistLoader.load(this, fileName);

				// A load that was cancelled without failing matches neither branch, so status
				// stays LOADING and null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long playlistAge = now - playlistLoader.timestamp;

					// A maxPlaylistAge of zero or less turns the check off, and a negative age,
					// meaning a timestamp in the future, also counts as stale. With the one-day
					// default of 86 400 000 ms, a file 90 000 000 ms old is STALE and nothing is
					// returned.
					if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				// No saved playlist file yet
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null unless the file loaded, was not cancelled and was fresh enough.
		return playlist;
	}

	// Reads the last status saved by the PlaylistManager
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN when no status has been stored yet.
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				returnStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return returnStatus;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist, or a null or empty name, skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
			{
				return;
			}

			try
			{
				playlistLoader.save(this, fileName);

				// On success the method returns early, so the error path below is skipped.
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", fileName);

				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		// Reached both for rejected arguments and for an IOException during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status_)
	{
		// The preference copy is what readStatus reads, so other components see the same value as
		// this instance.
		status = status_;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString("STATUS", status_.name());
				// commit() can block while saving changes to file; apply() is the asynchronous alternative
				edit.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the error status before calling this.
		broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS", status.name());

		// The file name and playlist id are added only when non-null.
		if (fileName != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	public Podcast26244_PlaylistManager()
	{
		// Names the IntentService worker thread.
		super("Podcast26244_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Don't interrupt a file save.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// A builder that is still pending or running is cancelled on any shutdown, including one
		// during a save.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before the file name is checked, so readers see LOADING even for a request
				// that is then rejected.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
				// Defaults to one day, 86 400 000 ms.
				final long maxPlaylistAge = intent.getLongExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 /* 1 day */);

				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxPlaylistAge);

				// If loading was cancelled, report the cancellation instead of the result
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
					&& (playlistExpander == null || !playlistExpander.isCancelled()))
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before broadcasting, so a receiver that calls getPlaylist gets the
						// new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", fileName);

						sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why, e.g. STALE for an old file or NOT_FOUND
						// when none was saved.
						broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME", fileName);

						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so a later change to the static field does not affect this
				// expansion.
				Playlist activePlaylist = currentPlaylist;

				if (activePlaylist != null)
				{
					String playlistId = activePlaylist.id;
					int resId1 = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID", 0);
					int resId2 = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resId3 = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resId4 = intent.getIntExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");
					// A null file name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						// Cancelled before expansion began; the checks below see this status and
						// send no second error.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, activePlaylist.id);
					}
					else
					{
						Resources res = getResources();

						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(activePlaylist.id, activePlaylist.title);

							if (playlistExpander != null)
							{
								String[] tracks = res.getStringArray(resId1);
								String[] titles = res.getStringArray(resId2);
								String[] descriptions = res.getStringArray(resId3);
								String[] trackTypes = res.getStringArray(resId4);
								// The expanded playlist keeps the active playlist's id, title and
								// metadata; only its tracks come from the resources.
								playlistExpander.description = activePlaylist.description;
								playlistExpander.imageUrl = activePlaylist.imageUrl;
								playlistExpander.author = activePlaylist.author;
								playlistExpander.link = activePlaylist.link;
								expandedPlaylist = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Catches a cancel that arrived during addTracks or build.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before broadcasting, as in LOAD.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

						sendBroadcast(broadcastIntent);

						if (saveAfterExpanding)
						{
							// Runs after the expanded broadcast, so status moves on to SAVING and
							// then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						// No playlist came out and nothing was cancelled.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There is no current playlist, so neither a file name nor an id is reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME");

				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startCommand)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here on the main thread before the intent is queued, so it can reach a load
			// or expansion already running on the worker thread.
			if ("com.mivorio.dev245803.app671607.Podcast26244.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The intent is still queued, and onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startCommand);
	}
}
