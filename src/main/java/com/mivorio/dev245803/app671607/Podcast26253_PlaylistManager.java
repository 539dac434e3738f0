/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time
 * in arrival order, and reports each outcome as a broadcast. Progress is kept as a PlaylistStatus
 * in an instance field and in a private SharedPreferences file, so other components can poll it
 * through the static helpers without binding to the service. The playlist produced by a load or an
 * expand goes into a static field, and later expand and save requests read it as their input. An
 * expand or a save therefore needs a prior load or a call to setCurrentPlaylist. A cancel request
 * is handled in onStartCommand on the main thread, so it can stop the request that is currently
 * running.
 */
package com.mivorio.dev245803.app671607;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26253_PlaylistManager extends IntentService {

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; it holds the last value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the request in progress; loadPlaylist and savePlaylist each replace it, so after
     * a save it holds the writing loader, not the one used for loading.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only a cancel request sets it and this class never clears it, so it stays true for every
     * request this service instance handles afterwards.
     */
    private volatile boolean cancelled;

    /**
     * Static, so all instances share it and it outlives a destroyed service within the same
     * process; volatile so the worker thread's assignment is visible on other threads.
     */
    private static volatile Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist current) { currentPlaylist = current; }

    /**
     * Reads the persisted status rather than a field, so it works from any context without a
     * running service. Returns UNKNOWN when nothing was ever stored; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                context.getSharedPreferences("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager", MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Sets the field first and then persists the name; commit() writes synchronously, so a
     * readStatus call made right after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null)
            {
                settingsEditor.putString("STATUS", status.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * Like the two helpers below it, this reflects the last status written by any instance,
     * because the value persists after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    public Podcast26253_PlaylistManager() {
        super("Podcast26253_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during a save is left running so the file write is not
        // interrupted; in any other state a pending or running loader is marked cancelled by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            boolean savePlaylistAfterExpanding = false;
            Playlist playlistLoaded;
            Playlist playlistExpanded;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms; a value of zero
                // or less turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default to 24 hours

                // A null or empty filename skips loading and is reported as ERROR_LOADING through
                // the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlistLoaded = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is tested before the result, so a cancel during the load is
                    // reported as CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlistLoaded != null) {
                        if (playlistLoaded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist; on success the status
                            // stays FRESH, as loadPlaylist set it.
                            currentPlaylist = playlistLoaded;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING as left by loadPlaylist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local variable so a concurrent setCurrentPlaylist cannot change the
                // source partway through the expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;

                    // These four ids name string-array resources that are read below. An id left
                    // at the default 0 names no resource, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outFilename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An empty output name turns saving off. A null name does not, and
                    // savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
                    if ("".equals(outFilename)) {
                        savePlaylistAfterExpanding = false;
                    }

                    if (cancelled) {
                        playlistExpanded = null;
                    } else {
                        playlistExpanded = null;
                        if (sourcePlaylist == null) {
                            playlistExpanded = null;
                        } else {
                            final Resources res = getResources();
                            if (res != null) {
                                playlistExpanded = null;
                                // The builder takes the source id and name plus the metadata
                                // copied below, then adds tracks from the four parallel arrays. It
                                // is kept in a field so a cancel or onDestroy can stop it.
                                expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                                if (expander != null) {

                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.creator = sourcePlaylist.creator;
                                    expander.website = sourcePlaylist.website;
                                    expander.summary = sourcePlaylist.summary;
                                    expander.artwork = sourcePlaylist.artwork;
                                    playlistExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked before the result, so a cancel that came before or during the expansion
                    // reports CANCELLED_EXPANDING once, even if build() returned a playlist.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlistExpanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist, and so a later ACTION_SAVE writes it.
                            currentPlaylist = playlistExpanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (savePlaylistAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers get that first and
                            // then either PLAYLIST_SAVED or an error broadcast.
                            savePlaylist(playlistExpanded, outFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist; with a null current playlist or a null
                // or empty filename, savePlaylist goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String outFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, outFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Always includes the current status name, so callers must call setStatus with the failure
     * status before this. The filename and playlist id are added only when they are not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns a playlist only when the file opened, was neither cancelled nor failed, and is
     * within maxAgeMillis; otherwise it returns null and records the reason in the status. A plain
     * cancel leaves LOADING, and onHandleIntent reports it as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlistLoaded = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before opening, so the age is measured against the start of
                // the request.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);

                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    playlistLoaded = null;
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - playlistFile.timestamp;
                    // A timestamp in the future gives a negative age and also counts as stale.
                    // Example: with the default 86,400,000 ms, a file stamped 25 hours ago has age
                    // 90,000,000 and is reported STALE without being read.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        playlistLoaded = null;

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlistLoaded = playlistFile.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This handler comes ahead of the IOException handler, of which
                // FileNotFoundException is a subclass, so a missing file is reported as NOT_FOUND
                // rather than ERROR_LOADING.
                playlistLoaded = null;

                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                playlistLoaded = null;

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistLoaded;
    }

    /**
     * Writes through a new loader that wraps the playlist and becomes playlistFile; because the
     * status is SAVING, onDestroy leaves it running. A null playlist, a null or empty filename, or
     * an IOException all fall through to ERROR_SAVING and an error broadcast. Only a completed
     * write returns early with PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist savePlaylist, String savePlaylistAfterExpandingFilename) {
        if (savePlaylist != null && savePlaylistAfterExpandingFilename != null
                && !"".equals(savePlaylistAfterExpandingFilename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(savePlaylist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, savePlaylistAfterExpandingFilename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, savePlaylistAfterExpandingFilename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(savePlaylistAfterExpandingFilename, null);
    }

    /**
     * Actions that onHandleIntent matches with equals; callers must use these constants, and any
     * other action is ignored.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.action.CANCEL";

    /**
     * Extra keys read from request intents and written into the broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS";

    /**
     * Actions of the broadcasts this service sends, each with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.ERROR";
}
