package co.velledex.sinhalamp3songs;

/* package */ final class PodcastActivity$17 implements Runnable {

    private final PodcastActivity podcast;

    private final AudioItem item;

    // The constructor
    /* package */ PodcastActivity$17(PodcastActivity podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {

        // Same sequence as the full track-info path, but with only the title and description. Here
        // prepareTrackInfoDialog runs before the fields are set.
        podcast.removeDialog(3);

        // Reset the track info fields
        PodcastActivity.resetTrackInfo(podcast);

        // Prepare the Track Info dialog
        PodcastActivity.prepareTrackInfoDialog(podcast);

        // Get the track info (partial info)
        podcast.trackInfoTitle = item.title;
        // These fields are blanked because this path has no fetched track info.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        // Update the track info views
        PodcastActivity.updateTrackInfoViews(podcast);

        // Mark the track info dialog as showing
        podcast.trackInfoShowing = true;

        // Show the Track Info dialog
        podcast.showDialog(2);
    }
}
