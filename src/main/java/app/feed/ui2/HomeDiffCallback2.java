package app.feed.ui2;

import androidx.recyclerview.widget.DiffUtil;

import app.feed.ui.HomeFragment.ModuleItem;

import java.util.List;
import java.util.Objects;

/** Rows of the home module list are the same when they have the same module id (dividers: null). */
public class HomeDiffCallback2 extends DiffUtil.Callback {
    private final List<ModuleItem> newItems;
    private final List<ModuleItem> oldItems;

    public HomeDiffCallback2(List<ModuleItem> newItems, List<ModuleItem> oldItems) {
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
        ModuleItem oldItem = oldItems.get(oldPosition);
        ModuleItem newItem = newItems.get(newPosition);
        return oldItem.isDivider == newItem.isDivider && Objects.equals(oldItem.moduleId, newItem.moduleId);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ModuleItem oldItem = oldItems.get(oldPosition);
        ModuleItem newItem = newItems.get(newPosition);
        return Objects.equals(oldItem.title, newItem.title) && Objects.equals(oldItem.statusLabel, newItem.statusLabel)
                && Objects.equals(oldItem.tags, newItem.tags);
    }
}
