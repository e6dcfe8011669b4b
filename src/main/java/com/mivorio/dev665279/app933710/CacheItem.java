/*
 * Mutable value record for one cache entry whose public fields are written directly; copy()
 * returns a detached instance, so a caller can hand out a snapshot whose later edits leave the
 * stored entry untouched.
 */
package com.mivorio.dev665279.app933710;

/**
 * One entry of an AudioCacheMap: the cached file's name inside the cache directory, its state
 * and whether the file has been downloaded.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean loaded;
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.state = state;
        item.loaded = loaded;
        item.progress = progress;
        return item;
    }
}
