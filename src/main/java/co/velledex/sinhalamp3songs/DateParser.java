/*
 * Tries each pattern in turn and returns the first date that parses. Each try uses a new strict
 * US-locale SimpleDateFormat, since that class keeps parse state and can't be shared between
 * threads.
 */
package co.velledex.sinhalamp3songs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of podcast feeds: RFC 822 pubDates as RSS 2.0 gives them, and ISO 8601. */
public final class DateParser {
    // Feeds often leave out the weekday or the seconds, or give a zone name instead of an offset.
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** Returns null when the text fits none of the patterns, so callers can show it as it is. */
    public static Date parse(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // Locale.US lets English day and month names parse whatever the device locale is.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict mode rejects out-of-range fields, such as a day of 32, instead of rolling
            // them over.
            format.setLenient(false);
            try {
                return format.parse(trimmed);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
