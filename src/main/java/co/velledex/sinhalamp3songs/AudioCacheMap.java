/*
 * Keeps per-track cache records in an access-ordered LinkedHashMap whose removeEldestEntry evicts
 * the least recently used record, and deletes its file, once size passes capacity. Setters create
 * records on demand through obtain and notify statusListener only when a value really changes;
 * getters return defaults for unknown URIs. write and read serialize the whole map, and mergeFrom
 * combines two maps while keeping downloads this map knows of. All state sits behind the map's own
 * lock.
 */
package co.velledex.sinhalamp3songs;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per track URI, at most capacity of them. When it grows
 * past that, the least recently used item goes and its file is deleted. The index is written to
 * and read from the app's *.dat files by AudioCacheSaver and AudioCacheLoader on their threads,
 * so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes the file of an item it evicts; filename is the item's URI.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String filename, String filePath, boolean deleted);
    }

    /**
     * A shared map that holds nothing; listeners are never set on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The app's own external cache directory. The map is created before its service has a
     * context, so the path is built from the package name.
     */
    private static final String DIRECTORY = "Android/data/co.velledex.sinhalamp3songs/cache/audio";

    /**
     * Set from outside within this package; either may be null, and each is checked before it is
     * called.
     */
    FileDeleteListener deleteListener;
    AudioCacheManager.StatusListener statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument makes iteration follow access order, so every get or put moves a
        // record to the end and the eldest is the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 2, putting a third URI makes size 3, so the eldest record
                // is evicted. With capacity 0, as in EMPTY, every new record is removed right
                // after it is put.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String uri, CacheItem item) {
        // Records without a file name, or whose file is already gone, are dropped without touching
        // storage or telling the listener.
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(uri, file.getPath(), deleted);
                }
            }
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * An entry is a URI that has a file name; a status or a position alone makes none.
     */
    public synchronized boolean contains(String uri) {
        // items.get counts as an access, so asking contains also makes the record the most
        // recently used.
        return uri != null && items.containsKey(uri) && items.get(uri).fileName.length() > 0;
    }

    /**
     * A copy, so the caller reads the item as it was when asked.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        // Creating a record is a put, which can evict another record, and delete its file, when
        // the map is full.
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem.CacheState state) {
        if (statusListener != null) {
            // Runs while this map's lock is held, so the listener is called inside the lock.
            statusListener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheState state) {
        CacheItem item = obtain(uri);
        // Setting the same state again changes nothing and notifies no one.
        if (item.state != state) {
            item.state = state;
            changed(uri, state);
        }
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String uri, int progress) {
        // Progress changes are not reported to statusListener.
        obtain(uri).progress = progress;
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        setProgress(uri, progress);
        setStatus(uri, state);
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = obtain(uri);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            // The listener hears the unchanged state; the call only signals that the record
            // changed.
            changed(uri, item.state);
        }
    }

    /**
     * The path of a URI's file; a name that is no URI here is taken as a file name in the cache
     * directory, as the screens pass CacheItem.fileName. "" when there is no name.
     */
    public synchronized String getFilePath(String uriOrName) {
        if (uriOrName == null) {
            return "";
        }
        CacheItem item = items.get(uriOrName);
        // Example: "a.mp3", with no record of that key, gives the cache directory followed by
        // "/a.mp3".
        String name = item != null ? item.fileName : uriOrName;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * Only the file name is kept: paths come from createFilePath, inside the cache directory.
     */
    public synchronized void setFilePath(String uri, String path) {
        CacheItem item = obtain(uri);
        String name = AudioCacheService.getFileName(path);
        if (!name.equals(item.fileName)) {
            item.fileName = name;
            changed(uri, item.state);
        }
    }

    /**
     * Where FileDownloader writes the URI's file until it is complete.
     */
    public String getTempPath(String uri) {
        String path = getFilePath(uri);
        return path.length() > 0 ? path + FileDownloader.TEMP_SUFFIX : "";
    }

    /**
     * A new path in the cache directory for the URI's file, named after the URI's last segment
     * behind its hash, and numbered if a file of that name is already there.
     */
    public String createFilePath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        // Example: a URI ending in "my song.mp3" gives the hex hash, "_" and "my_song.mp3"; a URI
        // with no path segment gives just the hash and "_".
        String name = Integer.toHexString(uri.hashCode()) + "_"
                + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        File file = new File(getDirectory(), name);
        // If that name is taken, "1_" is put before it, then "2_", and so on until a free name is
        // found.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Takes in the other map's items, which win over this map's, except that a downloaded file
     * this map knows of is kept.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();
        // The other map is copied under its own lock first and merged under this one afterwards,
        // so the two locks are never held together.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                // Example: this map has the URI downloaded as file x and the other lists it as not
                // downloaded; the merged record takes the other's values but stays downloaded with
                // file x.
                if (mine != null && mine.downloaded && !item.downloaded) {
                    item.downloaded = true;
                    item.fileName = mine.fileName;
                }
                // Each merged record becomes the most recent, and the put may evict older records.
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * Writes the items, in use order, as one serialized map.
     */
    public synchronized void write(OutputStream out) throws IOException {
        ObjectOutputStream stream = new ObjectOutputStream(out);
        // Serialized as a plain copy, since the anonymous subclass refers to this map, which is
        // not Serializable; the copy keeps the current use order.
        stream.writeObject(new LinkedHashMap<String, CacheItem>(items));
        // The caller's stream is flushed but not closed; closing it is left to the caller.
        stream.flush();
    }

    @SuppressWarnings("unchecked")
    public synchronized void read(InputStream in) throws IOException {
        try {
            // Read records are added to the existing ones or replace them; going beyond capacity
            // evicts the least recently used records and deletes their files.
            items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            // Wrapping leaves callers a single IOException type, so a malformed file is answered
            // like an ordinary read failure.
            throw new IOException(e);
        }
    }
}
