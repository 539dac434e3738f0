/*
 * Tests three behaviours under Robolectric: parsing a comma-separated status line into listener
 * figures and a song title, fetching that line from a live local HTTP server through a task that
 * reports to a callback, and a service that makes a downloaded item the default notification
 * sound. The two sound tests share setRingtone, which starts the service and waits for its first
 * broadcast answer, either RINGTONE_SET or ERROR.
 */
package com.mivorio.dev245803.app671607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Prefix for both the broadcast actions and the extra keys the service reads, so each name is
     * this string plus a suffix.
     */
    private static final String R_SERVICE = "com.mivorio.dev245803.app671607.SetRingtoneService.";

    @Test
    public void aStatusPageLineGivesTheServersFigures() {
        // Six numbers come first, in the order asserted below; the title is everything after the
        // sixth comma, so its own ", Part 2" is kept.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>");

        assertEquals(12, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void aShortOrGarbledStatusPageGivesNothing() {
        // Three fields are too few, and a word where the first number belongs cannot be parsed, so
        // each of these gives null.
        assertNull(ShoutcastInfo.parse("<html><body>12,1,40</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>twelve,1,40,100,9,128,Song</body></html>"));
    }

    @Test
    public void aLiveStreamsStatusPageReachesTheCallbackAndAnUnreachableServerGivesNull() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the stream URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>3,1,5,50,2,64,Live Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The URL names /stream, yet the page is served only at /7.html, so passing means the task
        // asks for /7.html on the stream's host and port.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        List<ShoutcastInfo> loaded = new ArrayList<>();
        AndroidPart android = new AndroidPart();
        try {
            new RemoteTrackInfoTask(loaded::add).execute(stream);
            android.settle(() -> loaded.size() == 1);
        } finally {
            server.stop(0);
        }
        // The server has stopped, so this second fetch of the same URL fails, and the callback
        // still receives a result: null.
        new RemoteTrackInfoTask(loaded::add).execute(stream);
        android.settle(() -> loaded.size() == 2);

        assertEquals("Live Song", loaded.get(0).getSongTitle());
        assertEquals(64, loaded.get(0).bitrate);
        assertNull(loaded.get(1));
    }

    /** As the list screen asks for it, for the podcast host's file at the given name. */
    private List<Intent> setRingtone(String file) {
        AndroidPart.startHost();
        AndroidPart android = new AndroidPart();
        String uri = AndroidPart.HOST + file;
        List<Intent> answers = android.record(R_SERVICE + "RINGTONE_SET", R_SERVICE + "ERROR");
        Intent intent = new Intent(android.app, SetRingtoneService.class);
        intent.putExtra(R_SERVICE + "AUDIO_ITEM", new AudioItem(uri, "Tone", null, AudioItem.Type.AUDIO));
        intent.putExtra(R_SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        android.app.startService(intent);
        // Waits until the service has broadcast one of the two recorded actions, so callers may
        // read answers.get(0).
        android.settle(() -> !answers.isEmpty());
        return answers;
    }

    @Test
    public void anItemBecomesTheDefaultSoundOfItsType() {
        List<Intent> answers = setRingtone("episode2.wav");

        assertEquals(R_SERVICE + "RINGTONE_SET", answers.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        // The default now points into the media provider rather than at the remote URL.
        assertTrue(sound.toString().startsWith("content://media/"));
    }

    @Test
    public void anItemThatCannotBeReadIsAnError() {
        List<Intent> answers = setRingtone("missing.wav");

        assertEquals(R_SERVICE + "ERROR", answers.get(0).getAction());
        // When reading fails, the notification default is left unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION));
    }
}
