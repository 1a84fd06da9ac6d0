/*
 * Supplies the values that differ for this screen to the inherited episode page: the screen name,
 * the title resource, the current playlist from this screen's playlist manager, and a play
 * PendingIntent. Each override either returns a constant or calls a static method, so the class
 * keeps no state of its own.
 */
package co.velledex.sinhalamp3songs;

import android.app.PendingIntent;

/**
 * Displays a single episode of screen Podcast_1589122413_e7be4fdcc1: the episode page of
 * Podcast_1589122413_83bce2afd8 on this screen's playlist, cache file and title.
 */
public class Podcast_1589122413_e7be4fdcc1_Episode extends Podcast_1589122413_83bce2afd8_Episode {

    @Override
    protected String getScreenName() {
        return "Podcast_1589122413_e7be4fdcc1";
    }

    @Override
    protected int getScreenTitle() {
        return R.string.Podcast_1589122413_e7be4fdcc1_activity_title;
    }

    @Override
    protected Playlist getScreenPlaylist() {
        return Podcast_1589122413_e7be4fdcc1_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected PendingIntent buildPlayPendingIntent(Playlist playlist, int index, String title, int requestCode) {
        // Calls the screen activity's static builder, passing this page first and the playlist,
        // index, title and request code unchanged.
        return Podcast_1589122413_e7be4fdcc1.buildPlayPendingIntent(this, playlist, index, title, requestCode);
    }
}
