/*
 * Shows media folders as rows. Entries whose itemType is 0 get a header bar with a title, and
 * every other entry gets a row with a name, a count and a rounded image. onCreateViewHolder sets
 * the header color and the image rounding once per holder, while onBindViewHolder fills the text
 * and starts the image load on every bind. Each image tries the item's path as a local file, then
 * its thumbnail URL, then a URL the application context builds from the name, and it records the
 * file in the image cache after a load.
 */
package app.feed.ui2;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Size;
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
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.util.DensityUtils;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFolderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference to the caller's list. getItem returns null for a null list, and
     * getItemCount returns 0.
     */
    public List<MediaStoreItem> items = null;
    public final ApplicationContext context;
    public final int itemLayout;
    /**
     * Decode size for the two URL requests, 200dp converted to pixels. The local file request is
     * built without it.
     */
    public final ResizeOptions thumbSize;
    private final int LOCAL_HEADER = 0;
    /**
     * Same 200dp square as thumbSize, held as an android.util.Size.
     */
    public final Size size;

    public MediaFolderListAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;

        int s = DensityUtils.dpToPx(context, 200);
        thumbSize = new ResizeOptions(s, s);
        size = new Size(s, s);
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
		// itemType doubles as the view type. A value of 0 matches LOCAL_HEADER and is bound as a
		// header, and any other value is bound as a folder row.
		return items.get(position).itemType;
	}

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        int viewType = getItemViewType(position);
        if (viewType == LOCAL_HEADER) {
            FolderHeaderHolder headerHolder = (FolderHeaderHolder) holder;
            headerHolder.title.setText(items.get(position).name);
        } else {
            MediaStoreItem item = items.get(position);
            FolderItemHolder itemHolder = (FolderItemHolder) holder;
            // A non-null item shows and fills both text views, which restores visibility that an
            // earlier bind on a recycled holder may have set to GONE.
            if (item != null) {
                itemHolder.name.setText(item.name);
                itemHolder.name.setVisibility(View.VISIBLE);

                // String.valueOf passes the count as text, so TextView does not treat the int as a
                // string resource id.
                itemHolder.folderCount.setText(String.valueOf(item.count));
                itemHolder.folderCount.setVisibility(View.VISIBLE);
            } else {
                itemHolder.name.setVisibility(View.GONE);
                itemHolder.folderCount.setVisibility(View.GONE);
            }

            if (itemHolder.name != null) {
                // Colors are applied again on each bind, so recycled rows pick up the current
                // theme.
                if (context.themeManager.isDarkTheme()) {
                    itemHolder.name.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    itemHolder.folderCount.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    itemHolder.name.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    itemHolder.folderCount.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            // Requests are tried in this order and the first that succeeds is shown: the local
            // file without resize options, then the stored thumbnail URL when it is not empty,
            // then context.getThumbnailUrl(item.name).
            List<ImageRequest> urls = new ArrayList<>();
            final Uri fileUri = Uri.fromFile(new File(items.get(position).path));
            urls.add(ImageRequestBuilder.newBuilderWithSource(fileUri).build());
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
        if (viewType == LOCAL_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);
            FolderHeaderHolder holder = new FolderHeaderHolder(v);
            View tagView = v.findViewById(R.id.group_bar_tag);
            tagView.setBackgroundColor(context.themeManager.getPrimaryColor());
            return holder;
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            FolderItemHolder holder = new FolderItemHolder(v);

            // Corners are rounded to 10dp using an overlay color that matches the dark or light
            // background, so the corners are painted over in that color.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0f);
            roundingParams.setCornersRadius((float) DensityUtils.dpToPx(context, 10));
            if (context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
            }

            holder.image.getHierarchy().setRoundingParams(roundingParams);

            return holder;
        }
    }

    /**
     * Caches the folder row's name, count and image views, looked up once per inflated layout.
     */
    public static class FolderItemHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public SimpleDraweeView image;
        public TextView folderCount;

        public FolderItemHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.media_file_name);
            folderCount = (TextView) v.findViewById(R.id.media_folder_count);
            image = (SimpleDraweeView) v.findViewById(R.id.media_file_image);
        }
    }

    /**
     * Caches the header bar's title view, the only view bound for header rows.
     */
    public static class FolderHeaderHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public FolderHeaderHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.group_ba_title);
		}
	}


}
