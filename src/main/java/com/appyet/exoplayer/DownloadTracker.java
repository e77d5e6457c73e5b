package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;

import java.util.HashMap;
import java.util.Map;

/** The enclosure downloads the app knows, by media URI. */
public class DownloadTracker {
    private final HashMap<Uri, Download> downloads = new HashMap<Uri, Download>();

    /** The download of that media URL, or null. */
    public Download getDownload(String url) {
        return downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /** Starts downloading the media URL under the request id (the feed item id). */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension,
                         RenderersFactory renderersFactory) {
    }
}
