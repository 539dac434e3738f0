/*
 * Tests AudioCacheService under Robolectric through AndroidPart. Each test starts the shared
 * podcast host, builds a fresh AndroidPart and records the cache's broadcasts. It then drives the
 * service either with start intents, as a screen without a binding would, or with direct method
 * calls, and uses settle to deliver intents and run the looper until an expected broadcast or
 * state appears. The cancellation tests use a local HttpServer that stalls halfway through the
 * body on a latch, so the cancel lands while the transfer is running.
 */
package com.mivorio.dev245803.app671607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * A prefixes the cache's actions and broadcasts, and X its extra keys.
     */
    private static final String A = "com.mivorio.dev245803.app671607.AudioCache.";
    private static final String X = "com.mivorio.dev245803.app671607.extra.";
    private static final String EPISODE = AndroidPart.HOST + "episode1.wav";

    private AndroidPart android;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        AndroidPart.startHost();
        android = new AndroidPart();
        cache = android.service(AudioCacheService.class);
        // Recording starts before any command, so no broadcast can be missed. STATUS_CHANGE is
        // recorded for statusChangedTo but left out of actions().
        broadcasts = android.record(A + "broadcast.DOWNLOADING", A + "broadcast.DOWNLOADED", A + "broadcast.ERROR",
                A + "broadcast.DELETED", A + "broadcast.STATUS_CHANGE", A + "broadcast.LOADED");
    }

    /** As the episode screen asks when it has no binding yet. */
    private void command(String action, String uri) {
        Intent intent = new Intent(A + "action." + action, null, android.app, AudioCacheService.class);
        intent.putExtra(X + "FROM_URI", uri);
        android.app.startService(intent);
    }

    private List<String> actions() {
        // Dropping STATUS_CHANGE leaves only the milestones, for example [DOWNLOADING, DOWNLOADED]
        // for a good download.
        return broadcasts.stream().map(Intent::getAction).filter(a -> !a.endsWith("STATUS_CHANGE")).collect(Collectors.toList());
    }

    private boolean statusChangedTo(String uri, CacheItem.CacheState state) {
        // A match needs the uri in the FILE extra and the state's name in the STATUS extra.
        return broadcasts.stream().anyMatch(i -> i.getAction().endsWith("STATUS_CHANGE")
                && uri.equals(i.getStringExtra(X + "FILE")) && state.name().equals(i.getStringExtra(X + "STATUS")));
    }

    private void download(String uri) {
        command("DOWNLOAD", uri);
        // Either outcome ends the wait, so a failed download fails the test's assertions instead
        // of timing out in settle.
        android.settle(() -> AndroidPart.has(broadcasts, A + "broadcast.DOWNLOADED") || AndroidPart.has(broadcasts, A + "broadcast.ERROR"));
    }

    @Test
    public void aDownloadLeavesTheEpisodeOnDiskAndCompleted() {
        download(EPISODE);

        assertEquals(List.of(A + "broadcast.DOWNLOADING", A + "broadcast.DOWNLOADED"), actions());
        assertTrue(cache.hasFile(EPISODE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EPISODE));
        // 8044 bytes is the length of episode1.wav as the host serves it.
        assertEquals(8044, new File(cache.getFilePath(EPISODE)).length());
    }

    @Test
    public void anEpisodeMissingOnTheHostIsAnErrorAndLeavesNoFile() {
        String missing = AndroidPart.HOST + "missing.wav";
        download(missing);

        // The last broadcast must be the ERROR; nothing may follow it.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(A + "broadcast.ERROR", error.getAction());
        assertEquals(missing, error.getStringExtra(X + "FILE"));
        // The error message carries the HTTP status the host answered with.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(missing));
        assertFalse(cache.hasFile(missing));
        assertFalse(new File(cache.getFilePath(missing)).exists());
    }

    /** Sends half of a 200000-byte episode, then the rest once release counts down. */
    private static HttpServer slowHost(CountDownLatch release) throws java.io.IOException {
        // Port 0 lets the system pick a free port, which the tests read back from getAddress.
        HttpServer slowHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowHost.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // The declared length of 200000 makes the client expect the second half, so the
            // transfer stays open while the handler waits.
            exchange.sendResponseHeaders(200, 200000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[100000]);
                body.flush();
                // The wait is capped at 10 seconds, so the handler thread ends even if the test
                // never releases it.
                release.await(10, TimeUnit.SECONDS);
                body.write(new byte[100000]);
            } catch (InterruptedException | java.io.IOException e) {
                // the downloader hung up
            }
        });
        slowHost.start();
        return slowHost;
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slowHost = slowHost(release);
        String uri = "http://127.0.0.1:" + slowHost.getAddress().getPort() + "/slow.wav";
        try {
            command("DOWNLOAD", uri);
            // Waiting for DOWNLOADING makes sure the cancel hits a transfer already in flight.
            android.settle(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

            cache.cancelDownload(uri);
            // A settle that is done at once makes a single pass: it delivers pending intents and
            // idles the main looper once.
            android.settle(() -> true);
            // Releasing lets the stalled handler finish; its write fails quietly if the downloader
            // has already hung up.
            release.countDown();
            // Both conditions are needed, because the CANCELLED status can arrive before the
            // partial file is removed.
            android.settle(() -> statusChangedTo(uri, CacheItem.CacheState.CANCELLED)
                    && !new File(cache.getFilePath(uri)).exists());
            assertFalse(AndroidPart.has(broadcasts, A + "broadcast.DOWNLOADED"));
            // A CANCEL still queued in the downloader would be handled before this request.
            download(EPISODE);
        } finally {
            // Stopping in the finally frees the port even when an assertion fails.
            slowHost.stop(0);
        }
        assertFalse(cache.hasFile(uri));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(AndroidPart.has(broadcasts, A + "broadcast.ERROR"));
        assertTrue(cache.hasFile(EPISODE));
    }

    @Test
    public void cancellingOneDownloadLeavesTheQueuedOnesToRun() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slowHost = slowHost(release);
        String uri = "http://127.0.0.1:" + slowHost.getAddress().getPort() + "/slow.wav";
        try {
            command("DOWNLOAD", uri);
            android.settle(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
            command("DOWNLOAD", EPISODE);
            // Either state is accepted, since the test only needs the second request to have
            // reached the service before the cancel.
            android.settle(() -> cache.getStatus(EPISODE) == CacheItem.CacheState.QUEUED
                    || cache.getStatus(EPISODE) == CacheItem.CacheState.DOWNLOADING);

            cache.cancelDownload(uri);
            android.settle(() -> true);
            release.countDown();
            // Settling on the second file proves the cancel did not drop the queued download.
            android.settle(() -> cache.hasFile(EPISODE));
        } finally {
            slowHost.stop(0);
        }
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
    }

    @Test
    public void aDeleteStillEndsWhenTheServiceIsDestroyedFirst() {
        download(EPISODE);
        String path = cache.getFilePath(EPISODE);

        // The service is destroyed before the looper runs, yet the delete must still finish and
        // broadcast DELETED.
        assertTrue(cache.deleteFile(EPISODE));
        cache.onDestroy();
        android.settle(() -> AndroidPart.has(broadcasts, A + "broadcast.DELETED"));

        assertFalse(new File(path).exists());
    }

    @Test
    public void deletingADownloadedEpisodeMakesItReady() {
        download(EPISODE);
        String path = cache.getFilePath(EPISODE);

        // Sent as a start intent, so the delete goes through onStartCommand instead of a direct
        // call.
        command("DELETE", EPISODE);
        android.settle(() -> AndroidPart.has(broadcasts, A + "broadcast.DELETED"));

        assertFalse(new File(path).exists());
        assertFalse(cache.hasFile(EPISODE));
        // A deleted download goes back to READY, not NONE.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(EPISODE));
    }

    @Test
    public void aCacheSavedUnderOneNameComesBackWhenRequestedAgain() {
        cache.requestFile("first.dat");
        android.settle(() -> AndroidPart.has(broadcasts, A + "broadcast.LOADED"));
        // This state is stored only in the cache loaded as first.dat.
        cache.setPercentAndStatus(EPISODE, 4200, CacheItem.CacheState.PAUSED);

        // Clearing makes the next settle wait for a new LOADED instead of the earlier one.
        broadcasts.clear();
        cache.requestFile("second.dat");
        android.settle(() -> AndroidPart.has(broadcasts, A + "broadcast.LOADED"));
        // second.dat holds no entry for the episode, so its state reads as NONE.
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus(EPISODE));

        broadcasts.clear();
        cache.requestFile("first.dat");
        android.settle(() -> AndroidPart.has(broadcasts, A + "broadcast.LOADED"));
        // Loading first.dat again restores both the state and the percent set earlier.
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(EPISODE));
        assertEquals(4200, cache.getPercent(EPISODE));
    }
}
