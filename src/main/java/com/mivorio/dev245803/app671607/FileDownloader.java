/*
 * An IntentService that downloads a URI to a file on its worker thread and reports each stage
 * through broadcasts keyed by the source URI: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
 * CANCELLED. onStartCommand runs on the main thread before a request is queued, so a cancel intent
 * acts at once. It sets the volatile cancelled flags on the service and on the current progress
 * listener, which returns its flag from each progress callback. onHandleIntent reads the extras
 * and calls download, then picks the final broadcast from the flag and the result. fromUri holds
 * the URI of the request in progress so that cancels can target it.
 */
package com.mivorio.dev245803.app671607;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Without EXTRA_FROM_URI this action cancels whatever download is running; with it, only a
     * download whose URI matches.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev245803.app671607.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED";

    static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app671607.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev245803.app671607.extra.TO_PATH";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev245803.app671607.extra.OVERWRITE";
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev245803.app671607.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app671607.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev245803.app671607.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev245803.app671607.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE";
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app671607.extra.AUTOPLAY";

    /**
     * Written on the worker thread and read on the main thread in onStartCommand, hence volatile.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    /**
     * Replaced for each download and kept in a field so that cancel and onDestroy can flag the
     * running transfer.
     */
    BroadcastProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelTargetUri = intent.getStringExtra(EXTRA_FROM_URI);

                // A null target cancels unconditionally, and an empty string cancels nothing. Any
                // other value must equal the URI being downloaded: a cancel naming the same URI
                // string stops it, and one naming a different URI is ignored.
                if (cancelTargetUri == null || (cancelTargetUri.length() > 0 && cancelTargetUri.equals(fromUri))) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                }
            }
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent discards it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flagging the listener makes its next onProgress return true, so a transfer still running
        // after the service is destroyed is told to stop.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Receives the download request and runs it on the service's worker thread.
     *
     * @param intent containing the download request and its parameters
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already applied in onStartCommand, so the queued copy has nothing left to
        // do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Reset for each request, so a cancel that arrived before this request began does not
        // affect it.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the sender passes false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File result = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // Cancellation is checked first, so a cancelled download reports CANCELLED even if a file
        // was returned. A null result without cancellation means download already broadcast ERROR.
        if (cancelled) {
            broadcastCancelled(fromUri);
        } else if (result != null) {
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            broadcastDownloaded(fromUri, result.getAbsolutePath(), autoplay);
        }
    }

    /**
     * Downloads fromUri to toPath, holding a wifi lock meanwhile.
     * Returns the target file, or null if the download failed.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null)
            return null;

        // If toPath is a directory, the file name is guessed from the URI. For example, a
        // directory Music and a URI ending in song.mp3 give Music/song.mp3.
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, fileName);
        }

        // An existing file is returned without any network access or DOWNLOADING broadcast, so the
        // caller reports DOWNLOADED straight away.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, a single release frees the lock however many times
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes ahead without the
                    // lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String absolutePathTo = toFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, absolutePathTo);
            // Sent before the connection is opened and carries the resolved absolute target path,
            // not the raw toPath.
            sendBroadcast(broadcast);

            listener = new BroadcastProgressListener(fromUri);

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            HttpURLConnection connection = FileTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);

            if (connection != null) {
                // A rejected content type disconnects and throws FileNotFoundException. The catch
                // below turns it into an ERROR broadcast with the message "Unacceptable
                // content-type." and a null result.
                if (unacceptableMimeTypes != null && FileTransfer.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                FileTransfer.transfer(connection, toFile, listener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException ends the download with an ERROR broadcast carrying the exception's
            // message.
            broadcastError(fromUri, e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the early return in the catch. The isHeld check covers
            // an acquire that failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    private void broadcastDownloaded(String uri, String path, boolean autoplay) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcast);
    }

    private void broadcastError(String uri, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String uri) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Keeps a running byte total and broadcasts PROGRESS for each callback until it is flagged as
     * cancelled.
     */
    private final class BroadcastProgressListener implements FileTransfer.ProgressListener {
        private String fromUri;
        private long downloadedBytes;
        volatile boolean cancelled;

        BroadcastProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                String uri = fromUri;
                long totalBytes = downloadedBytes;

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FROM_URI, uri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                sendBroadcast(broadcast);
            }

            // Returns the cancel flag, so the caller learns of a cancellation at its next progress
            // report.
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            // The total adds up over the listener's lifetime; for example, two calls with 4096
            // give 8192.
            this.downloadedBytes += bytes;
        }
    }
}
