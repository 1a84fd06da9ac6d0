/*
 * Read-only view of each track's download progress and cache state, keyed by URI, plus the
 * listener type that AudioCacheMap notifies on every status change.
 */
package co.velledex.sinhalamp3songs;

/**
 * What the playlist rows read of the audio cache, so an adapter can show each track's state
 * without knowing AudioCacheService.
 */
public interface AudioCacheManager {

    /**
     * Told of every change of an item's status, with the URI it is kept under.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }

    int getDownloadProgress(String uri);

    CacheItem.CacheState getStatus(String uri);
}
