package co.velledex.sinhalamp3songs;

import android.widget.Toast;

/* package */ final class PodcastActivity$18 implements Runnable {

    private final PodcastActivity podcast;

    // The constructor
    /* package */ PodcastActivity$18(PodcastActivity podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {

        // Dialog 3 is dismissed before the toast, so it does not stay open when no info is
        // available.
        podcast.removeDialog(3);

        // Display that no track info is available
        Toast.makeText(podcast, co.velledex.sinhalamp3songs.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
