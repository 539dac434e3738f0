/*
 * Exercises the playlist manager service's EXPAND and LOAD actions, and the feed parsing in
 * PlaylistBuilder, against the local host and a short-lived HttpServer. expand puts an empty
 * template playlist into the manager's static slot, sends the track resource arrays with a save
 * request, and waits for PLAYLIST_SAVED or ERROR. load clears the recorded broadcasts before
 * sending, so its answer is always at index 0. tearDown restarts the host because one test stops
 * it.
 */
package com.mivorio.dev245803.app671607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes the manager's actions and broadcasts, and E prefixes its intent extra keys,
     * including STATUS.
     */
    private static final String P = "com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.";
    private static final String E = "com.mivorio.dev245803.app671607.PlaylistManager.extra.";
    /**
     * The file that expand saves and load reads, in the app's files directory.
     */
    private static final String FILE = "Podcast26253_playlist.json";

    private AndroidPart android;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        AndroidPart.startHost();
        android = new AndroidPart();
        broadcasts = android.record(P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_NOT_LOADED",
                P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED", P + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        AndroidPart.startHost();
    }

    /** As the list screen asks for it: a template playlist in the slot, the track arrays, save after. */
    private void expand() {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder("Podcast26253/test", "Podcast26253");
        // The template has no tracks; EXPAND fills it from the resource arrays.
        Podcast26253_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = new Intent(P + "action.EXPAND", null, android.app, Podcast26253_PlaylistManager.class);
        intent.putExtra(E + "FILES_RES_ID", R.array.Podcast26253_track_files);
        intent.putExtra(E + "TITLES_RES_ID", R.array.Podcast26253_track_titles);
        intent.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Podcast26253_track_descriptions);
        intent.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Podcast26253_track_types);
        intent.putExtra(E + "FILENAME", FILE);
        // With saving requested, the success path ends in PLAYLIST_SAVED, which is what the wait
        // below looks for.
        intent.putExtra(E + "SAVE_AFTER_EXPANDING", true);
        android.app.startService(intent);
        android.settle(() -> AndroidPart.has(broadcasts, P + "broadcast.PLAYLIST_SAVED") || AndroidPart.has(broadcasts, P + "broadcast.ERROR"));
    }

    private Intent load(long maxAge) {
        Intent intent = new Intent(P + "action.LOAD", null, android.app, Podcast26253_PlaylistManager.class);
        intent.putExtra(E + "FILENAME", FILE);
        // The age limit in milliseconds; a saved file older than this is reported as STALE.
        intent.putExtra(E + "MAX_AGE_MILLISECS", maxAge);
        // Clearing before sending keeps earlier broadcasts from being returned as this load's
        // answer.
        broadcasts.clear();
        android.app.startService(intent);
        android.settle(() -> !broadcasts.isEmpty());
        return broadcasts.get(0);
    }

    @Test
    public void expandGivesTheFeedsEpisodesInOrderAndSavesThem() {
        expand();

        // PLAYLIST_EXPANDED must be the first broadcast recorded, ahead of PLAYLIST_SAVED.
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist playlist = Podcast26253_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.size());
        assertEquals("Episode 1: A low tone", playlist.getItem(0).title);
        assertEquals(AndroidPart.HOST + "episode3.wav", playlist.getItem(2).uri);
        assertEquals("Mon, 14 Dec 2026 09:00:00 +0000", playlist.getItem(1).pubDate);
        assertEquals(1, playlist.getItem(1).duration);
        assertEquals("Ben", playlist.getItem(1).artist);
        assertEquals("Mivorio Studio", playlist.creator);
        assertEquals(AndroidPart.HOST + "artwork.png", playlist.artwork);
        assertTrue(new File(android.app.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadWithinItsAgeGivesTheSavedItems() {
        expand();
        // Emptying the slot makes the playlist found afterwards come from the saved file, not from
        // memory.
        Podcast26253_PlaylistManager.setCurrentPlaylist(null);

        // 86400000 ms is 24 hours, far above the age of the file that was just saved.
        Intent answer = load(86400000L);

        assertEquals(P + "broadcast.PLAYLIST_LOADED", answer.getAction());
        Playlist playlist = Podcast26253_PlaylistManager.getCurrentPlaylist();
        assertEquals("Podcast26253/test", playlist.id);
        assertEquals(3, playlist.size());
        assertEquals(AndroidPart.HOST + "episode2.wav", playlist.getItem(1).uri);
        assertEquals("One second at 600 Hz.", playlist.getItem(2).description);
    }

    @Test
    public void loadOfAMissingOrStaleFileSaysWhy() throws Exception {
        // No file has been saved yet, so the answer is NOT_FOUND.
        Intent answer = load(86400000L);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("NOT_FOUND", answer.getStringExtra(E + "STATUS"));

        expand();
        // Sleeping 10 ms makes the new file older than the 1 ms limit used next, so the answer is
        // STALE.
        Thread.sleep(10);
        answer = load(1);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("STALE", answer.getStringExtra(E + "STATUS"));

        // Overwrites the file with unparseable text; even within the age limit, the answer is then
        // ERROR_LOADING.
        try (FileOutputStream out = new FileOutputStream(new File(android.app.getFilesDir(), FILE))) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        answer = load(86400000L);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("ERROR_LOADING", answer.getStringExtra(E + "STATUS"));
    }

    @Test
    public void aFeedItemWithoutAnEnclosureUrlIsLeftOut() throws Exception {
        // The first item's enclosure has no url attribute, while the second one has a url.
        byte[] feed = ("<rss><channel><title>Feed</title>"
                + "<item><title>No file</title><enclosure type=\"audio/x-wav\"/></item>"
                + "<item><title>One</title><enclosure url=\"" + AndroidPart.HOST + "episode1.wav\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer feedHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feedHost.createContext("/", exchange -> {
            // The declared length equals the body length, so the response is sent with a fixed
            // size.
            exchange.sendResponseHeaders(200, feed.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(feed);
            }
        });
        feedHost.start();
        try {
            String url = "http://127.0.0.1:" + feedHost.getAddress().getPort() + "/feed.xml";
            Playlist playlist = new Playlist.PlaylistBuilder("Podcast26253/test", "Podcast26253")
                    .addTracks(new String[] {url}, new String[0], new String[0], new String[] {"PODCAST"}).build();

            assertEquals(1, playlist.size());
            assertEquals("One", playlist.getItem(0).title);
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            feedHost.stop(0);
        }
    }

    @Test
    public void aFeedThatCannotBeFetchedIsAnExpansionError() {
        // With the host down, expand's wait ends on the ERROR broadcast.
        AndroidPart.stopHost();

        expand();

        assertFalse(AndroidPart.has(broadcasts, P + "broadcast.PLAYLIST_EXPANDED"));
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(E + "STATUS"));
        // The same status can also be read back afterwards through readStatus, not only from the
        // broadcast.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast26253_PlaylistManager.readStatus(android.app));
    }
}
