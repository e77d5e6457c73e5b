/*
 * Robolectric tests cover the forum module as MainActivity hosts it. The module has three tabs:
 * Browse, Topics and Account. The Account tab's cards change their rows with sign-in state and the
 * server's config flags. Sign-in and sign-up run through form activities, and the tests also cover
 * the board and topic lists, forum search and how each tab hosts its fragments. Each test starts a
 * ForumServer and stores its URL under module 3's key. To make the app refetch, tests change
 * server.data.config and call forumManager.clearCache. The helpers read cards through a fixed view
 * nesting, read lists as "text1 / text2" rows or the empty text, and run a form end to end in
 * submit, handing its result back to MainActivity.
 */
package com.appyet.activity.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.Idle;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.google.android.material.tabs.TabLayout;

import app.forum.account.AccountFragment;
import app.forum.account.ForumBrowseHostFragment;
import app.forum.account.ForumTopicFragment;
import app.forum.account.ForumTopicRootFragment;
import app.forum.topic.TopicList;
import forum.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The forum module's tabs, its Account tab and forum search, from MainActivity, against the stand-in forum server. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    private ForumServer server;
    private ApplicationContext app;
    /**
     * Set by open; every helper reads whichever MainActivity was opened last.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = ForumServer.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        prefs("ForumUrl_3", server.getUrl());
    }

    @After
    public void stop() {
        server.stop();
    }

    private void prefs(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /** Opens the Developer Forum module as the home list does, on its Browse tab. */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 3 is the module id that the preference keys and ARG_MODULE_ID also use.
        activity.openModule("Forum", 3, null, true, false);
        Idle.until(() -> activity.findViewById(R.id.tab_host_pager) != null);
    }

    /**
     * Position 0 is Browse, 1 is Topics and 2 is Account.
     */
    private void tab(int position) {
        ((ViewPager) activity.findViewById(R.id.tab_host_pager)).setCurrentItem(position);
    }

    /** Opens the module and shows its Account tab once loaded. */
    private void openAccount() {
        open();
        tab(2);
        // card_forum turning visible marks that the Account tab has loaded.
        Idle.until(() -> activity.findViewById(R.id.card_forum) != null
                && activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
    }

    /** A loaded forum list's rows under root, as "title / line under it"; the empty view's text when it shows. */
    private List<String> list(View root) {
        // A GONE progress view marks the end of a load; the null check covers a root that has not
        // been inflated yet.
        Idle.until(() -> root.findViewById(R.id.progress) != null && root.findViewById(R.id.progress).getVisibility() == View.GONE);
        ListView list = root.findViewById(R.id.list);
        List<String> rows = new ArrayList<String>();
        // A null adapter, as on an empty or failed load, gives no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " / "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        TextView empty = root.findViewById(R.id.empty);
        // The empty text is added as a row, so empty and error cases compare as one-item lists.
        if (empty.getVisibility() == View.VISIBLE) rows.add(empty.getText().toString());
        return rows;
    }

    private ViewGroup rowList(int card) {
        // The row container is the second child of the card's first child.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(card)).getChildAt(0);
        return (ViewGroup) content.getChildAt(1);
    }

    private List<String> rows(int card) {
        List<String> labels = new ArrayList<String>();
        ViewGroup list = rowList(card);
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return labels;
    }

    private void click(String label) {
        // Labels not in the account card are looked up in the forum card. An unknown label gives
        // index -1, a null child and a NullPointerException.
        int card = rows(R.id.card_account).contains(label) ? R.id.card_account : R.id.card_forum;
        rowList(card).getChildAt(rows(card).indexOf(label)).performClick();
    }

    private String header() {
        return ((TextView) activity.findViewById(R.id.card_account).findViewById(R.id.card_header_title)).getText().toString();
    }

    /** Taps the row, fills the form it starts for the request code, submits it and returns the form. */
    private Activity submit(String row, int requestCode, String... fields) {
        // The form is started for a result; the request code tells which form was expected.
        click(row);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(3, started.intent.getLongExtra("ARG_MODULE_ID", 0));
        // 7 is the sign-up request code; any other code builds the sign-in form.
        Activity form = requestCode == 7 ? Robolectric.buildActivity(ForumSignUpActivity.class, started.intent).setup().get()
                : Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();
        // Fields fill user name, password and email in that order. Sign-in passes two values and
        // sign-up passes three.
        int[] ids = {R.id.forum_user_name, R.id.forum_password, R.id.forum_email};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(fields[i]);
        }
        // The sign-up form uses the same button and message ids as sign-in.
        form.findViewById(R.id.forum_sign_in_button).performClick();
        TextView message = form.findViewById(R.id.forum_sign_in_message);
        // A success finishes the form; a refusal leaves it open with a message.
        Idle.until(() -> form.isFinishing() || message.length() > 0);
        if (form.isFinishing()) {
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
            // The result is forwarded by hand because the form and MainActivity were built
            // separately.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
            // Waits until the Account card has been rebuilt with the signed-in rows.
            Idle.until(() -> activity.findViewById(R.id.card_account) != null && rows(R.id.card_account).contains("Sign out"));
        }
        return form;
    }

    @Test
    public void aForumModuleOpensBrowseTopicsAndAccountTabs() {
        openAccount();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        assertEquals(3, tabs.getTabCount());
        assertEquals("Browse", tabs.getTabAt(0).getText().toString());
        assertEquals("Topics", tabs.getTabAt(1).getText().toString());
        assertEquals("Account", tabs.getTabAt(2).getText().toString());
        assertEquals(2, tabs.getSelectedTabPosition());
        // refreshModule opens the module again on the tab it showed
        activity.refreshModule(true, false, 3);
        Idle.until(() -> activity.findViewById(R.id.card_forum) != null
                && activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getSelectedTabPosition());
    }

    @Test
    public void aGuestsRowsFollowTheForumsConfig() {
        openAccount();
        // A guest's header reads "Account"; once signed in, it shows the user name.
        assertEquals("Account", header());
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(R.id.card_account));
        assertEquals(Arrays.asList("People", "Statistics"), rows(R.id.card_forum));
        click("Statistics");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumStatisticsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getLongExtra("ARG_MODULE_ID", 0));

        // Turning off both flags and clearing the cache makes the next open read the config again
        // and drop those rows.
        server.data.config.put("sign_up", false);
        server.data.config.put("people", false);
        app.forumManager.clearCache();
        openAccount();
        assertEquals(Arrays.asList("Sign in"), rows(R.id.card_account));
        assertEquals(Arrays.asList("Statistics"), rows(R.id.card_forum));
    }

    @Test
    public void signInShowsTheUsersRowsAndSignOutEndsTheSession() {
        openAccount();
        // Request code 3 is sign-in. A wrong password keeps the form open with the server's
        // message.
        Activity refused = submit("Sign in", 3, "alice", "wrong");
        assertFalse(refused.isFinishing());
        assertEquals("Wrong user name or password.",
                ((TextView) refused.findViewById(R.id.forum_sign_in_message)).getText().toString());

        submit("Sign in", 3, "alice", "alice-secret");
        assertEquals("alice", header());
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Settings", "Sign out"), rows(R.id.card_account));
        // The user name is now stored in module 3's account data.
        assertEquals("alice", app.settings.getUserName(app.forumManager.getAccountData(3)));
        click("Profile");
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        // The Profile row passes the signed-in user's name and id.
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));

        click("Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.until(() -> activity.findViewById(R.id.card_account) != null && rows(R.id.card_account).contains("Sign in"));
        // Sign-out clears both the stored user name and the session.
        assertNull(app.settings.getUserName(app.forumManager.getAccountData(3)));
        assertFalse(app.forumManager.hasSession());
    }

    @Test
    public void signUpRegistersTheUserAndSignsIn() {
        openAccount();
        submit("Sign up", 7, "carol", "carol-secret", "carol@example.com");
        assertEquals("carol", header());
        // Index 2 is the first user after the two seeded ones.
        assertEquals("carol@example.com", server.data.users.get(2).email);
    }

    @Test
    public void storedCredentialsSignInOnStartAndOnRefresh() {
        prefs("ForumUserName_3", "bob");
        prefs("ForumPassword_3", "bob-secret");
        openAccount();
        assertEquals("bob", header());

        // a stored password the server refuses leaves the card signed out, until the stored one is right
        app.forumManager.signOut(3);
        prefs("ForumPassword_3", "old-secret");
        openAccount();
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(R.id.card_account));
        prefs("ForumPassword_3", "bob-secret");
        // A refresh retries sign-in with the stored password, which is now right.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Idle.until(() -> rows(R.id.card_account).contains("Sign out"));
        assertTrue(app.forumManager.hasSession());
    }

    @Test
    public void browseListsTheBoards() throws Exception {
        open();
        View browse = activity.findViewById(R.id.forum_browse_root_frame);
        assertEquals(Arrays.asList("Java / The language, the JDK and the JVM", "Android / Apps, the SDK and the build tools"),
                list(browse));
        // With no boards, the list shows its empty text.
        server.data.boards.clear();
        open();
        assertEquals(Arrays.asList("Nothing here yet."), list(activity.findViewById(R.id.forum_browse_root_frame)));
        // With the server down, the list shows the error text instead.
        server.stop();
        open();
        assertEquals(Arrays.asList("Something went wrong. Please try again."),
                list(activity.findViewById(R.id.forum_browse_root_frame)));
        // A new server is started so that stop has a running server to stop.
        server = ForumServer.start();
    }

    @Test
    public void topicsTabListsTheLatestTopics() {
        open();
        tab(1);
        // The Topics tab lists titles with the author in text2.
        assertEquals(Arrays.asList("Virtual threads in practice / alice", "Robolectric and native graphics / bob",
                "Records or plain classes? / alice"), list(activity.findViewById(R.id.forum_topic_root_frame)));
    }

    @Test
    public void topicsStartedByOrRepliedInByAUser() {
        open();
        // Each case gives a display mode, a user name and the expected rows; no rows means the
        // empty text.
        String[][] cases = {{"StartedBy", "alice", "Records or plain classes? / alice", "Virtual threads in practice / alice"},
                {"RepliedBy", "bob", "Records or plain classes? / alice"}, {"StartedBy", "carol"}};
        for (String[] c : cases) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", 3);
            args.putSerializable("ARG_DISPLAY_MODE", TopicList.DisplayMode.valueOf(c[0]));
            args.putString("ARG_USER_NAME", c[1]);
            ForumTopicFragment topics = new ForumTopicFragment();
            topics.setArguments(args);
            // replace gives each case a fresh fragment, and commitNow builds its view before list
            // reads it.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, topics).commitNow();
            List<String> expected = new ArrayList<String>(Arrays.asList(c).subList(2, c.length));
            if (expected.isEmpty()) expected.add("Nothing here yet.");
            assertEquals(expected, list(topics.getView()));
        }
    }

    @Test
    public void searchIsHiddenFromGuestsUnlessAllowedAndListsTheMatchingTopics() {
        openAccount();
        // Tab pages are children of the host in main_content_frame; index 2 is the Account page.
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        AccountFragment account = (AccountFragment) host.getChildFragmentManager().getFragments().get(2);
        // Lets the options menu be created before its item is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(account.searchMenuItem.isVisible());
        server.data.config.put("guest_search", true);
        app.forumManager.clearCache();
        // After clearCache, the refresh reads the config again and shows the search item to
        // guests.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Idle.until(() -> account.searchMenuItem.isVisible());

        // Matching ignores case, so "GRAPHICS" finds a title containing "graphics"; a search with
        // no match shows the empty text.
        for (String[] c : new String[][]{{"GRAPHICS", "Robolectric and native graphics / bob"}, {"kotlin", "Nothing here yet."}}) {
            // Submitting the query starts the search screen with it as ARG_SEARCH_QUERY.
            account.searchView.setQuery(c[0], true);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(c[0], started.getStringExtra("ARG_SEARCH_QUERY"));
            Activity search = Robolectric.buildActivity(ForumSearchActivity.class, started).setup().get();
            assertEquals(Arrays.asList(c[1]), list(search.findViewById(android.R.id.content)));
        }
    }

    @Test
    public void eachTabSetsTheActivityCallbackAndKeepsOneChild() {
        open();
        // Tabs are visited 0, 1, 2, 0 through i % 3. The Account visit (null) is not checked; the
        // return to Browse checks the host after leaving it.
        Class<?>[] shown = {ForumBrowseHostFragment.class, ForumTopicRootFragment.class, null, ForumBrowseHostFragment.class};
        for (int i = 0; i < shown.length; i++) {
            tab(i % 3);
            if (shown[i] != null) {
                Class<?> expected = shown[i];
                // The activity's callback follows the tab that is currently shown.
                Idle.until(() -> expected.isInstance(activity.getActivityCallback().fragment));
                Fragment host = activity.getActivityCallback().fragment;
                // Each host keeps exactly one child fragment.
                Idle.until(() -> host.getChildFragmentManager().getFragments().size() == 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Once all work has settled, going back to Browse still has not added a second child.
        assertEquals(1, activity.getActivityCallback().fragment.getChildFragmentManager().getFragments().size());
    }
}
