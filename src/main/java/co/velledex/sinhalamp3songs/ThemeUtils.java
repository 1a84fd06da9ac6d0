/*
 * Static helpers that read a resource id from the Context's theme and a pair of colours from a
 * style, falling back to fixed values when these are not set.
 */
package co.velledex.sinhalamp3songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from the current theme, e.g. for tinting controls to match the toolbar. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points at, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, an attribute that names a resource stays TYPE_REFERENCE and data
        // holds that id; any other kind of value gives 0.
        return context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** A style's colours: its primary text colour, then its primary colour. */
    public static int[] getStyleColors(Context context, int styleResId) {
        TypedArray a = context.obtainStyledAttributes(styleResId,
                new int[]{android.R.attr.textColorPrimary, R.attr.colorPrimary});
        // Black and white are the fallbacks for attributes the style lacks; getForegroundColor
        // reads index 0 of this array.
        int[] colors = {a.getColor(0, Color.BLACK), a.getColor(1, Color.WHITE)};
        a.recycle();
        return colors;
    }

    /** The colour drawn on top of the style's background: its text colour. */
    public static int getForegroundColor(int[] styleColors) {
        return styleColors[0];
    }
}
