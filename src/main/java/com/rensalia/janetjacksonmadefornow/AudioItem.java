/*
 * Describes one playable track by its kind, URI and display text, and carries it between
 * components as a Parcelable. Identity is the URI: areSame and matchesTrack compare URIs. The kind
 * together with the URI's scheme decides whether a track is a bundled asset, a web stream or a
 * downloadable file.
 */
package com.rensalia.janetjacksonmadefornow;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, parsed case-insensitively from the track types array. */
    public enum TrackType {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * With a null URI this item matches nothing through matchesTrack, not even itself.
     */
    private static final AudioItem NONE = new AudioItem(TrackType.FILE, null, null, null);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them, and the type must be
            // a constant name as written by name().
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String title;
    public String uri;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** One shared empty item; it matches no track. */
    public static AudioItem none() {
        return NONE;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The same reference, including two nulls, counts as the same; otherwise both URIs must be
        // equal and non-null, so two distinct items without a URI differ.
        return a == b || (a != null && a.matchesTrack(b));
    }

    /** True for a track bundled in assets/&lt;folder&gt;/. */
    public boolean isAsset() {
        return this.type == TrackType.ASSET;
    }

    public boolean isWebUrl() {
        return this.uri.startsWith("http://") || this.uri.startsWith("https://");
    }

    /** True for a remote file that can be downloaded. */
    public boolean isCacheable() {
        // STREAM and PODCAST items with web URLs are not cacheable; only FILE items are.
        return this.type == TrackType.FILE && this.isWebUrl();
    }

    public boolean matchesTrack(AudioItem other) {
        return other != null && this.uri != null && this.uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.type.name());
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.album);
        out.writeString(this.artist);
        out.writeString(this.year);
    }
}
