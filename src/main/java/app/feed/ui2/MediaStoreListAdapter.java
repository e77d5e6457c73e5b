/*
 * Lists local media as thumbnail tiles under section headers. An itemType of 0 gives a header bar
 * with a title, and any other value gives a tile with an image and, for videos, a duration label.
 * onCreateViewHolder colors the header bar once per holder, and onBindViewHolder sets visibility,
 * text and a Fresco controller on each bind. Each tile's image falls back from the local file to
 * the item's thumbnail URL to a URL the application context builds from the name, and the file is
 * added to the image cache after a load.
 */
package app.feed.ui2;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class MediaStoreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<MediaStoreItem> items = null;
    public final ApplicationContext context;
    public final int itemLayout;
    /**
     * A fixed 200 by 200 pixel decode size, not converted from dp, applied to all three image
     * requests.
     */
    public final ResizeOptions thumbSize;
    private final int LOCAL_HEADER = 0;

    public MediaStoreListAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;

        thumbSize = new ResizeOptions(200, 200);
    }

    public MediaStoreItem getItem(int position) {
        if (items == null) return null;
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // itemType doubles as the view type. A value of 0 matches LOCAL_HEADER, and any other
        // value is bound as a media tile.
        return items.get(position).itemType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        int viewType = getItemViewType(position);
        if (viewType == LOCAL_HEADER) {
            LocalHeaderHolder headerHolder = (LocalHeaderHolder) holder;
            headerHolder.title.setText(items.get(position).name);
        } else {
            LocalItemHolder itemHolder = (LocalItemHolder) holder;
            MediaStoreItem item = items.get(position);
            if (item != null) {
                itemHolder.name.setText(item.name);
                // The name text is set but always hidden, so only the info strip below can show
                // text on a tile.
                itemHolder.name.setVisibility(View.GONE);
                // Only the mediaType "Local.Video" shows a duration, formatted by
                // DateFormatter.formatDuration. Every other type hides the strip, so a recycled
                // video holder does not leave its duration on another tile.
                if (item.mediaType.equals("Local.Video")) {
                    itemHolder.infoText.setText(DateFormatter.formatDuration(item.duration));
                    itemHolder.infoText.setVisibility(View.VISIBLE);
                    itemHolder.infoLayout.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.infoText.setVisibility(View.GONE);
                    itemHolder.infoLayout.setVisibility(View.GONE);
                }
            } else {
                // A null entry hides the name and the whole info strip.
                itemHolder.name.setVisibility(View.GONE);
                itemHolder.infoText.setVisibility(View.GONE);
                itemHolder.infoLayout.setVisibility(View.GONE);
            }

            // Applied again on each bind, so recycled tiles use the current theme's title color.
            if (itemHolder.name != null) {
                if (context.themeManager.isDarkTheme()) {
                    itemHolder.name.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    itemHolder.name.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            // Requests are tried in this order and the first that succeeds is shown: the local
            // file, then the stored thumbnail URL when it is not empty, then
            // context.getThumbnailUrl(item.name). All three are decoded at thumbSize.
            List<ImageRequest> urls = new ArrayList<>();
            final Uri fileUri = Uri.fromFile(new File(items.get(position).path));
            urls.add(ImageRequestBuilder.newBuilderWithSource(fileUri).setResizeOptions(thumbSize).build());
            if (!TextUtils.isEmpty(item.thumbnailUrl))
                urls.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUrl)).setResizeOptions(thumbSize).build());
            urls.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getThumbnailUrl(item.name))).setResizeOptions(thumbSize).build());

            ImageRequest[] requests = urls.toArray(new ImageRequest[urls.size()]);

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(requests, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(itemHolder.image.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String controllerId, int imageOrigin, boolean successful, String ultimateProducerName) {
                            if (!FileUtils.isImageCached(fileUri)) {
                                FileUtils.cacheImage(FileUtils.getCacheKey(fileUri.toString()), fileUri.toString());
                            }
                        }
                    })
                    .build();


            itemHolder.image.setController(controller);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The header bar takes the theme's primary color once at creation. Item tiles get no
        // rounding or color setup here, unlike MediaFolderListAdapter.
        if (viewType == LOCAL_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);
            LocalHeaderHolder holder = new LocalHeaderHolder(v);
            View tagView = v.findViewById(R.id.group_bar_tag);
            tagView.setBackgroundColor(context.themeManager.getPrimaryColor());
            return holder;
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            return new LocalItemHolder(v);
        }
    }

    /**
     * Caches the tile's name, image and info views, looked up once per inflated layout.
     */
    public static class LocalItemHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public SimpleDraweeView image;
        public TextView infoText;
        public LinearLayout infoLayout;

        public LocalItemHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.media_file_name);
            image = (SimpleDraweeView) v.findViewById(R.id.media_file_image);
            infoText = (TextView) v.findViewById(R.id.media_info_text);
            infoLayout = (LinearLayout) v.findViewById(R.id.media_info);
        }
    }

    /**
     * Caches the header bar's title view, the only view bound for header rows.
     */
    public static class LocalHeaderHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public LocalHeaderHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.group_ba_title);
        }
    }


}
