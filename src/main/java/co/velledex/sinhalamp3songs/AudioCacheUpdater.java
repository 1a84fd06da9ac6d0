/*
 * Background service that records a finished download in a named index: it goes foreground, takes
 * the registered map or builds one from the file, sets the key's path, downloaded flag and
 * DOWNLOADED state, writes the file, and broadcasts the answer with the request's extras.
 */
package co.velledex.sinhalamp3songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks KEY downloaded to PATH in the cache index AUDIO_CACHE_FILENAME, for a download that ended
 * after the screen had switched to another index. The registered map of that name is updated if
 * there is one, else the file's own entries, and the file is written. Answers SAVED, CANCELLED or
 * ERROR with the request's extras (KEY, PATH and the autoplay ones).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showNotification(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String answer = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            // A fresh map without listeners; when the file doesn't exist yet it starts empty, and
            // the save below creates the file.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    AudioCacheLoader.load(this, filename, cache);
                }
            }
            // The path is set before the flags, so listeners of a registered map, told at each
            // step, already see the file name.
            cache.setFilePath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
        } catch (IOException e) {
            answer = AudioCacheSaver.answerFor(e);
        }
        Intent result = new Intent(AudioCacheService.BROADCAST_PREFIX_UPDATER + ".broadcast." + answer);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
