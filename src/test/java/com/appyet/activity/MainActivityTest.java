/*
 * Robolectric tests of MainActivity's home list: its rows, its unread badges and what a tap opens.
 * Each test builds a new activity through its full setup and reads the list's HomeListAdapter2.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;

import app.feed.ui.HomeFragment.ModuleItem;
import app.feed.ui2.HomeListAdapter2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private RecyclerView list;
    private HomeListAdapter2 adapter;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.home_list);
        adapter = (HomeListAdapter2) list.getAdapter();
    }

    @Test
    public void startsToTheDataFilesModules() {
        String[] names = {"Programming News", "Developer Podcasts", "Developer Forum", "Developer Tweets",
                "Java and Podcasts", "All About Java", "Everything", "Downloads"};
        // Eight modules sit between two dividers, giving 10 rows with the dividers at positions 0
        // and 9.
        assertEquals(names.length + 2, adapter.getItemCount());
        assertTrue(adapter.getItem(0).isDivider);
        assertTrue(adapter.getItem(names.length + 1).isDivider);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], adapter.getItem(i + 1).title);
        }
        // the first module shows its two feeds' icons
        assertEquals(2, adapter.getItem(1).tags.size());
        // The two divider rows get distinct negative ids, -1 and -2.
        assertEquals(-1, adapter.getItemId(0));
        assertEquals(-2, adapter.getItemId(names.length + 1));
    }

    @Test
    public void badgesCountUnreadItemsOnly() {
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        // feed 1 belongs to module 1: two unread items, one read, one deleted
        Object[][] rows = {{1, 0, 0}, {1, 0, 0}, {1, 1, 0}, {1, 0, 1}};
        // Each row binds FeedId, IsRead and IsDeleted to the placeholders, in that order.
        for (Object[] row : rows) {
            app.database.getWritableDatabase().execSQL(
                    "INSERT INTO FeedItem (FeedId, Title, IsRead, IsDeleted) VALUES (?, 'item', ?, ?)", row);
        }
        activity.refreshUnreadCounts();
        // Runs the work the refresh posted, so the adapter holds the new labels.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ModuleItem news = adapter.getItem(1);
        // Only the two unread, undeleted items are counted.
        assertEquals("2", news.statusLabel);
        // A module with no unread item gets no label at all rather than "0".
        assertNull(adapter.getItem(2).statusLabel);
    }

    @Test
    public void tappingARowOpensItsModule() {
        // Position 3 is the third module after the leading divider: Developer Forum.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals("Developer Forum", activity.getSupportActionBar().getTitle().toString());
    }
}
