/*
 * Starts the given intent from the given activity when run, so code that takes a Runnable, such as
 * an ad's completion, can open the next screen.
 */
package co.velledex.sinhalamp3songs;

import android.app.Activity;
import android.content.Intent;

/** Opens a screen; an interstitial ad runs it once the ad is done. */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
