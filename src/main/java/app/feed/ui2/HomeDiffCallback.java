package app.feed.ui2;

import androidx.recyclerview.widget.DiffUtil;

import app.feed.ui.HomePresenter.HomeItem;

import java.util.List;
import java.util.Objects;

/** Home rows are the same row when type and title match; their contents are the fields a row shows. */
public class HomeDiffCallback extends DiffUtil.Callback {
    private final List<HomeItem> newItems;
    private final List<HomeItem> oldItems;

    public HomeDiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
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
        HomeItem oldItem = oldItems.get(oldPosition);
        HomeItem newItem = newItems.get(newPosition);
        return Objects.equals(oldItem.type, newItem.type) && Objects.equals(oldItem.title, newItem.title);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        return oldItems.get(oldPosition).equals(newItems.get(newPosition));
    }
}
