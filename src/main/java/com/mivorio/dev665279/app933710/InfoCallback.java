/*
 * Single-method listener that the tag-reading code calls with its result.
 */
package com.mivorio.dev665279.app933710;

/** Receives the tags of a track file on the main thread; null when they could not be read. */
interface InfoCallback {
    void onInfoLoaded(TrackDetails trackDetails);
}
