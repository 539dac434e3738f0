package com.mivorio.dev245803.app671607;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;

/**
 * Copies an HTTP response body to a file, reporting progress to a listener that can stop it.
 */
public class FileTransfer {

    public interface ProgressListener {
        /** Bytes written so far; returning true cancels the transfer. */
        boolean onProgress(long progressBytes);

        /** The length the server gives for the body, when it gives one. */
        void addBytes(long bytes);
    }

    /** Progress is reported at most every this many bytes, and at the end. */
    private static final long PROGRESS_STEP = 64 * 1024;

    /** Throws for a connection that fails or an HTTP error status. A null proxy connects directly. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Proxy proxy, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        URL target = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) (proxy != null ? target.openConnection(proxy) : target.openConnection());
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new FileNotFoundException(url + ": HTTP " + status);
        }
        return connection;
    }

    /** Compares the Content-Type, without its parameters, with the listed types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String type = contentType.split(";")[0].trim().toLowerCase();
        for (String unacceptable : unacceptableTypes) {
            if (type.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the bytes written, or -1 when the listener cancelled. A cancelled or failed transfer
     * leaves no file behind.
     */
    public static long transfer(HttpURLConnection connection, File toFile, ProgressListener listener) throws IOException {
        long length = connection.getContentLength();
        if (length > 0) {
            listener.addBytes(length);
        }
        long written = 0;
        long reported = 0;
        boolean cancelled = false;
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(toFile);
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    if (written - reported >= PROGRESS_STEP) {
                        reported = written;
                        cancelled = listener.onProgress(written);
                    }
                }
                if (!cancelled && reported != written) {
                    cancelled = listener.onProgress(written);
                }
            } finally {
                if (out != null) {
                    out.close();
                }
                in.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            toFile.delete();
            throw e;
        }
        if (cancelled) {
            toFile.delete();
            return -1;
        }
        return written;
    }
}
