/*
 * Covers how feed lists fill and draw: sync by pull-to-refresh, previews of feed links, which
 * items each kind of module lists, every row layout, the star, read, enclosure and now-playing
 * styles, ad slots, paging by fifty, reloads on resume or on bottom-sheet changes, and the RSS,
 * Atom and RDF parsers over repeated syncs. Data comes from the shared test server, and some tests
 * replace its files before syncing to shape the feeds. Tests that need data call syncAll
 * themselves; the first test starts unsynced so that it can watch a refresh fill the list.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.core.helper.BackgroundTask;
import app.feed.parser.xml.AtomParser;
import app.feed.parser.xml.ParseResult.Status;
import app.feed.parser.xml.RdfParser;
import app.feed.parser.xml.RssParser;
import app.feed.ui.FeedItemListFragment;
import app.feed.ui2.HomeListAdapter2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedListTest extends FeedTest {
    @Test
    public void pullToRefreshSyncsTheModuleIntoTheListAndTheBadges() {
        activity = launch(null);
        FeedItemListFragment list = open(activity, 1);
        // Before any sync, the module's list shows its empty view.
        assertEquals(View.VISIBLE, list.mEmptyView.getVisibility());
        // A pull on a single module syncs that module, filling the list with module 1's six items.
        list.onRefresh();
        Idle.until(() -> list.mAdapter.getItemCount() > 1);
        // the RSS and the RDF feed's items, newest first
        assertEquals(List.of("Compose layouts in depth", "Pattern matching for switch in Java",
                "Three views of the new garbage collector", "Records and sealed types in practice",
                "Virtual threads under load", "Testing on the host with Robolectric"), titles(list));
        assertEquals(View.GONE, list.mEmptyView.getVisibility());
        // elsewhere a pull syncs every module, unless a sync runs
        FeedItemListFragment all = open(activity, 7);
        // Two quick pulls in the All view start a single sync, because the second comes while the
        // first runs, so the sync count stays 1.
        all.onRefresh();
        all.onRefresh();
        assertEquals(1, app.getSyncCount());
        assertEquals("Sync started", ShadowToast.getTextOfLatestToast());
        Idle.until(() -> titles(all).size() == 8);
        // Two back presses return to the home list, whose module rows carry the badges.
        activity.onBackPressed();
        activity.onBackPressed();
        Idle.until(() -> activity.findViewById(R.id.home_list) != null);
        RecyclerView home = activity.findViewById(R.id.home_list);
        assertEquals("6", ((HomeListAdapter2) home.getAdapter()).getItem(1).statusLabel);
    }

    @Test
    public void aFeedLinkOpensItsPreviewWhichStoresNothing() {
        // The PreviewTitle extra gives the preview its title.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url + "feeds/podcast.xml")).putExtra("PreviewTitle", "Podcast");
        FeedItemListFragment list = list(launch(intent));
        assertEquals(List.of("Episode 2: Build tools", "Episode 1: Java on the desktop"), titles(list));
        FeedItem first = list.mAdapter.getItem(1);
        // Preview items never reach the database: the item id stays 0, the feed id is -1, and the
        // database holds no items.
        assertEquals(0L, (long) first.getFeedItemId());
        assertEquals(-1L, first.getFeed().getFeedId());
        assertEquals(0, app.database.getAllFeedItems(100, 0).size());
        // a link that is no feed shows the empty list
        list = list(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url + "nothing.xml"))));
        assertEquals(View.VISIBLE, list.mEmptyView.getVisibility());
    }

    @Test
    public void eachViewListsItsItemsNewestFirstButNoDeletedOnes() {
        activity = launch(null);
        syncAll(app);
        // Module 2 is the podcast, with its two episodes newest first.
        assertEquals(List.of("Episode 2: Build tools", "Episode 1: Java on the desktop"), titles(open(activity, 2)));
        // the group's feeds: Java Weekly and the podcast
        assertEquals(List.of("Episode 2: Build tools", "Pattern matching for switch in Java",
                "Three views of the new garbage collector", "Records and sealed types in practice",
                "Virtual threads under load", "Episode 1: Java on the desktop"), titles(open(activity, 5)));
        // the query: titles that hold Java
        assertEquals(List.of("Pattern matching for switch in Java", "Episode 1: Java on the desktop"), titles(open(activity, 6)));
        FeedItemListFragment all = open(activity, 7);
        // The All view holds eight items (module 1's six and the podcast's two), with Episode 2
        // the newest.
        assertEquals(8, titles(all).size());
        assertEquals("Episode 2: Build tools", titles(all).get(0));
        // A deleted item is left out when the All view is opened again, so the count drops from 8
        // to 7.
        app.database.deleteFeedItem(all.mAdapter.getItem(1), true);
        assertFalse(titles(open(activity, 7)).contains("Episode 2: Build tools"));
        assertEquals(7, titles(open(activity, 7)).size());
    }

    @Test
    public void everyLayoutDrawsItsRows() {
        activity = launch(null);
        syncAll(app);
        // The layout name is the assertion message, so a failure names the layout that drew the
        // wrong title.
        for (String layout : activity.getResources().getStringArray(R.array.layout_values)) {
            app.database.setModuleLayout(1, layout);
            FeedItemListFragment list = open(activity, 1);
            assertEquals(layout, "Compose layouts in depth", text(row(list, 1), R.id.feeditem_item_title));
        }
        // no module: the fallback layout; an item with three images takes the three-image row
        FeedItemListFragment all = open(activity, 7);
        // With no module there is no stored layout, so the adapter uses the fallback classic
        // layout.
        assertEquals(R.layout.feeditem_list_item_classic_nice, all.mAdapter.itemLayoutId);
        // The +2 skips the header and the ad slot before this item: titles index 2 maps to adapter
        // position 4 (0 header, 1 Episode 2, 2 ad slot, 3 Pattern matching, 4 Three views).
        int three = titles(all).indexOf("Three views of the new garbage collector") + 2;
        assertEquals("Three views of the new garbage collector", all.mAdapter.getItem(three).getTitle());
        assertEquals(View.VISIBLE, row(all, three).findViewById(R.id.feeditem_item_thumb2).getVisibility());
    }

    @Test
    public void aRichRowWithoutAThumbnailHasItsFeedLineBelowTheSnippet() {
        activity = launch(null);
        syncAll(app);
        // LIST_RICH is set so rows use the rich layout, and module 1's first item has no
        // thumbnail.
        app.database.setModuleLayout(1, "LIST_RICH");
        View row = row(open(activity, 1), 1);
        assertEquals(View.GONE, row.findViewById(R.id.feeditem_item_thumb).getVisibility());
        int[] snippet = new int[2], meta = new int[2];
        View snippetText = row.findViewById(R.id.feeditem_item_snippet);
        snippetText.getLocationInWindow(snippet);
        ((View) row.findViewById(R.id.feeditem_item_subtitle_layout).getParent().getParent()).getLocationInWindow(meta);
        // The container's top must lie at or below the snippet's bottom edge, and a zero-height
        // snippet would pass vacuously, hence the height check.
        assertTrue(snippetText.getHeight() > 0 && meta[1] >= snippet[1] + snippetText.getHeight());
    }

    @Test
    public void aReadEpisodeWithoutADurationStillShowsAsRead() throws Exception {
        activity = launch(null);
        // Every itunes:duration element is stripped from the podcast resource, and the server then
        // serves the edited bytes, so synced episodes have no duration.
        server.files.put("/feeds/podcast.xml", new String(FeedServer.class.getResourceAsStream("/feeds/podcast.xml").readAllBytes()).replaceAll("<itunes:duration>[^<]*</itunes:duration>", "").getBytes());
        syncAll(app);
        // Index 0 is the newest episode, which is drawn at position 1.
        app.database.setRead(app.database.getFeedItemsByModule(2, 10, 0).get(0), true);
        View row = row(open(activity, 2), 1);
        // Without a duration the podcast line is hidden, yet the title still takes the read
        // colour.
        assertEquals(View.GONE, row.findViewById(R.id.feeditem_item_podcast_layout).getVisibility());
        assertEquals(activity.getColor(R.color.theme_light_footer), ((TextView) row.findViewById(R.id.feeditem_item_title)).getCurrentTextColor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStarredItemWhoseFeedIsGoneStillShowsItsImageDateAndReadStyle() {
        activity = launch(null);
        syncAll(app);
        // The "Pattern matching" item belongs to module 1, the module removed below.
        FeedItem kept = app.database.searchFeedItems("Pattern matching", 1, 0).get(0);
        app.database.setStar(kept.getFeedItemId(), true);
        app.database.setRead(kept, true);
        // the module goes with its feeds; its starred item stays
        app.database.unsubscribeModule(1, true);
        // Clearing the request log means the image request checked below comes from drawing this
        // row.
        server.requests.clear();
        FeedItemListFragment all = open(activity, 7);
        int position = 0;
        while (all.mAdapter.getItem(position) == null || !kept.getTitle().equals(all.mAdapter.getItem(position).getTitle())) position++;
        View row = row(all, position);
        // The row still loads the item's own image from the server although its feed is gone.
        Idle.until(() -> server.requests.contains("/images/red.png"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.feeditem_item_pubdate).getVisibility());
        assertEquals(activity.getColor(R.color.theme_light_footer), ((TextView) row.findViewById(R.id.feeditem_item_title)).getCurrentTextColor());
    }

    @Test
    public void rowsShowStarReadEnclosureProgressAndTheNowPlayingMarker() {
        activity = launch(null);
        syncAll(app);
        List<FeedItem> episodes = app.database.getFeedItemsByModule(2, 10, 0);
        // get(0) is Episode 2, drawn at row 1; get(1) is Episode 1, drawn at row 3 after the ad
        // slot.
        FeedItem second = episodes.get(0), first = episodes.get(1);
        app.database.setStar(second.getFeedItemId(), true);
        app.database.setRead(second, true);
        app.database.setEnclosureCurrentPosition(second.getFeedItemId(), 600);
        app.playingFeedItemId = first.getFeedItemId();
        // Setting the playing item id together with playback state 1 makes Episode 1 the
        // now-playing item for row binding.
        app.playbackState = 1;
        FeedItemListFragment list = open(activity, 2);
        View row = row(list, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.feeditem_item_star).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.feeditem_item_podcast).getVisibility());
        // The duration of 1470 s is shown as 24:30 (24 × 60 + 30 = 1470).
        assertEquals("24:30", text(row, R.id.feeditem_item_podcasttxt));
        ProgressBar progress = row.findViewById(R.id.feeditem_item_progressbar);
        assertEquals(1470, progress.getMax());
        // The progress bar spans the whole duration and sits at the stored position of 600.
        assertEquals(600, progress.getProgress());
        TextView title = row.findViewById(R.id.feeditem_item_title);
        assertEquals(activity.getColor(R.color.theme_light_footer), title.getCurrentTextColor());
        assertEquals(View.GONE, row.findViewById(R.id.exo_media_player_playing).getVisibility());
        View playing = row(list, 3);
        assertEquals(View.VISIBLE, playing.findViewById(R.id.exo_media_player_playing).getVisibility());
        assertEquals(View.GONE, playing.findViewById(R.id.feeditem_item_star).getVisibility());
        // The playing row is unread and unstarred, so it uses the normal title colour, not the
        // read footer colour.
        assertEquals(activity.getColor(R.color.theme_light_title), ((TextView) playing.findViewById(R.id.feeditem_item_title)).getCurrentTextColor());
    }

    @Test
    public void adSlotsOpenARowAfterTheFirstRowOfItemsAndRecur() {
        activity = launch(null);
        // The Java feed is replaced with 40 generated items, enough for several ad slots.
        server.files.put("/feeds/java.xml", rss(40));
        syncAll(app);
        FeedItemListFragment list = open(activity, 1);
        // a list: after the first item, then every 10 items (the header row comes first)
        for (int i = 0; i < 30; i++) {
            // Header at 0 has type -1 and item rows have type 17; the slot at 2 follows item 1,
            // then ten items (3–12) lead to slot 13, and items 14–23 lead to slot 24.
            assertEquals(String.valueOf(i), i == 2 || i == 13 || i == 24 ? 0 : i == 0 ? -1 : 17, list.mAdapter.getItemViewType(i));
        }
        app.database.setModuleLayout(1, "GRID");
        list = open(activity, 1);
        // a grid of 3: after the first row, then every 15 items, each slot a whole row
        for (int i = 0; i < 30; i++) assertEquals(String.valueOf(i), i == 4 || i == 20, list.mAdapter.getItem(i) == null && i > 0);
        // The slot spans all three columns, so it fills a whole row.
        assertEquals(3, ((GridLayoutManager) list.mRecyclerView.getLayoutManager()).getSpanSizeLookup().getSpanSize(4));
        assertTrue(row(list, 4).findViewById(R.id.ad_view_layout) != null);
    }

    @Test
    public void scrollingToTheEndLoadsPagesOfFiftyUntilAShortOne() {
        activity = launch(null);
        // The 60 generated items plus module 1's two RDF items make 62 in all.
        server.files.put("/feeds/java.xml", rss(60));
        syncAll(app);
        FeedItemListFragment list = open(activity, 1);
        // The first page holds 50 items.
        assertEquals(50, titles(list).size());
        assertFalse(list.mNoMoreItems);
        list.mRecyclerView.scrollToPosition(list.mAdapter.getItemCount() - 1);
        // Scrolling to the end loads the remaining twelve, and because that page has fewer than
        // fifty, mNoMoreItems is set.
        Idle.until(() -> titles(list).size() == 62);
        assertTrue(list.mNoMoreItems);
        int last = list.mAdapter.getItemCount() - 1;
        assertEquals(list.mAdapter.getItem(last).getTitle(), text(row(list, last), R.id.feeditem_item_title));
        list.mRecyclerView.scrollToPosition(list.mAdapter.getItemCount() - 1);
        // A further scroll still runs the load-more task to completion but adds nothing.
        Idle.until(() -> list.mLoadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(62, titles(list).size());
    }

    @Test
    public void resumeRefreshesRowStatesAndAHiddenOrCollapsedSheetReloadsTheList() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        syncAll(app);
        FeedItemListFragment list = open(activity, 1);
        FeedItem first = list.mAdapter.getItem(1);
        app.database.setRead(first, true);
        // Resume re-reads row states, updating the in-memory item that the adapter holds.
        controller.pause().resume();
        Idle.until(first::getIsRead);
        View sheet = activity.findViewById(R.id.bottom_sheet_frame);
        // The sheet is made visible and hideable, since STATE_HIDDEN is refused otherwise.
        sheet.setVisibility(View.VISIBLE);
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        behavior.setHideable(true);
        String[] states = {"Hidden", "Collapsed"};
        for (String state : states) {
            // The row is inserted with raw SQL, bypassing the app, so it can appear only through
            // the reload the sheet change triggers; its title is the state's name.
            app.database.getWritableDatabase().execSQL("INSERT INTO FeedItem (FeedId, Title, PubDate) VALUES (1, ?, 0)", new Object[]{state});
            // Waiting for layout to settle first keeps the state change from being swallowed by a
            // pending layout.
            Idle.until(() -> !sheet.isLayoutRequested());
            behavior.setState(state.equals("Hidden") ? BottomSheetBehavior.STATE_HIDDEN : BottomSheetBehavior.STATE_COLLAPSED);
            Idle.until(() -> titles(list).contains(state));
        }
    }

    @Test
    public void eachParserReadsOnlyItsFormatAndAnUnchangedDocumentIsNoChange() {
        Feed rdf = new Feed();
        rdf.setLink("feeds/android.xml");
        // An RDF document is rejected by the RSS and Atom parsers.
        assertEquals(Status.Failed, new RssParser(app).parse(rdf).getStatus());
        assertEquals(Status.Failed, new AtomParser(app).parse(rdf).getStatus());
        assertEquals(Status.Success, new RdfParser(app).parse(rdf).getStatus());
        assertEquals("android-1", rdf.getFeedItems().get(0).getGuid());
        // Parsing the same unchanged document a second time reports NoChange.
        assertEquals(Status.NoChange, new RdfParser(app).parse(rdf).getStatus());
        Feed rss = new Feed();
        rss.setLink(server.url + "feeds/java.xml");
        assertEquals(Status.Success, new RssParser(app).parse(rss).getStatus());
        // Item 1 carries three images, read into thumbnail, thumbnail1 and thumbnail2 in document
        // order.
        FeedItem three = rss.getFeedItems().get(1), noGuid = rss.getFeedItems().get(2);
        assertEquals(List.of(server.url + "images/red.png", server.url + "images/green.png", server.url + "images/blue.png"),
                List.of(three.getThumbnail(), three.getThumbnail1(), three.getThumbnail2()));
        // An item without a guid keeps a null guid, while its thumbnail and snippet still come
        // from its content.
        assertNull(noGuid.getGuid());
        assertEquals(server.url + "images/green.png", noGuid.getThumbnail());
        assertEquals("Modelling data with records.", noGuid.getSnippet());
        // The channel's image becomes the feed's image link.
        assertEquals(server.url + "images/blue.png", rss.getImageLink());
        Feed atom = new Feed();
        atom.setLink("feeds/podcast.xml");
        assertEquals(Status.Success, new AtomParser(app).parse(atom).getStatus());
        FeedItem episode = atom.getFeedItems().get(1);
        assertEquals(server.url + "media/episode1.mp4", episode.getEnclosureLink());
        assertEquals("video/mp4", episode.getEnclosureType());
        assertEquals(3725, (int) episode.getEnclosureDuration());
        assertEquals(1708416000000L, episode.getPubDate().getTime());
    }

    @Test
    public void aSecondSyncAddsOnlyTheNewItems() {
        Feed java = app.database.getFeeds().get(0);
        // The first sync stores the feed; the second, with the server file unchanged, reports
        // NoChange.
        assertEquals(Status.Success, app.syncManager.syncFeed(java));
        assertEquals(Status.NoChange, app.syncManager.syncFeed(java));
        List<FeedItem> items = app.database.getFeedItemsByModule(1, 100, 0);
        assertEquals(4, items.size());
        // Deleting one item leaves three in the module before the changed feed is synced.
        app.database.deleteFeedItem(items.get(0), true);
        // the same items (one without a guid) and a new one
        String changed = new String(rss(0)).replace("</channel>", "<item><title>New</title><guid>java-5</guid></item>"
                + "<item><title>Records again</title><link>../articles/java-3.html</link></item><item><guid>java-1</guid></item></channel>");
        server.files.put("/feeds/java.xml", changed.getBytes());
        assertEquals(Status.Success, app.syncManager.syncFeed(java));
        // The count rises only from three to four, so only "New" was added: neither the guid-less
        // item sharing java-3's link nor java-1 became a new row.
        assertEquals(4, app.database.getFeedItemsByModule(1, 100, 0).size());
        // "New" carries no date and is listed last, at index 3.
        assertEquals("New", app.database.getFeedItemsByModule(1, 100, 0).get(3).getTitle());
    }
}
