/*
 * Runnable that closes the progress dialog on the podcast and then shows a long toast saying track
 * info could not be got.
 */
package co.velledex.sinhalamp3songs;

import android.widget.Toast;

final class Podcast_1589122413_e7be4fdcc1_NoInfoToast implements Runnable {

    final Podcast_1589122413_e7be4fdcc1 podcast;

    Podcast_1589122413_e7be4fdcc1_NoInfoToast(Podcast_1589122413_e7be4fdcc1 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast_1589122413_e7be4fdcc1.DIALOG_GETTING_TRACK_INFO);
        // The podcast serves as the Context for the toast.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
