/*
 * Shows local media files as a list divided by header rows. Each item's itemType picks its holder:
 * headers show only a name, and media rows show the name, a formatted duration and a thumbnail.
 * The thumbnail controller tries a fixed chain of sources, and when a load ends it asks FileUtils
 * to cache the local file URI if it is not already cached. The image size and layouts are fixed at
 * construction, while the item list is held by reference and may be null, which counts as empty.
 */
package app.feed.ui2;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.util.DateFormatter;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for local media. The view type is each item's own itemType field. 0 is a header row, and
 * every other value is a media row using the default layout.
 */
public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Provides the theme manager, resources and the name-based thumbnail URL builder.
     */
    public final ApplicationContext context;
    public List<MediaStoreItem> items;
    /**
     * Decode size of 200 by 200 pixels, not converted from dp, so thumbnails have the same pixel
     * size on every screen density.
     */
    public final ResizeOptions imageSize;
    /**
     * Layout for media rows; it must contain all three ids that ItemViewHolder looks up.
     */
    public final int defaultLayout;

    /**
     * Header holder; its title comes from the item's name.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.group_ba_title);
        }
    }

    /**
     * Holds the views of a media row, found once per holder.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public SimpleDraweeView thumbView;
        public TextView durationView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.media_file_name);
            thumbView = (SimpleDraweeView) itemView.findViewById(R.id.media_file_image);
            durationView = (TextView) itemView.findViewById(R.id.media_folder_duration);
        }
    }

    public MediaListAdapter(ApplicationContext context, List<MediaStoreItem> items, int defaultLayout) {
        this.context = context;
        this.items = items;
        this.defaultLayout = defaultLayout;

        int size = 200;
        imageSize = new ResizeOptions(size, size);
    }

    /**
     * Returns null while the list is null; otherwise position must be in range.
     */
    public MediaStoreItem getItem(int position) {
        if (items == null) return null;
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows until one is assigned.
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returned unchanged, so onCreateViewHolder sees 0 for headers and treats any other value
        // as a media row.
        return items.get(position).itemType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Uses getItemViewType so the cast matches the holder built for this type.
        if (getItemViewType(position) == 0) {
            HeaderViewHolder vholder = (HeaderViewHolder) holder;
            vholder.titleView.setText(items.get(position).name);
        } else {
            final ItemViewHolder vholder = (ItemViewHolder) holder;
            MediaStoreItem item = items.get(position);
            // A null item hides the name and duration instead of leaving text from a recycled row.
            if (item != null) {
                vholder.nameView.setText(item.name);
                vholder.nameView.setVisibility(View.VISIBLE);
                vholder.durationView.setText(DateFormatter.formatDuration(item.duration));
                vholder.durationView.setVisibility(View.VISIBLE);
            } else {
                vholder.nameView.setVisibility(View.GONE);
                vholder.durationView.setVisibility(View.GONE);
            }
            if (vholder.nameView != null) {
                // Both text colors follow the current theme and are set on every bind.
                if (context.themeManager.isDarkTheme()) {
                    vholder.nameView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    vholder.durationView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    vholder.nameView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    vholder.durationView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }
            // Requests are tried in order and the first that loads is shown. The order is the
            // local file, then thumbnailUrl when it is non-empty, then the thumbnail URL built from
            // the name. That gives two or three candidates.
            List<ImageRequest> requests = new ArrayList<ImageRequest>();
            // path must be non-null, because new File(null) throws NullPointerException.
            final Uri uri = Uri.fromFile(new File(items.get(position).path));
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(imageSize)
                    .build();
            requests.add(imageRequest);

            // TextUtils.isEmpty catches both null and empty strings, so a missing URL adds no
            // request.
            if (!TextUtils.isEmpty(item.thumbnailUrl)) {
                imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUrl))
                        .setResizeOptions(imageSize)
                        .build();
                requests.add(imageRequest);
            }
            // The URL built from the item's name is always the last fallback.
            imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getThumbnailUrl(item.name)))
                    .setResizeOptions(imageSize)
                    .build();
            requests.add(imageRequest);

            ImageRequest[] imageRequestArray = new ImageRequest[requests.size()];
            imageRequestArray = requests.toArray(imageRequestArray);

            // The listener runs on every load outcome; it ignores the successful flag and the
            // image origin, and it checks only the local file URI, whichever source actually
            // loaded.
            DraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(imageRequestArray, false).setAutoPlayAnimations(false).setOldController(vholder.thumbView.getController()).setImageOriginListener(new ImageOriginListener() {
                @Override
                public void onImageLoaded(String controllerId, int imageOrigin, boolean successful, String ultimateProducerName) {
                    if (!FileUtils.isImageCached(uri)) {
                        // The cache key is derived from the URI string, and the same string is
                        // passed as the source.
                        FileUtils.cacheImage(FileUtils.getCacheKey(uri.toString()), uri.toString());
                    }
                }
            }).build();
            // Setting the controller starts the load for this row.
            vholder.thumbView.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);
            HeaderViewHolder holder = new HeaderViewHolder(view);
            // The header bar tag takes the theme's primary color once, at inflation.
            view.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return holder;
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(defaultLayout, parent, false);
            return new ItemViewHolder(view);
        }
    }
}
