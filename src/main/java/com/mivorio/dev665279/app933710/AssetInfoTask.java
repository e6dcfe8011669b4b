/*
 * Reads a bundled asset's metadata tags on a background thread and passes the result, or null, to
 * the InfoCallback on the main thread. The task takes over the descriptor it is given and always
 * closes it.
 */
package com.mivorio.dev665279.app933710;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the artist, album and year tags of a bundled asset. */
final class AssetInfoTask extends AudioInfoTask<AssetFileDescriptor, TrackDetails> {
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further ones are neither read nor closed.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            RemoteInfoTask.release(retriever);
            try {
                file.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onInfoLoaded(details);
    }
}
