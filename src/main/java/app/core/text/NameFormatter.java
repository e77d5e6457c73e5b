/*
 * Turns a possibly null name into title text, so "  News " shows as "News".
 */
package app.core.text;

import android.content.Context;

public class NameFormatter {
    /** A module's or feed's name as a title shows it: trimmed, "" for none. */
    public static String format(Context context, String name) {
        return name == null ? "" : name.trim();
    }
}
