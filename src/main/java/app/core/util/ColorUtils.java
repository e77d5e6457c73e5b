/*
 * Parses colour strings and picks white or black text for a background by weighted luminance.
 */
package app.core.util;

import android.graphics.Color;

public class ColorUtils {
    /** "#RRGGBB" or "#AARRGGBB" to a colour int. */
    public static int parseColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot read.
        return Color.parseColor(color);
    }

    /** White or black, whichever reads better on the given background. */
    public static int getContrastColor(int background) {
        // Green weighs most and alpha is ignored: grey 128,128,128 gives about 0.502 and black
        // text; pure red 255,0,0 gives 0.299 and white text.
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
