/*
 * Holds one track's text fields, URI and kind, carries it between components as a Parcelable, and
 * answers the type questions that decide how AudioService plays it: assets open from the app's
 * assets, every other type plays from its URI, and only REMOTE tracks are downloadable.
 */
package com.mivorio.dev665279.app933710;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is a URL for remote tracks and a file name relative to the
 * playlist's folder in the assets for bundled ones; it also serves as the track's cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds written in the *_track_types arrays, in lower case: "stream" (a live stream URL),
     * "remote" (a downloadable file URL) and "asset" (a bundled file).
     */
    enum Type {
        STREAM, REMOTE, ASSET;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Surrounding spaces and case are ignored, so " Remote " gives REMOTE; an unknown name
         * throws IllegalArgumentException from valueOf. Locale.ROOT keeps the case mapping the
         * same in every device locale.
         */
        static Type parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }

        /**
         * The inverse of parse, e.g. ASSET gives "asset"; AudioService passes it to its subclass
         * hooks.
         */
        String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    String title;
    String description;
    String artist;
    String album;
    String year;
    String uri;
    Type type;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same track as no real one. */
    static AudioItem empty() {
        // Its null uri makes isSameTrack false against every item, itself included.
        return new AudioItem();
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    boolean isSameTrack(AudioItem other) {
        // Tracks match by uri alone, so two entries with the same URL but different titles count
        // as one track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    boolean isRemote() {
        // Live streams count as remote because both kinds play straight from the network URI.
        return type == Type.STREAM || type == Type.REMOTE;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only whole remote files can be cached; a live stream never ends. */
    boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back in the same order;
        // type travels as its enum name, and null stays null.
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
