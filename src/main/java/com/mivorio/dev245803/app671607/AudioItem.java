package com.mivorio.dev245803.app671607;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode, an audio file, an asset or a live stream. uri is its
 * identity everywhere: the cache key, the playlist lookup and the player's data source.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the track-type arrays. A PODCAST entry is a feed that expands into
     * its episodes; the others are played as they are.
     */
    public enum Type {
        AUDIO, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** An unknown or empty name is a plain AUDIO track. */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** The feed's raw pubDate text, read with DateParser. */
    public String pubDate;
    /** In seconds; 0 or less is unknown. */
    public int duration;
    public Type type = Type.AUDIO;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri != null ? uri : "";
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same as no other. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.AUDIO);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isLocalFile() {
        return uri.startsWith("/") || uri.startsWith("file:");
    }

    /** A path relative to the playlist's asset folder. */
    public boolean isAsset() {
        return uri.length() > 0 && !isRemote() && !isLocalFile();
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
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.AUDIO);
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
