/*
 * Declares the callback that receives a cache entry's key and its new state.
 */
package com.mivorio.dev665279.app933710;

/**
 * Told about every state change of an AudioCacheMap entry.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
