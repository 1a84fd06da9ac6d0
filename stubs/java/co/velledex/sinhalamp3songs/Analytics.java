/*
 * STAND-IN for the analytics service, which is not rebuilt here. An event is only written to the
 * log (tag "Analytics").
 */
package co.velledex.sinhalamp3songs;

import android.util.Log;

public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
