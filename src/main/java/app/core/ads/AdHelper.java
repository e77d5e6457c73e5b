/*
 * Inflates the row layout that holds an ad in an item list; BannerSize names the two banner shapes
 * a slot can use.
 */
package app.core.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.computer.science.information.technology.programming.languages.technical.books.R;

/** Ad slots in item lists. */
public class AdHelper {
    public enum BannerSize { LARGE_BANNER, RECTANGLE }

    /** An ad slot's row: ad_root around the ad_view_layout container that an ad loader fills. */
    public static View createAdView(Context context) {
        // With a null parent the row is not attached and the root's layout_ attributes are not
        // applied, so the list that adds it sets them.
        return LayoutInflater.from(context).inflate(R.layout.ad_view, null);
    }
}
