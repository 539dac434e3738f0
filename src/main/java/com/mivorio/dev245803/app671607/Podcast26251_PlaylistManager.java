/*
 * Background IntentService that reads a playlist file, builds an expanded playlist from
 * string-array resources, and writes a playlist back, reporting each outcome as a broadcast in the
 * default category. onHandleIntent runs LOAD, EXPAND and SAVE requests one at a time on the worker
 * thread. onStartCommand acts on CANCEL at once on the main thread by setting the cancelled flag
 * and cancelling the current loader and builder. A successful load or expand is kept in the static
 * cachedPlaylist, which EXPAND uses as its source and SAVE writes out, so those two need an
 * earlier LOAD or setCachedPlaylist. Every status change goes through setStatus, which also
 * commits it to shared preferences so the static isLoading, isSaving and isExpanding queries can
 * read it without a service instance.
 */
package com.mivorio.dev245803.app671607;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev245803.app671607.Playlist.PlaylistBuilder;
import com.mivorio.dev245803.app671607.Playlist.PlaylistLoader;
import com.mivorio.dev245803.app671607.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26251_PlaylistManager extends IntentService
{
	/**
	 * Shared preferences file whose "STATUS" key holds the name of the last PlaylistStatus set by
	 * setStatus.
	 */
	private static final String PlaylistManager_PREFS = "com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager";

	/**
	 * Request actions; CANCEL is acted on only in onStartCommand, and onHandleIntent ignores it.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts; ERROR carries the current status name in EXTRA_STATUS, plus the filename
	 * or playlist id when known.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev245803.app671607.Podcast26251.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys used both in incoming requests and in outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default LOAD max age when EXTRA_MAX_AGE_MS is absent: 24 × 60 × 60 × 1000 ms.
	 */
	private static final long ONE_DAY_MS = 86400000L;

	public Podcast26251_PlaylistManager() {
		super( "Podcast26251_PlaylistManager" );
	}

	/**
	 * Static, so the playlist outlives the service instance, which is destroyed when its queue
	 * empties; the next EXPAND or SAVE reads it from here.
	 */
	private static Playlist cachedPlaylist = null;

	/* package */ static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is young enough. A
	 * too-old file sets STALE, a missing file NOT_FOUND, and other IOExceptions ERROR_LOADING. A
	 * failed or cancelled load that throws nothing leaves the status as the caller set it. Each of
	 * these returns null.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if( loader != null ) {
			try {
				// The time is taken before loading, so the age does not include the time spent
				// loading.
				long now = System.currentTimeMillis();
				loader.load( this, filename );
				if( !loader.hasFailed() && !loader.isCancelled() ) {
					long age = now - loader.lastModified;
					// A maxAgeMillis of 0 or less turns the check off. With the one-day default, a
					// file modified 25 h ago gives age 90,000,000 > 86,400,000 and is STALE. A
					// modification time in the future gives a negative age and is also STALE.
					if( maxAgeMillis <= 0 || ( age >= 0 && age <= maxAgeMillis ) ) {
						playlist = loader.read( this );
						setStatus( PlaylistStatus.FRESH );
					}
					else {
						setStatus( PlaylistStatus.STALE );
					}
				}
			}
			catch( FileNotFoundException fnfe ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException ioe ) {
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * On success, broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if( playlist != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			loader = new PlaylistLoader( playlist );
			if( loader == null ) {
				return;
			}
			try {
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				Intent broadcast = new Intent();
				broadcast.setAction( ACTION_PLAYLIST_SAVED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				broadcast.putExtra( EXTRA_FILENAME, filename );
				sendBroadcast( broadcast );
				return;
			}
			catch( IOException ioe ) {
				ioe.printStackTrace();
			}
		}
		// Reached both for bad arguments and after an IOException, because the success path
		// returns early.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/* package */ static PlaylistStatus getStoredStatus( ContextWrapper context ) {
		// Returns UNKNOWN when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences( PlaylistManager_PREFS, Context.MODE_PRIVATE );
		if( preferences != null && preferences.contains( "STATUS" ) ) {
			status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	/**
	 * commit() writes synchronously, so a static status query made right after this call sees the
	 * new value.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences( PlaylistManager_PREFS, Context.MODE_PRIVATE );
		if( preferences != null ) {
			SharedPreferences.Editor statusSave = preferences.edit();
			if( statusSave != null ) {
				statusSave.putString( "STATUS", newStatus.name() );
				statusSave.commit();
			}
		}
	}

	/**
	 * Sends the status field as it is at call time, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError( String filename, String sourceUri ) {
		Intent broadcast = new Intent();
		broadcast.setAction( ACTION_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null ) {
			broadcast.putExtra( EXTRA_FILENAME, filename );
		}
		if( sourceUri != null ) {
			broadcast.putExtra( EXTRA_PLAYLIST_ID, sourceUri );
		}
		sendBroadcast( broadcast );
	}

	/* package */ static boolean isExpanding( ContextWrapper context ) {
		return getStoredStatus( context ) == PlaylistStatus.EXPANDING;
	}

	/* package */ static boolean isLoading( ContextWrapper context ) {
		// Counts EXPANDING as loading as well.
		PlaylistStatus status = getStoredStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/* package */ static boolean isSaving( ContextWrapper context ) {
		// Counts EXPANDING as saving as well.
		PlaylistStatus status = getStoredStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* package */ static void setCachedPlaylist( Playlist playlist ) {
		cachedPlaylist = playlist;
	}

	/** Service methods **/
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a busy loader is cancelled by setting
		// its state directly, and a busy builder is cancelled too.
		if( status != PlaylistStatus.SAVING ) {
			if( loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if( expander != null && ( expander.isExpanding() || expander.isBusy() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		// Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
		// never overlap within one instance.
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MS, ONE_DAY_MS );
				if( filename != null && !"".equals( filename ) ) {
					Playlist playlist = loadPlaylist( filename, maxAge );
					// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED is sent only if nothing was
					// cancelled. The expander check looks at a builder left from an earlier EXPAND
					// in the same instance.
					if( ( !cancelled ) && ( loader == null || ( !loader.hasFailed() && !loader.isCancelled() ) ) && ( expander == null || !expander.isCancelled() ) ) {
						if( playlist != null ) {
							if( playlist != null ) {
								Intent broadcast = new Intent();
								broadcast.setAction( ACTION_PLAYLIST_LOADED );
								broadcast.addCategory( Intent.CATEGORY_DEFAULT );
								cachedPlaylist = playlist;
								broadcast.putExtra( EXTRA_FILENAME, filename );
								sendBroadcast( broadcast );
							}
						}
						else {
							// Sent for any null result that was not cancelled; EXTRA_STATUS tells
							// STALE, NOT_FOUND, ERROR_LOADING or a still-LOADING status apart.
							Intent broadcast = new Intent();
							broadcast.setAction( ACTION_PLAYLIST_NOT_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							broadcast.putExtra( EXTRA_STATUS, status.name() );
							broadcast.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( broadcast ); // regardless of status
						}
					}
					else {
						// A cancel or a failed loader turns the outcome into CANCELLED_LOADING
						// plus an error broadcast, even if a playlist was read.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				}
				else {
					// A null or empty filename fails without touching the loader.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				Playlist source = cachedPlaylist;
				if( source != null ) {
					String sourceUri = source.playlistId;
					// All four array ids must be supplied. The default 0 names no resource, and
					// getStringArray throws Resources.NotFoundException for it, which is not
					// caught here.
					final int entriesArrayResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesArrayResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsArrayResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesArrayResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// An empty filename disables the save. A null filename still passes this test
					// and then ends in savePlaylist's ERROR_SAVING path.
					final boolean saveAfter = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					if( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourceUri );
					}
					else if( source != null ) {
						Resources resources = getResources();
						if( resources != null ) {
							expander = new PlaylistBuilder( source.playlistId, source.title );
							if( expander != null ) {
								String[] entries = resources.getStringArray( entriesArrayResId );
								String[] titles = resources.getStringArray( titlesArrayResId );
								String[] descriptions = resources.getStringArray( descriptionsArrayResId );
								String[] trackTypes = resources.getStringArray( trackTypesArrayResId );
								PlaylistBuilder builder = expander;
								builder.description = source.description;
								builder.link = source.link;
								builder.author = source.author;
								builder.imageUrl = source.imageUrl;
								// The four arrays are passed side by side to withEntries, which
								// builds the entries from them.
								playlist = builder.withEntries( entries, titles, descriptions, trackTypes ).build();
							}
						}
					}
					if( status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourceUri );
					}
					else if( playlist != null ) {
						// The cache is replaced before the broadcast so receivers get the expanded
						// playlist from getCachedPlaylist; an optional save follows and sends its
						// own SAVED or ERROR broadcast.
						setStatus( PlaylistStatus.EXPANDED );
						if( playlist != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction( ACTION_PLAYLIST_EXPANDED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							cachedPlaylist = playlist;
							broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.playlistId );
							sendBroadcast( broadcast );
						}
						if( saveAfter ) {
							savePlaylist( playlist, filename );
						}
					}
					else if( status != PlaylistStatus.CANCELLED_EXPANDING ) {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, sourceUri );
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( ACTION_SAVE.equals( action ) ) {
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saves whatever cachedPlaylist holds at this point; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( cachedPlaylist, filename );
			}
			else if( ACTION_CANCEL.equals( action ) ) {
				// handled by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while
		// onHandleIntent is busy. The CANCEL intent is still passed to super and then ignored by
		// onHandleIntent. stopSelf ends the service, and onDestroy then cancels again anything
		// still busy.
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if( loader != null ) {
					loader.state = LoaderState.CANCELLED;
				}
				if( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

}
