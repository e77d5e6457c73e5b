/*
 * Formats dates with the locale's DateFormat styles and durations with fixed ASCII digits; each
 * format call builds a formatter and sets its zone, the device default when zone is null.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Dates and durations as the screens show them, in the device's locale. */
public class DateFormatter {
    /** Date and time, medium date and short time. A null zone is the device's. */
    public static String format(Context context, Date date, TimeZone zone) {
        return formatter(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT), zone).format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        return formatter(DateFormat.getDateInstance(DateFormat.MEDIUM), zone).format(date);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        return formatter(DateFormat.getTimeInstance(DateFormat.SHORT), zone).format(date);
    }

    /** True when both fall on the same calendar day in the device's zone. */
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Both year and day of year must match, so the same day number in different years is a
        // different day.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(int seconds) {
        // 3725 seconds gives h 1, m 2, s 5, shown as "1:02:05"; 65 gives "1:05"; minutes wrap at
        // 60 because the hours take the rest.
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        // Locale.US keeps ASCII digits whatever the device's language.
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    private static DateFormat formatter(DateFormat format, TimeZone zone) {
        // Setting the zone here, not once, lets each caller pick its own zone per call.
        format.setTimeZone(zone == null ? TimeZone.getDefault() : zone);
        return format;
    }
}
