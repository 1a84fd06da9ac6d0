/*
 * Immutable value that package code builds from the status page's fields. Its counts are public
 * final ints, and its title is reached only through the getter.
 */
package co.velledex.sinhalamp3songs;

/**
 * A live stream's status as its Shoutcast server reports it on its status page, shown in the
 * track info dialog. {@link #empty()} is the one value that stands for "no status": the screens
 * compare with it by identity, so it is a single instance.
 */
public final class StreamStatus {

    /**
     * Built once as the class loads, with every number zero and an empty title.
     */
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    /** 1 when the server has a source on air, 0 when it is offline. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    /** The arguments are in the order of the status page's fields. */
    StreamStatus(int currentListeners, int online, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Turning a null title into an empty string is what keeps getStreamTitle from ever
        // returning null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public static StreamStatus empty() {
        return EMPTY;
    }

    /** The song on air; never null, so the screens can test its length. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
