/*
 * Drives AudioService through start-service intents against a three-track playlist and checks the
 * state broadcasts it sends, the shadow media player's data source and the service's getters.
 * setUp gives the service its playlist and then starts recording three broadcast actions. Every
 * command goes through send. playAndSettle waits until playback starts or an error broadcast
 * arrives, so the assertions read settled state. states() reduces the recorded broadcasts to the
 * ordered list of STATE extras that the tests compare.
 */
package com.mivorio.dev245803.app671607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * B and X are prefixes that the tests join with short names to build broadcast actions and
     * intent extra keys.
     */
    private static final String B = "com.mivorio.dev245803.app671607.broadcast.";
    private static final String X = "com.mivorio.dev245803.app671607.extra.";

    private AndroidPart android;
    private AudioService audio;
    private Playlist playlist;
    /**
     * Grows as broadcasts arrive, and the tests treat its last entry as the most recent one.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        android = new AndroidPart();
        audio = android.service(AudioService.class);
        // Three remote URIs on the shared host, so the indexes 0 to 2 that the tests pass as
        // TRACK_INDEX pick episode1 to episode3.
        String[] files = {AndroidPart.HOST + "episode1.wav", AndroidPart.HOST + "episode2.wav", AndroidPart.HOST + "episode3.wav"};
        String[] titles = {"One", "Two", "Three"};
        // The third array holds three nulls, and the fourth marks every track as AUDIO.
        playlist = new Playlist.PlaylistBuilder("Podcast26253/test", "Podcast26253")
                .addTracks(files, titles, new String[3], new String[]{"AUDIO", "AUDIO", "AUDIO"}).build();
        audio.setPlaylist(playlist);
        // Recording begins only after setPlaylist, so states() holds just the broadcasts that the
        // later commands cause.
        broadcasts = android.record(B + "STATE_CHANGED", B + "TRACK_CHANGED", B + "ERROR");
    }

    private void send(String action, int trackIndex) {
        // An explicit intent aimed at AudioService through the application context, so
        // startService delivers the action to that service.
        Intent intent = new Intent(action, null, android.app, AudioService.class);
        intent.putExtra(X + "TRACK_INDEX", trackIndex);
        // Every command carries player type 2, including the ones that pass -1 as the track index.
        intent.putExtra(X + "PLAYER_TYPE", 2);
        android.app.startService(intent);
    }

    private void playAndSettle(int trackIndex) {
        send(AudioService.ACTION_PLAY, trackIndex);
        // The wait ends on either outcome, so a test that expects the player to fail also gets
        // past this call.
        android.settle(() -> audio.isPlaying() || AndroidPart.has(broadcasts, B + "ERROR"));
    }

    private List<String> states() {
        // Keeps only STATE_CHANGED broadcasts, in arrival order; for example, play followed by
        // pause gives Preparing, Playing, Paused.
        return broadcasts.stream().filter(i -> i.getAction().endsWith("STATE_CHANGED"))
                .map(i -> i.getStringExtra(X + "STATE")).collect(Collectors.toList());
    }

    @Test
    public void playStreamsTheItemsUrl() {
        playAndSettle(1);

        assertEquals(List.of("Preparing", "Playing"), states());
        // The last recorded broadcast carries CURRENT_ITEM; index 1 must resolve to episode2.wav.
        AudioItem current = broadcasts.get(broadcasts.size() - 1).getParcelableExtra(X + "CURRENT_ITEM");
        assertEquals(AndroidPart.HOST + "episode2.wav", current.uri);
        assertTrue(audio.isStreaming());
        // When streaming, the player's data source is the remote URL itself rather than a local
        // path.
        assertEquals(DataSource.toDataSource(AndroidPart.HOST + "episode2.wav"), shadowOf(audio.player).getDataSource());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(60000, audio.getDuration());
    }

    @Test
    public void aDownloadedItemPlaysFromItsFile() throws IOException {
        String uri = AndroidPart.HOST + "episode3.wav";
        File file = new File(android.app.getCacheDir(), "episode3.wav");
        // Creates an empty file, because only its path matters here: registering the path and
        // marking it completed is what makes index 2 play from the file instead of the URL.
        new FileOutputStream(file).close();
        AudioCacheService cache = android.service(AudioCacheService.class);
        cache.setFilePath(uri, file.getPath());
        cache.setCompleted(uri, true);

        playAndSettle(2);

        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(audio.player).getDataSource());
        assertTrue(audio.isPlayingLocalFile());
    }

    @Test
    public void pauseThenPlayResumesAndStopStops() {
        playAndSettle(0);
        // Seeks before pausing, so that after the resume the position shows whether the prepared
        // player was kept.
        audio.seekTo(5000);
        Object player = audio.player;

        // -1 is the track index for commands that do not select a track.
        send(AudioService.ACTION_PAUSE, -1);
        android.settle(audio::isPaused);
        playAndSettle(0);

        // The same player object after the resume means play reused the paused player instead of
        // building a new one.
        assertSame(player, audio.player);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(5000, audio.getCurrentPosition());

        send(AudioService.ACTION_STOP, -1);
        android.settle(audio::isStopped);
        // After a stop, the position reads -1 and the now-playing text falls back to the no_track
        // string.
        assertEquals(-1, audio.getCurrentPosition());
        assertEquals(android.app.getString(R.string.no_track), audio.getNowPlayingText());
    }

    @Test
    public void nextAtTheEndFollowsTheRepeatMode() {
        // Starts on the last index, 2, so NEXT has to either wrap or stop.
        playAndSettle(2);
        Object player = audio.player;
        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);

        send(AudioService.ACTION_NEXT, -1);
        // Also waits for a different player, because the old one already reported playing before
        // NEXT.
        android.settle(() -> audio.isPlaying() && audio.player != player);
        assertEquals(0, audio.currentTrackIndex);
        // reduce keeps the last TRACK_CHANGED broadcast, which must name index 0 after the wrap.
        assertEquals(0, broadcasts.stream().filter(i -> i.getAction().endsWith("TRACK_CHANGED"))
                .reduce((a, b) -> b).get().getIntExtra(X + "TRACK_INDEX", -1));

        audio.setRepeatMode(Playlist.RepeatMode.OFF);
        playAndSettle(2);
        send(AudioService.ACTION_NEXT, -1);
        // With repeat off, NEXT at the last track stops playback and leaves the playlist index at
        // 2.
        android.settle(audio::isStopped);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aPlayerThatFailsBroadcastsAnError() {
        // Registers an IOException for episode1's data source, so preparing track 0 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AndroidPart.HOST + "episode1.wav"), new IOException("unreadable"));

        playAndSettle(0);

        // The error must be the last broadcast recorded, and its message must include the
        // exception text.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(B + "ERROR", error.getAction());
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("unreadable"));
        assertFalse(audio.isPlaying());
        assertTrue(audio.isStopped());
    }

    @Test
    public void continuousPlayMovesOnWhenATrackEnds() {
        // Continuous play is switched on before playing, so the completion below moves playback
        // on.
        audio.setContinuousPlay(true);
        playAndSettle(0);
        Object player = audio.player;

        // Simulates track 0 ending; the service must then play index 1 with a new player object.
        shadowOf(audio.player).invokeCompletionListener();
        android.settle(() -> audio.isPlaying() && audio.player != player);

        assertNotSame(player, audio.player);
        assertEquals(1, audio.currentTrackIndex);
    }
}
