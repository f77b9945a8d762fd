/*
 * Holds one playlist track as plain fields and passes it between components as a Parcelable. Type
 * decides how the track is handled: assets resolve through assetPath, remote files may be
 * downloaded, and live streams may not. There are two kinds of sameness. equals compares uri,
 * title, description and type exactly, while isSameItem compares only normalized URIs and ignores
 * case.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset path for an ASSET, an http or https URI otherwise.
 */
public class AudioItem implements Parcelable {

    /**
     * The names in the track types array.
     */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every empty() call returns this one shared instance, with empty strings and the ASSET type.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String title;
    /**
     * artist, album and year are not constructor arguments; they are filled in later and can stay
     * null.
     */
    String artist;
    String album;
    String year;
    String uri;
    String description;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        return type != Type.ASSET;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A remote file can be downloaded to the cache; a live stream never ends, so it cannot.
     */
    boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * Where an asset item lies in the app's assets: under the playlist's folder when it has one.
     */
    String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /**
     * The URI trimmed, without trailing slashes, so "http://a/b/" and "http://a/b" compare equal.
     */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Both present and naming the same URI.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        // A null on either side is never the same item, not even two nulls.
        return a != null && b != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtil.equal(uri, item.uri) && ObjectUtil.equal(title, item.title)
                && ObjectUtil.equal(description, item.description) && type == item.type;
    }

    @Override
    public int hashCode() {
        // Hashing the uri alone agrees with equals, since equal items always have equal uris.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel: uri, title, description,
        // type name, then artist, album and year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels as its enum name and is turned back with Type.valueOf when read.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
