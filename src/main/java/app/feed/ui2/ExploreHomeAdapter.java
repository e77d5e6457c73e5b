/*
 * Binds a mixed list of HomeItem rows for the explore screen into four row layouts: header, group
 * title, search box and thumbnail item. getItemViewType and onCreateViewHolder pick the holder
 * class from HomeItem.type, and onBindViewHolder checks the same strings again to cast the holder
 * and fill it. Item rows load their thumbnails through Fresco from the item's URL list, decoded at
 * the square imageSize fixed in the constructor, and show a badge for a label or a selection. The
 * backing list is the caller's own object, so changes should go through replaceItems or updateItem
 * to keep notifications in step with the data.
 */
package app.feed.ui2;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.feed.ui.HomePresenter;
import app.feed.ui.HomePresenter.HomeItem;

import app.core.util.ErrorLogger;
import app.core.util.DensityUtils;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the explore home list. The row kind comes from HomeItem.type. "_HEADER" is view
 * type 0, "_GROUP" is 2, "_SEARCH" is 3, and any other value, null included, is a plain item (1).
 * These numbers must stay in step across getItemViewType, onBindViewHolder and onCreateViewHolder,
 * or a holder is cast to the wrong class.
 */
public class ExploreHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Supplies resources, the theme manager for colors and dark mode, the right-to-left flag and
     * system services, both when holders are created and when they are bound.
     */
    public ApplicationContext context;
    public HomePresenter host;
    /**
     * The live backing list, held by reference and changed in place by replaceItems; getItemCount
     * treats null as an empty list.
     */
    public List<HomeItem> items;
    /**
     * Decode size for every thumbnail request, 150 dp square in pixels, so Fresco downsamples
     * large images before they reach the views.
     */
    public ResizeOptions imageSize;
    /**
     * Title size in dip: 13 on phones and 15 on tablets, as the constructor computes.
     */
    public int textSize;
    /**
     * Layout resource inflated for plain item rows (view type 1); it must contain every id that
     * ItemViewHolder looks up.
     */
    public int defaultLayout;

    /**
     * Holder for the header row; binding sets nothing on it, so the inflated layout shows as it
     * is.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the group title view, which onBindViewHolder fills from HomeItem.title.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.group_title);
        }
    }

    /**
     * Holds the search field; its listeners are installed again on every bind.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchView;

        public SearchViewHolder(View itemView) {
            super(itemView);
            searchView = (ClearableEditText) itemView.findViewById(R.id.search_edittext);
        }
    }

    /**
     * Holds the views of a thumbnail item row, found once here so that binds avoid repeated
     * lookups.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public MaterialCardView cardView;
        public Badge badge;

        public ItemViewHolder(View itemView) {
            super(itemView);
            cardView = (MaterialCardView) itemView.findViewById(R.id.card_view);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.home_item_root);
            titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            subtitleView = (TextView) itemView.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);
            // The badge is built once per holder and attached to thumbWrap. Binds only call
            // setBadgeText and hide on this same instance.
            badge = new QBadgeView(itemView.getContext()).setBadgePadding(0f, true).setBadgeTextSize(17f, true).setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color)).setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color)).setShowShadow(false).setGravityOffset(0f, 0f, true).bindTarget(thumbWrap);
            // These colors come from resources; onCreateViewHolder replaces both with the theme's
            // accent colors right after construction.
            badge.setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    /**
     * Keeps the given list by reference and computes the decode size and text size once, so they
     * stay fixed for the life of this adapter.
     */
    public ExploreHomeAdapter(ApplicationContext context, HomePresenter host, List<HomeItem> items, int defaultLayout) {
        this.context = context;
        this.items = items;
        this.defaultLayout = defaultLayout;
        this.host = host;

        // 150 dp converted to pixels by DensityUtils, used for both width and height.
        int size = DensityUtils.dpToPx(context, 150f);
        imageSize = new ResizeOptions(size, size);
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            // Compound assignment narrows the result back to int: 13 * 1.2f = 15.6f, which is
            // stored as 15.
            textSize *= 1.2f;
        }
    }

    /**
     * No bounds or null check; callers must pass a position inside the current list.
     */
    public HomeItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live list, not a copy, so edits made through it bypass adapter notifications.
     */
    public List<HomeItem> getItems() {
        return items;
    }

    /**
     * Finds the row with indexOf, which relies on HomeItem.equals, and does nothing for a null
     * item, a null list or an item not in the list. Only the first match is refreshed.
     */
    public void updateItem(HomeItem item) {
        if (items != null && item != null) {
            int pos = items.indexOf(item);
            if (pos >= 0) {
                // The item is passed as a payload, but only the two-argument onBindViewHolder is
                // overridden, so RecyclerView's default rebinds the whole row.
                notifyItemChanged(pos, item);
            }
        }
    }

    /**
     * Dispatches diff-based notifications, then copies newItems into the existing list object, so
     * anyone else holding that list sees the new contents.
     */
    public void replaceItems(List<HomeItem> newItems) {
        // The diff must run before clear, because the callback is given this list object itself
        // and would otherwise compare against an empty list.
        DiffUtil.calculateDiff(new HomeDiffCallback(newItems, items)).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Throws if position is out of range. Example: type "_GROUP" gives 2, while "news" or null
        // falls through to 1.
        HomeItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        }
        if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        }
        if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Branches on the same type strings as getItemViewType, so each cast below matches the
        // holder that onCreateViewHolder built for this position.
        HomeItem item = items.get(position);
        // Header rows have no data to bind.
        if (item.type != null && item.type.equals("_HEADER")) {

        } else if (item.type != null && item.type.equals("_GROUP")) {
            final GroupViewHolder vholder = (GroupViewHolder) holder;
            vholder.titleView.setText(item.title);
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder vholder = (SearchViewHolder) holder;
            // The clear icon goes at the end of the line in reading order: on the left for
            // right-to-left layouts and on the right otherwise.
            if (context.isRtl()) {
                vholder.searchView.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                vholder.searchView.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }
            // A new listener is set on each bind, replacing the one left from the previous row
            // that used this holder.
            vholder.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the search action is consumed: it hides the keyboard and returns true.
                    // Other actions return false, so the field's default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(vholder.searchView.getWindowToken(), 0);

                        return true;
                    }
                    return false;
                }
            });

            // The clear callback does nothing, but setting it still replaces any listener left
            // from an earlier bind.
            vholder.searchView.setListener(new ClearableEditText.Listener() {
                public void didClearText() {
                }
            });
        } else {
            final ItemViewHolder vholder = (ItemViewHolder) holder;
            vholder.titleView.setText(item.title);
            // Color and size are set on every bind because holders move between rows. Bold applies
            // only on tablets, and since that flag is fixed for the device, no holder needs
            // resetting to normal.
            if (context.themeManager.isDarkTheme()) {
                vholder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                vholder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            vholder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                vholder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // With no label the badge is hidden; the selection block below then sets the badge
            // text again in either branch.
            if (item.badgeText == null) {
                vholder.badge.hide(false);
            } else {
                vholder.badge.setBadgeText(item.badgeText);
            }

            // Both branches set the badge text (the check mark, or the item's own label) and the
            // background, so a recycled holder never keeps the previous row's selection state.
            if (item.selected) {
                vholder.badge.setBadgeText("√");
                vholder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                vholder.badge.setBadgeText(item.badgeText);
                vholder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // One request per URL, in the item's own order, so earlier URLs take priority.
            List<ImageRequest> requests = new ArrayList<ImageRequest>();

            if (item.thumbnailUrls != null && item.thumbnailUrls.size() > 0) {
                for (String imageUrl : item.thumbnailUrls) {
                    // A URL whose request fails to build is logged and skipped, and the remaining
                    // URLs are still tried.
                    try {
                        ImageRequest thumbnailImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                                .setProgressiveRenderingEnabled(false).setResizeOptions(imageSize).build();
                        requests.add(thumbnailImageRequest);
                    } catch (final Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }

            ImageRequest[] imageRequestArray = new ImageRequest[requests.size()];
            imageRequestArray = requests.toArray(imageRequestArray);

            // Fresco tries the requests in list order and shows the first that succeeds. Passing
            // the old controller lets the view reuse it across binds. With no requests, the view
            // is hidden, so a recycled holder does not show the previous row's image.
            if (imageRequestArray.length > 0) {
                DraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(imageRequestArray, false).setAutoPlayAnimations(false).setOldController(vholder.thumbView.getController()).build();
                vholder.thumbView.setController(controller);
                vholder.thumbView.setVisibility(View.VISIBLE);
            } else {
                vholder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * viewType values here must match getItemViewType: 0 header, 2 group, 3 search, and anything
     * else a plain item.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);
            // The group tag color is set once at inflation, so a later theme change reaches only
            // newly created holders.
            view.findViewById(R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return new GroupViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(defaultLayout, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            // These accent colors replace the resource colors set in the ItemViewHolder
            // constructor.
            holder.badge.setBadgeBackgroundColor(context.themeManager.getAccentColor());
            holder.badge.setBadgeTextColor(context.themeManager.getAccentTextColor());
            return holder;
        }
    }
}
