/*
 * Robolectric tests cover the forum module's profile, statistics and settings screens. Each test
 * starts a ForumServer, stores its URL under module 3's key and pins the default time zone to UTC,
 * so dates formatted by DateFormatter match the expected strings; stop restores the captured zone.
 * Screens are reached either by tapping an Account tab row through openFromAccountTab or by
 * building them directly through open, with ARG_MODULE_ID and optional user extras. Cards are read
 * through list and rows, which walk a fixed view nesting: the row container is the second child of
 * the card's first child, and each row has a row_label and a row_value.
 */
package com.appyet.activity.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.Idle;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.core.util.DateFormatter;
import app.forum.account.ForumSettingsFragment;
import app.forum.account.ForumTopicFragment;
import app.forum.account.ProfileTabsFragment;
import app.forum.topic.TopicList;
import forum.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The profile, statistics and settings screens the Developer Forum's Account tab opens, against the stand-in forum server. */
@RunWith(RobolectricTestRunner.class)
public class ForumProfileTest {
    /**
     * Captured when the test instance is built, before start changes the default, so stop can put
     * back the original zone for later tests in the same JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ForumServer server;
    private ApplicationContext app;

    @Before
    public void start() throws Exception {
        server = ForumServer.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        prefs("ForumUrl_3", server.getUrl());
        // UTC keeps the formatted dates in the expectations independent of the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void stop() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    private void prefs(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    private void signInAs(String user) {
        prefs("ForumUserName_3", user);
        // The password is derived from the user name, the pattern the test server accepts.
        prefs("ForumPassword_3", user + "-secret");
    }

    private static ViewGroup list(View card) {
        // Any change to the card's nesting breaks every call to rows, list and openFromAccountTab.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildAt(1);
    }

    /** A card's rows as "label: value". */
    private static List<String> rows(View card) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list(card).getChildCount(); i++) {
            View row = list(card).getChildAt(i);
            // A row with no value yields "label: ", which openFromAccountTab uses to find its row.
            rows.add(((TextView) row.findViewById(R.id.row_label)).getText() + ": " + ((TextView) row.findViewById(R.id.row_value)).getText());
        }
        return rows;
    }

    /** Taps the Account tab's row and starts the screen it asks for. */
    private <T extends Activity> T openFromAccountTab(String label, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openModule("Forum", 3, null, true, false);
        Idle.until(() -> main.findViewById(R.id.tab_host_pager) != null);
        ((ViewPager) main.findViewById(R.id.tab_host_pager)).setCurrentItem(2);
        Idle.until(() -> main.findViewById(R.id.card_forum) != null && main.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        // Profile and Settings sit in card_account and Statistics in card_forum. Both cards are
        // searched, and only the one that has the label is clicked.
        for (int card : new int[]{R.id.card_account, R.id.card_forum}) {
            // Account tab rows carry no value, so their text is just the label followed by a colon
            // and a space.
            int row = rows(main.findViewById(card)).indexOf(label + ": ");
            if (row >= 0) list(main.findViewById(card)).getChildAt(row).performClick();
        }
        // If neither card had the row, this returns null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T open(Class<T> type, String... userNameAndId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("ARG_MODULE_ID", 3L);
        // The name and the id must be given together; passing only one would index past the array.
        if (userNameAndId.length > 0) intent.putExtra("ARG_USER_NAME", userNameAndId[0]).putExtra("ARG_USER_ID", userNameAndId[1]);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the screen's load: its card or its empty view shows. */
    private static View loaded(Activity activity, int card) {
        // Either view ends the wait. The card is returned in both cases, so failure paths can
        // assert that it is GONE.
        Idle.until(() -> activity.findViewById(card).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        return activity.findViewById(card);
    }

    private static String date(String iso) {
        // Formats a date the same way the screen does, so the expected row text matches exactly.
        return DateFormatter.format(RuntimeEnvironment.getApplication(), Date.from(Instant.parse(iso)), null);
    }

    @Test
    public void theProfileRowOpensTabsOfTheProfileAndTheMembersTopics() {
        signInAs("alice");
        ForumProfileActivity activity = openFromAccountTab("Profile", ForumProfileActivity.class);
        // The tab strip's first child holds one view per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getChildCount(); i++) titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Profile", "Started by", "Replies"), titles);
        tabs.getChildAt(2).performClick();
        // Waits for the pager to reach page 2, so the pages around it have been created.
        Idle.until(() -> ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem() == 2);
        List<Object> modes = new ArrayList<Object>();
        // Tab pages are children of the ProfileTabsFragment, the activity's first fragment, so
        // they are read from its child fragment manager.
        for (Fragment page : ((ProfileTabsFragment) activity.getSupportFragmentManager().getFragments().get(0)).getChildFragmentManager().getFragments()) {
            if (page instanceof ForumTopicFragment) {
                assertEquals("alice", page.getArguments().getString("ARG_USER_NAME"));
                // The Profile row passes the signed-in user's id, "1".
                assertEquals("1", page.getArguments().getString("ARG_USER_ID"));
                modes.add(page.getArguments().getSerializable("ARG_DISPLAY_MODE"));
            }
        }
        // containsAll is used because the order of the fragments is not fixed.
        assertTrue(modes.containsAll(Arrays.asList(TopicList.DisplayMode.StartedBy, TopicList.DisplayMode.RepliedBy)));
    }

    @Test
    public void theProfileShowsTheServersRowsCutsLongValuesAndRefreshes() {
        signInAs("alice");
        ForumProfileActivity activity = openFromAccountTab("Profile", ForumProfileActivity.class);
        View card = loaded(activity, R.id.card_profile_stats);
        assertEquals("Alice Martin", ((TextView) card.findViewById(R.id.card_header_title)).getText().toString());
        // the empty Website field has no row; 20 characters (May 4, 2024, 8:30 AM) show whole, longer values are cut
        assertEquals(Arrays.asList("Online: Yes", "Last activity: " + date("2024-05-04T08:30:00Z"),
                "Registered on: " + date("2019-03-14T10:00:00Z").substring(0, 19) + "...", "Posts: 2", "Following: 3", "Followers: 12",
                "Location: Villeurbanne, France", "Languages: Java, Kotlin, Scala..."), rows(card));
        // Row 7 is Languages, cut to its first 19 characters plus "...", the same rule the
        // Registered on row shows. Tapping a row toasts its full value.
        list(card).getChildAt(7).performClick();
        assertEquals("Java, Kotlin, Scala and a little Rust", ShadowToast.getTextOfLatestToast());

        // The change is made on the server only; the refresh has to fetch again to show 13.
        server.data.profiles.get("alice").followers = 13;
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Idle.until(() -> rows(activity.findViewById(R.id.card_profile_stats)).contains("Followers: 13"));
    }

    @Test
    public void withoutAUserTheProfileIsTheSignedInOnesOrEmpty() {
        // With no user extras and no stored credentials, the screen has nobody to load. The card
        // stays hidden and no toast appears.
        Activity signedOut = open(ForumProfileActivity.class);
        assertEquals(View.GONE, loaded(signedOut, R.id.card_profile_stats).getVisibility());
        assertNull(ShadowToast.getLatestToast());

        signInAs("bob");
        // With no user extras but a signed-in user, the screen shows that user's own profile. Here
        // the header is "Info" and only two rows come back.
        View card = loaded(open(ForumProfileActivity.class), R.id.card_profile_stats);
        assertEquals("Info", ((TextView) card.findViewById(R.id.card_header_title)).getText().toString());
        assertEquals(Arrays.asList("Online: No", "Posts: 2"), rows(card));

        // An unknown member gets the server's message as a toast, a hidden card and the empty
        // view.
        Activity unknown = open(ForumProfileActivity.class, "nobody", "99");
        assertEquals(View.GONE, loaded(unknown, R.id.card_profile_stats).getVisibility());
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.empty).getVisibility());
        assertEquals("No such member.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statisticsConnectFirstAndShowTheFiguresGroupedByTheLocale() {
        signInAs("alice");
        // The tapped row proves the screen opens from the Account tab. signOut then drops the
        // session, so the screen opened directly must connect on its own.
        openFromAccountTab("Statistics", ForumStatisticsActivity.class).finish();
        app.forumManager.signOut(3);
        ForumStatisticsActivity activity = open(ForumStatisticsActivity.class);
        View card = loaded(activity, R.id.card_statistics_stats);
        // A session exists again, which shows the statistics screen signed in before loading.
        assertTrue(app.forumManager.getAccountData(3).session != null);
        // Figures are grouped by the default locale, so the separators are commas.
        assertEquals(Arrays.asList("Topics: 48,210", "Posts: 1,234,567", "Members: 10,872", "Active members: 2",
                "Online now: 38", "Guests online: 37"), rows(card));
        // Row 1 is Posts; a tap toasts its full grouped figure.
        list(card).getChildAt(1).performClick();
        assertEquals("1,234,567", ShadowToast.getTextOfLatestToast());

        // A four-digit figure checks that grouping also applies after a refresh.
        server.data.stats.guestsOnline = 1200;
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Idle.until(() -> rows(activity.findViewById(R.id.card_statistics_stats)).contains("Guests online: 1,200"));
    }

    @Test
    public void statisticsShowTheEmptyViewWithTheServersMessageOrWithoutAnswer() {
        // With statistics turned off in the config, the server refuses and its message becomes the
        // toast.
        server.data.config.put("statistics", false);
        Activity refused = open(ForumStatisticsActivity.class);
        assertEquals(View.GONE, loaded(refused, R.id.card_statistics_stats).getVisibility());
        assertEquals("This forum keeps its statistics private.", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the screen gets no answer at all.
        server.stop();
        Activity unanswered = open(ForumStatisticsActivity.class);
        assertEquals(View.GONE, loaded(unanswered, R.id.card_statistics_stats).getVisibility());
        assertEquals(View.VISIBLE, unanswered.findViewById(R.id.empty).getVisibility());
        // The count covers the whole test, so the one toast is the earlier refusal. An unanswered
        // load shows only the empty view and adds no toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void theSignatureIsKeptPerModuleAndShownAgain() {
        signInAs("alice");
        ForumSettingsActivity activity = openFromAccountTab("Settings", ForumSettingsActivity.class);
        // The settings screen uses the framework fragment manager, with its fragment in
        // android.R.id.content.
        ForumSettingsFragment settings = (ForumSettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // The next line reads the preference with no save step, so the field writes through on
        // change.
        settings.signatureField.setText("Alice, from Villeurbanne");
        // The key carries the module id; an unsuffixed key must not be written.
        assertEquals("Alice, from Villeurbanne", PreferenceManager.getDefaultSharedPreferences(app).getString("FORUM_SETTINGS_SIGNATURE_3", null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("FORUM_SETTINGS_SIGNATURE"));

        // A fresh screen for module 3 reads the stored value back.
        ForumSettingsActivity again = open(ForumSettingsActivity.class);
        assertEquals("Alice, from Villeurbanne", ((ForumSettingsFragment) again.getFragmentManager()
                .findFragmentById(android.R.id.content)).signatureField.getText());
        // Module 5 reads its own key, which holds nothing.
        Intent otherModule = new Intent(app, ForumSettingsActivity.class).putExtra("ARG_MODULE_ID", 5L);
        assertNull(((ForumSettingsFragment) Robolectric.buildActivity(ForumSettingsActivity.class, otherModule).setup().get()
                .getFragmentManager().findFragmentById(android.R.id.content)).signatureField.getText());
    }
}
