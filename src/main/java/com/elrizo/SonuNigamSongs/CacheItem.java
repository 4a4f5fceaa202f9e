/*
 * Holds the mutable per-URL state that AudioCacheMap keeps; it is written through the map's
 * setters under the map's lock and saved with the map by Java serialization.
 */
package com.elrizo.SonuNigamSongs;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the URL it is keyed by, the file it is downloaded to, its status
 * and progress, and whether its file is kept in the cache.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    public String filePath = "";
    /**
     * A new entry starts READY, with no file, progress 0 and not kept cached.
     */
    public CacheState status = CacheState.READY;
    public int progress;
    public boolean keepCached;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Stands for a key that is not tracked.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so changes to it never reach any map.
        return new CacheItem("");
    }
}
