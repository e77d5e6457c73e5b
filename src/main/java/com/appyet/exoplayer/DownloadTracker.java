/*
 * Mirrors the download manager's downloads in a map keyed by media URI. The map is filled first
 * from the manager's stored index and then kept current by a listener, which also broadcasts an
 * intent on every change. Pause, resume, download and remove go straight to the manager by request
 * id, and the map changes only when the manager reports back, so a caller sees an action's effect
 * through a later broadcast.
 */
package com.appyet.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.util.ErrorLogger;

/** The enclosure downloads the DownloadManager holds, by media URI (those being removed left out); each change is broadcast. */
public class DownloadTracker {
    /** The stop reason of a download the user paused. */
    public static final int STOP_REASON_PAUSED = 1;

    /**
     * A concurrent map, so callers can read or iterate it while the listener replaces entries,
     * without a ConcurrentModificationException.
     */
    private final ConcurrentHashMap<Uri, Download> downloads = new ConcurrentHashMap<Uri, Download>();
    private final DownloadManager downloadManager;

    DownloadTracker(final Context context, DownloadManager downloadManager, final String downloadAction) {
        this.downloadManager = downloadManager;
        // Seeds the map from downloads persisted by earlier runs; try-with-resources closes the
        // cursor even when reading fails.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
        } catch (IOException ex) {
            // A failed read leaves only the entries read so far; the listener still fills in later
            // changes.
            ErrorLogger.log(ex);
        }
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                // a download being removed is gone already
                if (download.state == Download.STATE_REMOVING) downloads.remove(download.request.uri);
                else downloads.put(download.request.uri, download);
                // Sent after every change with no extras, so receivers look up the state they need
                // through getDownload.
                context.sendBroadcast(new Intent(downloadAction));
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
                context.sendBroadcast(new Intent(downloadAction));
            }
        });
    }

    /** The download of that media URL, or null. */
    public Download getDownload(String url) {
        // Keys are Uri objects, which compare by their string form, so the URL must match the
        // request's URI exactly; another spelling of the same address finds nothing.
        return downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live map itself, not a snapshot, so its contents keep changing as the
        // manager reports changes.
        return downloads;
    }

    /**
     * Downloads the media URL under the request id (the feed item id), its title kept as the
     * request's data. An enclosure is one progressive file, so no tracks are chosen: the fragment
     * manager, extension and renderers that a track choice would take go unused.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension,
                         RenderersFactory renderersFactory) {
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url)).setData(Util.getUtf8Bytes(title)).build());
    }

    public void pause(String id) {
        // A nonzero stop reason makes the manager stop the download while keeping the data it has
        // already fetched.
        downloadManager.setStopReason(id, STOP_REASON_PAUSED);
    }

    /** Starts a stopped or failed download again. */
    public void resume(Download download) {
        // Re-adding the request under its existing id updates that download instead of creating a
        // second one.
        downloadManager.addDownload(download.request);
    }

    public void remove(String id) {
        downloadManager.removeDownload(id);
    }
}
