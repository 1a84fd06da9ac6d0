package co.velledex.sinhalamp3songs;

/* package */ final class Podcast_1589122413_8e5849925d$15 implements PlaybackCallbacks.ResultListener {

    private final Podcast_1589122413_8e5849925d podcast;

    private final AudioItem item;

    // The constructor
    /* package */ Podcast_1589122413_8e5849925d$15(Podcast_1589122413_8e5849925d podcast, AudioItem item) {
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
