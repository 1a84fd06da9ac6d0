/*
 * Static checks with no state of their own; MEDIA_MOUNTED is the state meaning external storage is
 * mounted read-write.
 */
package co.velledex.sinhalamp3songs;

import android.os.Environment;

/**
 * Checks the app makes before it touches downloaded files.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The audio cache lives on external storage, so its files can be read, written or deleted
     * only while that storage is mounted read-write.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
