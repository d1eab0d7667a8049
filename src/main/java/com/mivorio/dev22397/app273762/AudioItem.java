package com.mivorio.dev22397.app273762;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist: its texts, where its audio is (uri), and what kind of source that
 * is. Passed between screens and services as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where an episode's audio comes from: a file shipped in the app's assets (uri relative to the
     * playlist's folder), a file on the device (uri is its path), a file on the web (uri is its
     * URL; it can be streamed or downloaded into the cache), or a live stream on the web (it can
     * only be streamed).
     */
    public enum MediaType {
        ASSET, LOCAL, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Reads a track type of the playlists' resource arrays: asset, local, remote or live. */
        static MediaType fromTrackType(String trackType) {
            String type = trackType == null ? "" : trackType.trim().toLowerCase(java.util.Locale.US);
            if ("asset".equals(type)) {
                return ASSET;
            }
            if ("local".equals(type)) {
                return LOCAL;
            }
            if ("live".equals(type) || "live_stream".equals(type)) {
                return LIVE_STREAM;
            }
            return REMOTE;
        }
    }

    public String title = "";
    public String description = "";
    public String uri = "";
    public MediaType type = MediaType.REMOTE;
    /** Publication date as the feed gives it; empty when unknown. */
    public String pubDate = "";
    /** Length in seconds; 0 when unknown. */
    public int duration;
    public String artist = "";
    public String album = "";

    public AudioItem() {
    }

    public AudioItem(String title, String description, String uri, MediaType type) {
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.uri = uri == null ? "" : uri;
        this.type = type;
    }

    /** An item that stands for no episode. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** True when both are the same episode, or both are missing. */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /** The same episode: the same audio uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == MediaType.ASSET;
    }

    public boolean isLocal() {
        return type == MediaType.LOCAL;
    }

    /** On the web: a file that can be streamed or downloaded, or a live stream. */
    public boolean isRemote() {
        return type == MediaType.REMOTE || type == MediaType.LIVE_STREAM;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(artist);
        out.writeString(album);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), MediaType.valueOf(in.readString()));
            item.pubDate = in.readString();
            item.duration = in.readInt();
            item.artist = in.readString();
            item.album = in.readString();
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
