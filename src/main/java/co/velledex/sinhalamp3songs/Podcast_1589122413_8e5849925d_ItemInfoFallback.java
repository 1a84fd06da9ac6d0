/*
 * Fills a podcast screen's track info fields from an AudioItem's own title and description and
 * opens dialog 2, after removing dialog 3 and clearing the pending task and item. Every field is
 * written before showDialog(2), so nothing from an earlier track's info carries over into it.
 */
package co.velledex.sinhalamp3songs;

/* package */ final class Podcast_1589122413_8e5849925d_ItemInfoFallback implements Runnable {

    private final Podcast_1589122413_8e5849925d podcast;

    /**
     * Read only when run executes, so its title and description are taken at that time, not at
     * construction.
     */
    private final AudioItem item;

    // The constructor
    /* package */ Podcast_1589122413_8e5849925d_ItemInfoFallback(Podcast_1589122413_8e5849925d podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {

        // Same sequence as the full track-info path, but with only the title and description.
        podcast.removeDialog(3);

        // The fetch is over
        podcast.trackInfoTask = null;

        // No track is waiting for its info
        podcast.gettingTrackInfo = null;

        // Get the track info (partial info)
        podcast.trackInfoTitle = item.title;
        // These fields are blanked because this path has no fetched track info.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        // The dialog shows from the top
        podcast.trackInfoScrollY = 0;

        // Mark the track info dialog as showing
        podcast.trackInfoShowing = true;

        // Show the Track Info dialog
        podcast.showDialog(2);
    }
}
