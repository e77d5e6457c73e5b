package com.appyet.context;

import android.view.View;

/** Media playback state shared by the screens: the controller bar that MainActivity shows. */
public class MediaManager {
    /** MainActivity's controller bar; null while no MainActivity is shown. */
    public View controllerView;

    public void hideController() {
        if (controllerView != null) controllerView.setVisibility(View.GONE);
    }

    public void showController() {
        if (controllerView != null) controllerView.setVisibility(View.VISIBLE);
    }
}
