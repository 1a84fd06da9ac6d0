package co.velledex.sinhalamp3songs;

/**
 * Answer of the tasks that read a file's or an asset's tags, on the main thread.
 */
interface TrackInfoCallback {

    /** {@code trackInfo} is null when the file has no tags or can't be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
