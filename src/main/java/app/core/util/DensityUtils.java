/*
 * Converts dp values to pixels with the display's density.
 */
package app.core.util;

import android.content.Context;

public class DensityUtils {
    /** Density-independent pixels to whole device pixels, rounded. */
    public static int dpToPx(Context context, float dp) {
        // At density 2.625, 4 dp is 10.5 px and rounds to 11.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
