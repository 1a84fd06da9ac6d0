/*
 * Holds one track's cache and playback record as plain fields that survive Java serialization into
 * the cache index. A lookup that misses gets empty() instead of null, and copy() gives a detached
 * duplicate whose edits don't reach the stored item.
 */
package co.velledex.sinhalamp3songs;

import android.content.Context;

import java.io.Serializable;

/**
 * One cached track of an AudioCacheMap, keyed there by its URI. It is serialized into the cache
 * index file, so its fields are plain values.
 */
public class CacheItem implements Serializable {

    /**
     * Fixed, so the serialized form stays readable while the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Where a track stands: its download (QUEUED..DOWNLOADED, CANCELLED, ERROR, READY once a file
     * is checked or removed) and its playback (PLAYING, STREAMING, PAUSED, STOPPED) as the screens
     * mark it.
     */
    public enum CacheState {
        /**
         * Serialized items store states by name, so renaming a state breaks existing index files,
         * while reordering states breaks only getText.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED;

        /**
         * The state's words for a status line (the Episode page's), from R.array.cache_states,
         * which lists one per state in this order.
         */
        public String getText(Context context) {
            // If the array is shorter than the number of states, getText throws
            // ArrayIndexOutOfBoundsException for the later states.
            return context.getResources().getStringArray(R.array.cache_states)[ordinal()];
        }
    }

    public CacheState state = CacheState.NONE;
    /**
     * The name of the downloaded file inside the cache directory, so the index stays valid if that
     * directory moves. AudioCacheMap.getFilePath turns it into a path.
     */
    public String fileName = "";
    /**
     * Set once the file is complete and is to be kept; the screens also use it as the keep flag.
     */
    public boolean downloaded;
    /**
     * Where playback of the track resumes, in ms, as the screens keep it; -1 for none.
     */
    public int progress = -1;

    /**
     * A fresh item standing for a URI the cache doesn't hold, so callers can read fields without
     * a null check.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an enum or an immutable String, so this field-by-field copy
     * shares nothing mutable with the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.progress = progress;
        return item;
    }
}
