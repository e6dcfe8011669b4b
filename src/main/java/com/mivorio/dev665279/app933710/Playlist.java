/*
 * Holds a playlist's tracks and moves a current index through them, in sequential or shuffled play
 * order and according to the repeat mode. PlaylistBuilder fills a playlist from parallel string
 * arrays. Another thread can watch or cancel that work through volatile flags, and build() copies
 * everything into a new Playlist. PlaylistLoader writes a playlist as JSON into the app's files
 * directory and reads it back in two steps, load() then read(), recording its progress in a
 * volatile state. previous() and next() share one lazily built shuffle order, which is rebuilt
 * whenever the track count changes.
 */
package com.mivorio.dev665279.app933710;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. The id is the class name of the screen that
 * owns the playlist, so the player can open that screen again.
 */
public class Playlist {
    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum PlaybackOrder {SEQUENTIAL, SHUFFLE}

    enum PlayMode {AUTOMATIC}

    /** MANUAL is a user's next; AUTOMATIC is the player moving on at the end of a track. */
    enum AdvanceMode {MANUAL, AUTOMATIC}

    String id;
    String title;
    /** Asset folder of the bundled tracks. */
    String folder;
    String url;
    String sortOrder;
    String sortKey;
    String description;
    String imageUrl;
    String author;
    String link;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. getItem then answers null, and previous() and next() treat it as
     * position -1.
     */
    private int currentIndex = -1;
    /** Track indices in play order while playbackOrder is SHUFFLE. */
    private List<Integer> shuffled;

    /** The playlist has no lazily loaded parts, so there is nothing to prepare. */
    static void ensureLoaded() {
    }

