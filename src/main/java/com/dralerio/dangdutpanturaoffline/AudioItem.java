package com.dralerio.dangdutpanturaoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. {@link #uri} is an asset path for a bundled file, else a URL.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the track types array names it ("asset", "remote", "live"). */
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The source named by a track types entry, e.g. "remote" gives REMOTE. */
        public static Source fromType(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
        this.artist = "";
        this.album = "";
        this.year = "";
    }

    /** An item with no track; it matches no real track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    /** A file bundled in the APK's assets. */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Played from the network: a remote file or a live stream. */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    /** Whether the URI means something to someone else (an asset path does not). */
    public boolean isShareable() {
        return isRemote() && (uri != null) && (uri.length() > 0);
    }

    /** The same track: same source, URI and title. */
    public boolean matches(AudioItem other) {
        return (other != null) && (source == other.source) && same(uri, other.uri) && same(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.matches(b));
    }

    private static boolean same(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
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
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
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
