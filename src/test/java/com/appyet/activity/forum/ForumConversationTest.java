/*
 * Robolectric tests drive the forum module's private-conversation, people and message screens
 * through their real views. Each test starts a ForumServer, stores its URL and a user's
 * credentials under module 3's preference keys, then either taps an Account tab row in
 * MainActivity or builds the target activity straight from an intent. The helpers openRow,
 * conversations and loaded pump the main looper through Idle.until until a list or an empty view
 * shows. The helper column turns one TextView per adapter row into a string list, so assertions
 * compare plain lists. Tests change server.data between steps and then use a refresh, a scroll or
 * an activity result to check that the screen fetches again.
 */
package com.appyet.activity.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.Idle;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.core.data.forum.Conversation;
import app.core.helper.BackgroundTask;
import app.core.util.DateFormatter;
import forum.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/** Conversations, new conversation, people and messages, from the Account tab, against the stand-in forum server. */
@RunWith(RobolectricTestRunner.class)
public class ForumConversationTest {
    /**
     * Created fresh in start and stopped in stop; tests edit its data directly to shape what the
     * app loads next.
     */
    private ForumServer server;
    /**
     * The Robolectric application, cast so tests can read its forumManager and selection state.
     */
    private ApplicationContext app;

    @Before
    public void start() throws Exception {
        // Must run before the preferences are written, because its URL is only known once it has
        // started.
        server = ForumServer.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The _3 suffix ties each key to module id 3, the id passed to openModule and in
        // ARG_MODULE_ID.
        prefs("ForumUrl_3", server.getUrl());
        prefs("ForumUserName_3", "alice");
        prefs("ForumPassword_3", "alice-secret");
    }

    @After
    public void stop() {
        server.stop();
    }

