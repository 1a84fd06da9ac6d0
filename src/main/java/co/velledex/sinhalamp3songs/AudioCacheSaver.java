/*
 * Background service that writes a registered AudioCacheMap to its index file. Each request goes
 * foreground with a notification, looks up the map by name with AudioCacheService.findCache,
 * writes it with save, and reports the result as a local broadcast whose action ends in the answer
 * word. save and answerFor are also used by the loader and the updater.
 */
package co.velledex.sinhalamp3songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files and answers
 * AudioCacheService with SAVED, CANCELLED (the write was interrupted) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater as foreground services, which must show
     * a notification at once; it goes when the service stops.
     */
    static void showNotification(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file; try-with-resources closes it even
        // when write throws.
        try (OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE))) {
            cache.write(out);
        }
    }

    static String answerFor(IOException e) {
        // Only an interrupted transfer counts as cancelled; every other I/O failure is an error.
        return e instanceof InterruptedIOException ? "CANCELLED" : "ERROR";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showNotification(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Null when no map is registered under that name, which leaves the answer at ERROR.
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String answer = "ERROR";
        if (cache != null) {
            try {
                save(this, filename, cache);
                answer = "SAVED";
            } catch (IOException e) {
                answer = answerFor(e);
            }
        }
        Intent result = new Intent(AudioCacheService.BROADCAST_PREFIX_SAVER + ".broadcast." + answer);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras travel back so the receiver knows which file the answer concerns.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
