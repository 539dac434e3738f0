/*
 * Holds an ordered list of audio items with a cursor that advance and previous move according to
 * the repeat mode, and converts the whole list to and from JSON. PlaylistBuilder gathers items
 * from resource arrays or by fetching RSS feeds over HTTP, taking channel details from the feed,
 * and build copies them into a new playlist. PlaylistLoader writes a playlist's JSON with a
 * timestamp to an app-private file and reads it back in two steps, open then readPlaylist. Builder
 * and loader share the State enum, and both let another thread cancel the work through a volatile
 * state field.
 */
package com.mivorio.dev245803.app671607;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current index, -1 for none) and the modes the
 * player follows. Two playlists match when they have the same id.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF and ONE_TRACK differ only for an AUTOMATIC advance; ALL_TRACKS also makes advance and
     * previous wrap around the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum FillMode { MANUAL }

    /** MANUAL is a skip the user asks for; AUTOMATIC follows the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String creator;
    public String website;
    public String summary;
    public String artwork;
    public String assetFolder;
    /** The screen that shows one item of this playlist, and the name of the screen that owns it. */
    public String activityClassName;
    public String activityName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public FillMode fillMode = FillMode.MANUAL;
    /**
     * Neither this nor fillMode is written by toJson, so a reloaded playlist starts with their
     * defaults.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex and fromJson keep it within -1 to size() - 1, and
     * advance and previous only move it inside the list.
     */
    private int currentIndex = -1;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Kept for callers that check the class is ready before use; there is nothing to set up. */
    public static void checkInitialized() {
    }

    /** True when one of the resource tracks is of a type that expands, such as a podcast feed. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the shorter array, so with 3 types and 2 files the third type is never checked;
        // an entry with an empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the cursor instead of clamping: on a 3-item list, 5 gives
        // -1, not 2.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /** Null for an invalid index, -1 included. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean matches(Playlist other) {
        // Playlists with a null id never match, not even each other; isSameInstance is the
        // identity test.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * Moves the cursor to the next track. Past the last one it wraps to the first when all tracks
     * repeat and stays otherwise; at the end of a track repeating one track, it stays on it.
     * Returns false when the cursor could not move on.
     */
    public boolean advance(AdvanceMode mode) {
        // An empty list returns false and leaves the cursor as it is.
        if (items.isEmpty()) {
            return false;
        }
        // At the end of a track with ONE_TRACK this returns true with the cursor unchanged, so the
        // same track stays current; a MANUAL skip ignores ONE_TRACK, and with no current track the
        // cursor still moves on to 0.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Example on 3 items with the cursor at 2: ALL_TRACKS wraps to 0, while OFF, or ONE_TRACK
        // on a manual skip, returns false with the cursor still at 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Moves the cursor back one track, wrapping to the last only when all tracks repeat. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Unlike advance, stepping back at the first track without ALL_TRACKS still returns true
        // with the cursor on 0; from -1 it goes to 0, or to the last track with ALL_TRACKS.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
        return true;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Enums are stored by name, so renaming a constant makes older files unreadable by
        // fromJson, while reordering constants does no harm.
        json.put("id", id).put("name", name).put("creator", creator).put("website", website)
                .put("summary", summary).put("artwork", artwork).put("assetFolder", assetFolder)
                .put("activityClassName", activityClassName).put("activityName", activityName)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            // org.json drops a key whose value is null, and fromJson's optString(..., null) turns
            // the missing key back into null.
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("pubDate", item.pubDate)
                    .put("duration", item.duration).put("type", item.type.name()));
        }
        json.put("items", array);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // Optional text fields come back through optString with a null fallback; shuffleMode,
        // repeatMode, items and each item's uri and type use get calls and throw JSONException
        // when absent.
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
        playlist.creator = json.optString("creator", null);
        playlist.website = json.optString("website", null);
        playlist.summary = json.optString("summary", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.assetFolder = json.optString("assetFolder", null);
        playlist.activityClassName = json.optString("activityClassName", null);
        playlist.activityName = json.optString("activityName", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                    o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.pubDate = o.optString("pubDate", null);
            item.duration = o.optInt("duration");
            playlist.items.add(item);
        }
        // Set after the items are added so the saved index is checked against the loaded list; an
        // index past its end becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Decoding once at the end, not per buffer, keeps a multi-byte UTF-8 character that spans
        // two reads intact.
        return out.toString("UTF-8");
    }

    /**
     * Builds a playlist from the track arrays. addTracks expands each feed entry over the network
     * (on the caller's thread, which must not be the main one); cancel() may come from any thread.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public String name;
        public String creator;
        public String website;
        public String summary;
        public String artwork;
        public String detailActivityClassName;
        public FillMode fillMode = FillMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collects items from fromResources and addTracks in call order; build copies them out.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel may run on another thread than addTracks; goes PENDING to
         * RUNNING to DONE or FAILED, or to CANCELLED at any point.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        /**
         * The feed connection in progress, or null between feeds, so cancel can disconnect it and
         * unblock a waiting read.
         */
        private volatile HttpURLConnection connection;

        /** The playlist is named after the screen that builds it. */
        public PlaylistBuilder(Context context) {
            this.name = context.getClass().getSimpleName();
        }

        public PlaylistBuilder(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /**
         * Synchronized with the PENDING check in addTracks, so a cancel that lands first is not
         * overwritten by RUNNING.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.State.CANCELLED;
            // Read once into a local because expandFeed may set the field to null at any moment;
            // disconnecting makes the feed's blocked read throw, which addTracks then treats as a
            // cancel, not a failure.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /** Adds the resource tracks as they are, without expanding any feed. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The files array sets the count; shorter title, description or type arrays give null
            // for the missing entries. This does not touch state.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i))));
            }
            return this;
        }

        private static String at(String[] array, int i) {
            return i < array.length ? array[i] : null;
        }

        /**
         * Feed entries become their episodes, in the feed's order; the others are added as they
         * are. A feed that cannot be fetched or read fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                if (state == PlaylistLoader.State.PENDING) {
                    state = PlaylistLoader.State.RUNNING;
                }
            }
            // Cancellation is checked before each entry, so a cancel stops further entries while
            // keeping the items already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(at(trackTypes, i));
                if (!type.isExpandable()) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    continue;
                }
                try {
                    expandFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    if (!isCancelled()) {
                        state = PlaylistLoader.State.FAILED;
                    }
                    break;
                }
            }
            return this;
        }

        private void expandFeed(String url) throws IOException, XmlPullParserException {
            // Stored before getResponseCode, where the connection is actually made, so cancel can
            // also abort a slow connect.
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(url).openConnection();
            connection = feedConnection;
            feedConnection.setConnectTimeout(30000);
            feedConnection.setReadTimeout(60000);
            try {
                // An HTTP error status becomes an IOException, failing the build like a network
                // error.
                if (feedConnection.getResponseCode() >= 400) {
                    throw new FileNotFoundException(url + ": " + feedConnection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // Tags are matched with their prefixes, such as itunes:duration.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(feedConnection.getInputStream(), null);
                readFeed(parser);
            } finally {
                // Clearing the field after disconnecting leaves cancel nothing to disconnect
                // between feeds.
                feedConnection.disconnect();
                connection = null;
            }
        }

        /** RSS 2.0 with the iTunes tags: the channel's details, then one episode per item. */
        private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // A non-null episode means the parser is inside an item; tags outside items describe
            // the channel and fill the builder's fields.
            AudioItem episode = null;
            String channelTitle = null;
            boolean inImage = false;
            // Cancel is also checked at each parse event, so a long feed stops midway without
            // adding later episodes.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag) && episode != null) {
                        // An item without a non-empty enclosure URL is dropped. Its album is the
                        // channel title read so far, so a title that comes after the items is not
                        // applied.
                        if (episode.uri != null && episode.uri.length() > 0) {
                            episode.album = channelTitle;
                            items.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                } else if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        // Starts with an empty URI so an item without an enclosure is caught by
                        // the check at its end tag.
                        episode = new AudioItem("", null, null, AudioItem.Type.AUDIO);
                    } else if ("enclosure".equals(tag)) {
                        if (episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if ("itunes:image".equals(tag)) {
                        // Only a channel-level itunes:image sets artwork here; the image block's
                        // url tag can also set it, and whichever comes later in the feed wins.
                        if (episode == null) {
                            artwork = parser.getAttributeValue(null, "href");
                        }
                    } else if ("image".equals(tag)) {
                        // Inside image, its own title and link are not taken for the channel's,
                        // and only its url is used.
                        inImage = true;
                    } else if (episode != null) {
                        readEpisodeTag(parser, tag, episode);
                    } else if (inImage) {
                        if ("url".equals(tag)) {
                            artwork = parser.nextText();
                        }
                    } else if ("title".equals(tag)) {
                        // nextText leaves the parser on this element's end tag, which the loop's
                        // next() then steps over; only item and image end tags matter.
                        channelTitle = parser.nextText();
                    } else if ("link".equals(tag)) {
                        website = parser.nextText();
                    } else if ("description".equals(tag) || "itunes:summary".equals(tag)) {
                        summary = parser.nextText();
                    } else if ("itunes:author".equals(tag) || "managingEditor".equals(tag)) {
                        creator = parser.nextText();
                    }
                }
            }
        }

        private static void readEpisodeTag(XmlPullParser parser, String tag, AudioItem episode) throws IOException, XmlPullParserException {
            // Tags not listed here are ignored; itunes:author and author both fill artist, the
            // later one winning.
            if ("title".equals(tag)) {
                episode.title = parser.nextText();
            } else if ("description".equals(tag)) {
                episode.description = parser.nextText();
            } else if ("pubDate".equals(tag)) {
                episode.pubDate = parser.nextText();
            } else if ("itunes:duration".equals(tag)) {
                episode.duration = parseDuration(parser.nextText());
            } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                episode.artist = parser.nextText();
            }
        }

        /** Seconds from "H:MM:SS", "M:SS" or a plain number of seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            // Each part multiplies the total by 60 before adding: "1:02:03" gives (1 × 60 + 2) ×
            // 60 + 3 = 3723 and "45" gives 45; any non-number part, or empty text, returns 0.
            int seconds = 0;
            for (String part : text.trim().split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }

        /** Null when the expansion failed. */
        public Playlist build() {
            // A failed build yields null; a cancelled one still builds a playlist from the items
            // gathered before the cancel and keeps CANCELLED.
            if (state == PlaylistLoader.State.FAILED) {
                return null;
            }
            if (state != PlaylistLoader.State.CANCELLED) {
                state = PlaylistLoader.State.DONE;
            }
            Playlist playlist = new Playlist(playlistId, name);
            playlist.creator = creator;
            playlist.website = website;
            playlist.summary = summary;
            playlist.artwork = artwork;
            playlist.activityClassName = detailActivityClassName;
            playlist.activityName = name;
            playlist.fillMode = fillMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // addAll copies the item references into the playlist's own list, so later builder
            // calls do not change a built playlist.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist, with the time it was written, as JSON in an app-private file.
     * Setting state to CANCELLED from another thread stops a read.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the file was written, in epoch milliseconds. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by a successful open; readPlaylist needs it, so open must come first.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** A missing file throws FileNotFoundException; an unreadable one leaves hasFailed(). */
        public void open(Context context, String filename) throws IOException {
            // Setting RUNNING here replaces an earlier CANCELLED, so only a cancel made during the
            // read itself has effect.
            state = State.RUNNING;
            String text;
            InputStream in = context.openFileInput(filename);
            try {
                text = readText(in);
            } finally {
                in.close();
            }
            // The file is read whole before this check; a cancel skips the parsing and leaves json
            // and timestamp as they were.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                // A file missing the timestamp key also counts as unreadable.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                return fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            byte[] bytes;
            try {
                // The same time goes into the field and the file, so after write, timestamp equals
                // what open will read back.
                timestamp = System.currentTimeMillis();
                // The layout {timestamp, playlist} is what open and readPlaylist expect; write
                // needs the playlist given to the constructor.
                bytes = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
                        .toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            state = State.DONE;
        }
    }
}
