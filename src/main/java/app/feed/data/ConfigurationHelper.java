/*
 * Copies the configuration's layout direction onto the activity's window.
 */
package app.feed.data;

import android.app.Activity;

/** Keeps an activity in step with a changed configuration. */
public class ConfigurationHelper {
    /** Lays the activity's views out in the direction of the configuration's locale. */
    public static void apply(Activity activity) {
        // Set on the decor view, so child views that inherit their direction follow it and
        // right-to-left locales mirror.
        activity.getWindow().getDecorView().setLayoutDirection(activity.getResources().getConfiguration().getLayoutDirection());
    }
}
