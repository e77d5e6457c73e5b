/*
 * Stand-in for the badge view library the adapters use (not served by any registry): a count or
 * word drawn in a coloured pill over the corner of a target view. Only the members the app calls.
 */
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    /** text colour */
    Badge setBadgeTextColor(int color);

    /** binds the badge to the target view: it is drawn over the target's corner */
    Badge bindTarget(View target);

    /** shows this text */
    Badge setBadgeText(String text);

    /** background colour */
    Badge setBadgeBackgroundColor(int color);

    /** hides the badge */
    void hide(boolean animate);

    /** offset from the target's top-right corner, in dp when isDp */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDp);

    /** draws a shadow under the pill */
    Badge setShowShadow(boolean shadow);

    /** text size, in sp when isSp */
    Badge setBadgeTextSize(float size, boolean isSp);

    /** padding around the text, in dp when isDp */
    Badge setBadgePadding(float padding, boolean isDp);
}
