/*
 * Plays a Playlist through one MediaPlayer at a time and reports to the screens by broadcast.
 * onStartCommand takes the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, while bound clients set
 * the playlist and options through ServiceBinder. play() builds a new player per track and
 * prepares it asynchronously, then onPrepared starts it and onCompletion asks the playlist for the
 * next track. Errors go to fail(), which stops and broadcasts ERROR. Every state change passes
 * through setState. setState mirrors the state into the playlist, broadcasts the state and
 * now-playing text, and runs the once-a-second position loop only while Playing. Nothing plays
 * until setPlaylist has been called.
 */
package com.mivorio.dev245803.app671607;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given with a MediaPlayer, and broadcasts its state, its
 * position and its track to the screens. Positions and durations are in milliseconds, -1 for none.
 * A track plays from its downloaded file when the cache holds one and caching is enabled.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.mivorio.dev245803.app671607.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev245803.app671607.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev245803.app671607.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.mivorio.dev245803.app671607.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.mivorio.dev245803.app671607.audio.action.NEXT";
    private static final String PREFIX = "com.mivorio.dev245803.app671607.";

    /** Which kind of screen the playlist belongs to; 2 is the podcast screens. */
    int playerType;
    /**
     * Stays -1 until the first play(). Together with currentItem, it tells onStartCommand whether
     * a PLAY targets the track already loaded.
     */
    int currentTrackIndex = -1;
    PlaybackState playbackState = PlaybackState.Stopped;
    MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only from onPrepared until the next releasePlayer. Position, duration and seeking are
     * gated on it because the player cannot answer them before it is prepared.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean cacheEnabled = true;
    private boolean continuousPlay;
    /**
     * play() saves this and onPrepared uses it. Only values above 0 seek, so both -1 and 0 start
     * from the beginning.
     */
    private int startPosition = -1;
    private AudioCacheService cacheService;
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reposts itself every 1000 ms and ends as soon as the state is not
            // Playing. setState and releasePlayer also remove any pending post, so at most one
            // loop runs.
            if (playbackState == PlaybackState.Playing) {
                Intent intent = broadcast("broadcast.POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.FILE", currentItem.uri);
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition());
                sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheService stays null until this connection fires. Until then, play() plays every
            // track from its own source.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if needed. The binding is held until
        // onDestroy unbinds it.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // The player type changes only when the extra is present, so a command without it keeps
        // the last type.
        if (intent != null && intent.hasExtra(PREFIX + "extra.PLAYER_TYPE")) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            // With no index given, PLAY resumes at the playlist's current index. A negative index
            // is clamped to 0.
            if (index == -1 && playlist != null) {
                index = Math.max(playlist.getCurrentIndex(), 0);
            }
            int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", -1);
            // sameTrack needs the same index, a prepared player and an equal URI, so a replaced
            // playlist with a different track at the same index restarts. For example, while
            // paused on track 2, PLAY 2 resumes with an optional seek, PLAY 3 calls play(3,
            // seekTo), and PLAY 2 while playing does nothing.
            boolean sameTrack = playlist != null && index == currentTrackIndex && prepared
                    && AudioItem.areSame(playlist.getItem(index), currentItem);
            if (sameTrack && playbackState == PlaybackState.Paused) {
                if (seekTo >= 0) {
                    player.seekTo(seekTo);
                }
                player.start();
                setState(PlaybackState.Playing);
            } else if (!sameTrack || playbackState != PlaybackState.Playing) {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS does nothing when the playlist cannot step back, whereas NEXT at the end
            // stops playback.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex(), -1);
            } else {
                stop();
            }
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent. A
        // null intent is still handled above and changes nothing.
        return START_NOT_STICKY;
    }

    private void play(int index, int seekTo) {
        // Without a playlist or an item, nothing changes, and the current player keeps playing.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released first, so only one MediaPlayer exists and its callbacks stop
        // before the index moves.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        startPosition = seekTo;
        // TRACK_CHANGED goes out before preparing, so screens show the new track even if
        // preparation then fails.
        Intent trackChanged = broadcast("broadcast.TRACK_CHANGED");
        trackChanged.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        sendBroadcast(trackChanged);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Sources are tried in this order: a downloaded file, but only with caching on, the
            // cache service connected, hasFile true and the file present; then an asset; then the
            // URI itself. Only the last can count as streaming, and only for http or https.
            String path = cacheEnabled && cacheService != null && cacheService.hasFile(item.uri)
                    ? cacheService.getFilePath(item.uri) : null;
            streaming = false;
            if (path != null && new File(path).exists()) {
                player.setDataSource(path);
            } else if (item.isAsset()) {
                String folder = playlist.assetFolder;
                // With assetFolder "tracks" and URI "a.mp3", the asset opened is "tracks/a.mp3".
                // An empty or null folder opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player has taken the descriptor in setDataSource, so the AssetFileDescriptor
                // can be closed straight away.
                afd.close();
            } else {
                player.setDataSource(item.uri);
                streaming = item.isRemote();
            }
            // Preparing is broadcast before prepareAsync. onPrepared or onError follows later on
            // the player's callback thread.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        stop();
        Intent intent = broadcast("broadcast.ERROR");
        // The message is formatted into R.string.error_playing_track. For player errors it is
        // "what/extra", for example "1/-1004".
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, message));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        // The position loop is cancelled before the player is released, so no queued update runs
        // against a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = broadcast("broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // getCurrentItem never returns null, so the extra is always an item, even before anything
        // has played.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
        Intent text = broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
        // Removing before posting keeps a single position loop when Playing is set twice in a row.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The repeat mode picks the next track; without one, only continuous play moves on. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist only advances when continuous play is on or its repeat mode is not OFF;
        // otherwise playback stops after each track. In both cases, advance returning false also
        // stops.
        if (playlist != null && (continuousPlay || playlist.repeatMode != Playlist.RepeatMode.OFF)
                && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which could start the next track.
        return true;
    }

    /**
     * These getters let bound clients build command intents without knowing the action strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public void setContinuousPlay(boolean continuous) {
        continuousPlay = continuous;
    }

    /**
     * The repeat mode is stored on the playlist, so calling this before setPlaylist has no effect.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Never null: an empty item when nothing was played. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * streaming is true only for a remote URI played directly, not for a cached file or an asset.
     * Both methods return false when there is no player.
     */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingLocalFile() {
        return player != null && !streaming;
    }

    public int getCurrentPosition() {
        // Returns -1 from play() until onPrepared, and again after stop.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public boolean hasNowPlaying() {
        // True while Preparing, Playing or Paused.
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        if (!hasNowPlaying()) {
            return getString(R.string.no_track);
        }
        // A track with a null or empty title shows its URI instead.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }
}
