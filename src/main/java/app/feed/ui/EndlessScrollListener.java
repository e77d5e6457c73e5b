/*
 * Tracks the list's item count across scroll events to page in more rows. loading stays true until
 * the count grows past previousTotal. After that, a scroll that brings the last visible row within
 * THRESHOLD of the end calls onLoadMore with the next page number.
 */
package app.feed.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the list is scrolled to within a few rows of its end, and not
 * again until the list has grown (or reset() starts over).
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int page;
    private int previousTotal;
    private boolean loading = true;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    public void reset() {
        page = 0;
        previousTotal = 0;
        loading = true;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // A list that shrinks, for example one replaced with fewer rows, restarts the count so its
        // next growth is noticed.
        if (total < previousTotal) previousTotal = 0;
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // Example: with 40 items and the last visible row at 35, 35+5 >= 40 fires page 1; nothing
        // more fires until the count goes above 40.
        if (!loading && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= total) {
            loading = true;
            onLoadMore(++page);
        }
    }
}
