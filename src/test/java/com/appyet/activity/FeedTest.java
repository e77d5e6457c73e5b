/*
 * Base for feed tests. Before each test it clears the snackbar queue and starts a FeedServer that
 * points the app at itself, and it stops that server afterwards. Its static helpers drive the app
 * as a user would: launch it, open a module, sync, scroll to a row, long-press for the action
 * sheet, go online. Each helper waits through Idle.until, running the main looper until the app's
 * background work shows its result. rss builds feed bodies that tests put into FeedServer.files.
 */
package com.appyet.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.feed.ui.FeedItemListFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The feed tests' start (the feed server) and their ways through the app. */
public abstract class FeedTest {
    ApplicationContext app;
    FeedServer server;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        // the snackbar queue outlives a test in the host, whose looper drops its pending timeouts:
        // a snackbar left showing by an earlier test would hold back every later one
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        // Setting the static field to null drops the manager together with its queue.
        manager.set(null, null);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // A new server per test, on a new port, rewrites ContentBaseUrl, so no test reads another
        // test's feeds.
        server = new FeedServer(app);
    }

    @After
    public void stop() {
        // Runs after every test so servers and their threads do not pile up.
        server.stop();
    }

    /** Starts the app (with the intent, when given); list() waits for the list it shows. */
    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The list in main_content_frame, once its refresh is done. */
    static FeedItemListFragment list(MainActivity activity) {
        Idle.until(() -> {
            FeedItemListFragment f = (FeedItemListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
            // The list counts as ready once its adapter exists and no load task is running.
            return f != null && f.mAdapter != null && f.mLoadTask == null;
        });
        return (FeedItemListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /** Opens the module as its home row does. */
    static FeedItemListFragment open(MainActivity activity, long moduleId) {
        // The module's type and guid come from the database, so the id must name a stored module.
        Module module = ((ApplicationContext) activity.getApplication()).database.getModule(moduleId);
        activity.openModule(module.getType(), moduleId, module.getGuid(), true, false);
        return list(activity);
    }

    static void syncAll(ApplicationContext app) {
        app.syncManager.syncAll(false);
        // Returns only once the app counts no running sync.
        Idle.until(() -> app.getSyncCount() == 0);
    }

    /** The row view at the adapter position, once laid out. */
    static View row(FeedItemListFragment list, int position) {
        // Scrolling only asks for a layout; the holder exists once the looper has run that layout.
        list.mRecyclerView.scrollToPosition(position);
        Idle.until(() -> list.mRecyclerView.findViewHolderForAdapterPosition(position) != null);
        return list.mRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        // The id must name a TextView inside the row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** An RSS document of n items, newest first. */
    static byte[] rss(int n) {
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Java Weekly</title>");
        for (int i = 1; i <= n; i++) {
            // Item i is dated 28 Jan minus i/24 days at hour 23 - i%24, so each item is one hour
            // older than the one before. Item 1 is 28 Jan 22:00, item 23 is 28 Jan 00:00 and item
            // 24 is 27 Jan 23:00.
            rss.append(String.format("<item><title>Item %d</title><guid>item-%d</guid><pubDate>%02d Jan 2024 %02d:00:00 +0000</pubDate></item>",
                    i, i, 28 - i / 24, 23 - i % 24));
        }
        // Every character is ASCII, so the platform charset gives the same bytes.
        return rss.append("</channel></rss>").toString().getBytes();
    }

    static List<String> titles(FeedItemListFragment list) {
        List<String> titles = new ArrayList<String>();
        for (FeedItem item : list.mAdapter.getItems()) {
            // Null entries in the adapter's items are skipped, so only real titles are returned.
            if (item != null) titles.add(item.getTitle());
        }
        return titles;
    }

    /** Long-presses the row: the ids of the sheet's entries, or null when no sheet opens. */
    static List<Integer> sheet(FeedItemListFragment list, int position) {
        // The latest dialog is kept so that a new sheet can be told from an earlier dialog by
        // identity.
        Dialog before = ShadowDialog.getLatestDialog();
        row(list, position).performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        if (sheet == before) return null;
        // The entries are the children of the bottom sheet's first child, taken in their shown
        // order.
        ViewGroup menu = (ViewGroup) ((ViewGroup) sheet.findViewById(R.id.design_bottom_sheet)).getChildAt(0);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < menu.getChildCount(); i++) ids.add(menu.getChildAt(i).getId());
        return ids;
    }

    static void act(FeedItemListFragment list, int position, int entry) {
        sheet(list, position);
        // The entry is looked up in the latest dialog, which is the sheet just opened.
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    /** The host's network, as a device's online one: validated, which downloads wait for. */
    static void online(ApplicationContext app) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // The capabilities carry only VALIDATED.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Each callback the app registered is also told of the change, so code waiting on a
        // callback sees the network as validated.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
    }
}
