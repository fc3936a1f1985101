package com.mivorio.dev676590.app682354;

/**
 * One entry of the download cache: the state of a remote file, whether its downloaded copy is
 * present, its stored progress and the path of its copy.
 */
public class CacheItem {
    /** Download states, and the playback states the screens mark their items with. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The downloaded copy is there to be played (CacheStore.setAvailable sets it). */
    public boolean downloaded;
    int progress;
    String path = "";

    /** A neutral item, for a uri the cache does not hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
