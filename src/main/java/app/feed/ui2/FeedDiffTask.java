/*
 * Tells DiffUtil which rows of a feed item list are the same row across a refresh, and whether
 * they need redrawing. Null slots only match other null slots. Items match when both the feed item
 * id and the feed id agree.
 */
package app.feed.ui2;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import java.util.List;

/** The changes between two item lists; null entries (the header and ad slots) match each other. */
public class FeedDiffTask extends ListDiffCallback<FeedItem> {
    private final ApplicationContext context;

    public FeedDiffTask(ApplicationContext context, List<FeedItem> newItems, List<FeedItem> oldItems) {
        super(newItems, oldItems);
        this.context = context;
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        FeedItem oldItem = oldItems.get(oldPosition), newItem = newItems.get(newPosition);
        if (oldItem == null || newItem == null) return oldItem == newItem;
        // The ids are read without null checks, so every non-null item needs a feed item id and a
        // feed.
        return oldItem.getFeedItemId().equals(newItem.getFeedItemId())
                && oldItem.getFeed().getFeedId() == newItem.getFeed().getFeedId();
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        FeedItem oldItem = oldItems.get(oldPosition), newItem = newItems.get(newPosition);
        // Example: an item that compare finds unchanged but whose old DownloadState is 0 still
        // returns false, so it is bound again.
        if (oldItem == null || newItem == null) return oldItem == newItem;
        // a row that shows a download is drawn again: the download may have moved on or gone
        return newItem.compare(oldItem, context) && oldItem.DownloadState < 0;
    }
}
