/*
 * Pairs the main activity with the fragment showing in it; both fields are final, so another
 * screen needs a new instance.
 */
package app.core.callback;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/** What MainActivity keeps of the fragment that set itself as its current screen. */
public class ActivityCallback {
    public final MainActivity activity;
    public final Fragment fragment;

    public ActivityCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }
}
