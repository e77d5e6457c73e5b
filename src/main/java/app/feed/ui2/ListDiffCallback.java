/*
 * The base for the list diffs: it holds both lists and reports their sizes to DiffUtil, and leaves
 * the item and content comparisons to subclasses.
 */
package app.feed.ui2;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/** A diff of a list's old and new rows; the adapters pass the new list first. */
public abstract class ListDiffCallback<T> extends DiffUtil.Callback {
    protected final List<T> newItems;
    protected final List<T> oldItems;

    /**
     * The new list comes before the old one, unlike the old-then-new order of DiffUtil's own
     * methods.
     */
    protected ListDiffCallback(List<T> newItems, List<T> oldItems) {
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
}
