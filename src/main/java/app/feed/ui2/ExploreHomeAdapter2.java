/*
 * Binds a flat list of home entries to three row layouts: a plain header, a group row with a
 * title, and an item row with a title, a check badge and a thumbnail. getItemViewType picks the
 * layout from each entry's type string. onCreateViewHolder inflates and themes that layout once
 * per holder, and onBindViewHolder fills it on every bind. The items list is shared with whoever
 * passed it in, because replaceItems refills it in place rather than swapping the reference.
 * Thumbnail size and title text size are fixed at construction and reused on each bind.
 */
package app.feed.ui2;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.computer.science.information.technology.programming.languages.technical.books.R;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.feed.ui.HomePresenter.HomeItem;
import app.core.util.ErrorLogger;
import app.core.util.DensityUtils;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the explore home list. The view type comes from the item's type: "_HEADER" gives
 * HEADER, "_GROUP" gives GROUP, and anything else, including null, gives ITEM. onBindViewHolder
 * repeats the same string checks, so both places must stay in step.
 */
public class ExploreHomeAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference to the caller's list. getItemCount reports 0 for null, and refreshItem
     * returns early for null.
     */
    public List<HomeItem> items = null;
    public ApplicationContext context;
    public int itemLayout;
    /**
     * Square decode size for thumbnails, 150dp converted to pixels in the constructor, so Fresco
     * downscales large images before they are shown.
     */
    public ResizeOptions thumbSize;
    public int textSize;
    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder to choose the
     * layout and holder class.
     */
    private final int HEADER = 0;
    private final int ITEM = 1;
    private final int GROUP = 2;

    public ExploreHomeAdapter2(ApplicationContext context, List<HomeItem> items, int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;

        int s = DensityUtils.dpToPx(context, 150);
        thumbSize = new ResizeOptions(s, s);
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            // On tablets 13 × 1.2 gives 15.6, which the int cast truncates to 15 dip.
            textSize = (int) (textSize * 1.2f);
        }
    }

    public HomeItem getItem(int position) {
        return items.get(position);
    }

	public List<HomeItem> getItems() {
        return items;
    }

    /**
     * Finds the row with indexOf, so it depends on HomeItem equality, and ignores an item that is
     * not in the list. The payload still ends in the two-argument onBindViewHolder, because this
     * class overrides only that form and RecyclerView's default payload overload delegates to it.
     */
    public void refreshItem(HomeItem item) {
        if (items == null || item == null) return;
        int index = items.indexOf(item);
        if (index >= 0)
            notifyItemChanged(index, item);
    }

    /**
     * Computes a DiffUtil result between the new list and the current one on the calling thread
     * and dispatches the resulting insert, remove, move and change notifications. It then clears
     * and refills the existing list object, so the caller's list passed to the constructor changes
     * too.
     */
    public void replaceItems(List<HomeItem> newItems) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new HomeDiffCallback(newItems, items));
        result.dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null list means RecyclerView asks for no positions, so the
        // position-based methods are not reached in that case.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        HomeItem item = items.get(position);
        String type = item.type;
        if (type != null && type.equals("_HEADER")) {
            return HEADER;
        }
        if (type != null && type.equals("_GROUP")) {
            return GROUP;
        }
        return ITEM;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        HomeItem item = items.get(position);
        String type = item.type;
        // Header rows carry no data, so nothing is bound for them.
        if (type != null && type.equals("_HEADER")) {
            // Header
        } else if (type != null && type.equals("_GROUP")) {
            // Group
            GroupHolder groupHolder = (GroupHolder) holder;
            groupHolder.title.setText(item.title);
        } else {
            // Item
            ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.title.setText(item.title);
            // Title color, size and weight are set on every bind rather than once per holder, so a
            // recycled holder shows the theme that is active at bind time.
            if (context.themeManager.isDarkTheme()) {
                itemHolder.title.setTextColor(context.getResources()
                        .getColor(R.color.theme_dark_title));
            } else {
                itemHolder.title.setTextColor(context.getResources()
                        .getColor(R.color.theme_light_title));
            }
            itemHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                itemHolder.title.setTypeface(null, Typeface.BOLD);
            }

            // Both branches set the badge and the background, so a recycled holder never keeps the
            // previous row's selection state.
            if (item.selected) {
                itemHolder.badge.setBadgeText("√");
                itemHolder.root.setBackgroundColor(context.getResources()
                        .getColor(R.color.home_item_background_selected));
            } else {
                itemHolder.badge.hide(false);
                itemHolder.root.setBackgroundColor(context.getResources()
                        .getColor(R.color.home_item_background));
            }

            // One request is built per thumbnail URL, decoded at thumbSize with progressive
            // rendering off. A URL that throws while building, such as a null entry passed to
            // Uri.parse, is logged and skipped so that the remaining URLs still load.
            List<ImageRequest> urls = new ArrayList<>();
            if (item.thumbnailUrls != null && item.thumbnailUrls.size() > 0) {
                for (String url : item.thumbnailUrls) {
                    try {
                        urls.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setProgressiveRenderingEnabled(false).setResizeOptions(thumbSize).build());
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            ImageRequest[] requests = urls.toArray(new ImageRequest[urls.size()]);
            // The thumbnail is set and made visible only when at least one request was built;
            // otherwise it is hidden, so a recycled holder does not show the previous row's image.
            if (requests.length > 0) {
                // Fresco tries the requests in list order and shows the first that succeeds, so
                // earlier URLs take priority. Passing the old controller lets Fresco reuse it when
                // the holder is rebound.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(itemHolder.thumb.getController())
                        .build();

                itemHolder.thumb.setController(controller);
                itemHolder.thumb.setVisibility(View.VISIBLE);
            } else {
                itemHolder.thumb.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Theme colors for the group tag and the badge are applied here once per holder, and
        // onBindViewHolder does not change them. A holder therefore keeps the colors of the theme
        // that was active when it was inflated.
        if (viewType == HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer,
                            parent, false);
            return new HeaderHolder(v);
        } else if (viewType == GROUP) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group,
                            parent, false);
            View tagView = v.findViewById(R.id.group_title_tag);
            tagView.setBackgroundColor(context.themeManager.getPrimaryColor());
            return new GroupHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            ItemHolder holder = new ItemHolder(v);
            // These theme accent colors replace the fixed resource colors that ItemHolder's
            // constructor gave the badge.
            holder.badge.setBadgeBackgroundColor(context.themeManager.getAccentColor());
            holder.badge.setBadgeTextColor(context.themeManager.getAccentTextColor());
            return holder;
        }


    }

    /**
     * Holds no views, because header rows are inflated but never bound.
     */
    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View v) {
            super(v);
        }

    }

    /**
     * Caches the item row's views. The badge is bound to thumbWrap, so it is drawn over the
     * thumbnail area and is shown or hidden on each bind.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {

        public RelativeLayout root;
        public TextView title;
        public SimpleDraweeView thumb;
        public LinearLayout thumbWrap;
        public Badge badge;

        public ItemHolder(View v) {
            super(v);
            root = (RelativeLayout) v.findViewById(R.id.home_item_root);
            title = (TextView) v.findViewById(R.id.home_item_title);
            thumb = (SimpleDraweeView) v.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) v.findViewById(R.id.home_item_thumb_wrap);
            badge = new QBadgeView(v.getContext())
                    .setBadgePadding(0, true)
                    .setBadgeTextSize(17, true)
                    .setBadgeTextColor(v.getContext().getResources()
                            .getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(v.getContext().getResources()
                            .getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(thumbWrap);
            // Starts with the check mark and the resource colors. onCreateViewHolder then recolors
            // the badge from the theme, and each bind either hides it or sets its text again.
            badge.setBadgeText("√");
            badge.setBadgeTextColor(v.getContext().getResources()
                    .getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(v.getContext().getResources()
                    .getColor(R.color.explore_badge_bg_color));

        }
    }

    /**
     * Caches the group row's title view, the only thing bound for GROUP rows.
     */
    public static class GroupHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public GroupHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.group_title);
        }

    }


}
