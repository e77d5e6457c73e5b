package com.appyet.exoplayer;

/** Holds the app's one download tracker. */
public class ExoDownLoadManger {
    private static final ExoDownLoadManger SINGLE = new ExoDownLoadManger();

    private final DownloadTracker tracker = new DownloadTracker();

    public static ExoDownLoadManger getSingle() {
        return SINGLE;
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }
}
