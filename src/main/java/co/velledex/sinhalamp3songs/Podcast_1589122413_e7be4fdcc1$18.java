package co.velledex.sinhalamp3songs;

import android.widget.Toast;

final class Podcast_1589122413_e7be4fdcc1$18 implements Runnable {

    final Podcast_1589122413_e7be4fdcc1 this$0;

    Podcast_1589122413_e7be4fdcc1$18(Podcast_1589122413_e7be4fdcc1 podcast) {
        super();
        this.this$0 = podcast;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