    private void prefs(String key, String value) {
        // commit writes synchronously, so the values are in place before the next step starts an
        // activity that reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /** Opens the forum module's Account tab (signing in with the stored user), taps the row and returns what it started. */
    private Intent openRow(String label) {
        // setup runs create, start and resume, so the activity can open a module at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openModule("Forum", 3, null, true, false);
        // The pager must exist before setCurrentItem; position 2 is the Account tab.
        Idle.until(() -> main.findViewById(R.id.tab_host_pager) != null);
        ((ViewPager) main.findViewById(R.id.tab_host_pager)).setCurrentItem(2);
        // findViewsWithText appends on each poll, but only index 0 is ever read, so repeated
        // matches do no harm.
        ArrayList<View> found = new ArrayList<View>();
        Idle.until(() -> {
            main.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        ((View) found.get(0).getParent()).performClick();
        // Takes the next intent from the application shadow's queue, so a later call returns a
        // later start; it is null if nothing started.
        return shadowOf(app).getNextStartedActivity();
    }

    private ForumConversationActivity conversations(Intent intent) {
        // Fails with a clear message if the row started some other screen.
        assertEquals(ForumConversationActivity.class.getName(), intent.getComponent().getClassName());
        ForumConversationActivity activity = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        // A load ends with either the list or the empty view visible; waiting on both lets the
        // signed-out test use this helper too.
        Idle.until(() -> activity.findViewById(R.id.list).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Used for the people and message screens, which are ready once the list has an adapter rather
     * than when a view turns visible.
     */
    private <T extends Activity> ListView loaded(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(type, intent).setup().get().findViewById(R.id.list);
        Idle.until(() -> list.getAdapter() != null);
        return list;
    }

    /** The text of the view with this id in each row of the list. */
    private static List<String> column(ListView list, int id) {
        // The adapter's count includes the loading footer when one is attached; the footer has no
        // view with this id and is skipped, so only real rows are returned.
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so the text reflects the
            // current data rather than a recycled view.
            TextView view = list.getAdapter().getView(i, null, list).findViewById(id);
            if (view != null) texts.add(view.getText().toString());
        }
        return texts;
    }

    private void addConversation(String title, String time) {
        ForumServer.Post post = new ForumServer.Post();
        post.author = "bob";
        post.body = "Hello";
        post.time = time;
        ForumServer.Conversation conversation = new ForumServer.Conversation();
        // Ids follow list size. With three conversations already on the server, the first added
        // one gets id "4".
        conversation.id = String.valueOf(server.data.conversations.size() + 1);
        conversation.title = title;
        // Includes the signed-in user, so the conversation appears in that user's list.
        conversation.participants = Arrays.asList("alice", "bob");
        conversation.messages = Arrays.asList(post);
        // The app sees this only on its next fetch, through a refresh, a reload or a scroll.
        server.data.conversations.add(conversation);
    }

    @Test
    public void conversationsShowDecodedAuthorsNewestFirstAndRefreshReloads() {
        ForumConversationActivity activity = conversations(openRow("Conversations"));
        ListView list = activity.findViewById(R.id.list);
        // Three seeded conversations, newest first.
        assertEquals(Arrays.asList("Review of the feed parser", "Meetup slides", "Book club: next title"),
                column(list, R.id.conversationtitle));
        // the last writer's name, from the base64 "username" of that participant's struct
        assertEquals(Arrays.asList("bob", "bob", "alice"), column(list, R.id.conversationauthor));
        // An older conversation shows its date, formatted in the default zone exactly as the app
        // formats it.
        Date reviewed = Date.from(Instant.parse("2024-05-07T11:30:00Z"));
        assertEquals(DateFormatter.formatDate(app, reviewed, TimeZone.getDefault()), column(list, R.id.conversationtime).get(0));

        // Stamped now, so it sorts first and falls on today.
        Instant now = Instant.now();
        addConversation("Today's build", now.toString());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // 5 is the three seeded rows, plus the added row, plus the loading footer counted by the
        // wrapping adapter.
        Idle.until(() -> list.getAdapter().getCount() == 5);
        assertEquals("Today's build", column(list, R.id.conversationtitle).get(0));
        // today's shows the time
        assertEquals(DateFormatter.formatTime(app, Date.from(now), TimeZone.getDefault()), column(list, R.id.conversationtime).get(0));
    }

    @Test
    public void aShortPageEndsThePagingUntilAReload() {
        // Twenty old conversations make page 0 full. The first page shows 20 of the 23 titles, and
        // the other 3 are left for page 1.
        for (int i = 0; i < 20; i++) {
            addConversation("Old " + i, "2023-01-01T00:00:00Z");
        }
        ForumConversationActivity activity = conversations(openRow("Conversations"));
        ListView list = activity.findViewById(R.id.list);
        assertEquals(20, column(list, R.id.conversationtitle).size());
        // A full page keeps the loading footer in place.
        assertEquals(1, list.getFooterViewsCount());
        // scrolled to its end, the list asks for page 1: 3 rows, a short page, which ends it
        shadowOf(list).getOnScrollListener().onScroll(list, list.getCount() - 5, 5, list.getCount());
        // Removing the footer is how the screen marks that paging has ended.
        Idle.until(() -> list.getFooterViewsCount() == 0);
        assertEquals(23, column(list, R.id.conversationtitle).size());
        // the menu's refresh, then a new conversation's reload: each starts at page 0 and pages on again
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
        for (int reload = 0; reload < 2; reload++) {
            // Pass 0 reloads from the menu; pass 1 delivers result code 1, the code a sent form
            // returns.
            if (reload == 0) shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            else shadowOf(activity).receiveResult(form, 1, null);
            // Falling back to 20 rows shows that the reload restarted at page 0 and dropped the
            // appended page.
            Idle.until(() -> column(list, R.id.conversationtitle).size() == 20);
            shadowOf(list).getOnScrollListener().onScroll(list, list.getCount() - 5, 5, list.getCount());
            // Reaching 23 again shows the reload cleared the end-of-paging state; otherwise the
            // scroll would fetch nothing.
            Idle.until(() -> column(list, R.id.conversationtitle).size() == 23);
        }
    }

    @Test
    public void aTapOnTheLoadingFooterOpensNothing() {
        for (int i = 0; i < 20; i++) {
            addConversation("Old " + i, "2023-01-01T00:00:00Z");
        }
        ListView list = conversations(openRow("Conversations")).findViewById(R.id.list);
        // the next page waits behind this task while the list is scrolled to its loading footer
        CountDownLatch hold = new CountDownLatch(1);
        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    hold.await();
                } catch (InterruptedException ex) {
                    // An interrupt fails the test rather than letting the page load early.
                    throw new AssertionError(ex);
                }
                return null;
            }
        }.execute();
        // The finally block releases the latch even when an assertion fails, so the queued page
        // load never stays blocked.
        try {
            while (list.getLastVisiblePosition() < list.getCount() - 1) list.scrollListBy(list.getHeight() / 2);
            // Runs the layout and any work the scrolling posted.
            shadowOf(Looper.getMainLooper()).idle();
            View footer = list.getChildAt(list.getChildCount() - 1);
            // Confirms the last child really sits at the footer's position before tapping it.
            assertEquals(list.getCount() - 1, list.getPositionForView(footer));
            long t = SystemClock.uptimeMillis();
            float x = list.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
            // A real down and up pair at the footer's centre, rather than performItemClick, so the
            // list's own touch handling decides what a tap does.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            // Advances a second of looper time so any delayed click handling gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(shadowOf((Activity) list.getContext()).getNextStartedActivity());
        } finally {
            hold.countDown();
        }
        // Once released, the held page load completes and appends the 3 rows of page 1.
        Idle.until(() -> column(list, R.id.conversationtitle).size() == 23);
    }

    @Test
    public void aNewConversationIsSentAndTheListReloads() {
        ForumConversationActivity activity = conversations(openRow("Conversations"));
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 8 is the request code the list uses for the new-conversation form.
        assertEquals(8, started.requestCode);
        assertEquals(ForumNewConversationActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        ((TextView) form.findViewById(R.id.forum_recipients)).setText("bob");
        ((TextView) form.findViewById(R.id.forum_title)).setText("Release notes");
        ((TextView) form.findViewById(R.id.forum_body)).setText("Draft attached.");
        form.findViewById(R.id.forum_send_button).performClick();
        // Sending is asynchronous; the form finishes once the server has accepted the
        // conversation.
        Idle.until(form::isFinishing);
        // 1 equals Activity.RESULT_FIRST_USER, the result the form sets after a send.
        assertEquals(1, shadowOf(form).getResultCode());
        // Index 3 is the first conversation after the three seeded ones; the sender is listed
        // first, then the recipient.
        assertEquals(Arrays.asList("alice", "bob"), server.data.conversations.get(3).participants);

        // Robolectric does not pass results between separately built activities, so the form's
        // result is handed to the list here.
        shadowOf(activity).receiveResult(started.intent, 1, null);
        ListView list = activity.findViewById(R.id.list);
        // Four conversations plus the footer.
        Idle.until(() -> list.getAdapter().getCount() == 5);
        assertEquals(Arrays.asList("Release notes", "alice"), Arrays.asList(column(list, R.id.conversationtitle).get(0),
                column(list, R.id.conversationauthor).get(0)));
    }

    @Test
    public void signedOutTheListToastsTheServersMessageAndNewConversationGoesToSignIn() {
        // Built directly instead of through the Account tab, so no session was ever opened even
        // though credentials are stored.
        Intent intent = new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 3L);
        ForumConversationActivity activity = conversations(intent);
        assertEquals("Sign in to see your conversations.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // Without a session, the menu item starts the sign-in screen as a plain start rather than
        // the form.
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
        // The module id is carried over so sign-in applies to the same module.
        assertEquals(3, signIn.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void aTappedConversationShowsItsMessages() {
        ForumConversationActivity activity = conversations(openRow("Conversations"));
        ListView list = activity.findViewById(R.id.list);
        // Position 1 is the second row, which holds conversation "2".
        list.performItemClick(null, 1, 0);
        // The tapped item is shared through app.selection as well as the intent extra, and both
        // must agree.
        Conversation selected = (Conversation) app.selection.selectedItemHolder;
        assertEquals("2", selected.conversationId);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("2", intent.getStringExtra("ARG_CONVERSATION_ID"));
        ListView messages = loaded(ForumMessageActivity.class, intent);
        // The message screen takes its title from the selected conversation.
        assertEquals(selected.title, ((Activity) messages.getContext()).getTitle().toString());
        // text2 holds the message bodies in posting order.
        assertEquals(Arrays.asList("The Atom dates come out an hour off.", "Fixed: the zone was dropped."),
                column(messages, android.R.id.text2));
    }

    @Test
    public void peopleListsWhoIsOnline() {
        // Replaces the credentials written in start before any activity reads them.
        prefs("ForumUserName_3", "bob");
        prefs("ForumPassword_3", "bob-secret");
        // alice from the forum's list, bob by his session
        assertEquals(Arrays.asList("alice", "bob"), column(loaded(ForumPeopleActivity.class, openRow("People")), android.R.id.text1));
    }

    @Test
    public void messagesListTheUsersPrivateMessagesNewestFirst() {
        // text1 holds each private message's heading.
        List<String> headings = column(loaded(ForumMessageActivity.class, openRow("Messages")), android.R.id.text1);
        assertEquals(2, headings.size());
        // A heading reads sender, time and subject joined by " · ". The time varies, so only the
        // ends are checked, and the first argument shows the actual heading on failure.
        assertTrue(headings.get(0), headings.get(0).startsWith("bob · ") && headings.get(0).endsWith(" · Your post on records"));
        assertTrue(headings.get(1), headings.get(1).endsWith(" · Welcome"));
    }
}
