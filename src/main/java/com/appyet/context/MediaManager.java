/*
 * Connects the screens to the one player UI and to the app-wide download tracker. MainActivity
 * registers its controller view here so that other screens can hide or show it, and download
 * commands for a feed item go to the tracker held by ExoDownLoadManger.
 */
package com.appyet.context;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;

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

    /**
     * Keyed by the item's id as text.
     */
    public void pauseDownload(FeedItem item) {
        tracker().pause(item.getFeedItemId().toString());
    }

    /** Starts the item's stopped or failed download again. */
    public void resumeDownload(FeedItem item) {
        tracker().resume(tracker().getDownload(item.getMediaUrl()));
    }

    /** Drops the item's download and its file. */
    public void removeDownload(FeedItem item) {
        tracker().remove(item.getFeedItemId().toString());
    }

    /**
     * Fetched on each call from the singleton that ApplicationContext.onCreate initialises, so it
     * works only after that.
     */
    private static DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }
}
