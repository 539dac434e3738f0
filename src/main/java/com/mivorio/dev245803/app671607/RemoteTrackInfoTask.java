package com.mivorio.dev245803.app671607;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's Shoutcast status page, 7.html beside the stream, and hands the
 * callback its figures, or null when the page cannot be had or read.
 */
public class RemoteTrackInfoTask extends ItemInfoTask<String> {
    /**
     * Hears of the page's figures, or of a failure with the response text and its code: -1 the
     * page did not hold the seven fields, -2 the server could not be reached, -3 an HTTP error.
     */
    public interface TrackLoadListener {
        void onTrackInfoLoaded(ShoutcastInfo info);

        void onTrackInfoError(String html, int error);
    }

    public RemoteTrackInfoTask(ItemInfoTaskCallback callback) {
        super(callback);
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
                if (connection.getResponseCode() >= 400) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return ShoutcastInfo.parse(Playlist.readText(in));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
