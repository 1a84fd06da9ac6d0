package co.velledex.sinhalamp3songs;

/**
 * Binds a track-info result to the item it was requested for.
 */
final class Podcast_1589122413_e7be4fdcc1$15 implements PlaybackCallbacks.ResultListener {

    final Podcast_1589122413_e7be4fdcc1 this$0;

    final AudioItem val$item;

    Podcast_1589122413_e7be4fdcc1$15(Podcast_1589122413_e7be4fdcc1 podcast, final AudioItem item) {
        super();
        this.this$0 = podcast;
        this.val$item = item;
    }

    @Override
    public final void onResult(TrackInfo2 theTrackInfo) {
        this.this$0.openTrackInfo(this.val$item, theTrackInfo);
    }

    @Override
    public final void onError(String theErrorHtml, int theErrorCode) {
        // Only codes -3 and -1 keep the error HTML. Other codes are ignored.
        if ((theErrorCode == -3) || (theErrorCode == -1)) {
            this.this$0.lastErrorHtml = theErrorHtml;
        }
    }
}
