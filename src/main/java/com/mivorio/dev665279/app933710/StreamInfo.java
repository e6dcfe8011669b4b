/*
 * Carries one reading of a stream server's status page as immutable fields. The song title is
 * never null, and one shared EMPTY instance stands for no information.
 */
package com.mivorio.dev665279.app933710;

/**
 * What a Shoutcast server reports on its status page (/7.html): listeners, whether the source is
 * online, the bitrate and the song now playing.
 */
final class StreamInfo {
    /**
     * All counts are 0 and the title is empty. Only reference comparison tells it apart from a
     * real reading of the same values.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared "no information" value; callers compare it by reference. */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
