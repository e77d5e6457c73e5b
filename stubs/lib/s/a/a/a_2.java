/*
 * Stand-in for the badge view library the adapters use (not served by any registry): a count or
 * word drawn in a coloured pill over the corner of a target view. Only the members the app calls.
 */
package s.a.a;

import android.view.View;

public interface a_2 {
    /** text colour */
    a_2 a(int color);

    /** binds the badge to the target view: it is drawn over the target's corner */
    a_2 b(View target);

    /** shows this text */
    a_2 c(String text);

    /** background colour */
    a_2 d(int color);

    /** hides the badge */
    void e(boolean animate);

    /** offset from the target's top-right corner, in dp when isDp */
    a_2 f(float offsetX, float offsetY, boolean isDp);

    /** draws a shadow under the pill */
    a_2 g(boolean shadow);

    /** text size, in sp when isSp */
    a_2 h(float size, boolean isSp);

    /** padding around the text, in dp when isDp */
    a_2 z(float padding, boolean isDp);
}
