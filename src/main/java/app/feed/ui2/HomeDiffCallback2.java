/*
 * Diffs two ModuleItem lists. Rows match by divider flag and module id. Their contents compare
 * only the title, the badge and the thumbnails.
 */
package app.feed.ui2;

import app.feed.ui.HomeFragment.ModuleItem;

import java.util.List;
import java.util.Objects;

/** Rows of the home module list are the same when they have the same module id (dividers: null). */
public class HomeDiffCallback2 extends ListDiffCallback<ModuleItem> {

    public HomeDiffCallback2(List<ModuleItem> newItems, List<ModuleItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        ModuleItem oldItem = oldItems.get(oldPosition);
        ModuleItem newItem = newItems.get(newPosition);
        // Both dividers have a null id, so any divider matches any divider.
        return oldItem.isDivider == newItem.isDivider && Objects.equals(oldItem.moduleId, newItem.moduleId);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ModuleItem oldItem = oldItems.get(oldPosition);
        ModuleItem newItem = newItems.get(newPosition);
        // type and guid are left out, so a change to them alone does not rebind the row.
        return Objects.equals(oldItem.title, newItem.title) && Objects.equals(oldItem.statusLabel, newItem.statusLabel)
                && Objects.equals(oldItem.tags, newItem.tags);
    }
}
