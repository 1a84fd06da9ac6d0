/*
 * Static formatters that turn milliseconds, seconds and byte counts into display strings. Times
 * use Locale.US, so their digits never change with the device language. Sizes go through Android's
 * Formatter and follow the context's settings.
 */
package co.velledex.sinhalamp3songs;

import android.content.Context;
import android.text.format.Formatter;
import java.util.Locale;

/** Formats play times ("m:ss", "h:mm:ss") and download sizes for the screens. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** A player position or duration in milliseconds, e.g. 75000 gives "1:15". */
    public static String formatMillis(int millis) {
        // Integer division drops the leftover milliseconds, so 1999 shows as 0:01.
        return formatSeconds(millis / 1000);
    }

    /** A duration in seconds, e.g. 3725 gives "1:02:05". */
    public static String formatSeconds(int seconds) {
        // For 3725: hours is 1, minutes is 3725 / 60 = 62 and 62 % 60 = 2, secs is 5. Below an
        // hour the hour part is left out and minutes are not padded, so 75 gives 1:15.
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills the one %s of format with the byte count as a readable size. */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Fills the two %s of format with the bytes so far and the total as readable sizes. */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Bytes as kibibytes, so that a ProgressBar's int range holds any file size. */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
