/*
 * Builds, once per process, the objects that every screen reaches through the application. Image
 * loading starts first, then the bundled metadata.json is read, and the theme, settings, database,
 * feed cache and download manager are built from it. The services created in field initializers
 * exist before onCreate runs, but metadata, settings, database and feedCache stay null until it
 * does. Helper methods turn a feed, a media name or the layout direction into what the lists and
 * the player need.
 */
package com.appyet.context;

import android.app.Application;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Database;
import com.appyet.data.Feed;
import com.appyet.data.FeedCache;
import com.appyet.data.Module;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import app.core.api.ForumApi;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.core.ads.AdLoader;
import app.core.analytics.Analytics;
import app.core.model.Constants;

/** The application: configuration, theme, settings and database shared by every screen. */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public MetadataService metadataService;
    public ThemeManager themeManager;
    public Settings settings;
    public Database database;
    /**
     * These initializers run during construction, before onCreate, so any of them that reads
     * metadata, settings or database in its constructor finds null.
     */
    public MediaManager mediaManager = new MediaManager();
    public ForumApi forumManager = new ForumApi(this);
    public FeedCache feedCache;
    public SyncManager syncManager = new SyncManager(this);
    public NotificationHelper notificationManager = new NotificationHelper(this);
    public Analytics analytics = new Analytics();
    /** Ads show unless a purchase took them away; nothing is bought. */
    public boolean noAds;
    public AdLoader primaryBannerAdLoader = new AdLoader();
    public AdLoader primaryRectangleAdLoader = new AdLoader();
    public AdLoader bannerAdLoader = new AdLoader();
    public AdLoader rectangleAdLoader = new AdLoader();
    /** Row views shared by the item lists. */
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /** The broadcast sent when a download changes. */
    public String downloadAction;
    /** The item the player holds, and its state (1: playing). */
    public Long playingFeedItemId;
    public int playbackState;
    /** 2: the shorter action bar, which item lists leave less room for. */
    public int actionBarStyle;
    /** The item a list's tap chose, for the screen it opens. */
    public Selection selection = new Selection();

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco's Java paths (no native code) work on a device and in the host alike
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());
        // A missing or unreadable asset ends start-up with IllegalStateException, and the reader
        // is closed either way.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (IOException ex) {
            throw new IllegalStateException("metadata.json can't be read", ex);
        }
        // Order matters: everything below reads metadata, and Database takes settings, so settings
        // is built before it and feedCache after it.
        metadataService = new MetadataService(metadata);
        themeManager = new ThemeManager(metadata.MetadataTheme);
        settings = new Settings(this);
        database = new Database(this, metadata, settings);
        feedCache = new FeedCache(metadata, database);
        // The action carries the package name and is set before the download manager is
        // initialised with it.
        downloadAction = getPackageName() + ".DOWNLOAD_CHANGED";
        ExoDownLoadManger.init(this, downloadAction);
    }

    public int getSyncCount() {
        return syncManager.getSyncCount();
    }

    /** Frees the images held in memory. */
    public void trimMemory() {
        // Only the memory caches are cleared; images on disk stay for the next load.
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /** The images that stand for a feed, best first: its own image from the last sync, then its icon. */
    public ArrayList<String> getFeedImageUrls(Module module, Feed feed, Constants.ImageSize size) {
        // Example: a feed with both links gives [imageLink, favIcon], and one with neither gives
        // an empty list, never null.
        ArrayList<String> urls = new ArrayList<String>();
        if (feed.getImageLink() != null) urls.add(feed.getImageLink());
        if (feed.getFavIcon() != null) urls.add(feed.getFavIcon());
        return urls;
    }

    /** The thumbnail of the media by this name, on the content server (settings: ContentBaseUrl). */
    public String getThumbnailUrl(String name) {
        // appendPath encodes each segment, so the name "a b.jpg" on base "/media" gives
        // "/media/thumbnails/a%20b.jpg"; a slash in the name is encoded too instead of adding a
        // path level.
        return Uri.parse(settings.getContentBaseUrl()).buildUpon().appendPath("thumbnails").appendPath(name).build().toString();
    }

    /** True when the layout runs right to left (the device's language). */
    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
