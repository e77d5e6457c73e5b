package app.feed.ui2;

import androidx.recyclerview.widget.DiffUtil;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import java.util.List;

/** The changes between two item lists; null entries (the header and ad slots) match each other. */
public class FeedDiffTask extends DiffUtil.Callback {
    private final ApplicationContext context;
    private final List<FeedItem> newItems;
    private final List<FeedItem> oldItems;

    public FeedDiffTask(ApplicationContext context, List<FeedItem> newItems, List<FeedItem> oldItems) {
        this.context = context;
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        FeedItem oldItem = oldItems.get(oldPosition), newItem = newItems.get(newPosition);
        if (oldItem == null || newItem == null) return oldItem == newItem;
        return oldItem.getFeedItemId().equals(newItem.getFeedItemId())
                && oldItem.getFeed().getFeedId() == newItem.getFeed().getFeedId();
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        FeedItem oldItem = oldItems.get(oldPosition), newItem = newItems.get(newPosition);
        if (oldItem == null || newItem == null) return oldItem == newItem;
        // a row that shows a download is drawn again: the download may have moved on or gone
        return newItem.compare(oldItem, context) && oldItem.DownloadState < 0;
    }
}
