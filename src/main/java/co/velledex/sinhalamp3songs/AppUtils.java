/*
 * Looks up screens in resource arrays: R.array.activity_classes gives a screen's index, and the
 * same index into R.array.activity_titles gives its title.
 */
package co.velledex.sinhalamp3songs;

import android.content.Context;
import java.util.Arrays;

/** The app's name and its list of screens, as the home screen shows them. */
public final class AppUtils {
    private AppUtils() {
    }

    /** The string resource that names what is playing when a track gives no text to share. */
    public static int getDefaultSourceId(Context context) {
        return R.string.app_name;
    }

    public static String getSourceName(Context context, int sourceId) {
        return context.getString(sourceId);
    }

    /** The screen's position in R.array.activity_classes, or -1 if it is not listed. */
    public static int getActivityIndex(Context context, String className) {
        // indexOf compares with equals and returns the first match, so a class listed twice maps
        // to its first position.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_classes))
                .indexOf(className);
    }

    /** The title of the screen at index, or "" for an index outside the list. */
    public static String getActivityName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_titles);
        // A -1 from getActivityIndex passes straight through here and gives "".
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
