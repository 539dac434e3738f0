package com.mivorio.dev245803.app671607;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's Shoutcast status page, 7.html beside the stream. A TrackLoadListener
 * also hears of failures, with the response text and one of the ERROR codes.
 */
public class RemoteTrackInfoTask extends ItemInfoTask<String> {
    /** The page did not hold the seven fields. */
    static final int ERROR_UNREADABLE = -1;
    /** The server could not be reached. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -3;

    public interface TrackLoadListener {
        void onTrackInfoLoaded(ShoutcastInfo info);

        void onTrackInfoError(String html, int error);
    }

    private final TrackLoadListener listener;
    private String html = "";
    private int error;

    public RemoteTrackInfoTask(TrackLoadListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Shoutcast servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int status = connection.getResponseCode();
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (in != null) {
                    try {
                        html = Playlist.readText(in);
                    } finally {
                        in.close();
                    }
                }
                if (status >= 400) {
                    error = ERROR_HTTP;
                    return null;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        ShoutcastInfo info = ShoutcastInfo.parse(html);
        if (info == null) {
            error = ERROR_UNREADABLE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        super.onPostExecute(info);
        if (info != null) {
            listener.onTrackInfoLoaded(info);
        } else {
            listener.onTrackInfoError(html, error);
        }
    }
}
