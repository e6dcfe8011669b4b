/*
 * Handles one intent at a time on the IntentService worker thread. It reads a saved cache file
 * into a fresh map, hands that map to AudioCacheService under the file's name, and reports the
 * outcome as a local broadcast whose action ends in the result word.
 */
package com.mivorio.dev665279.app933710;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new map, registers it under that name
 * (AudioCacheService.registerMap) and then broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * MERGE_AND_DELETE is passed back unchanged.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Travels from the starting intent to the result broadcast without being read here.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev665279.app933710.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** A new map with the entries of a file that AudioCacheSaver.writeMap wrote. */
    static AudioCacheMap readMap(File file) throws IOException {
        // The map has no DeleteListener, so nobody is told about files it evicts while it is being
        // filled.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        FileInputStream in = new FileInputStream(file);
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place AudioCacheSaver.writeMap writes to.
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only when the whole file was read; after an IOException
                // nothing is registered here.
                AudioCacheService.registerMap(filename, readMap(file));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The result word ends the action, e.g. a missing file gives the action ending in
        // broadcast.FILE_NOT_FOUND, so receivers register one filter per outcome.
        Intent broadcast = new Intent("com.mivorio.dev665279.app933710.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // Defaults to false when the starting intent lacks the extra.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
