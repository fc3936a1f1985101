package com.mivorio.dev676590.app682354;

/**
 * The download cache: an entry per remote uri, created by the first setter that names it.
 */
public interface CacheStore {
    interface CacheListener {
        void onStateChanged(String uri, CacheItem.CacheState state);
    }

    CacheItem getItem(String uri);

    /** The folder the downloaded copies go to. */
    String getDirectory();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgress(String uri, int progress, CacheItem.CacheState state);

    /** Also tells the listener. */
    void setState(String uri, CacheItem.CacheState state);

    void setFilePath(String uri, String path);

    void setAvailable(String uri, boolean isAvailable);

    boolean contains(String uri);

    /** The entry has an available downloaded copy. */
    boolean isCached(String uri);

    CacheItem.CacheState getState(String uri);

    String getPath(String uri);

    String getTempPath(String uri);

    /** A new path under getDirectory() for the uri's copy. */
    String createPath(String uri);
}
