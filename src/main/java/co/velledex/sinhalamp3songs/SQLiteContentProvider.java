/*
 * Abstract ContentProvider base that keeps a per-thread Boolean, so each calling thread sees only
 * its own value.
 */
package co.velledex.sinhalamp3songs;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
