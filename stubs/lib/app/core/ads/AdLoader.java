package app.core.ads;

import android.view.ViewGroup;

/**
 * Stand-in for the ad network's loader (the app's ad service, which can't be had here): it serves
 * no ads, so a slot it is asked to fill stays an empty view.
 */
public class AdLoader {
    public void load(ViewGroup container, AdHelper.BannerSize size) {
        container.removeAllViews();
    }
}
