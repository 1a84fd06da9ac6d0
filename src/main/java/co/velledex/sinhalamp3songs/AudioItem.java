/*
 * Data holder for one track: its uri, display texts, duration and TrackType. Identity between
 * items rests on the uri alone through matches and areSame, and the type decides whether a track
 * counts as asset, local file or remote. Items cross process and saved-state boundaries as
 * Parcels, written and read field by field in one fixed order.
 */
package co.velledex.sinhalamp3songs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a row of a screen's resource arrays, or an episode of a podcast feed.
 * Parcelable, because the screens keep the item whose track info they fetch in their saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track's uri names; the screens' track_types arrays hold these names.
     */
    public enum TrackType {
        /** A file packed in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device's storage. */
        FILE,
        /** A remote audio file, played by streaming it or from its download. */
        URL,
        /** A remote live stream (a Shoutcast station): played only while it lasts. */
        LIVE_STREAM,
        /** A remote podcast feed, which a PlaylistBuilder expands into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** The feed's pubDate text, as the feed wrote it; the screens parse it with DateParser. */
    public String pubDate;
    /** In seconds; 0 when unknown. */
    public int duration;
    public TrackType trackType;

    /**
     * artist, album, pubDate and duration start unset and are filled in afterwards.
     */
    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * An item that matches no track: the screens compare their rows with it when the service
     * plays another playlist.
     */
    public static AudioItem empty() {
        // Its null uri makes matches false against every item, itself included.
        return new AudioItem(null, null, null, TrackType.URL);
    }

    /**
     * Whether both name the same track. Two nulls are the same; a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same object; otherwise both uris must be non-null and
        // equal, so two distinct items with null uris never match.
        return a == b || (a != null && a.matches(b));
    }

    /**
     * Whether the other item is the same track, that is has the same uri.
     */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isLiveStream() {
        return trackType.isLiveStream();
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return trackType == TrackType.FILE;
    }

    /**
     * Whether the track comes over the network, so that it can be streamed or downloaded.
     */
    public boolean isRemote() {
        // Every type but ASSET and FILE, that is URL, LIVE_STREAM and PODCAST, counts as remote.
        return !isAsset() && !isLocalFile();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR field for field; changing one needs
        // the same change in the other.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeInt(duration);
        // Stored by name and read back with valueOf, so the value survives a reordering of the
        // enum's constants.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three strings are read as uri, title
            // and description, the order they were written in.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
