package co.velledex.sinhalamp3songs;

import android.os.Environment;

/** Tells whether downloads may run now. */
public final class StorageUtils {
    private StorageUtils() {
    }

    /** A download writes to external storage, so it needs that storage mounted read-write. */
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
