/*
 * Runnable that shows the track info dialog with only the item's own title and description. It
 * first removes the progress dialog and clears the stored task and item. The podcast and item are
 * fixed at construction, and run writes the podcast's shared track info fields.
 */
package co.velledex.sinhalamp3songs;

final class Podcast_1589122413_e7be4fdcc1_ItemInfoFallback implements Runnable {
    final Podcast_1589122413_e7be4fdcc1 podcast;

    final AudioItem item;

    Podcast_1589122413_e7be4fdcc1_ItemInfoFallback(Podcast_1589122413_e7be4fdcc1 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast_1589122413_e7be4fdcc1.DIALOG_GETTING_TRACK_INFO);
        this.podcast.clearTrackInfoTask();

        this.podcast.clearTrackInfoItem();
        this.podcast.trackInfoTitle       = this.item.title;
        // Artist, album, year and shoutcast are blanked so that no values from an earlier item
        // show up.
        this.podcast.trackInfoArtist      = "";
        this.podcast.trackInfoAlbum       = "";
        this.podcast.trackInfoYear        = "";
        this.podcast.trackInfoShoutcast   = "";
        this.podcast.trackInfoDescription = this.item.description;

        this.podcast.resetTrackInfoScroll();
        // All fields and the flag are set before showDialog is called.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast_1589122413_e7be4fdcc1.DIALOG_TRACK_INFO);
    }
}
