package com.mivorio.dev676590.app682354;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a file bundled in the playlist's asset folder, a remote file or a live
 * stream. Items are made by the playlist expander and loader only, and do not change.
 */
public class AudioItem implements Parcelable {

    /** Where the track comes from; the names are the values of the _track_types arrays. */
    public enum Source {
        ASSET,
        FILE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Source.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** The asset name within the playlist's folder, or the address of a remote file or stream. */
    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Source source;

    AudioItem(String uri, String title, String description, String artist, String album, String year,
              Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.source = source;
    }

    /** A placeholder that is the same as no track of a playlist. */
    static AudioItem empty() {
        return new AudioItem(null, "", "", null, null, null, Source.FILE);
    }

    /** Two items, either of which may be null, are the same track. */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    boolean isSameAs(AudioItem other) {
        return other != null && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && source == other.source;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file, which the cache service can download. */
    boolean isCacheable() {
        return source == Source.FILE;
    }

    /** The uri is a web address worth showing and sharing, not the name of a bundled file. */
    boolean hasShareableUrl() {
        return source != Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }
}
