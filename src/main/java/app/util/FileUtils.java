/*
 * Answers whether an image is already on hand without a download: either the image pipeline has it
 * on disk, or it was marked through cacheImage under the hex MD5 of its URI string. Both paths
 * share that key, so a caller must mark with getCacheKey(uri.toString()) for isImageCached to find
 * it.
 */
package app.util;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileUtils {
    /** images known to load, by cache key: local files the pipeline keeps no disk copy of */
    private static final Map<String, String> cachedImages = new ConcurrentHashMap<String, String>();

    /** True when this image is marked as loaded or the image pipeline's disk cache already holds it. */
    public static boolean isImageCached(Uri uri) {
        // The map lookup comes first, so a marked image skips the pipeline's synchronous disk
        // check.
        return cachedImages.containsKey(getCacheKey(uri.toString())) || Fresco.getImagePipeline().isInDiskCacheSync(uri);
    }

    /** Marks the image under key (see getCacheKey) as loaded. */
    public static void cacheImage(String key, String value) {
        cachedImages.put(key, value);
    }

    /** The image's key: the MD5 of its URI, in hex. */
    public static String getCacheKey(String uri) {
        try {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                // Each of the 16 digest bytes becomes two lowercase hex digits, so every key is 32
                // characters long; %02x keeps the leading zero, so byte 0x0a gives "0a".
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
