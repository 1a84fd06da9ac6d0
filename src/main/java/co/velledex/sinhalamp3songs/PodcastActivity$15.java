package co.velledex.sinhalamp3songs;

/* package */ final class PodcastActivity$15 implements PlaybackCallbacks.ResultListener {

    private final PodcastActivity podcast;

    private final AudioItem item;

    // The constructor
    /* package */ PodcastActivity$15(PodcastActivity podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        podcast.showTrackInfoAfterLoad(item, trackInfo);
    }

    @Override
    public final void onError(String error, int statusCode) {
        // Keep the error text for these status codes
        if (statusCode == -3 || statusCode == -1) {
            // The error text is kept only for status codes -3 and -1. Any other code is ignored.
            podcast.lastHtml = error;
        }
    }
}
