/*
 * Names the audio sources a playback setting can choose; STREAM is the only one.
 */
package com.mivorio.dev665279.app933710;

/** Where audio is played from. */
enum PlaybackSource {
    STREAM
}
