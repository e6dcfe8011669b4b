/*
 * Holds a track's tags as non-null strings, turning each missing tag into "".
 */
package com.mivorio.dev665279.app933710;

/** Artist, album and year tags of a track file; a missing tag is "". */
final class TrackDetails {
    final String artist;
    final String album;
    final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
