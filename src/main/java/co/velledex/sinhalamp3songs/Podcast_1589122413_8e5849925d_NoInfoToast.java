/*
 * Posted as a Runnable, it closes dialog 3 on a podcast screen and shows a long toast with the
 * unable_to_get_track_info text; the screen also serves as the toast's Context.
 */
package co.velledex.sinhalamp3songs;

import android.widget.Toast;

/* package */ final class Podcast_1589122413_8e5849925d_NoInfoToast implements Runnable {

    private final Podcast_1589122413_8e5849925d podcast;

    // The constructor
    /* package */ Podcast_1589122413_8e5849925d_NoInfoToast(Podcast_1589122413_8e5849925d podcast) {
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