    /** True when any track of the resource playlist is not bundled. */
    static boolean hasRemoteTracks(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only indices present in both arrays are checked, and the file names themselves are never
        // looked at. Empty arrays answer false.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.Type.parse(types[i]) != AudioItem.Type.ASSET) return true;
        }
        return false;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemKey(int index) {
        AudioItem item = getItem(index);
        // A track's key is its uri, the same value indexOfUri searches for.
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex itself is -1.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOfItem(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no track, so it answers -1.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    boolean isSamePlaylist(Playlist other) {
        // Identity rests only on a non-null, equal id. A playlist without an id matches none, not
        // even itself.
        return other != null && id != null && id.equals(other.id);
    }

    boolean contentEquals(Playlist other) {
        // Order matters: position by position, each pair of tracks must pass isSameTrack, after
        // the ids and lengths agree.
        if (!isSamePlaylist(other) || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) return false;
        }
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    void previous() {
        if (items.isEmpty()) return;
        // The step is taken in play order. For example, sequential with 3 tracks and current index
        // 0 gives position -1, which wraps to index 2. With no current track, -1 - 1 is also below
        // 0 and lands on the last track.
        int position = position() - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }

    /**
     * Moves to the next track in play order and answers whether there is one to play. A manual
     * next wraps around; at the end of a track ONE_TRACK stays, ALL_TRACKS wraps and OFF stops at
     * the last track.
     */
    boolean next(AdvanceMode mode) {
        if (items.isEmpty()) return false;
        // An automatic advance under ONE_TRACK leaves currentIndex alone and answers true, so the
        // same track plays again. A manual next still moves on. Without a valid current track it
        // falls through to a normal advance.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int position = position() + 1;
        if (position >= items.size()) {
            // For example, with 3 tracks and the current one at position 2, an automatic advance
            // under OFF answers false and keeps currentIndex. A manual next, or ALL_TRACKS,
            // continues at position 0.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int position() {
        // In SHUFFLE this is the current track's place in the shuffled list, or -1 when
        // currentIndex is not in it. Both previous() and next() then step from there.
        return playbackOrder == PlaybackOrder.SHUFFLE ? shuffleOrder().indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        // Maps a play-order position back to a track index. The position must lie in 0..size-1,
        // which previous() and next() ensure by wrapping first.
        return playbackOrder == PlaybackOrder.SHUFFLE ? shuffleOrder().get(position) : position;
    }

    private List<Integer> shuffleOrder() {
        // A changed track count means the old order would skip tracks or name missing ones, so a
        // whole new random order is drawn. The current track's place in it changes too.
        if (shuffled == null || shuffled.size() != items.size()) {
            shuffled = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) shuffled.add(i);
            Collections.shuffle(shuffled);
        }
        return shuffled;
    }

    /**
     * Builds a playlist from the parallel track arrays. It is also a job the playlist managers can
     * cancel from another thread while the tracks are added.
     */
    static class PlaylistBuilder {
        String id;
        String title;
        String folder;
        String url;
        String sortOrder;
        String sortKey;
        String description;
        String imageUrl;
        String author;
        String link;
        PlayMode playMode = PlayMode.AUTOMATIC;
        PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The flags are written by the thread adding tracks and read by others, hence volatile.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /** The id defaults to the class name of the screen that builds the playlist. */
        PlaylistBuilder(Context context) {
            // This is the screen's class name, so isSamePlaylist later links the playlist to that
            // screen.
            id = context.getClass().getName();
        }

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            // cancelled is checked before each track, so a cancel stops at the next track and
            // keeps the ones already added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // titles and descriptions may be shorter than files, and missing entries become
                // null. types needs an entry for every file.
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null, AudioItem.Type.parse(types[i])));
            }
            // Cleared after a cancel too. started stays true until build().
            running = false;
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.url = url;
            playlist.sortOrder = sortOrder;
            playlist.sortKey = sortKey;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            // The builder keeps its own list, so another addTracks after build() appends to the
            // earlier tracks.
            playlist.items.addAll(items);
            started = false;
            return playlist;
        }

        /** Adding tracks right now. */
        boolean isRunning() {
            return running;
        }

        /** Tracks were added but the playlist is not built yet. */
        boolean isStarted() {
            return started;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and reads it back. load() only reads the file;
     * read() then makes the Playlist, so the caller can judge the file's age first.
     */
    static class PlaylistLoader {
        enum LoaderState {IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        /** Written by the managers from the main thread to cancel. */
        volatile LoaderState state = LoaderState.IDLE;
        /** Time of the loaded file, in ms since the epoch. */
        long lastModified;
        /**
         * Set only by the one-argument constructor. save() needs it, while load() and read() do
         * not.
         */
        private Playlist playlist;
        /**
         * Filled by a successful load() and consumed by read().
         */
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, and IOException when it is not JSON. */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            File file = new File(context.getFilesDir(), filename);
            String text;
            try (InputStream in = new FileInputStream(file)) {
                // Recorded as soon as the file opens, so the caller can judge its age before
                // calling read().
                lastModified = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                json = new JSONObject(text);
                // A state another thread changed during the read, such as CANCELLED, is kept
                // rather than overwritten with LOADED.
                if (state == LoaderState.LOADING) state = LoaderState.LOADED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapping the parse error lets callers handle a missing file and a bad file
                // through the one IOException they already catch.
                throw new IOException("Not a playlist", e);
            }
        }

        Playlist read(Context context) throws IOException {
            // read() before a successful load() fails here rather than with a null dereference.
            if (json == null) throw new IOException("No playlist loaded");
            try {
                Playlist result = new Playlist();
                // org.json drops keys whose value is null when saving, so optString with a null
                // fallback brings absent fields back as null.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", null);
                result.url = json.optString("url", null);
                result.sortOrder = json.optString("sortOrder", null);
                result.sortKey = json.optString("sortKey", null);
                result.description = json.optString("description", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.author = json.optString("author", null);
                result.link = json.optString("link", null);
                // repeatMode and playbackOrder are required. A missing key throws JSONException,
                // and an unknown name makes valueOf throw IllegalArgumentException. Both become
                // IOException below.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track needs uri and type, while its text fields are optional.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.parse(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONObject out = new JSONObject();
                // Null fields are left out of the file, because put with a null value removes the
                // key.
                out.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("url", playlist.url).put("sortOrder", playlist.sortOrder).put("sortKey", playlist.sortKey)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("link", playlist.link)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playbackOrder", playlist.playbackOrder.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.key()));
                }
                out.put("items", tracks);
                // An existing file of that name is overwritten.
                try (OutputStream stream = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                // SAVED is set only after the stream has closed without error.
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        boolean isCancelled() {
            // No method here sets CANCELLED; this reports what another thread wrote into state.
            return state == LoaderState.CANCELLED;
        }

        boolean hasError() {
            return state == LoaderState.FAILED;
        }
    }
}
