/*
 * Reads the user's playback source from the default shared preferences, with STREAM when nothing
 * is stored.
 */
package com.mivorio.dev665279.app933710;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings, kept in the default shared preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlaybackSource getPlaybackSource(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlaybackSource
        // constant.
        return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYBACK_SOURCE", PlaybackSource.STREAM.name()));
    }
}
