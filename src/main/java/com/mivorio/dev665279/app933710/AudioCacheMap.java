/*
 * Keeps cache entries in a LinkedHashMap in access order behind the object's lock, and caps it at
 * capacity by evicting the least recently touched entry. When an evicted entry has a downloaded
 * file, that file is deleted asynchronously. State and loaded changes go to the StatusListener
 * after the lock is released. write and read turn the entries into a versioned binary stream, and
 * mergeFrom combines two maps while holding only one lock at a time.
 */
package com.mivorio.dev665279.app933710;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Audio URI to CacheItem, holding at most capacity entries. When a new entry pushes out the least
 * recently used one, that entry's downloaded file is deleted and the result is reported to the
 * DeleteListener. Every state change is reported to the StatusListener. Thread-safe, because the
 * saver, loader and updater services read and write maps on their worker threads.
 */
public class AudioCacheMap {

    /**
     * Receives the evicted key, the absolute path of its file, and whether FileDeleteTask managed
     * to delete it.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, every put grows the size to 1, which is more than 0, so the new entry is
     * evicted at once: a setState on EMPTY changes a detached item and leaves the map empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Directory of all cached files; AudioCacheService sets it in onCreate(). */
    static String cacheDirectory = "";

    /**
     * The first int of every stream; read rejects any other value, so it must change whenever
     * write's layout changes.
     */
    private static final int FORMAT_VERSION = 1;

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final int capacity;
    /**
     * Access order means even get moves an entry to the end, so plain lookups change the
     * structure; this is why the getters are synchronized too.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion, e.g. with capacity 3 the fourth distinct key evicts
                // the entry touched longest ago.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // Runs inside put, so evicted executes while the caller holds this map's lock.
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Entries never downloaded, or with no file name, leave nothing on disk and are dropped
     * silently. The path is fixed now, before the entry is gone, and the delete finishes later on
     * FileDeleteTask's schedule.
     */
    private void evicted(final String key, CacheItem item) {
        if (!item.loaded || item.fileName.isEmpty()) {
            return;
        }
        final String path = new File(cacheDirectory, item.fileName).getAbsolutePath();
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                // The field is read when the delete finishes, so a listener set or cleared in the
                // meantime is honoured.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * Creating an entry is a put, so any setter can evict another entry; the getters never create
     * one.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes in every entry of another map. Where both hold a key, the other map's entry wins,
     * unless only this map's entry has a downloaded file.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this one is taken, so the two locks
        // are never held together, even when two maps merge into each other.
        LinkedHashMap<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: this map's entry is loaded and the incoming one is not, so this map
                // keeps its entry; if both are loaded, or neither is, the incoming copy replaces
                // it.
                if (mine == null || !mine.loaded || entry.getValue().loaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Each value goes through CacheItem.copy, so the caller never holds the stored objects;
     * iterating entrySet does not change the access order.
     */
    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    public synchronized boolean contains(String key) {
        // The null check is needed because LinkedHashMap accepts null as a key.
        return key != null && items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // Needs both the loaded flag and a name; a name reserved for a download still in progress
        // is not enough.
        return item != null && item.loaded && !item.fileName.isEmpty();
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Unlike hasFile, this returns the path as soon as a name is set, even before the download
        // has finished.
        return item == null || item.fileName.isEmpty() ? "" : new File(cacheDirectory, item.fileName).getAbsolutePath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * Not synchronized because it reads only the static directory, which all maps share.
     */
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * The path the key's download goes to: its existing file name, or else a name made from the
     * URL that no other entry uses and no file in the cache directory has.
     */
    public synchronized String reserveTempPath(String key) {
        CacheItem item = items.get(key);
        if (item != null && !item.fileName.isEmpty()) {
            return getPath(key);
        }
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        // Example: "song.mp3" splits into "song" and ".mp3", so the candidates go song.mp3,
        // song-1.mp3, song-2.mp3; a name starting with its only dot, such as ".mp3", keeps the
        // whole name as base and gets no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(cacheDirectory, name);
        // A candidate is skipped if it exists on disk or if another entry has already claimed it.
        for (int i = 1; file.exists() || usesFileName(file.getName()); i++) {
            file = new File(cacheDirectory, base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Scans every entry, so it is linear in the map's size, and callers already hold the lock.
     */
    private boolean usesFileName(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setTempPath(String key, String path) {
        // Only the last path element is kept; getPath rebuilds the full path from cacheDirectory.
        obtain(key).fileName = new File(path).getName();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys give CacheItem.empty() without creating an entry.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Setting the state an entry already has notifies nobody; a new key is created, which may
     * evict another entry.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        notifyStatus(key, state);
    }

    /** A changed flag is reported as a status change too, so that it gets saved. */
    public void setLoaded(String key, boolean loaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.loaded == loaded) {
                return;
            }
            item.loaded = loaded;
            state = item.state;
        }
        // Passes the entry's current state, which is unchanged.
        notifyStatus(key, state);
    }

    /**
     * Progress triggers no notification, and write does not store it.
     */
    public synchronized void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    public void setProgressAndState(String key, int percent, CacheItem.CacheState state) {
        // Progress is set first, so a listener that reacts to the state change already sees the
        // new percent.
        setProgress(key, percent);
        setState(key, state);
    }

    /** Writes every entry except its progress. */
    void write(OutputStream stream) throws IOException {
        // The snapshot lets the I/O run without holding the lock; the stream is flushed but left
        // open for the caller to close.
        DataOutputStream out = new DataOutputStream(stream);
        LinkedHashMap<String, CacheItem> copy = snapshot();
        out.writeInt(FORMAT_VERSION);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws a UTFDataFormatException for strings longer than 65535 encoded
            // bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.loaded);
        }
        out.flush();
    }

    /** Adds the entries written by write(). */
    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache format");
        }
        // Entries go in file order, so the last one read counts as most recently used; a count
        // above capacity evicts the earliest ones as they arrive.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            try {
                // An unknown state name becomes an IOException; entries read before the failure
                // stay in the map.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.loaded = in.readBoolean();
            items.put(key, item);
        }
    }
}
