/*
 * Reads the tags of a remote track on a background thread and passes them to an InfoCallback. Any
 * failure comes through as null. readTags and release are static so that other code can reuse them
 * with its own retriever.
 */
package com.mivorio.dev665279.app933710;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the artist, album and year tags of a track file on the network. */
final class RemoteInfoTask extends AudioInfoTask<String, TrackDetails> {
    private final InfoCallback callback;

    RemoteInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The URL form with a header map makes the retriever read over the network. Here the
            // map is empty, so no extra headers are sent.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An unreachable or unreadable file makes setDataSource throw. The callback then gets
            // null, not an exception.
            return null;
        } finally {
            // Runs on success and on failure alike, so the native retriever is always freed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onInfoLoaded(details);
    }

    static TrackDetails readTags(MediaMetadataRetriever retriever) {
        return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // release() declares IOException from API 29 on.
        }
    }
}
