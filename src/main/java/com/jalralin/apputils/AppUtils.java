/*
 * Two storage helpers for the screens: checkSDCard reports whether storage is mounted and warns by
 * toast when it is not, and saveTempImage writes a bitmap file under a folder it creates as
 * needed.
 */
package com.jalralin.apputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.jalralin.instagramfit.R;
import com.jalralin.utils.ImageUtils;
import com.jalralin.utils.SDUtils;

import java.io.File;
import java.io.IOException;

public class AppUtils {

    /**
     * Returns whether external storage is mounted; when it is not, a toast tells the user so.
     */
    public static boolean checkSDCard(Context context) {
        if (SDUtils.isMounted()) {
            return true;
        }
        // The toast is shown on every false result, so callers need not warn the user again.
        Toast.makeText(context, R.string.sd_card_not_mounted_hint, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Writes the bitmap to folder/fileName at quality 100, creating the folder when missing and
     * replacing an existing file of that name. Failures, including a failed compress, throw.
     */
    public static void saveTempImage(Context context, Bitmap bitmap, Bitmap.CompressFormat format,
                                     String folder, String fileName) throws IOException {
        File dir = new File(folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The context argument plays no part here; only the path built from dir and fileName
        // reaches ImageUtils.saveBitmapToDisk.
        if (!ImageUtils.saveBitmapToDisk(bitmap, format, new File(dir, fileName).getPath())) {
            throw new IOException("Failed to write " + fileName);
        }
    }
}
