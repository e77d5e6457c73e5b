/*
 * Diffs two HomeItem lists: a row keeps its identity through type and title, and any change to a
 * shown field, found through HomeItem.equals, rebinds it.
 */
package app.feed.ui2;

import app.feed.ui.HomePresenter.HomeItem;

import java.util.List;
import java.util.Objects;

/** Home rows are the same row when type and title match; their contents are the fields a row shows. */
public class HomeDiffCallback extends ListDiffCallback<HomeItem> {

    public HomeDiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        HomeItem oldItem = oldItems.get(oldPosition);
        HomeItem newItem = newItems.get(newPosition);
        // A renamed row therefore shows up as one removal plus one insertion, not as a change.
        return Objects.equals(oldItem.type, newItem.type) && Objects.equals(oldItem.title, newItem.title);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        return oldItems.get(oldPosition).equals(newItems.get(newPosition));
    }
}
