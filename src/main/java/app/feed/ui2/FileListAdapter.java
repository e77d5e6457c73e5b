/*
 * Shows a list of local files in a RecyclerView, one row per File with its name, last-modified
 * date, a readable size and an icon picked from the file's MIME type. onCreateViewHolder builds
 * rows from the layout id given to the constructor, and onBindViewHolder fills them from the
 * shared files list and the current theme. Image and video files get a Fresco preview decoded from
 * the file itself, while audio and other files get fixed drawables. A tap on a row's menu button
 * goes, with the row position, to the one OnItemClickListener, and removeItem keeps the list and
 * the shown rows in step.
 */
package app.feed.ui2;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.util.DateFormatter;
import app.core.util.ErrorLogger;
import app.core.util.DensityUtils;
import app.feed.util.MimeTypes;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    /**
     * Backing list shared with the caller; removeItem changes it in place, so it must support
     * remove, and a null list shows as zero rows.
     */
    public List<File> files;
    public int layoutId;
    public OnItemClickListener listener;
    public ResizeOptions resizeOptions;
    
    public FileListAdapter(ApplicationContext context, List<File> files, int layoutId) {
        this.context = context;
        this.files = files;
        this.layoutId = layoutId;
        // A square bound of 150 dp, in pixels as returned by DensityUtils.dpToPx.
        final int targetThumbnailWidth = DensityUtils.dpToPx(context, 150.0F);
        this.resizeOptions = new ResizeOptions(targetThumbnailWidth, targetThumbnailWidth);
    }
    
    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }
    
    /**
     * Returns null only when there is no list; an out-of-range position still throws from
     * List.get.
     */
    public File getItem(int position) {
        if (files != null) {
            return files.get(position);
        } else {
            return null;
        }
    }
    
    /**
     * Removes the first element equal to item and reports that row as gone. The rows from that
     * position on are then rebound, because each bind captures its position in the menu click
     * listener; after removing index 2 of 5, the rows now at 2 and 3 would otherwise report 3 and
     * 4.
     */
    public void removeItem(File item) {
        if (files != null && item != null) {
            int position = files.indexOf(item);
            if (position >= 0) {
                files.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, files.size());
            }
        }
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    public int getItemCount() {
        if (files != null) {
            return files.size();
        } else {
            return 0;
        }
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        FileViewHolder holderV = (FileViewHolder) holder;
        try {
            // A new listener is set on each bind, since a recycled holder would otherwise report
            // the position of the row it last showed.
            holderV.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position, v);
                    }
                }
            });
            File item = getItem(position);
            
            // Colors are chosen on every bind from the current theme, so rows follow a theme
            // switch once they are bound again.
            if (context.themeManager.isDarkTheme()) {
                holderV.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                holderV.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                holderV.sizeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                holderV.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                holderV.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                holderV.sizeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }
            
            String title = "";
            if (item != null) {
                title = item.getName();
            }
            holderV.titleView.setText(title);
            String updated = DateFormatter.formatDate(context, new Date(item.lastModified()), null);
            holderV.modifiedView.setText(updated);
            
            // More than 1,048,576 bytes shows as megabytes, more than 1,024 as kilobytes, else as
            // bytes, with at most one decimal and no trailing zero: 1,572,864 gives 1.5 MB,
            // 2,097,152 gives 2 MB, and exactly 1,024 gives 1024 bytes, because the tests are
            // strict.
            DecimalFormat df = new DecimalFormat("#.#");
            String sizeStr;
            if (item.length() > 1024d * 1024d) {
                sizeStr = df.format(item.length() / (1024d * 1024d)) + " " + context.getResources().getString(R.string.megabyte_short);
            } else if (item.length() > 1024d) {
                sizeStr = df.format(item.length() / (1024d)) + " " + context.getResources().getString(R.string.kilobyte_short);
            } else {
                sizeStr = df.format(item.length()) + " " + context.getResources().getString(R.string.bytes);
            }
            holderV.sizeView.setText(sizeStr);
            
            // Types are matched by substring, so any MIME type containing audio, image or video
            // picks that branch; a null type gets the generic icon.
            String mimeType = MimeTypes.getMimeType(item.getPath());
            // Only the generic file icon is tinted; a recycled holder drops the tint first.
            holderV.iconView.clearColorFilter();
            if (mimeType != null) {
                if (mimeType.contains("audio")) {
                    holderV.iconView.setImageResource(R.drawable.ic_audio);
                } else if (mimeType.contains("image") || mimeType.contains("video")) {
                    // Images and videos are decoded from the file itself, with no local thumbnail
                    // preview and no progressive rendering.
                    ImageRequest request =
                            ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(item))
                                    .setLocalThumbnailPreviewsEnabled(false)
                                    .setProgressiveRenderingEnabled(false)
                                    .build();
                    // Passing the view's current controller lets Fresco reuse it when a recycled
                    // row is bound again; the listener below adds nothing beyond the base class.
                    DraweeController controller =
                            Fresco.newDraweeControllerBuilder()
                                    .setOldController(holderV.iconView.getController())
                                    .setImageRequest(request)
                                    .setAutoPlayAnimations(false)
                                    .setControllerListener(new BaseControllerListener<ImageInfo>() {
                                        @Override
                                        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                                        }
                                        
                                        @Override
                                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                            super.onFinalImageSet(id, imageInfo, animatable);
                                        }
                                        
                                        @Override
                                        public void onFailure(String id, Throwable throwable) {
                                        }
                                    })
                                    .build();
                    holderV.iconView.setController(controller);
                } else {
                    holderV.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                    holderV.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
                }
            } else {
                holderV.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                holderV.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new FileViewHolder(v);
    }
    
    /**
     * Holds one row's child views; the layout must contain the ids title, modified, size, icon and
     * context with matching view types.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        
        public TextView titleView;
        public TextView modifiedView;
        public TextView sizeView;
        public SimpleDraweeView iconView;
        public ImageView menuButton;
        
        public FileViewHolder(View itemView) {
            super(itemView);
            
            titleView = (TextView) itemView.findViewById(R.id.title);
            modifiedView = (TextView) itemView.findViewById(R.id.modified);
            sizeView = (TextView) itemView.findViewById(R.id.size);
            iconView = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            menuButton = (ImageView) itemView.findViewById(R.id.context);
        }
    }
}
