/*
 * Callback that runs when tag reading finishes. It closes the progress dialog, clears the stored
 * task, and fills the podcast's shared track info fields from the item and the tags. It then
 * resets the scroll, clears the stored item and shows the track info dialog. The item is fixed at
 * construction, and the TrackInfo argument may be null.
 */
package co.velledex.sinhalamp3songs;

final class Podcast_1589122413_e7be4fdcc1_TagsListener implements TrackInfoCallback {
    final Podcast_1589122413_e7be4fdcc1 podcast;

    final AudioItem item;

    Podcast_1589122413_e7be4fdcc1_TagsListener(Podcast_1589122413_e7be4fdcc1 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(Podcast_1589122413_e7be4fdcc1.DIALOG_GETTING_TRACK_INFO);
        this.podcast.clearTrackInfoTask();

        // Title and description always come from the item, and the shoutcast field is always
        // blank.
        this.podcast.trackInfoTitle       = this.item.title;
        // A null trackInfo gives empty strings for artist, album and year. A non-null one passes
        // its fields through exactly as they are.
        if(trackInfo != null) {
            this.podcast.trackInfoArtist      = trackInfo.artist;
            this.podcast.trackInfoAlbum       = trackInfo.album;
            this.podcast.trackInfoYear        = trackInfo.year;
        }
        else {
            this.podcast.trackInfoArtist      = "";
            this.podcast.trackInfoAlbum       = "";
            this.podcast.trackInfoYear        = "";
        }
        this.podcast.trackInfoShoutcast   = "";
        this.podcast.trackInfoDescription = this.item.description;

        this.podcast.resetTrackInfoScroll();
        // The fields and showingTrackInfo are set before the track info dialog is shown.
        this.podcast.showingTrackInfo = true;

        // Unlike the fallback Runnable, this one clears the stored item last, just before the
        // dialog opens. The fields were already copied from this.item, so they are unaffected.
        this.podcast.clearTrackInfoItem();
        this.podcast.showDialog(Podcast_1589122413_e7be4fdcc1.DIALOG_TRACK_INFO);
    }
}
