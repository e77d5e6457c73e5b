package com.appyet.context;

import android.view.View;

import com.appyet.data.FeedItem;

/** Media playback state shared by the screens: the controller bar that MainActivity shows, and the downloads. */
public class MediaManager {
    /** MainActivity's controller bar; null while no MainActivity is shown. */
    public View controllerView;

    public void hideController() {
        if (controllerView != null) controllerView.setVisibility(View.GONE);
    }

    public void showController() {
        if (controllerView != null) controllerView.setVisibility(View.VISIBLE);
    }

    public void pauseDownload(FeedItem item) {
    }

    public void resumeDownload(FeedItem item) {
    }

    public void removeDownload(FeedItem item) {
    }
}
