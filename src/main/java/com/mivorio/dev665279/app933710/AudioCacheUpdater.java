/*
 * Records a finished download in a cache file on the IntentService worker thread, as a foreground
 * service. It prefers the map AudioCacheService has registered, so that in-memory state and its
 * listeners see the change. Otherwise it works on a map read from disk, or on a new empty one, and
 * writes that map back through AudioCacheSaver.writeMap.
 */
package com.mivorio.dev665279.app933710;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file AUDIO_CACHE_FILENAME
 * (in its registered map, or else in the map read from the file) and saves that file. Broadcasts
 * SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Prefix of every extra name; KEY, PATH and AUTOPLAY come after it.
     */
    private static final String EXTRA = "com.mivorio.dev665279.app933710.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.mivorio.dev665279.app933710.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Starts as SAVED; the catch switches the action to ERROR, so only one result is ever
        // sent.
        Intent broadcast = new Intent("com.mivorio.dev665279.app933710.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                File file = getFileStreamPath(filename);
                // The map read from disk is not registered, so only the file keeps this change.
                map = file.exists() ? AudioCacheLoader.readMap(file)
                        : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            // Only the file name of PATH is stored; the entry's path is later rebuilt from the
            // cache directory.
            map.setTempPath(key, path);
            map.setLoaded(key, true);
            // Each of these three calls notifies the map's StatusListener if its value changed,
            // and only a registered map can have one.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
            // The autoplay extras are echoed only on success; ERROR carries only KEY.
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.mivorio.dev665279.app933710.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is always included so that receivers can match either result to its download.
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
