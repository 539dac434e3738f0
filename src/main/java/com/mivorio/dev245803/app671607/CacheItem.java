package com.mivorio.dev245803.app671607;

import android.content.Context;

/**
 * The cache entry of one episode: its download and play state, its file and its saved position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED;

        /** The status line's text; NONE has none. */
        public String getLabel(Context context) {
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String filePath = "";
    /** The saved playback position in milliseconds, -1 for none. */
    public int percent = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
