package com.mivorio.dev245803.app671607;

/**
 * The cache state of each episode, keyed by its source URI, as the list rows and the cache
 * service read and change it.
 */
public interface AdapterDataHolder {

    interface CacheListener {
        void onStatusChanged(String from, CacheItem.CacheState status);
    }

    CacheItem getItem(String from);

    /** The directory downloads go to. */
    String getCacheDirPath();

    void setListener(CacheListener listener);

    /** The "percent" is the saved playback position, in milliseconds. */
    void setPercent(String from, int percent);

    void setPercentAndStatus(String from, int percent, CacheItem.CacheState status);

    void setStatus(String from, CacheItem.CacheState status);

    void setFilePath(String from, String path);

    void setCompleted(String from, boolean completed);

    boolean contains(String from);

    /** True when the episode's download completed. */
    boolean hasFile(String from);

    int getPercent(String from);

    CacheItem.CacheState getStatus(String from);

    String getFilePath(String from);

    String getTempPath(String from);

    String createFilePath(String from);
}
