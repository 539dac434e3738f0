/*
 * Opens the episode activity for the second entry of a feed playlist, the way the list screen
 * would, and checks its texts, play and pause buttons, seek bar, rewind entry and delete item
 * against AudioService and AudioCacheService. open writes the play mode into the default shared
 * preferences and puts a one-entry PODCAST playlist into the playlist manager's static slot before
 * building the activity. It then waits for the first cache LOADED broadcast. setUp starts the host
 * before each test so the feed URL can be fetched.
 */
package com.mivorio.dev245803.app671607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * The episode at index 1 of the feed, which is the one the screen shows.
     */
    private static final String EPISODE = AndroidPart.HOST + "episode2.wav";

    private AndroidPart android;
    private AudioService audio;
    private AudioCacheService cache;
    private Podcast26253_Episode screen;

    @Before
    public void setUp() {
        AndroidPart.startHost();
        android = new AndroidPart();
        audio = android.service(AudioService.class);
        cache = android.service(AudioCacheService.class);
    }

    /** As the list screen opens it for its second row: the feed's playlist in the manager's slot. */
    private void open(PlayerMode mode) {
        // commit writes synchronously, so the mode is already stored when the activity is built
        // below.
        PreferenceManager.getDefaultSharedPreferences(android.app).edit().putString("DEFAULT_PLAY_MODE", mode.name()).commit();
        String[] feed = {AndroidPart.HOST + "feed.xml"};
        // The only entry is the feed URL, and the screen still reports "2 of 3", so TRACK_INDEX 1
        // refers to the second episode of the expanded feed.
        Podcast26253_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast26253/podcast_playlist_671607_245803_26253",
                "Podcast26253").addTracks(feed, new String[1], new String[1], new String[]{"PODCAST"}).build());
        // Recording starts before the activity is built, so an early LOADED broadcast is not
        // missed.
        List<Intent> loaded = android.record("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
        Intent intent = new Intent(android.app, Podcast26253_Episode.class).putExtra("TRACK_INDEX", 1)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        screen = Robolectric.buildActivity(Podcast26253_Episode.class, intent).setup().get();
        android.settle(() -> !loaded.isEmpty());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void play() {
        screen.findViewById(R.id.play).performClick();
        // A click only starts the service, so the test waits until playback is actually running.
        android.settle(() -> audio.isPlaying());
    }

    @Test
    public void showsTheEpisode() {
        open(PlayerMode.STREAM);

        assertEquals("Episode 2: A middle tone", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("One second at 500 Hz.", text(R.id.description_text));
        assertEquals("Ben", text(R.id.artist_text));
        assertTrue(text(R.id.date_text).length() > 0);
        // The date must be shown, but not in the raw form that the feed gives it.
        assertFalse(text(R.id.date_text).contains("2026 09:00"));
    }

    @Test
    public void playStreamsTheEpisodeAndPauseStopsIt() {
        open(PlayerMode.STREAM);

        play();

        assertEquals(1, audio.currentTrackIndex);
        assertTrue(audio.isStreaming());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        screen.findViewById(R.id.pause).performClick();
        android.settle(() -> audio.isPaused());
        assertTrue(shown(R.id.play));
        // Pausing also leaves the episode's cache entry in the PAUSED state.
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(EPISODE));
    }

    @Test
    public void playInDownloadModeDownloadsTheEpisodeThenPlaysIt() {
        open(PlayerMode.DOWNLOAD);

        play();

        assertTrue(cache.hasFile(EPISODE));
        // In DOWNLOAD mode, the player is given the cached file's path rather than the URL.
        assertEquals(DataSource.toDataSource(cache.getFilePath(EPISODE)), shadowOf(audio.player).getDataSource());
        assertTrue(audio.isPlayingLocalFile());
    }

    @Test
    public void theSeekBarSeeksAndRewindReturnsToTheStart() {
        open(PlayerMode.STREAM);
        play();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);

        // Calls the listener directly with fromUser set to true, as a drag would; 30000 ms must
        // then read as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        android.settle(() -> true);

        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.rewind);
        android.settle(() -> true);

        assertEquals(0, audio.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        // Rewinding also resets the cache's percent for the episode to 0.
        assertEquals(0, cache.getPercent(EPISODE));
    }

    @Test
    public void deleteRemovesTheDownloadedEpisode() {
        open(PlayerMode.DOWNLOAD);
        play();
        File file = new File(cache.getFilePath(EPISODE));
        assertTrue(file.exists());

        // Passes item id 19 straight to the handler without building the context menu.
        screen.onContextItemSelected(new RoboMenuItem(19));
        String deleted = android.app.getString(R.string.status_deleted);
        // Waits until the status text shows the status_deleted string, and only then checks the
        // file.
        android.settle(() -> deleted.equals(text(R.id.status_text)));

        assertFalse(file.exists());
        assertFalse(cache.hasFile(EPISODE));
    }
}
