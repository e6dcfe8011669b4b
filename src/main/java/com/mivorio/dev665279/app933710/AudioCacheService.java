/*
 * Keeps one in-memory AudioCacheMap for the cache file named by currentFilename, starts audio
 * downloads through FileDownloader, and saves and loads maps through the AudioCacheSaver and
 * AudioCacheLoader services. Four inner receivers take those helpers' local broadcasts, update the
 * map and the bookkeeping fields, and send AudioCache broadcasts to clients. savingFilename,
 * loadingFilename and queuedFilename stop the same save or load from being started twice.
 * pendingDownloads and activeDownloads track downloads in flight; when the count drops to zero, a
 * changed map is saved and the foreground notification is removed. The static cacheRegistry maps
 * filenames to maps. onCreate must run first, because it sets localBroadcastManager and registers
 * the receivers.
 */
package com.mivorio.dev665279.app933710;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache map, runs its downloads and saves and loads it.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Handles AudioCacheLoader results in two modes. With MERGE_AND_DELETE (sent by preload)
     * another cache file's map is combined with the current one, and that file is deleted and
     * flagged. Without it, the load is accepted only for currentFilename and makes the loaded map
     * current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app933710.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.FILENAME");
                if (filename != null && !filename.isEmpty()) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.mivorio.dev665279.app933710.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean modified = false;
                        // A preload that names the current file is skipped, so the current map is
                        // never merged and deleted under its own name.
                        if (!filename.isEmpty() && !filename.equals(currentFilename)) {
                            AudioCacheMap loadedMap = findMap(filename);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusListener = statusListener;
                                // The current map is passed to the loaded map's mergeFrom, and the
                                // loaded map then replaces it. The identity check stops a map from
                                // being merged with itself.
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    loadedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedMap;
                                // The combined map is registered under the current filename, not
                                // under the preloaded one, so findMap(currentFilename) now returns
                                // it.
                                registerMap(currentFilename, cacheMap);
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored; the registry entry and the
                                    // not-found flag below are changed whether or not the file is
                                    // removed.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(filePath);
                                }
                                // Sets the flag that preload reads, so later preloads of this
                                // filename return early instead of loading a file that was merged
                                // away.
                                markNotFound(AudioCacheService.this, filename);
                                if (!filename.isEmpty() && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                modified = true;
                            }
                        }
                        // Stamping lastChangeTime makes hasChangedSinceSave true, so the next
                        // saveCurrentCache writes the merged map.
                        if (modified) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With aLoadDisk true, the registered map for this name absorbs whatever
                        // was added to the in-memory map while the load ran. If no map is
                        // registered, switchTo calls loadCache, but that returns at once because
                        // loadingFilename still equals this name. That is why loadingFilename is
                        // cleared only afterwards.
                        switchTo(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev665279.app933710.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.FILENAME");
                // A cancel is reported only for the load currently tracked, so late results for an
                // abandoned load make no broadcast.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev665279.app933710.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev665279.app933710.extra.MERGE_AND_DELETE", false);
                // A preload of a missing file is flagged through markNotFound, so preload does not
                // ask for it again. No error is broadcast for a preload.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev665279.app933710.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev665279.app933710.extra.MERGE_AND_DELETE", false);
                // Errors from preloads are silent; only the tracked foreground load reports one.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each of the three outcomes clears savingFilename and then
     * starts the queued load if one is waiting, so a load never overlaps a save. Only SAVED moves
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app933710.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.FILENAME");
                // Results for a filename other than the one being saved are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // hasChangedSinceSave compares lastChangeTime with this value. A change
                    // stamped before this moment counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev665279.app933710.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev665279.app933710.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && !queuedFilename.isEmpty()) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev665279.app933710.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && !queuedFilename.isEmpty()) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev665279.app933710.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && !queuedFilename.isEmpty()) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in another cache file.
     * The autoplay intent is sent, and a pending key also frees its download slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app933710.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.KEY");
                if (key != null && !key.isEmpty()) {
                    String path = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev665279.app933710.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev665279.app933710.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent only means nobody waits for playback,
                                // so the exception is dropped.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Only a pending key frees a slot in activeDownloads. Other keys just produce
                    // the DOWNLOADED broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set goes back to null when empty; markPending and isPending both
                            // accept a null set.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The count is clamped at zero, so extra terminal events cannot drive it
                        // negative. Reaching zero saves the map if it changed, and
                        // stopForeground(true) removes the download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev665279.app933710.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.KEY");
                if (key != null && !key.isEmpty() && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev665279.app933710.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.KEY");
                if (key != null && !key.isEmpty() && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. currentFile is true when the event names the current cache
     * file. Events for other files are still applied to the map when it contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = intentFilename != null && intentFilename.equals(currentFilename);
            if ("com.mivorio.dev665279.app933710.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.TO_PATH");
                        // The URI is marked pending here as well, so a download that reports
                        // progress is tracked even if download() did not mark it.
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        markPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev665279.app933710.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.TO_PATH");
                        // The item is marked loaded before its state becomes DOWNLOADED.
                        cacheMap.setLoaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev665279.app933710.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.mivorio.dev665279.app933710.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Worked out before the URI leaves pendingDownloads, because isPending
                        // would be false after the removal.
                        boolean completeDownload = currentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (completeDownload) {
                            // Only downloads of the current file or pending URIs free a slot,
                            // matching the increment made when download() started them.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above handled the URI. Every field is
                    // required, so an event without a source filename or target path is not
                    // forwarded.
                    if (!currentFile) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.mivorio.dev665279.app933710.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied first, so the three puts
                                // below override any same-named values.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev665279.app933710.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updateIntent.putExtra("com.mivorio.dev665279.app933710.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev665279.app933710.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev665279.app933710.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()
                        && (currentFile || cacheMap.contains(fromUri))) {
                    long bytes = intent.getLongExtra("com.mivorio.dev665279.app933710.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev665279.app933710.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.TO_PATH");
                    // Only the last path segment is shown. For example, "/x/audio/a.mp3" has its
                    // last '/' at index 8, giving "a.mp3". A path with no '/' is split at the last
                    // backslash, a path with neither is shown whole, and a null path shows "".
                    String filename = toPath == null ? "" : toPath;
                    if (toPath != null) {
                        int i = filename.lastIndexOf('/');
                        if (i < 0) {
                            i = filename.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filename = toPath.substring(i + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) bytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev665279.app933710.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()
                        && (currentFile || cacheMap.contains(fromUri))) {
                    // The CANCELLED state is set for any known URI. Only the current file's
                    // downloads and pending URIs free a slot.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (currentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app933710.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()
                        && (currentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app933710.extra.ERROR_MESSAGE");
                    // When the downloader gives a message, it is sent in the FILE extra of the
                    // AudioCache ERROR broadcast. Otherwise the generic error with an empty FILE
                    // is sent.
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev665279.app933710.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev665279.app933710.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (currentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CAPACITY = 1024;
    /**
     * Static, so it is shared by all service instances in the process and outlives onDestroy. It
     * is created lazily as a ConcurrentHashMap in registerMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so it must not
     * be used before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Raised by startForegroundNotification for each started download, lowered by terminal events,
     * and clamped at zero.
     */
    private int activeDownloads;
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download in flight. It is null rather than empty when nothing is pending.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Filename the saver is writing; "" when idle once onCreate has run.
     */
    private String savingFilename;
    /**
     * Filename of the load in progress; loadCache uses it to refuse a second load of the same
     * name.
     */
    private String loadingFilename;
    /**
     * A load to start when the current save ends; the saver receiver starts it and then clears it.
     */
    private String queuedFilename = "";
    private String currentFilename = "";
    /**
     * Called after each status broadcast when non-null.
     */
    private StatusListener externalStatusListener;

    /**
     * Each call raises the download count and posts or updates the foreground notification. The
     * count must later be lowered by a terminal event, or the service stays in the foreground.
     */
    private void startForegroundNotification(final Notification aNotification) {
        activeDownloads += 1;

        startForeground(R.id.audio_download_notification, aNotification);
    }

    /**
     * An empty or null name is ignored. A null map removes the entry, and any other map replaces
     * what is registered under that name.
     */
    public static void registerMap(String aFilename, AudioCacheMap aMap) {
        if (aFilename == null || aFilename.isEmpty()) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheRegistry != null) {
            if (aMap != null) {
                cacheRegistry.put(aFilename, aMap);
            } else {
                cacheRegistry.remove(aFilename);
            }
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap findMap(String aFilename) {
        if (aFilename == null || aFilename.isEmpty() || cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(aFilename);
    }

    /**
     * Stores "notfound_" plus the key as true in the private "AudioCacheService" preferences,
     * which preload checks. apply() writes asynchronously.
     */
    private static void markNotFound(Context aContext, String aFileKey) {
        if (aFileKey == null || aFileKey.isEmpty()) {
            return;
        }
        android.content.SharedPreferences prefs = aContext.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + aFileKey, true);
                editor.apply();
            }
        }
    }

    /**
     * Skipped when the same filename is already being saved, so repeated requests merge into one.
     * The map is registered before the saver starts, because the intent carries only the filename.
     */
    private void startSaver(String aFilename, AudioCacheMap aMap) {
        if (aFilename == null || aFilename.isEmpty() || aMap == null
                || aFilename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(aFilename, aMap);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.FILENAME", aFilename);
        savingFilename = aFilename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Without a registered map, an empty map is made current and registered, and a disk load is
     * started whose result arrives through the loader receiver. With one, that map is reused with
     * this service's listeners, and the old current map is merged into it only when aLoadDisk is
     * true.
     */
    private void switchTo(String aFilename, boolean aLoadDisk) {
        AudioCacheMap map = findMap(aFilename);
        if (map == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(aFilename, cacheMap);
            loadCache(aFilename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (aLoadDisk && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = aFilename;
    }

    /**
     * Starts a save only when a change was stamped after the last successful save.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String aFromUri, String aToPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app933710.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.FROM_URI", aFromUri);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.TO_PATH", aToPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String aFilename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app933710.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.FILENAME", aFilename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String aFilename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app933710.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.FILENAME", aFilename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String aFromUri, String aToPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app933710.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.FROM_URI", aFromUri);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.TO_PATH", aToPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String aFromUri, String aToPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app933710.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.FROM_URI", aFromUri);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.TO_PATH", aToPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app933710.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String aKey, String aErrorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app933710.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.ERROR_MESSAGE", aErrorMessage);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.FILE", aKey);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, lastChangeTime 1000 and lastSaveTime 900 gives true; a save finishing at 1200
     * makes it false until the next change. Both start at 0, so a service with no changes never
     * saves.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Each caller sets its own content text, and the "audio_cache" channel
     * it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Default in-memory cache capacity.
     */
    static int defaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Given to every map; turns each map deletion result into a DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after deleteListener, so that initializer has already run and the listener passed
     * here is non-null. statusListener is declared later and is still null at this point, which is
     * why onCreate attaches it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

    private void saveCache(String aFilename) {
        startSaver(aFilename, cacheMap);
    }

    /**
     * Returns without effect for an empty name or one already loading. The loader is started as a
     * plain service, and the result comes back as a broadcast.
     */
    final void loadCache(final String aFilename) {
        if (aFilename == null || aFilename.isEmpty() || aFilename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.FILENAME", aFilename);
        loadingFilename = aFilename;

        startService(intent);

        // A load that was waiting in the queue is now running, so it is taken out of the queue.
        if (aFilename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    private void markPending(String aFromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(aFromUri);
    }

    final boolean isPending(String aFromUri) {
        return pendingDownloads != null && aFromUri != null
                && pendingDownloads.contains(aFromUri);
    }

    /**
     * Every status change stamps lastChangeTime, so the next save check sees a change. The state's
     * enum name is broadcast, then the external listener is called.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev665279.app933710.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev665279.app933710.extra.STATUS", state.name());
            broadcast.putExtra("com.mivorio.dev665279.app933710.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcast);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Throws on a null name; an empty name is ignored. The first named file merges the unnamed map
     * into its own, and the same name does nothing. Otherwise the old map is registered and saved
     * under the old name before switching without a merge. For example, current "a" and
     * setCurrent("b") registers and saves "a", then switches to "b".
     */
    @Override
    public final void setCurrent(String aFilename) {
        if (aFilename.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            switchTo(aFilename, false);
        } else {
            if (aFilename.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.isEmpty()) {
                switchTo(aFilename, true);
                return;
            }
            registerMap(currentFilename, cacheMap);
            // saveCache does not check hasChangedSinceSave, so leaving a file always starts a save
            // unless that file is already being saved.
            saveCache(currentFilename);
            switchTo(aFilename, false);
        }
    }

    @Override
    public final boolean requestDownload(String aFromUri) {
        return download(aFromUri, false, false, null);
    }

    @Override
    public final boolean download(String aFromUri, boolean aOverwrite, boolean aAutoplay,
            PendingIntent aAutoplayIntent) {
        // A pending URI counts as success without starting a second download.
        if (isPending(aFromUri)) {
            return true;
        }

        if (cacheMap == null || aFromUri == null || aFromUri.isEmpty()) {
            return false;
        }

        // aOverwrite only skips this shortcut. If the mapped file is gone from disk, the code goes
        // on to download it again.
        if (!aOverwrite && cacheMap.hasFile(aFromUri)) {
            final String path = cacheMap.getPath(aFromUri);
            if (new File(path).exists()) {
                cacheMap.setState(aFromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(aFromUri, path);
                return true;
            }
        }

        // Checked before the slot is taken, so no network means no change to the count or the
        // notification.
        if (!ConnectivityChecker.isNetworkAvailable()) {
            return false;
        }

        // The slot is taken before the downloader starts, so a terminal event from FileDownloader
        // always finds a count to lower.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        cacheMap.setState(aFromUri, CacheItem.CacheState.QUEUED);

        File cacheDirectory = new File(cacheMap.getCacheDirectory());
        // The result is ignored; a directory that already exists makes mkdirs return false.
        cacheDirectory.mkdirs();

        final String tempPath = cacheMap.reserveTempPath(aFromUri);

        cacheMap.setTempPath(aFromUri, tempPath);

        Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra("com.mivorio.dev665279.app933710.extra.FROM_URI", aFromUri);
        downloader.putExtra("com.mivorio.dev665279.app933710.extra.TO_PATH", cacheMap.getPath(aFromUri));
        downloader.putExtra("com.mivorio.dev665279.app933710.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.mivorio.dev665279.app933710.extra.AUTOPLAY", aAutoplay);
        // Tags the download with its cache file, which the receiver uses to tell current-file
        // events from others.
        downloader.putExtra("com.mivorio.dev665279.app933710.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloader.putExtra("com.mivorio.dev665279.app933710.extra.TIMESTAMP", System.currentTimeMillis());
        if (aAutoplayIntent != null) {
            downloader.putExtra("com.mivorio.dev665279.app933710.extra.AUTOPLAY_INTENT", aAutoplayIntent);
        }
        // The downloader is always told not to overwrite, whatever aOverwrite is.
        downloader.putExtra("com.mivorio.dev665279.app933710.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        downloader.putStringArrayListExtra("com.mivorio.dev665279.app933710.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableTypes);

        startService(downloader);

        // Marked after the service start, so a concurrent call with the same URI returns true
        // early from isPending.
        markPending(aFromUri);

        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The result comes back as a FileDownloader
     * CANCELLED event that frees the slot.
     */
    @Override
    public final void cancelDownload(String aFromUri) {
        if (cacheMap == null || aFromUri == null || aFromUri.isEmpty()) {
            return;
        }
        CacheItem.CacheState state = cacheMap.getState(aFromUri);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent("com.mivorio.dev665279.app933710.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.FROM_URI", aFromUri);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev665279.app933710.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }

    /**
     * Returns false when nothing is cached for the URI, and true when the path is empty, the file
     * is already gone, or an async delete starts. The map changes only after a successful delete,
     * in the callback; a missing file resets the item at once with no broadcast.
     */
    @Override
    public final boolean deleteCached(final String aFromUri) {
        if (cacheMap == null || aFromUri == null || aFromUri.isEmpty() || !cacheMap.hasFile(aFromUri)) {
            return false;
        }

        final String path = cacheMap.getPath(aFromUri);
        if (path == null || path.isEmpty()) {
            return true;
        }
        if (new File(path).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        cacheMap.setLoaded(aFromUri, false);
                        cacheMap.setState(aFromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(aFromUri, path);
                    } else {
                        broadcastErrorFor(aFromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            task.execute(path);
        } else {
            cacheMap.setLoaded(aFromUri, false);
            cacheMap.setState(aFromUri, CacheItem.CacheState.READY);
        }

        return true;
    }

    void broadcastDownloading(String aFromUri, String aToPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app933710.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.FROM_URI", aFromUri);
        intent.putExtra("com.mivorio.dev665279.app933710.extra.TO_PATH", aToPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Getters return empty defaults when cacheMap is null, as it is after onDestroy.
     */
    @Override
    public final CacheItem getItem(String aFromUri) {
        return cacheMap != null ? cacheMap.getItem(aFromUri) : CacheItem.empty();
    }

    @Override
    public final boolean contains(String aFromUri) {
        return cacheMap != null && cacheMap.contains(aFromUri);
    }

    @Override
    public final boolean hasFile(String aFromUri) {
        return cacheMap != null && cacheMap.hasFile(aFromUri);
    }

    @Override
    public final String getPath(String aFromUri) {
        return cacheMap != null ? cacheMap.getPath(aFromUri) : "";
    }

    @Override
    public final String getFileName(String aFromUri) {
        return cacheMap != null ? cacheMap.getFileName(aFromUri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final void setLoaded(String aKey, boolean aLoaded) {
        if (cacheMap != null) {
            cacheMap.setLoaded(aKey, aLoaded);
        }
    }

    @Override
    public final void setState(String aKey, CacheItem.CacheState aCacheState) {
        if (cacheMap != null) {
            cacheMap.setState(aKey, aCacheState);
        }
    }

    @Override
    public final void setProgress(String aKey, int aProgressPercent) {
        if (cacheMap != null) {
            cacheMap.setProgress(aKey, aProgressPercent);
        }
    }

    public final void setProgressAndState(String aKey, int aProgressPercent, CacheItem.CacheState aCacheState) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(aKey, aProgressPercent, aCacheState);
        }
    }

    /**
     * Throws on null. Asks the loader to merge another cache file into the current map, handled by
     * the MERGE_AND_DELETE branch of the loader receiver. Files flagged not found and the current
     * file are skipped.
     */
    @Override
    public final void preload(String aFilename) {
        if (aFilename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (aFilename.length() > 0) {
            android.content.SharedPreferences prefs = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            notFound = prefs != null && prefs.getBoolean("notfound_" + aFilename, false);
        }
        if (notFound || aFilename.equals(currentFilename)) {
            return;
        }
        Intent preloadIntent = new Intent(this, AudioCacheLoader.class);
        preloadIntent.putExtra("com.mivorio.dev665279.app933710.extra.FILENAME", aFilename);
        preloadIntent.putExtra("com.mivorio.dev665279.app933710.extra.MERGE_AND_DELETE", true);
        startService(preloadIntent);
    }

    @Override
    public IBinder onBind(Intent aIntent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
        // The static cache directory is set before any map is used, so getCacheDirectory and
        // mkdirs in download point under the app's cache directory.
        AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getAbsolutePath();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // On Android O and later the low-importance channel is hidden on the lock screen and
            // silent; the builder's "audio_cache" id must match it.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map left as EMPTY is replaced, because the service writes item states into the current
        // map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        }
        // Attached here because statusListener is initialized after the cacheMap field.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app933710.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev665279.app933710.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev665279.app933710.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev665279.app933710.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665279.app933710.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app933710.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev665279.app933710.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665279.app933710.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename and loadingFilename start as null fields; setting them to "" here
                // gives the guards a non-null empty value.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app933710.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev665279.app933710.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev665279.app933710.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665279.app933710.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app933710.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev665279.app933710.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665279.app933710.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no later event touches the map. A changed map is then
     * saved, and the listeners are detached. cacheMap becomes null, so the getters return defaults
     * afterwards.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        // Throws if the intent or its action is null.
        String action = aIntent.getAction();
        if (action.equals("com.mivorio.dev665279.app933710.AudioCache.action.START")) {
            // no-op
        } else if (action.equals("com.mivorio.dev665279.app933710.AudioCache.action.SAVE_CACHE")) {
            String target = aIntent.getStringExtra("com.mivorio.dev665279.app933710.extra.FILENAME");
            // A missing target falls back to the current filename, and startSaver ignores an empty
            // one.
            if ((target == null || target.isEmpty()) && currentFilename != null
                    && !currentFilename.isEmpty()) {
                target = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only when hasChangedSinceSave is true; for
            // example, lastChangeTime 500 and lastSaveTime 600 skips it.
            if (!aIntent.getBooleanExtra("com.mivorio.dev665279.app933710.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()) {
                saveCache(target);
            }
        } else if (action.equals("com.mivorio.dev665279.app933710.AudioCache.action.LOAD_CACHE")) {
            String target = aIntent.getStringExtra("com.mivorio.dev665279.app933710.extra.FILENAME");
            if ((target == null || target.isEmpty()) && currentFilename != null
                    && !currentFilename.isEmpty()) {
                target = currentFilename;
            }
            loadCache(target);
        } else if (action.equals("com.mivorio.dev665279.app933710.AudioCache.action.SET_ITEM")) {
            // no-op
        } else if (action.equals("com.mivorio.dev665279.app933710.AudioCache.action.DOWNLOAD")) {
            download(aIntent.getStringExtra("com.mivorio.dev665279.app933710.extra.FROM_URI"),
                    aIntent.getBooleanExtra("com.mivorio.dev665279.app933710.extra.OVERWRITE", false),
                    aIntent.getBooleanExtra("com.mivorio.dev665279.app933710.extra.AUTOPLAY", false),
                    aIntent.getParcelableExtra("com.mivorio.dev665279.app933710.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev665279.app933710.AudioCache.action.DELETE")) {
            deleteCached(aIntent.getStringExtra("com.mivorio.dev665279.app933710.extra.FROM_URI"));
        }
        // START_NOT_STICKY: a killed service is not restarted unless new start intents arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent aRootIntent) {
        super.onTaskRemoved(aRootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all have
        // unbound.
        return true;
    }
}
