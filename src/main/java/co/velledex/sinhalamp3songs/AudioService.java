package co.velledex.sinhalamp3songs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. So far only what the PlaylistManagers call: they tell the running
 * service about each playlist they load or expand, so that a PLAY request naming a playlist the
 * service doesn't hold (its screen is gone) can wait for that playlist's file to be loaded.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The running service, which the PlaylistManagers reach through the static calls below. */
    private static volatile AudioService runningService;

    /** The id of the playlist a PLAY request waits for; null when none waits. */
    volatile String pendingPlaylistId;

    /** The playlist being played. */
    volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A PlaylistManager loaded a playlist file: the PLAY request waiting for that playlist gets it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = runningService;
        if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            service.pendingPlaylistId = null;
            service.playlist = loaded;
        }
    }

    /**
     * A PlaylistManager replaced the playlist of this source by its expansion: a PLAY request
     * waiting for it is dropped, since the track it names belonged to the list replaced.
     */
    static void onPlaylistExpanded(Playlist source) {
        AudioService service = runningService;
        if (service != null && source != null && source.id != null && source.id.equals(service.pendingPlaylistId)) {
            service.pendingPlaylistId = null;
        }
    }
}
