package co.velledex.sinhalamp3songs;

/* package */ final class PodcastActivity$16 implements TrackInfoCallback {

    private final PodcastActivity podcast;

    private final AudioItem item;

    // The constructor
    /* package */ PodcastActivity$16(PodcastActivity podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        podcast.removeDialog(3);

        // Reset the track info fields
        PodcastActivity.resetTrackInfo(podcast);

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

        // Update the track info views
        PodcastActivity.updateTrackInfoViews(podcast);

        // Mark the track info dialog as showing
        podcast.trackInfoShowing = true;

        // Prepare the Track Info dialog
        PodcastActivity.prepareTrackInfoDialog(podcast);

        // Show the Track Info dialog
        podcast.showDialog(2);
    }
}
