/*
 * Routes a stream status lookup's outcome back to a podcast screen: a result goes with the
 * captured item to showTrackInfoAfterLoad, and an error only updates lastHtml.
 */
package co.velledex.sinhalamp3songs;

/* package */ final class Podcast_1589122413_8e5849925d_StreamStatusListener implements PlaybackCallbacks.ResultListener {

    private final Podcast_1589122413_8e5849925d podcast;

    private final AudioItem item;

    // The constructor
    /* package */ Podcast_1589122413_8e5849925d_StreamStatusListener(Podcast_1589122413_8e5849925d podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
        // The item captured at construction is passed on, so the info shown is for the track that
        // was asked about.
        podcast.showTrackInfoAfterLoad(item, trackInfo);
    }

    @Override
    public final void onError(String error, int statusCode) {
        // Keep the error text for a page that isn't Shoutcast's and for an HTTP error
        if (statusCode == ShoutcastInfoTask.ERROR_NOT_SHOUTCAST || statusCode == ShoutcastInfoTask.ERROR_HTTP) {
            // The error text is kept only for these two codes. Any other code is ignored.
            podcast.lastHtml = error;
        }
    }
}
