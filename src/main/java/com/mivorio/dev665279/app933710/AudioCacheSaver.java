/*
 * Persists a registered cache map to disk on the IntentService worker thread while running as a
 * foreground service. writeMap is shared with AudioCacheUpdater, and its static lock serialises
 * every write made by either service in this process.
 */
package com.mivorio.dev665279.app933710;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to that file in the
 * app's files and broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Names the cache file both in the starting intents and in the result broadcasts of
     * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev665279.app933710.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification AudioCacheSaver and AudioCacheUpdater show while they run. */
    static Notification foregroundNotification(Context context) {
        // Uses the notification channel "audio_cache"; setOnlyAlertOnce keeps a repeated start
        // from sounding again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** Writes a whole new file and then moves it over the old one, so readers never see half a file. */
    static synchronized void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // Example: "audio_cache" is written first as "audio_cache.tmp" in the same directory, so
        // the rename never crosses file systems.
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            map.write(out);
        } finally {
            out.close();
        }
        // On failure the old file is left untouched and the partial copy is removed before the
        // error is raised.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground once for the service's lifetime; IntentService then handles the
        // queued intents one after another.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map must be registered before the service is started, otherwise the result is ERROR
        // and nothing is written.
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "ERROR";
        } else {
            try {
                writeMap(this, filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action ends in SAVED or ERROR, and the file name lets receivers tell concurrent
        // saves apart.
        Intent broadcast = new Intent("com.mivorio.dev665279.app933710.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
