/*
 * Listener that hands a stream status result, paired with the item captured at construction, to
 * the podcast's openTrackInfo. On an error it saves the error HTML on the podcast, but only for
 * two codes.
 */
package co.velledex.sinhalamp3songs;

/**
 * Binds a track-info result to the item it was requested for.
 */
final class Podcast_1589122413_e7be4fdcc1_StreamStatusListener implements PlaybackCallbacks.ResultListener {

    final Podcast_1589122413_e7be4fdcc1 podcast;

    final AudioItem item;

    Podcast_1589122413_e7be4fdcc1_StreamStatusListener(Podcast_1589122413_e7be4fdcc1 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
        // Each listener holds one item, so every result reaches openTrackInfo with the item the
        // listener was made for.
        this.podcast.openTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only a page that isn't Shoutcast's and an HTTP error keep the error HTML. Other codes
        // are ignored.
        if ((code == ShoutcastInfoTask.ERROR_NOT_SHOUTCAST) || (code == ShoutcastInfoTask.ERROR_HTTP)) {
            // A later matching error overwrites the stored HTML. Any other code leaves the earlier
            // value as it was.
            this.podcast.lastErrorHtml = html;
        }
    }
}
