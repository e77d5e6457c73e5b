package com.appyet.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.google.android.exoplayer2.offline.Download;

import app.feed.ui.FeedItemListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The start command (README): runs the app from MainActivity and leaves a PNG of each screen in target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void home() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // unread items for the badges, until a feed server feeds them: 3 in Programming News, 1 in Developer Podcasts
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        for (int feedId : new int[]{1, 1, 2, 3}) {
            app.database.getWritableDatabase().execSQL("INSERT INTO FeedItem (FeedId, Title) VALUES (?, 'unread')",
                    new Object[]{feedId});
        }
        activity.refreshUnreadCounts();
        shot(activity, "home");
    }

    @Test
    public void feeds() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        FeedServer server = new FeedServer(app);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // pull to refresh syncs the module from the feed server
            FeedItemListFragment list = FeedTest.open(activity, 1);
            list.onRefresh();
            Idle.until(() -> list.mAdapter.getItemCount() > 1);
            shot(activity, "feeds_list");
            app.database.setModuleLayout(1, "GRID");
            FeedTest.open(activity, 1);
            shot(activity, "feeds_grid");
            // a pull on Everything syncs every module; a search from there, and an episode's sheet
            FeedItemListFragment all = FeedTest.open(activity, 7);
            all.onRefresh();
            Idle.until(() -> FeedTest.titles(all).size() == 8);
            activity.invalidateOptionsMenu();
            Idle.until(() -> all.mSearchView != null);
            all.mSearchView.setQuery("java", true);
            Idle.until(() -> FeedTest.list(activity).mSearchTerm != null);
            shot(activity, "feeds_search");
            FeedTest.row(FeedTest.open(activity, 2), 1).performLongClick();
            shot(activity, "feeds_sheet", ShadowDialog.getLatestDialog().getWindow().getDecorView());
            // the episode downloaded from its sheet, then the Download list
            FeedTest.online(app);
            ShadowDialog.getLatestDialog().findViewById(R.id.menu_media_download).performClick();
            Idle.until(() -> ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().values().stream()
                    .anyMatch(download -> download.state == Download.STATE_COMPLETED));
            shot(activity, "feeds_downloaded");
            FeedTest.open(activity, 8);
            shot(activity, "feeds_downloads");
            // a feed link opened with the app
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url + "feeds/podcast.xml"));
            MainActivity preview = Robolectric.buildActivity(MainActivity.class, link.putExtra("PreviewTitle", "Developer Podcast")).setup().get();
            FeedTest.list(preview);
            shot(preview, "feeds_preview");
        } finally {
            server.stop();
        }
    }

    /** Lets the images load and fade in, then draws the window (and those over it) into target/screens/NAME.png. */
    static void shot(MainActivity activity, String name, View... over) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100; i++) {
            // the clock moves with the loop, and a draw starts the fade-in of the images that arrived
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            if (i % 10 == 0) view.draw(new Canvas(bitmap));
        }
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        // windows over the activity's, such as a dialog's
        for (View window : over) window.draw(canvas);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
