package app.util;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;

public class FileUtils {
    /** True when the image pipeline's disk cache already holds this image. */
    public static boolean isImageCached(Uri uri) {
        return Fresco.getImagePipeline().isInDiskCacheSync(uri);
    }
}
