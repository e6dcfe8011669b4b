/*
 * Declares the calls that bound clients make on the audio cache, all keyed by audio URI:
 * requesting, starting, cancelling and deleting downloads, looking up entries, paths and file
 * names, and setting an entry's loaded flag, state and progress.
 */
package com.mivorio.dev665279.app933710;

import android.app.PendingIntent;

/**
 * What bound clients may ask of the audio cache; keys are the audio URIs.
 */
public interface AudioCacheController {
    void setCurrent(String filename);

    boolean requestDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    boolean hasFile(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    String getCacheDirectory();

    void setLoaded(String key, boolean loaded);

    void setState(String key, CacheItem.CacheState state);

    void setProgress(String key, int percent);

    void preload(String filename);
}
