/*
 * Resolves a worker data item to a file path, decodes it sampled down to the worker's square size,
 * and returns the upright copy made by RotateUtils.dorotate.
 */
package com.opensource.bitmaploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * The worker the screens use. Its data are local pictures: a file path, or a file:// or
 * content:// Uri string. The decoded picture is turned upright by its EXIF orientation.
 */
public class ImageFetcher extends ImageResizer {

    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
    }

    @Override
    protected Bitmap processBitmap(Object data, Bitmap.Config config) {
        String path = Utils.getRealFilePath(mContext, Uri.parse(String.valueOf(data)));
        // Data with no path behind it, or a file that won't decode, yields null, which ImageWorker
        // reports as a load error.
        if (path == null) {
            return null;
        }
        Bitmap bitmap = decodeSampledBitmapFromFile(path, mImageWidth, mImageHeight, config);
        if (bitmap == null) {
            return null;
        }
        Bitmap upright = RotateUtils.dorotate(bitmap, path);
        // The unturned bitmap is freed only when a different bitmap came back, so the one returned
        // is never recycled here.
        if (upright != bitmap) {
            bitmap.recycle();
        }
        return upright;
    }
}
