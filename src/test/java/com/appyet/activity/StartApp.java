package com.appyet.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;

import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.forum.account.AccountFragment;
import forum.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
    public void forum() throws Exception {
        ForumServer server = ForumServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ForumUrl_3", server.getUrl()).commit();
        // frames go with the clock (shot, Idle): a fragment transition on an off-screen tab would keep
        // the host's frames coming without end
        ShadowChoreographer.setPaused(true);
        // the home list's Developer Forum row: its Browse, Topics and Account tabs
        ((RecyclerView) activity.findViewById(R.id.home_list)).findViewHolderForAdapterPosition(3).itemView.performClick();
        Idle.until(() -> activity.findViewById(R.id.tab_host_pager) != null);
        int[] lists = {R.id.forum_browse_root_frame, R.id.forum_topic_root_frame};
        for (int tab = 0; tab < 2; tab++) {
            ((ViewPager) activity.findViewById(R.id.tab_host_pager)).setCurrentItem(tab);
            int list = lists[tab];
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
        ShadowActivity.IntentForResult signIn = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        ForumSignInActivity form = Robolectric.buildActivity(ForumSignInActivity.class, signIn.intent).setup().get();
        ((EditText) form.findViewById(R.id.forum_user_name)).setText("alice");
        ((EditText) form.findViewById(R.id.forum_password)).setText("alice-secret");
        shot(form, "forum_sign_in");
        form.findViewById(R.id.forum_sign_in_button).performClick();
        Idle.until(form::isFinishing);
        Shadows.shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Shadows.shadowOf(form).getResultIntent());
        Idle.until(() -> activity.findViewById(R.id.card_account) != null
                && activity.findViewById(R.id.card_account).getVisibility() == View.VISIBLE);
        shot(activity, "forum_account_signed_in");
        // a search from the Account tab's menu
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        AccountFragment account = (AccountFragment) host.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AccountFragment).findFirst().get();
        Idle.until(() -> account.searchMenuItem != null && account.searchMenuItem.isVisible());
        account.searchView.setQuery("graphics", true);
        Activity search = Robolectric.buildActivity(ForumSearchActivity.class,
                Shadows.shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        Idle.until(() -> !search.findViewById(R.id.progress).isShown());
        shot(search, "forum_search");
        server.stop();
    }

    /** Runs the views' animations (fragment transitions, fades) to their end: they go by a drawing time the host never moves. */
    private static void endAnimations(View view) {
        Animation animation = view.getAnimation();
        if (animation != null) {
            if (!animation.isInitialized()) animation.initialize(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
            animation.getTransformation(0, new Transformation());
            animation.getTransformation(Long.MAX_VALUE / 2, new Transformation());
            view.clearAnimation();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) endAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Lets the images load and fade in (drawing starts a fade), then draws the window into target/screens/NAME.png. */
    static void shot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = null;
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
            endAnimations(view);
            if (bitmap == null) bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
