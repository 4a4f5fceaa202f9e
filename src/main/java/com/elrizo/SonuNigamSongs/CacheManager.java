/*
 * Declares only the nested StatusListener callback, which AudioCacheMap calls with the tracked URL
 * and its new state.
 */
package com.elrizo.SonuNigamSongs;

/**
 * Implemented by the service that owns the current cache map.
 */
public interface CacheManager {

    /**
     * Told each time the status of a cache item changes.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
