/*
 * Binds a list of feed items into a RecyclerView, where null entries in the list become a header
 * row at position 0 or ad rows at any other position. getItemViewType picks a numeric type from
 * the view style string and from whether the item has all three thumbnails. onCreateViewHolder
 * maps that type to a header, ad, plain or thumbnail layout, and onBindViewHolder fills the row
 * from the item, its feed, the application context's playback state and the ExoPlayer download
 * tracker, loading images through Fresco. The adapter works on its own copy of the items, which
 * addItems, removeItem, updateItem and replaceItems change while sending the matching RecyclerView
 * notifications. Image resize targets and pixel sizes are computed once in the constructor from
 * the screen metrics and the module layout.
 */
package app.feed.ui2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.computer.science.information.technology.programming.languages.technical.books.R;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.card.MaterialCardView;

import app.core.ads.AdHelper;
import app.core.model.Constants;
import app.core.util.DateFormatter;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Fallback image set on a thumbnail view when building or applying its Fresco request throws,
     * so the view does not keep showing an earlier row's picture after such a failure.
     */
    public static final Uri pixelUri = Uri.parse("assets://html/pixel.webp");
    /**
     * Layout inflated for rows that use the plain item layout, including rows whose item lacks one
     * of the three thumbnails.
     */
    public final int itemLayoutId;
    /**
     * Layout inflated for rows whose item has all three thumbnails; a value of -1 sends every item
     * to the plain layout in getItemViewType.
     */
    public final int thumbItemLayoutId;
    /**
     * Backing rows; a null entry is a header at position 0 and an ad row anywhere else, as
     * getItemViewType decides.
     */
    public List<FeedItem> items;
    public Module module;
    /**
     * Lookup tables shared with the caller, keyed by feed id and module id; the bind reads them
     * for the feed title, flags and feed image URLs.
     */
    public final Hashtable<Long, Feed> feedsById;
    public final Hashtable<Long, Module> modulesById;
    public boolean compactMode;
    public boolean showImages;
    public boolean showHeader;
    public ApplicationContext context;
    public String viewStyle;
    /**
     * Adapter position whose ad row is filled by the primary banner or rectangle loader; ad rows
     * at every other position use the ordinary loaders.
     */
    public final int imagePosition;
    public final int thumbWidthPx;
    public final int paddingPx;
    /**
     * Extra pixels added to the header row's height on top of the action bar height computed in
     * onCreateViewHolder.
     */
    public int topOffset;
    public int dividerPx;
    public final boolean hasToolbar;
    /**
     * Fresco resize targets: thumbSize for the main and side thumbnails, thumbSizeSmall for the
     * feed icon beside the subtitle.
     */
    public ResizeOptions thumbSize, thumbSizeSmall;

    /**
     * The constructor copies the items, stores the configuration and derives all pixel sizes once,
     * so they reflect the screen and module layout at the moment the adapter is built.
     */
    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items,
                           Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById, int itemLayoutId,
                           int thumbItemLayoutId, int topOffset, boolean compactMode, boolean showImages, String viewStyle,
                           boolean hasToolbar, int imagePosition) {
        this.topOffset = topOffset;
        this.hasToolbar = hasToolbar;
        this.module = module;
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        // The items go into a fresh ArrayList, so later changes to the caller's list do not reach
        // the adapter; the copy is what the mutation methods edit.
        this.items = new ArrayList<>();
        this.items.addAll(items);
        this.itemLayoutId = itemLayoutId;
        this.thumbItemLayoutId = thumbItemLayoutId;
        this.compactMode = compactMode;
        this.showImages = showImages;
        this.context = context;
        this.viewStyle = viewStyle;
        this.imagePosition = imagePosition;
        // One density-independent pixel, converted with DensityUtils for the current display.
        dividerPx = DensityUtils.dpToPx(context, 1);
        // The settings are refreshed here because the bind reads the list style from them for
        // every row.
        this.context.settings.refresh();
        // applyDimension with COMPLEX_UNIT_DIP multiplies by the display density and the cast
        // drops the fraction: 130 dp on a phone with density 2.75 gives 357.5, stored as 357.
        thumbWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.context.getResources().getBoolean(R.bool.is_tablet) ? 140 : 130, this.context.getResources().getDisplayMetrics());
        paddingPx = DensityUtils.dpToPx(context, 12);
        // The default display's metrics are read here only to size the magazine thumbnail; on
        // rotation the adapter keeps the value it computed at construction.
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int widthPx = outMetrics.widthPixels;
        int heightPx = outMetrics.heightPixels;
        // For CARD_MAGAZINE the thumbnail is a square as wide as the shorter screen side in
        // pixels, whatever the orientation. A 1080x2340 display gives 1080 in both portrait and
        // landscape.
        if (module != null && module.getLayout() != null && module.getLayout().equals("CARD_MAGAZINE")) {
            if (heightPx < widthPx) {
                widthPx = heightPx;
            }
            var size = widthPx;
            thumbSize = new ResizeOptions(size, size);
        } else {
            // Every other layout, and a null module or layout, uses a 140 dp square resize target.
            var size = DensityUtils.dpToPx(this.context, 140.0f);
            thumbSize = new ResizeOptions(size, size);
        }
        // The 24 dp target is applied only to the small feed icon next to the subtitle.
        var size = DensityUtils.dpToPx(this.context, 24.0f);
        thumbSizeSmall = new ResizeOptions(size, size);
    }

    /**
     * Appends at the end and notifies just the new range: with 10 rows and 5 added, the call is
     * notifyItemRangeInserted(10, 5). A null or empty list changes nothing and sends no
     * notification.
     */
    public void addItems(List<FeedItem> items) {
        if (this.items != null && items != null && items.size() > 0) {
            var curCount = this.items.size();
            this.items.addAll(items);
            notifyItemRangeInserted(curCount, items.size());
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so a caller editing it must send the
     * RecyclerView notifications itself.
     */
    public List<FeedItem> getItems() {
        return items;
    }

    /**
     * Out-of-range indexes return null just like a null entry, so getItemViewType treats both as a
     * header or ad position.
     */
    public FeedItem getItem(int index) {
        if (items == null || index < 0 || index >= items.size()) return null;
        return items.get(index);
    }

    /**
     * Finds the item by equals, removes the first match and notifies the removal; an item that is
     * not in the list is ignored.
     */
    public void removeItem(FeedItem item) {
        if (items != null && item != null) {
            var index = items.indexOf(item);
            if (index >= 0) {
                items.remove(index);
                notifyItemRemoved(index);
                // Rows after the removed one shift down, and an ad row's loader depends on whether
                // its position equals imagePosition, so the rows from the removed index onward are
                // rebound.
                notifyItemRangeChanged(index, items.size());
            }
        }
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    /** Pauses (false) or resumes the image pipeline's loading, as the list is hidden and shown again. */
    public void setImageLoadingEnabled(boolean enabled) {
        if (enabled) Fresco.getImagePipeline().resume();
        else Fresco.getImagePipeline().pause();
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    /**
     * Each view style gets its own pair of type numbers, one for the plain layout and one for the
     * thumbnail layout, so RecyclerView keeps separate recycled pools per style;
     * onCreateViewHolder and onBindViewHolder only care which group a number belongs to.
     */
    @Override
    public int getItemViewType(final int position) {
        var item = getItem(position);
        if (item != null) {
            // The thumbnail layout needs all three thumbnail fields set: a LIST item with
            // thumbnail, thumbnail1 and thumbnail2 gets type 5, and the same item without
            // thumbnail2 gets 17.
            if (thumbItemLayoutId == -1 || item.getThumbnail() == null || item.getThumbnail1() == null || item.getThumbnail2() == null) {
                if (viewStyle.equals("LIST")) return 17;
                else if (viewStyle.equals("LIST_RICH")) return 31;
                else if (viewStyle.equals("CARD_LIST")) return 18;
                else if (viewStyle.equals("CARD_FLAT")) return 19;
                else if (viewStyle.equals("CARD_MAGAZINE")) return 20;
                else if (viewStyle.equals("CARD_MAGAZINE_FLAT")) return 21;
                else if (viewStyle.equals("CARD_MAGAZINE_X2")) return 22;
                else if (viewStyle.equals("CARD_MAGAZINE_FLAT_X2")) return 23;
                else if (viewStyle.equals("CARD_MAGAZINE_X3")) return 24;
                else if (viewStyle.equals("CARD_MAGAZINE_FLAT_X3")) return 25;
                else if (viewStyle.equals("TILE")) return 26;
                else if (viewStyle.equals("GRID")) return 27;
                else if (viewStyle.equals("GRID_COMPACT")) return 28;
                // A style string not in the list falls back to 1 here, or to 2 in the thumbnail
                // branch.
                return 1;
            }
            else {
                if (viewStyle.equals("LIST")) return 5;
                else if (viewStyle.equals("LIST_RICH")) return 30;
                else if (viewStyle.equals("CARD_LIST")) return 6;
                else if (viewStyle.equals("CARD_FLAT")) return 7;
                else if (viewStyle.equals("CARD_MAGAZINE")) return 8;
                else if (viewStyle.equals("CARD_MAGAZINE_FLAT")) return 9;
                else if (viewStyle.equals("CARD_MAGAZINE_X2")) return 10;
                else if (viewStyle.equals("CARD_MAGAZINE_FLAT_X2")) return 11;
                else if (viewStyle.equals("CARD_MAGAZINE_X3")) return 12;
                else if (viewStyle.equals("CARD_MAGAZINE_FLAT_X3")) return 13;
                else if (viewStyle.equals("TILE")) return 14;
                else if (viewStyle.equals("GRID")) return 15;
                else if (viewStyle.equals("GRID_COMPACT")) return 16;
                return 2;
            }
        }
        else if (position == 0) {
            // Header row; its height depends on the action bar style
            if (context.actionBarStyle == 2) return -2;
            // Type -1 is the taller header for every action bar style other than 2.
            return -1;
        }
        // A null entry at any position other than 0 is an ad row.
        return 0;
    }

    /**
     * Sends a change with the item as payload; the row is rebound from the entry already in the
     * list, and the argument is only used to find its position by equals.
     */
    public void updateItem(FeedItem item) {
        if (items != null && item != null) {
            var index = items.indexOf(item);
            if (index >= 0) {
                notifyItemChanged(index, item);
            }
        }
    }

    /**
     * Replaces all rows through DiffUtil, so RecyclerView receives the individual insert, remove,
     * move and change notifications instead of a full reset.
     */
    public void replaceItems(List<FeedItem> newItems) {
        var feedDiffTask = new FeedDiffTask(context, newItems, items);
        // The diff runs while items still holds the old rows; the copy of newItems into items
        // happens only after the updates are dispatched.
        DiffUtil.calculateDiff(feedDiffTask).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    /**
     * Creates the holder for a type from getItemViewType: header types -1 and -2 get a sized
     * action bar spacer, type 0 an ad view, and every other known type one of the two item
     * layouts.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        var additionalHeight = 0;
        // With a toolbar the header grows by 46 dp, so type -1 becomes 56 + 46 = 102 dp and type
        // -2 becomes 48 + 46 = 94 dp before conversion to pixels.
        if (hasToolbar) additionalHeight = 46;
        switch (viewType) {
            case -1: {
                // Header
                var height = DensityUtils.dpToPx(context, 56 + additionalHeight);
                var itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.actionbar_adapter_item, parent, false);
                // The header's layout height is topOffset plus the action bar height in pixels, so
                // the first real row starts below both.
                itemView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topOffset + height));
                // The minimum height leaves out topOffset, so the header never shrinks below the
                // action bar height alone.
                itemView.setMinimumHeight(height);
                return new ActionBarViewHolder(itemView);
            }
            case -2: {
                // Header with the shorter action bar
                var height = DensityUtils.dpToPx(context, 48 + additionalHeight);
                var itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.actionbar_adapter_item, parent, false);
                itemView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topOffset + height));
                itemView.setMinimumHeight(height);
                return new ActionBarViewHolder(itemView);
            }
            case 0: {
                // Ad layout
                var itemView = AdHelper.createAdView(context);
                return new AdViewHolder(itemView);
            }
            // All types from the plain group share itemLayoutId; the style distinction lives
            // inside that layout, not in this code.
            case 1:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 31: {
                // Default list item or list item without thumb
                var itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
                var holder = new ItemViewHolder(itemView);
                // Set colors of progress bar
                if (holder.progressBar != null)
                    holder.progressBar.getProgressDrawable().setColorFilter(context.themeManager.getProgressColor(), PorterDuff.Mode.SRC_IN);
                return holder;
            }
            // All types from the thumbnail group share thumbItemLayoutId.
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 30: {
                // list item with thumbnails
                var itemView = LayoutInflater.from(parent.getContext()).inflate(thumbItemLayoutId, parent, false);
                var holder = new ItemViewHolder(itemView);
                // Set colors of progress bar
                if (holder.progressBar != null)
                    holder.progressBar.getProgressDrawable().setColorFilter(context.themeManager.getProgressColor(), PorterDuff.Mode.SRC_IN);
                return holder;
            }
        }
        // A type outside the cases above yields no holder.
        return null;
    }

    /**
     * Binds by the holder's view type: ads are loaded into their container, item rows are filled
     * from the item at this position, and headers need nothing because their size was fixed at
     * creation.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder_, final int position) {
        var viewType = holder_.getItemViewType();
        switch (viewType) {
            case 0: {
                var holder = (AdViewHolder) holder_;
                // Magazine-card styles, whose names all start with CARD_MAGAZINE, get a rectangle
                // ad; every other style, and a null style, gets a large banner.
                AdHelper.BannerSize size = AdHelper.BannerSize.LARGE_BANNER;
                if (viewStyle != null) {
                    if (viewStyle.startsWith("CARD_MAGAZINE")) {
                        size = AdHelper.BannerSize.RECTANGLE;
                    }
                }
                // Only the row at imagePosition uses a primary loader; the style check here picks
                // the rectangle or banner loader so it matches the size chosen above.
                if (position == imagePosition) {
                    if (viewStyle != null && viewStyle.startsWith("CARD_MAGAZINE")) {
                        context.primaryRectangleAdLoader.load(holder.adViewLayout, size);
                    } else {
                        context.primaryBannerAdLoader.load(holder.adViewLayout, size);
                    }
                } else {
                    if (viewStyle != null && viewStyle.startsWith("CARD_MAGAZINE")) {
                        context.rectangleAdLoader.load(holder.adViewLayout, size);
                    } else {
                        context.bannerAdLoader.load(holder.adViewLayout, size);
                    }
                }
                break;
            }
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31: {
                // Default list item
                try {
                    // The whole item bind runs inside this try, so any exception is logged and the
                    // views not yet set keep what they showed from their previous bind.
                    final var holder = (ItemViewHolder) holder_;
                    ArrayList<String> thumbnailUrls;
                    FeedItem item = items.get(position);
                    DownloadTracker exoDownloadTracker;
                    Download download;

                    // Feeds are looked up by id in the shared table. A missing feed gives null,
                    // which the thumbnail, subtitle and date checks allow for.
                    var feed = feedsById.get(item.getFeed().getFeedId());

                    // check if feed item is current playing or is paused
                    try {
                        if (holder.playingIcon != null) {
                            // Check state of feed items (playing or not)
                            if (item.getFeedItemId() != null && item.getFeedItemId().equals(context.playingFeedItemId)) {
                                // The play state is written back onto the item object itself, so
                                // other code reading isPlaying or playState on this item sees the
                                // value from the latest bind.
                                item.isPlaying = true;
                                item.playState = context.playbackState;
                            } else {
                                item.isPlaying = false;
                            }
                            if (item.isPlaying) {
                                // Only playback state 1 runs the animated playing icon; any other
                                // state of the playing item shows the pause icon instead.
                                if (context.playbackState == 1) {
                                    if (!holder.playingAnimation.isRunning()) {
                                        holder.playingAnimation.start();
                                    }

                                    holder.playingIcon.setVisibility(View.VISIBLE);

                                    // Set animation color
                                    holder.playingIcon.setBackgroundTintList(ColorStateList.valueOf(context.themeManager.getPrimaryColor()));

                                    holder.pauseIcon.setVisibility(View.GONE);
                                } else {
                                    holder.playingIcon.setVisibility(View.GONE);
                                    holder.pauseIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A recycled holder may still be animating from another row, so
                                // the animation is stopped whenever this item is not the one
                                // playing.
                                if (holder.playingAnimation.isRunning()) {
                                    holder.playingAnimation.stop();
                                }
                                holder.playingIcon.setVisibility(View.GONE);
                                holder.pauseIcon.setVisibility(View.GONE);
                            }

                        }

                        // Because an enclosure link is already required to be null, the last group
                        // of the condition is always true, so the thumbnail is hidden only when
                        // the feed is known, the item has no enclosure and no thumbnail hash, the
                        // list is not compact and the feed does not use the module default image.
                        if (feed != null && item.getEnclosureLink() == null && (item.getThumbnailMD5() == null) && ((feed.getFavIcon() == null || !feed.getFavIcon().startsWith("http")) || item.getEnclosureLink() == null)) {
                            if (!compactMode && !feed.getIsModuleImageDefault()) {
                                holder.thumbImage.setVisibility(View.GONE);
                            } else {
                                holder.thumbImage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            holder.thumbImage.setVisibility(View.VISIBLE);
                        }


                    } catch (Exception ex) {
                        // If the state check throws, the thumbnail is hidden and the image loading
                        // below is skipped, since it runs only for a visible thumbnail.
                        holder.thumbImage.setVisibility(View.GONE);
                        ErrorLogger.log(ex);
                    }

                    // Reset per bind; it is filled only when the thumbnail loads feed images and
                    // is then reused for the subtitle icon.
                    thumbnailUrls = null;

                    try {
                        // Image requests are built only for a visible thumbnail, so rows that hid
                        // it above start no downloads.
                        if (holder.thumbImage != null && holder.thumbImage.getVisibility() == View.VISIBLE) {
                            List<ImageRequest> requests = new ArrayList<>();
                            // Add thumbnail
                            if (item.getThumbnail() != null && item.getThumbnail().startsWith("http")) {
                                // The item's own thumbnail goes first in the request list, so it
                                // is preferred over the feed images added after it; only http and
                                // https URLs are used.
                                ImageRequest requestUrl = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail())).setProgressiveRenderingEnabled(false).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(thumbSize).build();
                                requests.add(requestUrl);
                            }

                            // Add feed images (none when the item's feed is not in the table)
                            if (feed != null && holder.thumbImage != null && holder.thumbImage.getVisibility() == View.VISIBLE) {
                                // Feed image URLs come from the application context for the feed
                                // and its module at the small size; the list is kept for the
                                // subtitle icon later.
                                thumbnailUrls = context.getFeedImageUrls(modulesById.get(feed.getModuleId()), feed, Constants.ImageSize.Small);
                                if (thumbnailUrls != null) {
                                    for (String url : thumbnailUrls) {
                                        try {
                                            ImageRequest requestUrl = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setProgressiveRenderingEnabled(false).setResizeOptions(thumbSize).build();
                                            requests.add(requestUrl);
                                        } catch (Exception ex) {
                                            ErrorLogger.log(ex);
                                        }
                                    }
                                }
                            }

                            if (holder.thumbImage != null && requests.size() > 0) {
                                ImageRequest[] array = new ImageRequest[requests.size()];
                                array = requests.toArray(array);
                                // Fresco shows the first request in the array that yields an
                                // image, so the item thumbnail wins and the feed images act as
                                // fallbacks; passing the old controller lets the view reuse it.
                                DraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(array, false).setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif).setOldController(holder.thumbImage.getController()).build();
                                holder.thumbImage.setController(controller);
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure while building the requests puts the fallback pixel image in
                        // place.
                        holder.thumbImage.setImageURI(pixelUri);
                        ErrorLogger.log(ex);
                    }

                    // Image 1 & Image2
                    if (item.getThumbnail1() != null && item.getThumbnail1().startsWith("http") &&
                            item.getThumbnail2() != null && item.getThumbnail2().startsWith("http")) {
                        // Image 1
                        if (holder.thumbImage1 != null) {
                            try {
                                // The view is made visible each time, since a previous bind
                                // without both side thumbnails may have hidden it.
                                holder.thumbImage1.setVisibility(View.VISIBLE);
                                ImageRequest requestUrl = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail1())).setProgressiveRenderingEnabled(false).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(thumbSize).build();
                                ImageRequest[] requests = {requestUrl};
                                DraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requests).setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif).setOldController(holder.thumbImage1.getController()).build();
                                holder.thumbImage1.setController(controller);
                            } catch (Exception ex) {
                                holder.thumbImage1.setImageURI(pixelUri);
                                ErrorLogger.log(ex);
                            }
                        }


                        // Image 2
                        if (holder.thumbImage2 != null) {
                            try {
                                holder.thumbImage2.setVisibility(View.VISIBLE);
                                ImageRequest requestUrl = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail2())).setProgressiveRenderingEnabled(false).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(thumbSize).build();
                                ImageRequest[] requests = {requestUrl};
                                DraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requests).setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif).setOldController(holder.thumbImage2.getController()).build();
                                holder.thumbImage2.setController(controller);
                            } catch (Exception ex) {
                                holder.thumbImage2.setImageURI(pixelUri);
                                ErrorLogger.log(ex);
                            }
                        }

                    } else {
                        // Both side views are hidden only when the layout has both of them.
                        if (holder.thumbImage1 != null && holder.thumbImage2 != null) {
                            holder.thumbImage1.setVisibility(View.GONE);
                            holder.thumbImage2.setVisibility(View.GONE);
                        }
                    }

                    // The full row is bound only outside compact mode; compact mode sets just the
                    // title text and its colour in the else branch.
                    if (!compactMode) {
                        if (holder.titleText != null) holder.titleText.setText(item.getTitle());
                        if (holder.subtitleText != null) {
                            // The publisher line shows only when the feed is known, its title is
                            // not blank after trimming, and the feed allows showing the publisher;
                            // the layout around it is toggled if present, otherwise the text view
                            // alone.
                            if (feed != null && feed.getTitle() != null && feed.getTitle().trim().length() != 0 && feed.getIsShowPublisher()) {
                                if (holder.subtitleLayout != null)
                                    holder.subtitleLayout.setVisibility(View.VISIBLE);
                                else holder.subtitleText.setVisibility(View.VISIBLE);
                                holder.subtitleText.setText(feed.getTitle());
                                if (holder.subtitleIcon != null) {
                                    // Reuses the feed image URLs found for the thumbnail when
                                    // there were any, and otherwise looks them up now.
                                    if (thumbnailUrls == null)
                                        thumbnailUrls = context.getFeedImageUrls(modulesById.get(feed.getModuleId()), feed, Constants.ImageSize.Small);
                                    if (thumbnailUrls != null) {
                                        List<ImageRequest> requests = new ArrayList<>();
                                        for (String url : thumbnailUrls) {
                                            try {
                                                // Same URLs as the thumbnail fallbacks but decoded
                                                // to the 24 dp target, with each URL that fails to
                                                // build skipped and logged.
                                                ImageRequest requestUrl = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setProgressiveRenderingEnabled(false).setResizeOptions(thumbSizeSmall).build();
                                                requests.add(requestUrl);
                                            } catch (Exception ex) {
                                                ErrorLogger.log(ex);
                                            }
                                        }

                                        if (requests.size() > 0) {
                                            ImageRequest[] array = new ImageRequest[requests.size()];
                                            array = requests.toArray(array);
                                            DraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(array, false).setAutoPlayAnimations(false).setOldController(holder.subtitleIcon.getController()).build();
                                            holder.subtitleIcon.setController(controller);
                                            holder.subtitleIcon.setVisibility(View.VISIBLE);
                                        } else {
                                            // When every URL failed the icon becomes INVISIBLE,
                                            // keeping its space, whereas a missing URL list
                                            // removes it with GONE.
                                            holder.subtitleIcon.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        holder.subtitleIcon.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                if (holder.subtitleLayout != null)
                                    holder.subtitleLayout.setVisibility(View.GONE);
                                else holder.subtitleText.setVisibility(View.GONE);
                            }
                        } else {
                            if (holder.subtitleLayout != null)
                                holder.subtitleLayout.setVisibility(View.GONE);
                        }
                        // The snippet text is set here, but its visibility is decided further down
                        // from the list style.
                        if (holder.snippetText != null) holder.snippetText.setText(item.getSnippet());

                        if (holder.starIcon != null) {
                            if (item.getIsStar()) {
                                holder.starIcon.setVisibility(View.VISIBLE);
                                // Set color of star icon
                                holder.starIcon.setColorFilter(context.themeManager.getPrimaryColor());
                            } else {
                                holder.starIcon.setVisibility(View.GONE);
                            }
                        }

                        if (holder.podcastIcon != null) {
                            if (item.getEnclosureLink() != null) {
                                holder.podcastIcon.setVisibility(View.VISIBLE);
                                // The enclosure type is compared case-insensitively: any type
                                // containing video shows the movie icon, every other type the
                                // audio icon.
                                if (item.getEnclosureType().toLowerCase().contains("video")) {
                                    holder.podcastIcon.setImageResource(R.drawable.status_movie);
                                } else {
                                    holder.podcastIcon.setImageResource(R.drawable.status_audio);
                                }
                            } else {
                                holder.podcastIcon.setVisibility(View.GONE);
                            }
                        }

                        if (holder.progressBar != null) {
                            if (item.getEnclosureLink() != null) {
                                // Without a positive duration the maximum is 1, so a duration of
                                // 3600 with position 900 shows a quarter, while a missing duration
                                // makes any position of 1 or more fill the bar.
                                if (item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0) {
                                    holder.progressBar.setMax(item.getEnclosureDuration());
                                } else {
                                    holder.progressBar.setMax(1);
                                }
                                if (item.getEnclosureCurrentPosition() != null) {
                                    // The bar is shown only when a current position is stored; an
                                    // enclosure never played leaves it hidden.
                                    holder.progressBar.setProgress(item.getEnclosureCurrentPosition().intValue());
                                    holder.progressBar.setVisibility(View.VISIBLE);
                                } else {
                                    holder.progressBar.setVisibility(View.GONE);
                                }
                            } else {
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }


                        // A missing date makes the date INVISIBLE rather than GONE, so the row
                        // keeps its layout space.
                        if (item.getPubDate() == null) {
                            if (holder.pubDateText != null) holder.pubDateText.setVisibility(View.INVISIBLE);
                        }
                        else {
                            // Formats the time relative to now with minute resolution and
                            // abbreviated units, so a date in the last minute and one an hour ago
                            // give different short strings.
                            CharSequence dateString = DateUtils.getRelativeTimeSpanString(
                                    item.getPubDate().getTime(),
                                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_RELATIVE);

                            if (holder.pubDateText != null) {
                                holder.pubDateText.setText(dateString);
                                // An item whose feed is not in the table still shows its date;
                                // only a known feed with dates turned off hides it.
                                if (feed == null || feed.getIsShowPubDate()) {
                                    holder.pubDateText.setVisibility(View.VISIBLE);
                                } else {
                                    holder.pubDateText.setVisibility(View.GONE);
                                }
                            }
                        }

                        // Comment count and icon are always hidden when the layout has both views.
                        if (holder.commentsText != null && holder.commentsIcon != null) {
                            holder.commentsText.setVisibility(View.GONE);
                            holder.commentsIcon.setVisibility(View.GONE);
                        }


                        if (holder.downloadWrap != null) {
                            // A download state of -2 means not yet looked up: the tracker is asked
                            // once by media URL and the result is cached on the item, so later
                            // binds skip the lookup.
                            if (item.DownloadState == -2) {
                                exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
                                download = null;
                                if (item.getMediaUrl() != null && exoDownloadTracker != null)
                                    download = exoDownloadTracker.getDownload(item.getMediaUrl());
                                if (download != null) {
                                    item.DownloadState = download.state;
                                    item.PercentDownloaded = download.getPercentDownloaded();
                                } else {
                                    // No download in the tracker, or no media URL or tracker,
                                    // stores -1, which hides the download controls below.
                                    item.DownloadState = -1;
                                }
                            }
                            // States of 0 and above are ExoPlayer download states; completed,
                            // downloading and queued each get their own icon, and every other
                            // state gets the plain download icon.
                            if (item.DownloadState >= 0) {
                                if (item.DownloadState == Download.STATE_COMPLETED) {
                                    holder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
                                    holder.downloadIcon.setColorFilter(context.themeManager.getSecondaryColor());
                                    holder.downloadProgress.setVisibility(View.GONE);
                                } else if (item.DownloadState == Download.STATE_DOWNLOADING) {
                                    // The percentage is truncated to an int, so 42.7 shows as 42.
                                    var downloaderProgress = (int) item.PercentDownloaded;
                                    // A recycled holder may show a higher value from another row,
                                    // so a drop is applied without animation while a rise
                                    // animates; an equal value is left untouched.
                                    if (holder.downloadProgress.getProgress() > downloaderProgress) {
                                        holder.downloadProgress.setAnimationEnabled(false);
                                        holder.downloadProgress.setCurrentProgress(downloaderProgress);
                                    } else if (holder.downloadProgress.getProgress() < downloaderProgress) {
                                        holder.downloadProgress.setAnimationEnabled(true);
                                        holder.downloadProgress.setCurrentProgress(downloaderProgress);
                                    }

                                    // A progress of zero or less hides the ring and shows the
                                    // plain icon in the primary colour.
                                    if (downloaderProgress <= 0) {
                                        if (holder.downloadProgress.getVisibility() != View.GONE) {
                                            holder.downloadProgress.setVisibility(View.GONE);
                                        }
                                        holder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
                                        holder.downloadIcon.setColorFilter(context.themeManager.getPrimaryColor());
                                    } else {
                                        if (holder.downloadProgress.getVisibility() != View.VISIBLE) {
                                            holder.downloadProgress.setVisibility(View.VISIBLE);
                                            holder.downloadProgress.setProgressColor(context.themeManager.getPrimaryColor());
                                        }
                                        holder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline_down);
                                        holder.downloadIcon.setColorFilter(context.themeManager.getPrimaryColor());
                                    }
                                } else if (item.DownloadState == Download.STATE_QUEUED) {
                                    holder.downloadIcon.setImageResource(R.drawable.clock_check_outline);
                                    holder.downloadIcon.setColorFilter(context.themeManager.getPrimaryColor());
                                    holder.downloadProgress.setVisibility(View.GONE);
                                } else {
                                    holder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
                                    holder.downloadIcon.setColorFilter(context.themeManager.getPrimaryColor());
                                    holder.downloadProgress.setVisibility(View.GONE);
                                }

                                holder.downloadIcon.setVisibility(View.VISIBLE);
                                holder.downloadWrap.setVisibility(View.VISIBLE);
                            } else {
                                // Any negative state removes the whole download area, including
                                // its icon and progress ring.
                                holder.downloadWrap.setVisibility(View.GONE);
                                holder.downloadIcon.setVisibility(View.GONE);
                                holder.downloadProgress.setVisibility(View.GONE);
                            }
                        }
                        if (holder.podcastLayout != null && holder.podcastText != null) {
                            // The duration label appears only for an enclosure with a positive
                            // duration; its text comes from DateFormatter.
                            if (item.getEnclosureLink() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0) {
                                holder.podcastLayout.setVisibility(View.VISIBLE);
                                holder.podcastText.setText(DateFormatter.formatDuration(item.getEnclosureDuration().intValue()));
                            } else {
                                holder.podcastLayout.setVisibility(View.GONE);
                            }
                        }

                        // Tablets scale every text size below by 1.2, so the 17 dp title becomes
                        // 20.4 dp.
                        float multiplier = 1F;

                        if (context.getResources().getBoolean(R.bool.is_tablet)) {
                            multiplier = 1.2F;
                        }

                        if (holder.snippetText != null) {
                            // Classic simple hides the snippet and classic rich shows it; both
                            // remaining branches hide it, so any other list style ends with the
                            // snippet hidden.
                            if (context.settings.getListStyle() == Constants.ListStyle.ClassicSimple) {

                                holder.snippetText.setVisibility(View.GONE);
                            } else if (context.settings.getListStyle() == Constants.ListStyle.ClassicRich) {

                                holder.snippetText.setVisibility(View.VISIBLE);
                            } else if (itemLayoutId == R.layout.feeditem_list_item_classic_mg_card_light &&
                                    (item.getThumbnailMD5() != null || holder.thumbImage.getVisibility() == View.VISIBLE)) {

                                holder.snippetText.setVisibility(View.GONE);
                            } else {
                                holder.snippetText.setVisibility(View.GONE);
                            }
                        }
                        if (holder.articleIcon != null) {
                            // Only a pending article download shows the red article icon; a
                            // completed download and every other status hide it.
                            if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadCompleted) {
                                holder.articleIcon.setVisibility(View.GONE);
                            } else if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadPending) {
                                holder.articleIcon.setImageResource(R.drawable.article_red);
                                holder.articleIcon.setVisibility(View.VISIBLE);
                            } else {
                                holder.articleIcon.setVisibility(View.GONE);
                            }
                        }

                        if (holder.titleText != null) {
                            // Text sizes are set only when the layout has a title view, each
                            // scaled by the tablet multiplier.
                            holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 * multiplier);
                            if (holder.subtitleText != null) {
                                holder.subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11 * multiplier);
                            }
                            if (holder.snippetText != null) {
                                holder.snippetText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * multiplier);
                            }
                            if (holder.pubDateText != null) {
                                holder.pubDateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * multiplier);
                            }
                            if (holder.podcastText != null) {
                                holder.podcastText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * multiplier);
                            }
                        }
                        // Hands the read flag, style and views to the theme manager; the three
                        // nulls fill parameters for views this adapter does not pass.
                        context.themeManager.applyItemStyle(item.getIsRead(), holder.titleText, holder.pubDateText, holder.snippetText, holder.podcastText, holder.subtitleText, null, null, null, holder.cardView, holder.itemFrame, viewStyle);
                    } else {

                        // Compact rows set only the title and colour it by read state: unread
                        // items use the title colour and read items the footer colour.
                        if (holder.titleText != null) {
                            holder.titleText.setText(item.getTitle());
                            holder.titleText.setVisibility(View.VISIBLE);
                            if (!item.getIsRead()) {
                                holder.titleText.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                            } else {
                                holder.titleText.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                            }
                        }
                    }

                    // Runs in both modes, so compact rows also show or hide the star.
                    if (holder.starIcon != null) {
                        if (item.getIsStar()) {
                            holder.starIcon.setVisibility(View.VISIBLE);
                            // Set color of star icon
                            holder.starIcon.setColorFilter(context.themeManager.getPrimaryColor());
                        } else {
                            holder.starIcon.setVisibility(View.GONE);
                        }
                    }

                    if (holder.mediaInfoLayout != null) {
                        // The media info overlay is shown only on rows with an enclosure whose
                        // thumbnail is visible; the duration text inside it needs a positive
                        // duration.
                        if (item.getEnclosureLink() != null && holder.thumbImage.getVisibility() == View.VISIBLE) {
                            holder.mediaInfoLayout.setVisibility(View.VISIBLE);
                            if (item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0) {
                                holder.mediaInfoText.setVisibility(View.VISIBLE);
                                holder.mediaInfoText.setText(DateFormatter.formatDuration(item.getEnclosureDuration().intValue()));
                            } else {
                                holder.mediaInfoText.setVisibility(View.GONE);
                            }
                        } else {
                            holder.mediaInfoLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    // Logged and swallowed, so one bad item does not stop the list from binding
                    // other rows.
                    ErrorLogger.log(ex);
                }
                break;
            }
            // Header rows need no binding because their height was fixed in onCreateViewHolder.
            case -1:
            case -2: {
                // actionbar, do nothing on bind
                break;
            }
        }
    }

    /**
     * Holds every view an item layout may contain; each layout has only some of them, and the bind
     * checks most fields for null before use.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout contentLayout;
        public TextView titleText;
        public TextView snippetText;
        public TextView podcastText;
        public TextView subtitleText;
        public TextView pubDateText;
        public TextView commentsText;
        public ImageView starIcon;
        public ImageView podcastIcon;
        public ImageView articleIcon;
        public ImageView commentsIcon;
        public ImageView playingIcon;
        public AnimationDrawable playingAnimation;
        public ImageView pauseIcon;
        public SimpleDraweeView thumbImage;
        public SimpleDraweeView thumbImage1;
        public SimpleDraweeView thumbImage2;
        public SimpleDraweeView subtitleIcon;
        public ProgressBar progressBar;
        public LinearLayout subtitleLayout;
        public LinearLayout podcastLayout;
        public RelativeLayout downloadWrap;
        public CircularProgressIndicator downloadProgress;
        public ImageView downloadIcon;

        public LinearLayout mediaInfoLayout;
        public TextView mediaInfoText;
        public FrameLayout selectableFrame;
        public MaterialCardView cardView;
        public RelativeLayout itemFrame;

        /**
         * Looks up all views once at creation; findViewById returns null for an id the inflated
         * layout lacks, which leaves that field null.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            downloadWrap = itemView.findViewById(R.id.exo_media_player_download_wrap);
            downloadProgress = itemView.findViewById(R.id.exo_media_player_download_progress);
            downloadIcon = itemView.findViewById(R.id.exo_media_player_download);
            mediaInfoLayout = itemView.findViewById(R.id.feeditem_item_media_info);
            mediaInfoText = itemView.findViewById(R.id.feeditem_item_media_info_text);

            titleText = itemView.findViewById(R.id.feeditem_item_title);
            snippetText = itemView.findViewById(R.id.feeditem_item_snippet);
            subtitleText = itemView.findViewById(R.id.feeditem_item_subtitle);
            pubDateText = itemView.findViewById(R.id.feeditem_item_pubdate);
            podcastText = itemView.findViewById(R.id.feeditem_item_podcasttxt);

            selectableFrame = itemView.findViewById(R.id.selectableItem);
            starIcon = itemView.findViewById(R.id.feeditem_item_star);
            podcastIcon = itemView.findViewById(R.id.feeditem_item_podcast);
            articleIcon = itemView.findViewById(R.id.feeditem_item_article);
            progressBar = itemView.findViewById(R.id.feeditem_item_progressbar);
            thumbImage = itemView.findViewById(R.id.feeditem_item_thumb);
            thumbImage1 = itemView.findViewById(R.id.feeditem_item_thumb1);
            thumbImage2 = itemView.findViewById(R.id.feeditem_item_thumb2);
            contentLayout = itemView.findViewById(R.id.feeditem_item_content);
            podcastLayout = itemView.findViewById(R.id.feeditem_item_podcast_layout);
            commentsText = itemView.findViewById(R.id.feeditem_item_comments);
            commentsIcon = itemView.findViewById(R.id.feeditem_item_comments_icon);
            subtitleIcon = itemView.findViewById(R.id.feeditem_item_subtitle_icon);
            subtitleLayout = itemView.findViewById(R.id.feeditem_item_subtitle_layout);
            cardView = itemView.findViewById(R.id.feeditem_item_cardview);
            itemFrame = itemView.findViewById(R.id.feeditem_item_frame);

            // Playing Animation
            playingIcon = itemView.findViewById(R.id.exo_media_player_playing);
            // The playing icon's background must be an AnimationDrawable, since the cast would
            // throw otherwise; without a playing icon the animation stays null.
            if (playingIcon != null) {
                playingAnimation = (AnimationDrawable) playingIcon.getBackground();
            }
            pauseIcon = itemView.findViewById(R.id.exo_media_player_pause);
        }
    }

    /**
     * Ad row holder; the ad loaders in onBindViewHolder fill adViewLayout.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout adViewLayout;
        public LinearLayout adRoot;

        public AdViewHolder(View itemView) {
            super(itemView);
            adViewLayout = itemView.findViewById(R.id.ad_view_layout);
            adRoot = itemView.findViewById(R.id.ad_root);
        }
    }

    /**
     * Header spacer holder with no views of its own; its height is set on the item view in
     * onCreateViewHolder.
     */
    public static class ActionBarViewHolder extends RecyclerView.ViewHolder {

        public ActionBarViewHolder(View itemView) {
            super(itemView);
        }
    }
}
