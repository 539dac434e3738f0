/*
 * Holds each source URI's CacheItem in a HashMap. Reads never add entries, because getItem falls
 * back to CacheItem.empty(). Setters go through entry(), which creates the item on first write.
 * toJson and fromJson convert the map to and from one JSON object keyed by URI, with state,
 * downloaded, filePath and percent fields. That text is both the parcel form and the file form
 * that AudioCacheSaver and AudioCacheLoader use. Only setStatus calls the listener.
 */
package com.mivorio.dev245803.app671607;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries of one screen, keyed by source URI. Setting a value on an unknown URI creates
 * its entry; reading one gives NONE, -1 or "". Status changes go to the listener, which is not
 * parcelled.
 */
public class AudioCacheMap implements AdapterDataHolder, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Storing the new item means later setters for other fields update this same item. For
     * example, setFilePath followed by setCompleted leaves one entry holding both values.
     */
    private CacheItem entry(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        // The fallback item is not stored, so contains() stays false for an unknown URI after any
        // getter.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return StorageUtils.getCacheDirPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPercent(String from, int percent) {
        // A null or empty URI is ignored here and in every other setter, so no entry is ever keyed
        // by null or "".
        if (from != null && from.length() > 0) {
            entry(from).percent = percent;
        }
    }

    @Override
    public void setPercentAndStatus(String from, int percent, CacheItem.CacheState status) {
        // The percent is stored first, so a listener called by setStatus already sees the new
        // position.
        setPercent(from, percent);
        setStatus(from, status);
    }

    @Override
    public void setStatus(String from, CacheItem.CacheState status) {
        if (from != null && from.length() > 0) {
            // The listener runs synchronously on the caller's thread, after the state is stored,
            // so getStatus inside the callback returns the new value.
            entry(from).state = status;
            if (listener != null) {
                listener.onStatusChanged(from, status);
            }
        }
    }

    @Override
    public void setFilePath(String from, String path) {
        if (from != null && from.length() > 0) {
            entry(from).filePath = path;
        }
    }

    @Override
    public void setCompleted(String from, boolean completed) {
        if (from != null && from.length() > 0) {
            entry(from).downloaded = completed;
        }
    }

    @Override
    public boolean contains(String from) {
        return items.containsKey(from);
    }

    @Override
    public boolean hasFile(String from) {
        // Only the downloaded flag is checked, not whether the file is still on disk. AudioService
        // checks File.exists itself.
        return getItem(from).downloaded;
    }

    @Override
    public int getPercent(String from) {
        return getItem(from).percent;
    }

    @Override
    public CacheItem.CacheState getStatus(String from) {
        return getItem(from).state;
    }

    @Override
    public String getFilePath(String from) {
        return getItem(from).filePath;
    }

    @Override
    public String getTempPath(String from) {
        // A filePath of "/c/ep.mp3" gives "/c/ep.mp3.part". A URI without an entry builds on the
        // empty item's filePath.
        return getFilePath(from) + ".part";
    }

    /** A name of the source's own, prefixed with its hash so that two sources never share one. */
    @Override
    public String createFilePath(String from) {
        // The hex of String.hashCode is prepended to the name that URLUtil guesses from the URI.
        // Two sources that both end in "ep1.mp3" therefore differ in their prefix. A null URI
        // throws NullPointerException here.
        return getCacheDirPath() + "/" + Integer.toHexString(from.hashCode()) + "_"
                + URLUtil.guessFileName(from, null, null);
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // The state is saved by its enum name and read back with valueOf, so renaming a
            // CacheState constant stops saved text from loading.
            json.put(e.getKey(), new JSONObject().put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("filePath", item.filePath)
                    .put("percent", item.percent));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String from = keys.next();
            JSONObject o = json.getJSONObject(from);
            CacheItem item = map.entry(from);
            // A missing field makes getString, getBoolean or getInt throw JSONException. An
            // unknown state name makes valueOf throw IllegalArgumentException instead.
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.downloaded = o.getBoolean("downloaded");
            item.filePath = o.getString("filePath");
            item.percent = o.getInt("percent");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The parcel carries only the JSON text, so the listener is not carried. writeToParcel
            // cannot throw checked exceptions, so JSONException is rethrown unchecked.
            out.writeString(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // The copy is rebuilt from that text and starts with no listener.
                return fromJson(in.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
