/*
 * Drives a launched main activity's feed list through its user actions: the long-press sheet, the
 * star, read and played toggles, delete with undo, the options menu, hide-read, sort and layout,
 * delete-all, mark-all-read, search and row taps. Each test opens a module's list with the shared
 * helpers, acts on it through sheet entries or menu clicks, then waits with Idle.until for the
 * row, the in-memory item or the database to catch up. Flags in app.metadata.MetadataSetting and
 * the default shared preferences are changed mid-test to show how the same list responds to them.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.appyet.data.FeedItem;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.core.model.Constants.DisplayType;
import app.feed.ui.FeedItemListFragment;
import app.feed.ui.SpeedDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedActionsTest extends FeedTest {
    /**
     * Resource ids of the long-press sheet's entries. sheet(...) returns such ids in display
     * order, so each expected list also checks the order.
     */
    private static final int STAR = R.id.feeditem_context_menu_toggle_star, READ = R.id.feeditem_context_menu_toggle_read,
            PLAYED = R.id.feeditem_context_menu_toggle_played, CHANNEL = R.id.feeditem_context_menu_goto_channel,
            DELETE = R.id.feeditem_context_menu_delete;

    @Before
    public void synced() {
        // Every test starts from a launched activity with all modules synced, so a list is already
        // filled when it is first opened.
        activity = launch(null);
        syncAll(app);
    }

    private Menu menu() {
        // Invalidating the menu and then idling the main looper rebuilds the toolbar menu, so
        // visibility reflects flags changed just before; reading the menu without this step would
        // show stale items.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void click(int menuItem) {
        // Idling after the click lets work posted by the menu handler, such as dialogs and list
        // reloads, run before the test inspects the result.
        shadowOf(activity).clickMenuItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setting(String key, Object value) {
        // Booleans are stored as booleans and anything else as its string form, so
        // setting("SearchMode", 2) stores "2"; commit writes synchronously, so the next step
        // already sees the value.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        (value instanceof Boolean ? editor.putBoolean(key, (Boolean) value) : editor.putString(key, String.valueOf(value))).commit();
    }

    @Test
    public void aLongPressOpensTheSheetOfWhatTheModuleAndTheFeedAllow() {
        // Module 1, which holds the RSS and RDF feeds' items, offers only star, read and delete.
        assertEquals(List.of(STAR, READ, DELETE), sheet(open(activity, 1), 1));
        // an episode of a feed that keeps its items: played and download, no delete
        assertEquals(List.of(STAR, READ, PLAYED, R.id.menu_media_download), sheet(open(activity, 2), 1));
        // Module 5, a group, adds the go-to-channel entry between played and download.
        assertEquals(List.of(STAR, READ, PLAYED, CHANNEL, R.id.menu_media_download), sheet(open(activity, 5), 1));
        // Turning delete off removes that entry, which leaves star and read for module 1.
        app.metadata.MetadataSetting.IsAllowDelete = false;
        assertEquals(List.of(STAR, READ), sheet(open(activity, 1), 1));
        // The All view (module 7) and a feed preview opened from a link give no sheet at all,
        // which sheet reports as null.
        assertNull(sheet(open(activity, 7), 1));
        assertNull(sheet(list(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url + "feeds/java.xml")))), 1));
    }

    @Test
    public void starReadAndPlayedChangeTheRowAndTheStore() {
        // With UnreadOnStar on, starring an item also clears its read flag, as the next steps
        // check.
        setting("UnreadOnStar", true);
        FeedItemListFragment list = open(activity, 2);
        // Position 0 is the header row, so position 1 holds the first episode.
        FeedItem episode = list.mAdapter.getItem(1);
        act(list, 1, READ);
        // The test waits on the FeedItem object the adapter holds, so the action must update that
        // object in place.
        Idle.until(episode::getIsRead);
        // starring marks it unread again
        act(list, 1, STAR);
        Idle.until(() -> episode.getIsStar() && !episode.getIsRead());
        Idle.until(() -> row(list, 1).findViewById(R.id.feeditem_item_star).getVisibility() == View.VISIBLE);
        // Reloading the item from the database checks that the star and read flags were stored,
        // not only set in memory.
        FeedItem stored = app.database.reloadFeedItems(List.of(episode)).get(0);
        assertTrue(stored.getIsStar() && !stored.getIsRead());
        // played: to its end and read; fully played: back to 0 and unread
        act(list, 1, PLAYED);
        // 1470 is the episode's duration, shown elsewhere as 24:30, so marking it played moves the
        // position to its end.
        Idle.until(() -> Integer.valueOf(1470).equals(episode.getEnclosureCurrentPosition()) && episode.getIsRead());
        act(list, 1, PLAYED);
        Idle.until(() -> Integer.valueOf(0).equals(episode.getEnclosureCurrentPosition()) && !episode.getIsRead());
        // with no duration known: position 1 marks it played, and the next toggle clears it
        episode.setEnclosureDuration(null);
        act(list, 1, PLAYED);
        Idle.until(() -> Integer.valueOf(1).equals(episode.getEnclosureCurrentPosition()) && episode.getIsRead());
        act(list, 1, PLAYED);
        Idle.until(() -> Integer.valueOf(0).equals(episode.getEnclosureCurrentPosition()) && !episode.getIsRead());
        // The last toggle must also reach the database, read back there as position 0.
        Idle.until(() -> app.database.reloadFeedItems(List.of(episode)).get(0).getEnclosureCurrentPosition() == 0);
    }

    @Test
    public void deleteOffersUndoAndGoToChannelOpensTheItemsModule() {
        FeedItemListFragment list = open(activity, 1);
        String title = list.mAdapter.getItem(1).getTitle();
        // Module 1 starts with six items; after the delete, the module query returns five, so the
        // deleted item stays out of later loads.
        act(list, 1, DELETE);
        Idle.until(() -> !titles(list).contains(title));
        assertEquals(5, app.database.getFeedItemsByModule(1, 100, 0).size());
        // The snackbar's action is the undo. It appears only after the delete has run, hence the
        // wait.
        Idle.until(() -> activity.findViewById(R.id.snackbar_action) != null);
        activity.findViewById(R.id.snackbar_action).performClick();
        // Advancing the looper by a second lets the undo and the list reload run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Idle.until(() -> titles(list).contains(title));
        FeedItemListFragment group = open(activity, 5);
        // In group 5, position 1 holds a podcast episode, so going to its channel sets the action
        // bar title to that module's name.
        act(group, 1, CHANNEL);
        Idle.until(() -> "Developer Podcasts".equals(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void theOptionsMenuShowsWhatTheSettingsAllowAndThePreviewHidesTheListActions() {
        open(activity, 1);
        // Menu entries expected to be visible for a synced module while every flag allows them.
        int[] shown = {R.id.menu_hide_read, R.id.menu_sortby, R.id.menu_layout, R.id.menu_mark_all_read, R.id.menu_delete_all, R.id.menu_deleteallread};
        for (int id : shown) assertTrue(menu().findItem(id).isVisible());
        // Show-read stays hidden while hide-read is offered, and this module offers no
        // unsubscribe.
        assertFalse(menu().findItem(R.id.menu_show_read).isVisible() || menu().findItem(R.id.menu_unsubscribe).isVisible());
        app.metadata.MetadataSetting.IsAllowHideRead = false;
        app.metadata.MetadataSetting.IsAllowDelete = false;
        app.metadata.MetadataSetting.IsAllowSwitchLayout = false;
        // With hide-read, delete and layout switching turned off, only sort and mark-all-read stay
        // visible.
        for (int id : shown) assertEquals(id == R.id.menu_sortby || id == R.id.menu_mark_all_read, menu().findItem(id).isVisible());
        app.metadata.MetadataSetting.IsAllowSwitchLayout = true;
        // With layout switching allowed again, a feed preview shows only the layout entry among
        // these.
        activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url + "feeds/java.xml")));
        list(activity);
        for (int id : shown) assertEquals(id == R.id.menu_layout, menu().findItem(id).isVisible());
    }

    @Test
    public void hideReadSortByAndLayoutChangeTheList() {
        // The controller is kept so that the test can pause and resume this same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        FeedItemListFragment list = open(activity, 1);
        // Marking one of module 1's six items read lets hide-read shrink the list to five.
        app.database.setRead(list.mAdapter.getItem(1), true);
        click(R.id.menu_hide_read);
        Idle.until(() -> titles(list).size() == 5);
        // Pausing and resuming while read items are hidden shows the read-hidden hint as a toast.
        controller.pause().resume();
        assertEquals(app.getString(R.string.read_hidden_hint), ShadowToast.getTextOfLatestToast());
        click(R.id.menu_show_read);
        Idle.until(() -> titles(list).size() == 6);
        click(R.id.menu_sortby);
        AlertDialog sortBy = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second sort option puts the oldest item first: the Robolectric article, last in
        // newest-first order.
        sortBy.getListView().performItemClick(null, 1, 1);
        Idle.until(() -> list.mAdapter != null && titles(list).get(0).equals("Testing on the host with Robolectric"));
        // the layout chosen is kept for the module, and the list takes it
        click(R.id.menu_layout);
        // The layout chooser is a SpeedDialogFragment, found under the tag
        // "exoVideoPlayerSpeedFragment".
        SpeedDialogFragment layouts = (SpeedDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("exoVideoPlayerSpeedFragment");
        ((AlertDialog) layouts.getDialog()).getListView().performItemClick(null, 10, 10);
        // Option 10 stores GRID as module 1's layout in the database, and the open adapter
        // switches at once: position 1 takes view type 27, and its row shows a thumbnail.
        assertEquals("GRID", app.database.getModule(1).getLayout());
        assertEquals(27, list.mAdapter.getItemViewType(1));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.feeditem_item_thumb).getVisibility());
    }

    @Test
    public void deleteAllKeepsStarredAndKeptItemsAndUndoBringsThemBack() {
        // Module 7 is the All view of the eight synced items. The item at position 3 is starred so
        // that delete-all has to keep it.
        FeedItemListFragment all = open(activity, 7);
        FeedItem starred = all.mAdapter.getItem(3);
        app.database.setStar(starred.getFeedItemId(), true);
        click(R.id.menu_delete_all);
        // Delete-all asks first; the confirm button in the latest dialog runs it.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // the starred item and the podcast's two, whose feed keeps its items
        Idle.until(() -> titles(all).size() == 3 && titles(all).contains(starred.getTitle()));
        Idle.until(() -> activity.findViewById(R.id.snackbar_action) != null);
        // The undo brings all eight items back.
        activity.findViewById(R.id.snackbar_action).performClick();
        Idle.until(() -> titles(all).size() == 8);
        // After one item is marked read, delete-all-read removes only that item, which leaves
        // seven.
        app.database.setRead(all.mAdapter.getItem(4), true);
        click(R.id.menu_deleteallread);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        Idle.until(() -> titles(all).size() == 7);
    }

    @Test
    public void markAllReadAsksFirstAndAQueryModuleMarksWhatItsQuerySelects() {
        // Module 6 is a query for titles holding "Java": one item of module 1 and one of module 2.
        open(activity, 6);
        click(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the two selected items are marked: module 1 drops from 6 to 5 unread, and module 2
        // from 2 to 1.
        Idle.until(() -> app.database.getUnreadCount(1) == 5 && app.database.getUnreadCount(2) == 1);
        // without the setting, at once: a group marks its feeds' items
        setting("ConfirmMarkAllRead", false);
        open(activity, 5);
        click(R.id.menu_mark_all_read);
        // Group 5 holds Java Weekly's four items and the podcast's episodes, so module 1 falls to
        // 2 unread (its RDF items) and module 2 falls to 0.
        Idle.until(() -> app.database.getUnreadCount(1) == 2 && app.database.getUnreadCount(2) == 0);
        // the All view, with no module, marks the items it has loaded
        open(activity, 7);
        click(R.id.menu_mark_all_read);
        // The All view marks the last two unread items, those of module 1.
        Idle.until(() -> app.database.getUnreadCount(1) == 0);
    }

    @Test
    public void aSubmittedQueryIsKeptAndListsTheItemsThatHoldIt() {
        FeedItemListFragment all = open(activity, 7);
        // menu() rebuilds the toolbar first, so the search entry's action view exists.
        SearchView search = (SearchView) menu().findItem(R.id.menu_search).getActionView();
        // The second argument submits the query rather than only typing it.
        search.setQuery("records", true);
        // Submitting replaces the All list with a new fragment in search mode; checking both
        // identity and display type waits out the switch.
        Idle.until(() -> list(activity) != all && list(activity).mDisplayType == DisplayType.Search);
        FeedItemListFragment results = list(activity);
        assertEquals(List.of("Records and sealed types in practice"), titles(results));
        assertEquals("records", activity.getSupportActionBar().getTitle());
        // a search from the All view has no module whose layout it could switch
        assertFalse(menu().findItem(R.id.menu_layout).isVisible());
        // a recent suggestion, which a click submits again
        Uri suggestions = Uri.parse("content://" + app.getPackageName() + ".suggestion.provider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // The submitted query is saved to the recent-suggestions provider in the background, so
        // the test polls until "rec" matches exactly one row.
        Idle.until(() -> {
            try (Cursor c = app.getContentResolver().query(suggestions, null, " ?", new String[]{"rec"}, null)) {
                return c.getCount() == 1;
            }
        });
        // A fresh cursor is handed to the adapter, because the one in the poll was closed by
        // try-with-resources.
        Cursor cursor = app.getContentResolver().query(suggestions, null, " ?", new String[]{"rec"}, null);
        results.mSearchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, cursor,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        // The listener SearchView installs on its text field is called for position 0, which
        // submits that suggestion just as a tap would.
        AdapterView.OnItemClickListener click = ((SearchView.SearchAutoComplete) results.mSearchView.findViewById(R.id.search_src_text)).getOnItemClickListener();
        click.onItemClick(null, null, 0, 0);
        // A new results fragment with the term "records" shows that the suggestion was submitted
        // again.
        Idle.until(() -> list(activity) != results && "records".equals(list(activity).mSearchTerm));
        // search mode 2: the app bar's field opens the search
        setting("SearchMode", 2);
        FeedItemListFragment list = open(activity, 1);
        // With SearchMode stored as "2", the app bar's own search field is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar_search).getVisibility());
        activity.findViewById(R.id.app_bar_search).performClick();
        assertTrue(list.mSearchMenuItem.isActionViewExpanded());
    }

    @Test
    public void aTapOpensTheItemsLinkAndTheHeaderOrAnAdSlotNothing() {
        // Position 0 is the header and position 2 the ad slot after the first item; taps on these
        // start no activity.
        FeedItemListFragment list = open(activity, 1);
        row(list, 0).performClick();
        row(list, 2).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        row(list, 1).performClick();
        // A tap on a real row starts an ACTION_VIEW intent for the item's article link on the test
        // server.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(server.url + "articles/android-1.html", viewer.getDataString());
    }
}
