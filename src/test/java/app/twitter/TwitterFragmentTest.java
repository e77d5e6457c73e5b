/*
 * Robolectric tests of the Twitter module screen opened through MainActivity. One HTTP stub server
 * is shared by the whole class, and its address goes into the base URL preference. Each test
 * changes fields of one module's metadata before opening it. Then it waits on the progress and
 * empty views and checks rows, error toasts, refreshing and bars. Refresh is driven by the menu
 * item and by real drag gestures.
 */
package app.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.Idle;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleTwitter;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.sun.net.httpserver.HttpServer;
import com.twitter.sdk.android.core.Twitter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import twitterapi.TwitterApiServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterFragmentTest {
    private static HttpServer server;
    private MainActivity activity;
    private MetadataModuleTwitter entry;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; setApiPath reads the real one back.
        server = TwitterApiServer.start(0, Paths.get("stubs/twitter.json"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Resets the path before every test, because some tests switch it to "gone/" to make
        // requests fail.
        setApiPath("");
        // Tests change this entry's timeline type, values or secret before open, so the module
        // opened there uses them.
        entry = ((ApplicationContext) activity.getApplication()).metadataService.getMetadata("c4d5e6f7-0819-4a2b-9c3d-4e5f60718293");
    }

    private void setApiPath(String path) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(Twitter.BASE_URL_KEY, "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path).commit();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Opens the Developer Tweets module as the home list does; waits until its adapter is built. */
    private ListView open() {
        activity.openModule("Twitter", 4, entry.Guid, true, false);
        // The progress view going away is the sign that setup has finished, whether or not an
        // adapter was made.
        Idle.until(() -> view(R.id.progress) != null && view(R.id.progress).getVisibility() == View.GONE);
        return (ListView) view(android.R.id.list);
    }

    /** Waits for the first answer: the rows, or the empty view. */
    private ListView openAndLoad() {
        ListView list = open();
        // One row is only the spacer header, so a count above 1 means tweets arrived.
        Idle.until(() -> list.getCount() > 1 || view(R.id.empty).getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void showsTheTimelineOfEachType() {
        // type, value 1, value 2, rows, newest tweet
        String[][] cases = {{"User", "devnews", null, "12", "1019"}, {"Search", "virtual threads", null, "2", "1012"},
                {"Collection", "539487832448843776", null, "3", "1018"}, {"List", "devnews", "jvm-voices", "4", "1007"}};
        ListView list = null;
        for (String[] c : cases) {
            entry.TimelineType = c[0];
            entry.TimelineTypeValue1 = c[1];
            entry.TimelineTypeValue2 = c[2];
            list = openAndLoad();
            // The case's type names the failing case. For User, 12 tweets plus the header give a
            // count of 13.
            assertEquals(c[0], Integer.parseInt(c[3]) + 1, list.getCount());
            assertEquals(c[0], Long.parseLong(c[4]), list.getItemIdAtPosition(1));
        }
        // Builds row 1 afresh from the last case's adapter. Its first three children are the name
        // line, the text and the date.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        assertEquals("Java Weekly  @javaweekly", ((TextView) row.getChildAt(0)).getText().toString());
        assertTrue(((TextView) row.getChildAt(1)).getText().toString().startsWith("This week in Java"));
        assertTrue(((TextView) row.getChildAt(2)).getText().toString().endsWith("2024"));
        // the title in the bar's contrast colour, the spacer header of the bar's height + 2dp
        Spanned title = (Spanned) activity.getSupportActionBar().getTitle();
        assertEquals("Developer Tweets", title.toString());
        assertEquals(Color.WHITE, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(1, list.getHeaderViewsCount());
        float density = activity.getResources().getDisplayMetrics().density;
        // The header height is computed in dp and rounded to pixels, the same way as the screen
        // density.
        assertEquals(Math.round(58 * density), list.getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void anUnknownTimelineTypeShowsTheStandardErrorAndRefreshesNothing() throws Exception {
        entry.TimelineType = "Likes";
        ListView list = open();
        // An unknown type builds no adapter and shows the standard error instead.
        assertNull(list.getAdapter());
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.swipe_container);
        pull(swipe);
        // Both the menu refresh and the listener call leave nothing refreshing, because there is
        // no timeline to reload.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aRefusedKeyEmptiesTheList() {
        // The stub server refuses this secret, so only the header is left, the list hides and the
        // empty view shows.
        entry.ConsumerSecret = "not-the-secret";
        ListView list = openAndLoad();
        assertEquals(1, list.getCount());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.empty).getVisibility());
    }

    @Test
    public void refreshAndPullReloadTheTimeline() throws Exception {
        ListView list = openAndLoad();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.swipe_container);
        // Requests under "gone/" fail, so the refresh empties the list.
        setApiPath("gone/");
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Idle.until(() -> view(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        setApiPath("");
        pull(swipe);
        Idle.until(() -> list.getVisibility() == View.VISIBLE);
        // 13 rows: the header plus twelve tweets.
        assertEquals(13, list.getCount());
        assertEquals(View.GONE, view(R.id.empty).getVisibility());
        assertFalse(swipe.isRefreshing());
        setApiPath("gone/");
        // A failed pull also ends the refreshing state.
        pull(swipe);
        Idle.until(() -> view(R.id.empty).getVisibility() == View.VISIBLE);
        assertFalse(swipe.isRefreshing());
    }

    /**
     * A finger pulling the layout down over the list or the empty view. The host draws no frames,
     * so the settling animation that ends by calling the layout's listener never ends: the test calls it.
     */
    private void pull(SwipeRefreshLayout swipe) throws Exception {
        // Drags 340 pixels downwards; the layout then shows its refreshing state, as the assert
        // checks.
        drag(swipe, 40, 380);
        assertTrue(swipe.isRefreshing());
        // Reads the private listener field of the library class by reflection, so this depends on
        // that field's name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void scrollingHidesAndShowsTheBottomBar() {
        ListView list = openAndLoad();
        // Dragging upwards moves the content towards the list's end, which hides the bottom bar
        // and the media controller.
        drag(list, 380, 40);
        assertFalse(activity.isBottomBarShown());
        assertEquals(View.GONE, view(R.id.media_controller).getVisibility());
        drag(list, 40, 380);
        assertTrue(activity.isBottomBarShown());
        assertEquals(View.VISIBLE, view(R.id.media_controller).getVisibility());
    }

    private void drag(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            // Eleven events 20 ms apart: DOWN first, UP last, nine MOVEs between.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Y moves in equal steps; from 40 to 380 each step is 34 pixels. X stays at 200.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 200, fromY + (toY - fromY) * i / 10, 0));
        }
    }

    @Test
    public void tappingATweetShowsClick() {
        ListView list = openAndLoad();
        // Position 1 is the first tweet, after the header.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        assertEquals("Click", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hidesTheAdAndFloatingButtonAndShowsBack() {
        // Made visible first, so the checks below prove that opening the module hides them.
        view(R.id.main_banner).setVisibility(View.VISIBLE);
        view(R.id.floating_button).setVisibility(View.VISIBLE);
        open();
        assertEquals(View.GONE, view(R.id.main_banner).getVisibility());
        assertEquals(View.GONE, view(R.id.floating_button).getVisibility());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
