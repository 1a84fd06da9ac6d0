/*
 * Background service that handles one request at a time: it checks that the named index file
 * exists, reads it into a fresh AudioCacheMap through load, hands the map to
 * AudioCacheService.registerCache, and reports the outcome as a local broadcast whose action ends
 * in the answer word.
 */
package co.velledex.sinhalamp3songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index FILENAME from the app's files into a new AudioCacheMap, registers it
 * under that name for AudioCacheService to take, and answers LOADED, FILE_NOT_FOUND, CANCELLED
 * (the read was interrupted) or ERROR with the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Shared with AudioCacheUpdater; try-with-resources closes the stream even when read throws.
     */
    static void load(Context context, String filename, AudioCacheMap cache) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(context.getFileStreamPath(filename)))) {
            cache.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A request without a filename is answered FILE_NOT_FOUND, like a missing file.
        File file = filename != null ? getFileStreamPath(filename) : null;
        String answer;
        if (file == null || !file.exists()) {
            answer = "FILE_NOT_FOUND";
        } else {
            // Built with the service's cache size and no delete listener, so nothing is told of
            // files evicted while reading.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            try {
                load(this, filename, cache);
                AudioCacheService.registerCache(filename, cache);
                answer = "LOADED";
            } catch (IOException e) {
                answer = AudioCacheSaver.answerFor(e);
            }
        }
        Intent result = new Intent(AudioCacheService.BROADCAST_PREFIX_LOADER + ".broadcast." + answer);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the receiver tell which file and which merge choice
        // the answer belongs to.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
