/*
 * Shows a list of ModuleItem rows as either divider rows or thumbnail cards with a status badge.
 * getItemViewType maps isDivider to type 0 and everything else to 1, onCreateViewHolder inflates
 * the matching layout (withTabbar chooses the divider layout), and onBindViewHolder fills only the
 * card rows. Card thumbnails come from the item's tags, each parsed as an image URI and tried in
 * order through Fresco. Rounding and badge colors are fixed per holder when it is created, while
 * text and images are bound again every time. The list is held by reference and changed in place
 * by removeItem and replaceItems.
 */
package app.feed.ui2;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.feed.ui.HomeFragment.ModuleItem;

import app.core.util.ErrorLogger;
import app.core.util.DensityUtils;
import app.util.FileUtils;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Gives access to resources, the theme manager and the thumbnail style setting.
     */
    public ApplicationContext context;
    /**
     * Backing list held by reference; removeItem and replaceItems change it in place.
     */
    public List<ModuleItem> items;
    /**
     * Square decode size, 144 dp in pixels, for every thumbnail request.
     */
    public ResizeOptions imageSize;
    /**
     * Chooses between the two divider layouts in onCreateViewHolder.
     */
    public boolean withTabbar;
    /**
     * 13 on phones and 15 on tablets, because 13 * 1.2f = 15.6f narrows to 15.
     */
    public int textSize;
    public int defaultLayout;

    /**
     * Holder for divider rows; nothing is bound to it.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the views of a card row, found once per holder.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout thumbWrap;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public MaterialCardView cardView;
        public Badge badge;

        public ItemViewHolder(View itemView) {
            super(itemView);
            cardView = (MaterialCardView)itemView.findViewById(R.id.card_view);
            titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            subtitleView = (TextView) itemView.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);
            // Badge colors are left at their defaults here; onCreateViewHolder sets the theme
            // accent colors right after construction.
            badge = new QBadgeView(itemView.getContext()).setShowShadow(false).setGravityOffset(0, 0, true).bindTarget(thumbWrap);
        }
    }

    public HomeListAdapter2(ApplicationContext context, List<ModuleItem> items, int defaultLayout, boolean withTabbar) {
        this.context = context;
        this.items = items;
        this.defaultLayout = defaultLayout;
        this.withTabbar = withTabbar;

        int size = DensityUtils.dpToPx(context, 144f);
        imageSize = new ResizeOptions(size, size);
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            textSize *= 1.2f;
        }
    }

    /**
     * No bounds check; position must be within the list.
     */
    public ModuleItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Removes the first equal item, notifies the removal, then marks the rows from pos onward as
     * changed so the rows that shifted up are rebound. A null list, a null item or an absent item
     * does nothing.
     */
    public void removeItem(ModuleItem item) {
        if (items != null && item != null) {
            int pos = items.indexOf(item);
            if (pos >= 0) {
                items.remove(pos);
                notifyItemRemoved(pos);
                notifyItemRangeChanged(pos, items.size());
            }
        }
    }

    /**
     * Dispatches diff notifications before overwriting the list, because the callback receives
     * this list object and must see the old contents; the new contents are then copied into that
     * same list.
     */
    public void replaceItems(List<ModuleItem> newItems) {
        DiffUtil.calculateDiff(new HomeDiffCallback2(newItems, items)).dispatchUpdatesTo(this);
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
    public long getItemId(int position) {
        // Header and footer rows without a module id get fixed negative ids
        if (position == 0 && items.get(position).moduleId == null) {
            return -1;
        } else if (position == items.size() - 1 && items.get(position).moduleId == null) {
            return -2;
        }

        // Any row other than the two cases above must have a non-null moduleId, because unboxing
        // null for the long return throws NullPointerException.
        return items.get(position).moduleId;
    }

    @Override
    public int getItemViewType(int position) {
        // Divider rows are type 0 and use the header layouts; every other row is type 1.
        if (items.get(position).isDivider) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ModuleItem item = items.get(position);
        // Divider rows have nothing to bind.
        if (item.isDivider) {

        } else {
            final ItemViewHolder vholder = (ItemViewHolder) holder;
            vholder.titleView.setText(item.title);
            if (context.themeManager.isDarkTheme()) {
                vholder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                vholder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            // Size and color are set on every bind because holders move between rows.
            vholder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                vholder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // With no status label the badge is hidden; otherwise it shows the label.
            if (item.statusLabel == null) {
                vholder.badge.hide(false);
            } else {
                vholder.badge.setBadgeText(item.statusLabel);
            }

            List<ImageRequest> thumbRequests = new ArrayList<ImageRequest>();
            List<ImageRequest> requests = new ArrayList<ImageRequest>();

            if (!item.isDivider) {
                if (item.tags != null && item.tags.size() > 0) {
                    // Each tag is treated as an image URI, and Fresco shows the first one that
                    // loads, so tag order sets priority.
                    for (String tag : item.tags) {
                        // A tag that throws while its request is being built is logged and
                        // skipped.
                        try {
                            Uri uri = Uri.parse(tag);
                            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                                    .setProgressiveRenderingEnabled(false).setResizeOptions(imageSize).build();
                            requests.add(imageRequest);
                            if (FileUtils.isImageCached(uri)) {
                                thumbRequests.add(imageRequest);
                            }
                        } catch (final Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }

                ImageRequest[] imageRequestArray = new ImageRequest[requests.size()];
                imageRequestArray = requests.toArray(imageRequestArray);
                // With no usable tag the thumbnail is hidden, so a recycled card does not keep an
                // earlier row's image; passing the old controller lets the view reuse it.
                if (imageRequestArray.length > 0) {
                    DraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(imageRequestArray, false).setAutoPlayAnimations(false).setOldController(vholder.thumbView.getController()).build();
                    vholder.thumbView.setController(controller);
                    vholder.thumbView.setVisibility(View.VISIBLE);
                } else {
                    vholder.thumbView.setVisibility(View.GONE);
                }
            } else {
                vholder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // Both divider layouts use the same empty holder class; only the inflated layout
            // differs.
            if (withTabbar) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer_notabbar, parent, false);
                return new HeaderViewHolder(view);
            }
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(defaultLayout, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            // Theme accent colors for the badge, set once per holder.
            holder.badge.setBadgeBackgroundColor(context.themeManager.getAccentColor());
            holder.badge.setBadgeTextColor(context.themeManager.getAccentTextColor());

            // Rounding is set once per holder from the settings and theme at creation time, so
            // later changes reach only new holders. Thumbnail style 1 rounds as a circle.
            // Any other value passes a 10 dp radius, converted to pixels, to setCornersRadius.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0);
            if (context.settings.getThumbnailStyle() == 1) {
                roundingParams.setRoundAsCircle(true);
            } else {
                roundingParams.setCornersRadius(DensityUtils.dpToPx(context, 10.0F));
            }
            // The overlay color fills the area outside the rounded shape, so it is matched to the
            // background behind the card in the current theme.
            if (context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
            }
            // Set on the holder's drawee hierarchy, so the rounding applies to every image this
            // holder later shows.
            holder.thumbView.getHierarchy().setRoundingParams(roundingParams);

            return holder;
        }
    }
}
