package com.appyet.context;

import android.app.Application;
import android.net.Uri;
import android.view.View;

import com.appyet.data.Database;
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

/** The application: configuration, theme, settings and database shared by every screen. */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public MetadataService metadataService;
    public ThemeManager themeManager;
    public Settings settings;
    public Database database;
    public MediaManager mediaManager = new MediaManager();
    public ForumApi forumManager = new ForumApi(this);

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco's Java paths (no native code) work on a device and in the host alike
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (IOException ex) {
            throw new IllegalStateException("metadata.json can't be read", ex);
        }
        metadataService = new MetadataService(metadata);
        themeManager = new ThemeManager(metadata.MetadataTheme);
        settings = new Settings(this);
        database = new Database(this, metadata);
    }

    /** The thumbnail of the media by this name, on the content server (settings: ContentBaseUrl). */
    public String getThumbnailUrl(String name) {
        return Uri.parse(settings.getContentBaseUrl()).buildUpon().appendPath("thumbnails").appendPath(name).build().toString();
    }

    /** True when the layout runs right to left (the device's language). */
    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
