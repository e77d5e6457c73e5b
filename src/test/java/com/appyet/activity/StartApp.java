/*
 * Runs the app under Robolectric and saves a PNG of each screen it reaches. Each test starts a
 * local server (the feed server, a forum server or a tweet API stub) and points the app's settings
 * at it. It then drives the app to a screen, waits through Idle.until for the screen's data, and
 * calls shot. Robolectric only records the activities the app starts, so the tests build each one
 * from its recorded intent. Native graphics let views draw real pixels, and the qualifiers fix a
 * 411 by 731 dp screen at xhdpi, so every shot is 822 by 1462 pixels.
 */
package com.appyet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;

import com.appyet.context.ApplicationContext;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.google.android.exoplayer2.offline.Download;
import com.sun.net.httpserver.HttpServer;
import com.twitter.sdk.android.core.Twitter;

import app.forum.account.AccountFragment;
import forum.ForumServer;

import app.feed.ui.FeedItemListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import twitterapi.TwitterApiServer;

/** The start command (README): runs the app from MainActivity and leaves a PNG of each screen in target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void home() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Created before the activity, so ContentBaseUrl already names this server when the app
        // starts.
        FeedServer server = new FeedServer(app);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the badges count the unread items a sync from the feed server stored
            app.syncManager.syncAll(true);
            // The sync runs off the main thread; the shot waits until no sync is counted.
            Idle.until(() -> app.getSyncCount() == 0);
            shot(activity, "home");
        } finally {
            // Stopped in finally so a failed wait does not leave the port and its threads open.
            server.stop();
        }
    }

    @Test
    public void forum() throws Exception {
        ForumServer server = ForumServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Points the forum at the local server before its module is opened.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ForumUrl_3", server.getUrl()).commit();
        // frames go with the clock (shot, Idle): a fragment transition on an off-screen tab would keep
        // the host's frames coming without end
        ShadowChoreographer.setPaused(true);
        // the home list's Developer Forum row: its Browse, Topics and Account tabs
        ((RecyclerView) activity.findViewById(R.id.home_list)).findViewHolderForAdapterPosition(3).itemView.performClick();
        // The tab pager exists only once the opened module's fragment is attached.
        Idle.until(() -> activity.findViewById(R.id.tab_host_pager) != null);
        int[] lists = {R.id.forum_browse_root_frame, R.id.forum_topic_root_frame};
        for (int tab = 0; tab < 2; tab++) {
            ((ViewPager) activity.findViewById(R.id.tab_host_pager)).setCurrentItem(tab);
            // Copied into a local so the lambda below can capture it, since tab changes on each
            // round.
            int list = lists[tab];
            // A tab counts as loaded once its frame holds a progress view that is no longer shown.
            Idle.until(() -> activity.findViewById(list) != null && activity.findViewById(list).findViewById(R.id.progress) != null
                    && !activity.findViewById(list).findViewById(R.id.progress).isShown());
            shot(activity, tab == 0 ? "forum_browse" : "forum_topics");
        }
        ((ViewPager) activity.findViewById(R.id.tab_host_pager)).setCurrentItem(2);
        Idle.until(() -> activity.findViewById(R.id.card_account) != null
                && activity.findViewById(R.id.card_account).getVisibility() == View.VISIBLE);
        shot(activity, "forum_account_signed_out");
        // the Sign in row's form, filled and sent
        ViewGroup card = activity.findViewById(R.id.card_account);
        ((ViewGroup) ((ViewGroup) card.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        // The sign-in activity is recorded but not run, so the form is built from the recorded
        // intent and its result is handed back below.
        ShadowActivity.IntentForResult signIn = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        ForumSignInActivity form = Robolectric.buildActivity(ForumSignInActivity.class, signIn.intent).setup().get();
        ((EditText) form.findViewById(R.id.forum_user_name)).setText("alice");
        ((EditText) form.findViewById(R.id.forum_password)).setText("alice-secret");
        shot(form, "forum_sign_in");
        form.findViewById(R.id.forum_sign_in_button).performClick();
        // The form finishes once the sign-in reply has come back.
        Idle.until(form::isFinishing);
        // Delivers the form's result intent to the main activity as though the form had returned.
        Shadows.shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Shadows.shadowOf(form).getResultIntent());
        Idle.until(() -> activity.findViewById(R.id.card_account) != null
                && activity.findViewById(R.id.card_account).getVisibility() == View.VISIBLE);
        shot(activity, "forum_account_signed_in");
        // a search from the Account tab's menu
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // The Account tab's fragment, found among the host's child fragments; get() fails when
        // none is attached.
        AccountFragment account = (AccountFragment) host.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AccountFragment).findFirst().get();
        // The search item exists only once the tab's menu has been built.
        Idle.until(() -> account.searchMenuItem != null && account.searchMenuItem.isVisible());
        // Passing true submits the query, which starts the search activity picked up below.
        account.searchView.setQuery("graphics", true);
        Activity search = Robolectric.buildActivity(ForumSearchActivity.class,
                Shadows.shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        Idle.until(() -> !search.findViewById(R.id.progress).isShown());
        shot(search, "forum_search");
        server.stop();
    }

    @Test
    public void forumProfile() throws Exception {
        ForumServer server = ForumServer.start();
        // the Developer Forum's Account tab, signed in with the stored credentials: Profile, Settings, then Statistics
        MainActivity activity = openForumAccount(server);
        Idle.until(() -> activity.findViewById(R.id.card_forum) != null
                && activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        String[] names = {"forum_profile", "forum_settings", "forum_statistics"};
        // Each pair is a card and the index of the row tapped in it: Profile and Settings in the
        // account card, Statistics in the forum card.
        int[][] rows = {{R.id.card_account, 2}, {R.id.card_account, 3}, {R.id.card_forum, 1}};
        // The view to wait for on each screen; 0 means the screen is shot without waiting.
        int[] cards = {R.id.card_profile_stats, 0, R.id.card_statistics_stats};
        for (int i = 0; i < names.length; i++) {
            ViewGroup card = activity.findViewById(rows[i][0]);
            ((ViewGroup) ((ViewGroup) card.getChildAt(0)).getChildAt(1)).getChildAt(rows[i][1]).performClick();
            Intent started = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
            // Builds whichever activity the row started, using the class name in its intent.
            Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
            // A local copy, so the lambda can capture this round's value.
            int shown = cards[i];
            if (shown != 0) Idle.until(() -> screen.findViewById(shown).getVisibility() == View.VISIBLE);
            shot(screen, names[i]);
        }
        server.stop();
    }

    @Test
    public void twitter() throws Exception {
        HttpServer server = TwitterApiServer.start(0, Paths.get("stubs/twitter.json"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Points the client's base-URL setting at the stub's actual port.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(Twitter.BASE_URL_KEY,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
            RecyclerView home = activity.findViewById(R.id.home_list);
            // Position 4 is Developer Tweets.
            home.findViewHolderForAdapterPosition(4).itemView.performClick();
            Idle.until(() -> {
                ListView list = activity.findViewById(android.R.id.list);
                // Waits until more than one row is listed.
                return list != null && list.getCount() > 1;
            });
            shot(activity, "twitter");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void feeds() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        FeedServer server = new FeedServer(app);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // pull to refresh syncs the module from the feed server
            FeedItemListFragment list = FeedTest.open(activity, 1);
            // Calls the pull-to-refresh handler directly in place of a swipe.
            list.onRefresh();
            Idle.until(() -> list.mAdapter.getItemCount() > 1);
            shot(activity, "feeds_list");
            // The layout is stored for module 1, and opening the module again builds its list as a
            // grid.
            app.database.setModuleLayout(1, "GRID");
            FeedTest.open(activity, 1);
            shot(activity, "feeds_grid");
            // a pull on Everything syncs every module; a search from there, and an episode's sheet
            FeedItemListFragment all = FeedTest.open(activity, 7);
            all.onRefresh();
            // Eight titles appear once every module's sync has stored its items.
            Idle.until(() -> FeedTest.titles(all).size() == 8);
            // Rebuilds the options menu so the list's search view gets created.
            activity.invalidateOptionsMenu();
            Idle.until(() -> all.mSearchView != null);
            all.mSearchView.setQuery("java", true);
            // Looks the list up anew and waits until it carries the search term.
            Idle.until(() -> FeedTest.list(activity).mSearchTerm != null);
            shot(activity, "feeds_search");
            FeedTest.row(FeedTest.open(activity, 2), 1).performLongClick();
            // The sheet's dialog window is drawn over the activity's window.
            shot(activity, "feeds_sheet", ShadowDialog.getLatestDialog().getWindow().getDecorView());
            // the episode downloaded from its sheet, then the Download list
            FeedTest.online(app);
            ShadowDialog.getLatestDialog().findViewById(R.id.menu_media_download).performClick();
            // Done once any tracked download reaches STATE_COMPLETED.
            Idle.until(() -> ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().values().stream()
                    .anyMatch(download -> download.state == Download.STATE_COMPLETED));
            shot(activity, "feeds_downloaded");
            // Module 8 is Downloads.
            FeedTest.open(activity, 8);
            shot(activity, "feeds_downloads");
            // a feed link opened with the app
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url + "feeds/podcast.xml"));
            // A VIEW intent for a feed on the local server, with a PreviewTitle extra, starts a
            // second activity on that feed.
            MainActivity preview = Robolectric.buildActivity(MainActivity.class, link.putExtra("PreviewTitle", "Developer Podcast")).setup().get();
            // Waits for the preview's list to finish loading.
            FeedTest.list(preview);
            shot(preview, "feeds_preview");
        } finally {
            server.stop();
        }
    }

    @Test
    public void forumConversations() throws Exception {
        ForumServer server = ForumServer.start();
        try {
            // the Developer Forum's Account tab, signed in with the stored user, and the screens its rows open
            MainActivity activity = openForumAccount(server);
            Activity conversations = openRow(activity, "Conversations", "forum_conversations");
            // the first conversation, tapped, and the new conversation form from the menu
            ((ListView) conversations.findViewById(R.id.list)).performItemClick(null, 1, 0);
            shotList(start(Shadows.shadowOf(conversations).getNextStartedActivity()), "forum_conversation_messages");
            Shadows.shadowOf(conversations).clickMenuItem(R.id.menu_new_conversation);
            // The new-conversation form is started for a result and built here from its recorded
            // intent.
            shot(start(Shadows.shadowOf(conversations).getNextStartedActivityForResult().intent), "forum_new_conversation");
            openRow(activity, "Messages", "forum_messages");
            openRow(activity, "People", "forum_people");
        } finally {
            server.stop();
        }
    }

    /** Opens the Developer Forum from the home list, with alice's stored credentials, on its Account tab. */
    private static MainActivity openForumAccount(ForumServer server) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stored before the tap, so the forum finds both the server and the credentials when it
        // opens.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ForumUrl_3", server.getUrl())
                .putString("ForumUserName_3", "alice").putString("ForumPassword_3", "alice-secret").commit();
        ((RecyclerView) activity.findViewById(R.id.home_list)).findViewHolderForAdapterPosition(3).itemView.performClick();
        Idle.until(() -> activity.findViewById(R.id.tab_host_pager) != null);
        ((ViewPager) activity.findViewById(R.id.tab_host_pager)).setCurrentItem(2);
        return activity;
    }

    /** Taps the Account tab's row with this label and shoots the list screen it opens. */
    private static Activity openRow(MainActivity activity, String label, String name) throws Exception {
        ArrayList<View> found = new ArrayList<View>();
        Idle.until(() -> {
            // Adds every view whose text contains the label, ignoring case; the wait ends on the
            // first pass that finds one.
            activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        ((View) found.get(0).getParent()).performClick();
        return shotList(start(Shadows.shadowOf(activity.getApplication()).getNextStartedActivity()), name);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // Unchecked cast: the intent's component must name an Activity subclass.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Shoots the screen once its list has loaded. */
    private static Activity shotList(Activity activity, String name) throws Exception {
        // The screen must hold a ListView with the id list.
        Idle.until(() -> ((ListView) activity.findViewById(R.id.list)).getCount() > 0);
        shot(activity, name);
        return activity;
    }

    /** Runs the views' animations (fragment transitions, fades) to their end: they go by a drawing time the host never moves. */
    private static void endAnimations(View view) {
        Animation animation = view.getAnimation();
        if (animation != null) {
            // An animation that has never run is first sized to the view, since its transformation
            // needs those sizes.
            if (!animation.isInitialized()) animation.initialize(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
            // Time 0 starts the animation, and a time far past any end then puts it in its final
            // state before it is cleared.
            animation.getTransformation(0, new Transformation());
            animation.getTransformation(Long.MAX_VALUE / 2, new Transformation());
            view.clearAnimation();
        }
        if (view instanceof ViewGroup) {
            // Recurses into every child, depth first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) endAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Lets the images load and fade in, then draws the window (and those over it) into target/screens/NAME.png. */
    static void shot(Activity activity, String name, View... over) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = null;
        // 100 rounds of 20 ms on the looper clock plus 20 ms of real time give images about 2 s to
        // load and fades to finish.
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            // The display size, which is 822 by 1462 pixels under this class's qualifiers.
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
            endAnimations(view);
            // Created once, at the first round's size, and reused.
            if (bitmap == null) bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
        Canvas canvas = new Canvas(bitmap);
        // One last draw of the settled window, then the windows over it, all at the same origin.
        view.draw(canvas);
        // windows over the activity's, such as a dialog's
        for (View window : over) window.draw(canvas);
        File dir = new File("target/screens");
        // mkdirs does nothing when the folder already exists.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 is ignored; an earlier file with the same
            // name is overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
