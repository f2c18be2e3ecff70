/*
 * Describes one playlist entry and answers questions about its uri. isAsset, isCacheable and
 * showUri all look at the uri's scheme, while isSameTrack and isSameAs compare entries at two
 * levels of strictness. It crosses process boundaries as a Parcel whose fields are written and
 * read in one fixed order. Title, description, uri and type are final, while artist, album and
 * year can be filled in later.
 */
package com.elvezo.inc.psm;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset file (a uri without a scheme), a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the *_track_types arrays. A PLAYLIST entry is an M3U url that the
     * PlaylistExpander replaces with its entries.
     */
    public enum TrackType {
        AUDIO, STREAM, PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /** "audio", "stream" or "playlist", as written in the arrays. */
        static TrackType fromName(String name) {
            // Locale.US keeps the upper-casing fixed; under a Turkish default locale, playlist
            // would become PLAYLİST and not match. Leading and trailing spaces are ignored, and
            // any other name makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public final String title;
    public final String description;
    public final String uri;
    public final TrackType trackType;
    /**
     * Empty rather than null until metadata fills them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        // The type travels as its constant name, so a name that is not a TrackType makes valueOf
        // throw.
        trackType = TrackType.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /** An item with no track, for "nothing is playing". */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    /** Whether both are null or both name the same uri. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            // Two nulls count as the same track; one null and one item do not.
            return a == b;
        }
        // Only the uri matters here, so the same uri under another title still counts as the same
        // track.
        return equal(a.uri, b.uri);
    }

    /** The same playlist entry: same uri, title and description. */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && equal(uri, other.uri) && equal(title, other.title)
                && equal(description, other.description);
    }

    /** A uri without a scheme names a file in the playlist's asset folder. */
    public boolean isAsset() {
        return (uri != null) && (Uri.parse(uri).getScheme() == null);
    }

    /** Only files on a web server can be downloaded into the cache. */
    public boolean isCacheable() {
        String scheme = (uri != null) ? Uri.parse(uri).getScheme() : null;
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !trackType.isLive();
    }

    /** An asset name means nothing to others, so only remote uris are shown and shared. */
    public boolean showUri() {
        return (uri != null) && (uri.length() > 0) && !isAsset();
    }

    private static boolean equal(String a, String b) {
        // Two nulls are equal; a null and a string are not.
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(trackType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
