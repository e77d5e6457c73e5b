/*
 * Recolours a menu item's icon to a colour resource at runtime.
 */
package app.core.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuIconTinter {
    /** Tints the item's icon with the colour resource; an item without an icon is left as it is. */
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) return;
        // mutate keeps the tint on this icon alone rather than on every user of the same drawable;
        // wrap lets setTint work on older platform versions.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        // Set back because wrap can return a different drawable from the one the item holds.
        item.setIcon(icon);
    }
}
