/*
 * Paints one activity in the current theme. The primary colour from themeManager goes to the
 * support action bar and the status bar, and isDarkTheme picks the window's background colour
 * resource. ForumScreenActivity calls it right after super.onCreate.
 */
package app.forum.core;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;

/** The app's theme on a screen of its own: the action bar and status bar in the theme's colour, the window in its background. */
public class ThemeHelper {
    public static void apply(Activity activity) {
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        int color = app.themeManager.getPrimaryColor();
        // The cast requires an AppCompatActivity. When the screen has no action bar, only the
        // status bar and the window change.
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        activity.getWindow().setStatusBarColor(color);
        activity.getWindow().setBackgroundDrawableResource(app.themeManager.isDarkTheme()
                ? R.color.main_background_dark : R.color.main_background_light);
    }
}
