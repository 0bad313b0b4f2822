/*
 * Turns a Uri into a file path, passing a bare path through and handing any Uri with a scheme to
 * ImageUtils.pathFromUri.
 */
package com.opensource.bitmaploader;

import android.content.Context;
import android.net.Uri;

import com.jalralin.utils.ImageUtils;

public class Utils {

    /**
     * Returns the file path behind a Uri: the path of a file:// Uri, the MediaStore DATA column of
     * a content:// Uri (ImageUtils.pathFromUri), or the text itself when there is no scheme (a bare
     * path). Gives null when no path can be found.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        // For example, /sdcard/a.jpg parses with no scheme and comes back unchanged.
        return uri.getScheme() == null ? uri.toString() : ImageUtils.pathFromUri(context, uri);
    }
}
