/*
 * Feeds a home screen list that mixes header, group title, search box and ordinary item rows, all
 * built from HomePresenter.HomeItem objects. getItemViewType turns the item's type string into a
 * view type, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder
 * repeats the same string test to fill it, so the three must agree. Ordinary items show a title,
 * an optional subtitle, a badge and a thumbnail that Fresco loads from the first URL that yields
 * an image. The search row sends queries back to the presenter. The whole list is swapped through
 * setItems, and a single row is refreshed through updateItem.
 */
package app.feed.ui2;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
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

import app.core.util.ErrorLogger;
import app.feed.ui.HomePresenter;
import app.core.util.DensityUtils;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<HomePresenter.HomeItem> items;
    public HomePresenter presenter;
    public int layoutId;
    public ResizeOptions resizeOptions;
    /**
     * Read on every bind but set only by the constructor.
     */
    public boolean isDarkTheme;
    public int textSize;
    public boolean hasTabBar;

    public HomeListAdapter(ApplicationContext context, HomePresenter presenter, List<HomePresenter.HomeItem> items, int layoutId, boolean hasTabBar, boolean isDarkTheme) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.isDarkTheme = isDarkTheme;
        this.presenter = presenter;
        this.hasTabBar = hasTabBar;
        final int targetThumbnailWidth = DensityUtils.dpToPx(context, 150.0F);
        this.resizeOptions = new ResizeOptions(targetThumbnailWidth, targetThumbnailWidth);
        // Title size in dp: 13, raised on tablets by an int compound multiply that truncates, so
        // 13 * 1.2 = 15.6 becomes 15.
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            textSize *= 1.2;
        }
    }

    /**
     * Unlike getItemCount, this does not check for a null list; List.get throws for an
     * out-of-range position.
     */
    public HomePresenter.HomeItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Finds the item by equals and asks for that row to be rebound. The item goes along as
     * payload, but since only the two-argument onBindViewHolder is overridden, the whole row is
     * bound again. Items not in the list are ignored.
     */
    public void updateItem(HomePresenter.HomeItem item) {
        if (items != null && item != null) {
            int position = items.indexOf(item);
            if (position >= 0) {
                notifyItemChanged(position, item);
            }
        }
    }

    /**
     * Computes changes between the new list and the current one and dispatches the row updates. It
     * then copies the new contents into the existing list object, so the list given to the
     * constructor is cleared and refilled in place and must be mutable.
     */
    public void setItems(List<HomePresenter.HomeItem> items) {
        DiffUtil.calculateDiff(new HomeDiffCallback(items, this.items)).dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items);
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
        HomePresenter.HomeItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else {
            if (item.type != null && item.type.equals("_GROUP")) {
                return 2;
            } else if (item.type != null && item.type.equals("_SEARCH")) {
                return 3;
            } else {
                return 1;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomePresenter.HomeItem item = items.get(position);
        // The header needs no binding; its layout is fixed when the holder is created.
        if (item.type != null && item.type.equals("_HEADER")) {
            // do nothing
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder holderV = (GroupViewHolder) holder;
            holderV.titleView.setText(item.title);

            // theme
            if (isDarkTheme) {
                holderV.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holderV.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder holderV = (SearchViewHolder) holder;

            // clear icon location
            if (context.isRtl()) {
                holderV.searchEditText.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                holderV.searchEditText.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }
            // The search action sends the trimmed text to the presenter and hides the keyboard.
            // Returning false for any other action leaves it to default handling.
            holderV.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // search
                        String searchQuery = v.getText().toString().trim();
                        presenter.search(searchQuery);
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(holderV.searchEditText.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
            // Clearing the field calls search with null rather than an empty string.
            holderV.searchEditText.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    presenter.search(null);
                }
            });

            // theme
            if (isDarkTheme) {
                holderV.searchEditText.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holderV.searchEditText.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else {
            ItemViewHolder holderV = (ItemViewHolder) holder;
            holderV.titleView.setText(item.title);

            // theme
            if (isDarkTheme) {
                holderV.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                holderV.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                holderV.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                holderV.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }

            // text size
            holderV.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            // Tablets also get a bold title, on top of the larger size set in the constructor.
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                holderV.titleView.setTypeface(null, Typeface.BOLD);
            }

            // The subtitle is GONE when null or empty, so it takes no space in the row.
            if (TextUtils.isEmpty(item.subtitle)) {
                holderV.subtitleView.setVisibility(View.GONE);
            } else {
                holderV.subtitleView.setVisibility(View.VISIBLE);
                holderV.subtitleView.setText(item.subtitle);
            }

            // The badge follows the item's badge text, but a selected item shows a fixed mark
            // instead and gets the selected background. An unselected item gets its own badge text
            // and the normal background back, which resets a recycled holder.
            if (item.badgeText == null) {
                holderV.badge.hide(false);
            } else {
                holderV.badge.setBadgeText(item.badgeText);
            }

            if (item.selected) {
                holderV.badge.setBadgeText("\u221a");
                holderV.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                holderV.badge.setBadgeText(item.badgeText);
                holderV.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // Each thumbnail URL becomes one request resized to the 150 dp square bound. A URL
            // whose request fails to build is logged and skipped, so three URLs with one bad entry
            // yield two requests.
            ImageRequest[] imageRequests;
            List<ImageRequest> imageRequestList = new ArrayList<>();
            if (item.thumbnailUrls != null && item.thumbnailUrls.size() > 0) {
                for (String url : item.thumbnailUrls) {
                    try {
                        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setProgressiveRenderingEnabled(false)
                                .setResizeOptions(resizeOptions)
                                .build();
                        imageRequestList.add(imageRequest);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            imageRequests = new ImageRequest[imageRequestList.size()];
            imageRequests = imageRequestList.toArray(imageRequests);
            // The thumbnail view is only updated and made visible when at least one request was
            // built; otherwise it is hidden, so a recycled holder does not show the previous row's
            // image.
            if (imageRequests.length > 0) {
                // Fresco tries the requests in order and shows the first that yields an image; the
                // old controller is passed so Fresco can reuse it on a recycled view.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(imageRequests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(holderV.thumbView.getController())
                        .build();
                holderV.thumbView.setController(controller);
                holderV.thumbView.setVisibility(View.VISIBLE);
            } else {
                holderV.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header layout depends on whether the screen has a tab bar.
        if (viewType == 0) { // Header
            int layout;
            if (hasTabBar) {
                layout = R.layout.home_list_header_footer;
            } else {
                layout = R.layout.home_list_header_footer_notabbar;
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new HeaderViewHolder(v);
        } else if (viewType == 2) { // Group
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            // The group tag gets the theme's primary color once, at creation, not on each bind.
            View tagView = v.findViewById(R.id.group_title_tag);
            tagView.setBackgroundColor(context.themeManager.getPrimaryColor());
            return new GroupViewHolder(v);
        } else if (viewType == 3) { // Search
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            ItemViewHolder holder = new ItemViewHolder(v);
            // Accent colors from the theme replace the badge colors set in the holder's
            // constructor.
            holder.badge.setBadgeBackgroundColor(context.themeManager.getAccentColor());
            holder.badge.setBadgeTextColor(context.themeManager.getAccentTextColor());
            return holder;
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rootLayout;
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public Badge badge;
        public LinearLayout thumbWrap;

        /**
         * The layout given to the adapter must provide these ids with matching view types.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.home_item_root);
            cardView = (MaterialCardView) itemView.findViewById(R.id.card_view);
            titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            subtitleView = (TextView) itemView.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);

            // Badge
            final Context context = itemView.getContext();
            // The badge is its own view bound to the thumbnail wrapper. It starts with resource
            // colors that onCreateViewHolder then overrides.
            badge = new QBadgeView(context)
                    .setBadgePadding(0.0F, true)
                    .setBadgeTextSize(17.0F, true)
                    .setBadgeTextColor(context.getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(context.getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0.0F, 0.0F, true)
                    .bindTarget(thumbWrap);
        }
    }

    /**
     * Header rows have no views to bind.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.group_title);
        }
    }

    /**
     * Holds the search field; its listeners and color are set again on every bind.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEditText;

        public SearchViewHolder(View itemView) {
            super(itemView);
            searchEditText = (ClearableEditText) itemView.findViewById(R.id.search_edittext);
        }
    }
	
}
