/*
 * Tests the podcast download flow against the test server: starting, pausing, resuming and
 * removing an episode's download from the long-press sheet, the downloads list that follows the
 * tracker, and how scrolling hides the bottom bar and media controller. Download state is read
 * straight from the ExoDownLoadManger singleton's tracker, keyed by the item's media URL, while
 * rows are checked only after the list's once-a-second refresh has had time to run. Before each
 * test every module is synced and the app set online, so downloads can start.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.google.android.exoplayer2.offline.Download;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;
import app.feed.ui.FeedItemListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FeedDownloadsTest extends FeedTest {
    /**
     * Ids of the sheet's entries, including the download controls that replace the download entry
     * as the download changes state.
     */
    private static final int STAR = R.id.feeditem_context_menu_toggle_star, READ = R.id.feeditem_context_menu_toggle_read,
            PLAYED = R.id.feeditem_context_menu_toggle_played, DOWNLOAD = R.id.menu_media_download,
            PAUSE = R.id.menu_pause, RESUME = R.id.menu_resume, REMOVE = R.id.menu_delete;

    @Before
    public void synced() {
        activity = launch(null);
        syncAll(app);
        online(app);
    }

    static Download download(FeedItem item) {
        // Returns null when the tracker holds no download for the URL, which is what the test
        // waits for after removal.
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
    }

    static boolean downloaded(FeedItem item, int state) {
        // The null check comes first, so an item with no download reports false instead of
        // throwing.
        return download(item) != null && download(item).state == state;
    }

    /** The row, once the list's second-by-second refresh has drawn its download. */
    static View downloadRow(FeedItemListFragment list, int position) {
        // Advancing the main looper by one second lets the periodic refresh redraw the row's
        // download views before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return row(list, position);
    }

    @Test
    public void anEnclosureDownloadsPausesResumesAndGoesFromTheSheet() {
        // The latch is registered under the episode's media path on the test server, and the
        // transfer stays in progress until it is counted down at the resume step.
        CountDownLatch hold = new CountDownLatch(1);
        server.holds.put("/media/episode2.mp3", hold);
        FeedItemListFragment list = open(activity, 2);
        FeedItem episode = list.mAdapter.getItem(1);
        act(list, 1, DOWNLOAD);
        // Waiting for a positive percentage ensures bytes have arrived before the ring is read.
        Idle.until(() -> downloaded(episode, Download.STATE_DOWNLOADING) && download(episode).getPercentDownloaded() > 0);
        // The download request is keyed by the feed item's id in string form.
        assertEquals(episode.getFeedItemId().toString(), download(episode).request.id);
        assertTrue(FeedTest.text(activity.getWindow().getDecorView(), R.id.snackbar_text).startsWith("Downloading: Episode 2"));
        CircularProgressIndicator ring = downloadRow(list, 1).findViewById(R.id.exo_media_player_download_progress);
        assertEquals(View.VISIBLE, ring.getVisibility());
        // While the latch holds the transfer, the ring is expected to read 50.
        assertEquals(50, (int) ring.getProgress());
        assertEquals(List.of(STAR, READ, PLAYED, PAUSE, REMOVE), sheet(list, 1));
        act(list, 1, PAUSE);
        Idle.until(() -> downloaded(episode, Download.STATE_STOPPED));
        // Once stopped, the pause entry is replaced by resume.
        assertEquals(List.of(STAR, READ, PLAYED, RESUME, REMOVE), sheet(list, 1));
        act(list, 1, RESUME);
        // Releasing the latch after the resume lets the transfer finish at 16000 bytes.
        hold.countDown();
        Idle.until(() -> downloaded(episode, Download.STATE_COMPLETED));
        assertEquals(16000, download(episode).getBytesDownloaded());
        View row = downloadRow(list, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.exo_media_player_download).getVisibility());
        // A completed download shows the download icon and hides the progress ring.
        assertEquals(View.GONE, row.findViewById(R.id.exo_media_player_download_progress).getVisibility());
        assertEquals(List.of(STAR, READ, PLAYED, REMOVE), sheet(list, 1));
        act(list, 1, REMOVE);
        Idle.until(() -> download(episode) == null);
        // After removal the whole download wrapper hides, not just the ring, and the sheet offers
        // download again.
        assertEquals(View.GONE, downloadRow(list, 1).findViewById(R.id.exo_media_player_download_wrap).getVisibility());
        assertEquals(List.of(STAR, READ, PLAYED, DOWNLOAD), sheet(list, 1));
        // With podcast downloads disallowed, the download entry disappears from the sheet.
        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        assertEquals(List.of(STAR, READ, PLAYED), sheet(list, 1));
    }

    @Test
    public void theDownloadListShowsWhatWasDownloadedAndFollowsItsChanges() {
        FeedItemListFragment media = open(activity, 2);
        // Position 3 is "Episode 1", because position 2 is the ad slot after the first item.
        FeedItem episode = media.mAdapter.getItem(3);
        act(media, 3, DOWNLOAD);
        Idle.until(() -> downloaded(episode, Download.STATE_COMPLETED));
        // Module 8 is the downloads list, and it shows only the completed episode.
        FeedItemListFragment downloads = open(activity, 8);
        assertEquals(List.of("Episode 1: Java on the desktop"), titles(downloads));
        // the tracker's broadcast reloads the list
        app.mediaManager.removeDownload(downloads.mAdapter.getItem(1));
        Idle.until(() -> downloads.mEmptyView.getVisibility() == View.VISIBLE);
    }

    /**
     * Brackets the scroll with a down and an up touch at the same point, as a finger drag would.
     */
    private static void drag(RecyclerView list, int dy) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        list.scrollBy(0, dy);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    @Test
    public void scrollingDownTheListHidesTheBottomBarAndTheControllerAndBackShowsThem() {
        FeedItemListFragment all = open(activity, 7);
        View controller = activity.findViewById(R.id.media_controller);
        // Scrolling 300 px down hides both the bottom bar and the media controller, and scrolling
        // the same distance back up shows them again.
        drag(all.mRecyclerView, 300);
        assertFalse(activity.isBottomBarShown());
        assertEquals(View.GONE, controller.getVisibility());
        drag(all.mRecyclerView, -300);
        assertTrue(activity.isBottomBarShown());
        assertEquals(View.VISIBLE, controller.getVisibility());
    }
}
