/*
 * Turns the tag lookup for one AudioItem into a podcast screen's track info dialog. Title and
 * description always come from the item, and artist, album and year from the TrackInfo when one
 * arrives. Dialog 3 is removed and the task, fields, scroll and showing flag are set before
 * showDialog(2), with the waiting item cleared just before it.
 */
package co.velledex.sinhalamp3songs;

/* package */ final class Podcast_1589122413_8e5849925d_TagsListener implements TrackInfoCallback {

    private final Podcast_1589122413_8e5849925d podcast;

    /**
     * Held so the title and description come from the track that was asked about, whatever the
     * lookup returns.
     */
    private final AudioItem item;

    // The constructor
    /* package */ Podcast_1589122413_8e5849925d_TagsListener(Podcast_1589122413_8e5849925d podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        podcast.removeDialog(3);

        // The fetch is over
        podcast.trackInfoTask = null;

        // Get the track info
        podcast.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings, so the views never
        // receive null from this path.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;

        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        // The dialog shows from the top
        podcast.trackInfoScrollY = 0;

        // Mark the track info dialog as showing
        podcast.trackInfoShowing = true;

        // No track is waiting for its info
        podcast.gettingTrackInfo = null;

        // Show the Track Info dialog
        podcast.showDialog(2);
    }
}
