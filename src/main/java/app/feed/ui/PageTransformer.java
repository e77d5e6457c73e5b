/*
 * Positions strictly between 0 and 1 belong to the page to the right of the current one. Every
 * other position resets the page to its plain state, and a page fully off screen is made
 * invisible.
 */
package app.feed.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages leave to the left as they are; the page on the right waits behind the one in front, shrunk
 * and faded by its distance, and grows into place as the pager scrolls to it (so the pager draws its
 * pages in reverse order).
 */
public class PageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.8f;

    @Override
    public void transformPage(View page, float position) {
        if (position > 0 && position < 1) {
            // Example: at position 0.5 the scale is 0.8+0.2*0.5 = 0.9 and alpha is 0.5. The
            // translation cancels the pager's own offset, so the page stays behind the current
            // one.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setAlpha(1 - position);
            page.setTranslationX(-position * page.getWidth());
            page.setScaleX(scale);
            page.setScaleY(scale);
        } else {
            page.setAlpha(position <= -1 || position >= 1 ? 0 : 1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        }
    }
}
