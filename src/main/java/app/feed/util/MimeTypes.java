/*
 * Finds a MIME type from a path's file extension through Android's MimeTypeMap.
 */
package app.feed.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeTypes {
    /** The MIME type of the file's extension, null when it has none or the type is unknown. */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a directory, so "a.b/c" has no extension.
        if (dot < 0 || dot < path.lastIndexOf('/')) return null;
        // Lowercasing lets "FILE.PDF" find the same type as "file.pdf".
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.US));
    }
}
