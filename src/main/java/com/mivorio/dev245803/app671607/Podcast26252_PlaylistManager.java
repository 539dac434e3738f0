/*
 * Runs playlist loading, expansion and saving as queued background work. Each start intent names
 * an action, and onHandleIntent dispatches it on the worker thread. Results go out as broadcasts
 * that carry the filename, the playlist id or the status name. Progress is kept in the volatile
 * status field and also in a private SharedPreferences entry, so the static helpers can read it
 * from other components. The loaded or expanded playlist sits in a static field that expand and
 * save read, so they only have something to work on after a successful load or a
 * setCurrentPlaylist call. A cancel intent is caught in onStartCommand so it can reach the loader
 * or builder while another intent is still being handled.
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

public class Podcast26252_PlaylistManager extends IntentService {

//  =========
//  Constants
//  =========

//  Extras

    public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app671607.PlaylistManager.extra.FILENAME";
    /**
     * Put into the expanded broadcast and, when known, into error broadcasts, holding the
     * playlist's id.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name; error broadcasts and the not-loaded broadcast fill it from the
     * status field.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev245803.app671607.PlaylistManager.extra.STATUS";

//  Actions

    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.action.CANCEL";

    /**
     * Actions are matched with equals in onStartCommand and onHandleIntent; an intent with any
     * other action, or with no action, is accepted and does nothing.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.action.SAVE";

//  Broadcast

    private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and was not cancelled; its status extra gives the
     * reason, for example STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager.broadcast.PLAYLIST_SAVED";

//  Misc

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; a load intent without this
     * extra uses 86400000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app671607.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string; the expanded playlist is then
     * saved under that filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app671607.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app671607.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preference key whose value is a PlaylistStatus name, written by updateStatus and parsed by
     * readStatus.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    private static final String PLAYLIST_MANAGER_STATUS_PREFS_NAME = "com.mivorio.dev245803.app671607.Podcast26252.PlaylistManager";

//  =======
//  Members
//  =======

    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance; the worker thread writes it and other
     * classes read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced for each load and each save; volatile because onStartCommand and onDestroy on the
     * main thread mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Last status passed to updateStatus; broadcasts report its name, and onDestroy checks it so a
     * loader is not cancelled during SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // =======
    // Methods
    // =======

    public Podcast26252_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast26252_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when updateStatus has never stored a value; otherwise the stored string is
     * turned back into a constant with valueOf, so it must match a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_STATUS)) {
                String statusName = prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Opens the file with a fresh loader, checks its age, then reads it. Null comes back for a
     * stale, missing, failed or cancelled load, with the reason left in the status. The loader is
     * stored in the field before open so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before opening, so the age is measured from when the load began.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: a timestamp 25 hours old gives 90000000 ms, above the 86400000 ms
                    // default, so the load stops as STALE without reading; a negative age, from a
                    // timestamp later than now, also counts as stale.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeInMilliSecs > 0) {
                        if (age < 0 || age > maxAgeInMilliSecs) {
                            updateStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = playlistLoader.read(this);
                    updateStatus(PlaylistStatus.FRESH);
                } else if (playlistLoader.hasFailed()) {
                    // A cancelled open that has not failed sets no status here, so the caller
                    // still sees LOADING until it replaces it.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass; reversing
                // the order would report a missing file as ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
     * or empty filename, or an IOException from write each end in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                updateStatus(PlaylistStatus.SAVING);

                playlistLoader = new Playlist.PlaylistLoader(playlist);

                if (playlistLoader != null) {
                    try {
                        playlistLoader.write(this, filename);

                        updateStatus(PlaylistStatus.SAVED);

                        // Cleared only after write returns, so an exception skips this and the
                        // error path below runs.
                        error = false;

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Sets the in-memory status and persists its name with commit, which writes synchronously, so
     * a readStatus call after this returns sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell a cancel from a failure; filename and
     * playlist id are added only when non-null, so a failed expand sends just the id.
     */
    private void broadcastError(String filename, String playlistId) {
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

    // ==========================
    // Static convenience methods
    // ==========================

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, not the instance field, so they work from any
        // component holding a ContextWrapper without a reference to the service.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // ================
    // Override methods
    // ================

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A load that is still opening or reading is marked cancelled unless the status is SAVING, in
     * which case the loader is left alone; a started or running expansion is cancelled in every
     * case.
     */
    @Override
    public void onDestroy() {
        // Stop a load still in progress, unless we're saving
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isOpening() || playlistLoader.isReading()) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // Stop an expansion still in progress
        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch first records a starting status
     * so preference readers see the work begin.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 hours

                boolean error = true;
                // A missing or empty filename skips loading, leaves error set and ends in
                // ERROR_LOADING with an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    error = false;
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

                    // A cancel can arrive from onStartCommand at any point, so the service flag
                    // and both worker objects are checked; if any of them shows a cancel, the
                    // result becomes CANCELLED_LOADING even when a playlist was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on an uncancelled, non-null
                                // load, so a failed load keeps the previous one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
                if (error) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field; the later store of the expanded playlist
                // uses the class-qualified name to reach the field.
                Playlist currentPlaylist = Podcast26252_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;

                boolean error = true;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test here; savePlaylist then turns
                    // it into ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel seen before building skips the builder; error is cleared so the
                    // generic ERROR_EXPANDING path does not also run.
                    if (cancelled) {
                        error = false;
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder keeps the loaded playlist's id and title, copies its
                                // description, image URL, author and link, and adds tracks built
                                // from the four resource arrays.
                                playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] filesArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.link = currentPlaylist.link;

                                    playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }

                    // A builder cancelled during the build gives CANCELLED_EXPANDING; a null
                    // result without a cancel leaves error set and ends in ERROR_EXPANDING.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            error = false;
                            updateStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored in the static field so a later save or getCurrentPlaylist
                                // sees the expanded version.
                                Podcast26252_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                sendBroadcast(broadcastIntent);
                            }

                            // Runs after the EXPANDED broadcast on the same thread, so receivers
                            // get EXPANDED before the save's own status changes and broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    } else {
                        error = false;
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                if (error) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the last load or expand left in the static field; if
                // that field is null the result is ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, which is why
     * cancel is handled here: it must reach the loader and builder while onHandleIntent is busy.
     * The cancelled flag stays set for the rest of this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Stop any load or expansion in progress
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service runs onDestroy, which also cancels an open or read still
                // underway and a running expansion.
                this.stopSelf();
            }
        }

        // The intent, a cancel included, still reaches the queue; onHandleIntent's cancel branch
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
