/*
 * STAND-IN for the ad service, which is not rebuilt here. It shows no ads: a banner or content
 * ad leaves its layout empty, and an interstitial goes straight on to the action it was given.
 */
package co.velledex.sinhalamp3songs;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Shows nothing; the layout stays empty. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Shows nothing and runs the launch action at once. */
    public static void showInterstitial(Activity activity, Runnable launchAction) {
        launchAction.run();
    }

    public static void onActivityRestart() {
    }
}
