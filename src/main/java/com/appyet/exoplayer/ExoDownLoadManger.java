/*
 * Builds the download stack once per process and exposes its tracker through a static instance. A
 * database is shared by an unevicted cache folder and a DownloadManager, and the tracker watches
 * that manager. getSingle returns null until init has run.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** Holds the app's one download tracker, over a DownloadManager with its own database and a cache folder in the app's files. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    private final DownloadTracker tracker;

    private ExoDownLoadManger(Context context, String downloadAction) {
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays in the folder until removed; a
        // second SimpleCache over the same folder is refused while this one lives, which is why
        // init runs once.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        DownloadManager downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(),
                Executors.newFixedThreadPool(2));
        // Clears any manager-wide pause, so stored downloads continue when the app starts.
        downloadManager.resumeDownloads();
        tracker = new DownloadTracker(context, downloadManager, downloadAction);
    }

    /** Starts the app's downloads, whose tracker broadcasts downloadAction on each change (once, as the app starts). */
    public static void init(Context context, String downloadAction) {
        single = new ExoDownLoadManger(context, downloadAction);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }
}
