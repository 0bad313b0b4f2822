/*
 * Adds size-bounded decoding to ImageWorker: subclasses call decodeSampledBitmapFromFile with
 * mImageWidth and mImageHeight, both set to the square size given at construction.
 */
package com.opensource.bitmaploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalralin.utils.ImageUtils;

/**
 * An ImageWorker that decodes pictures down to fit the worker's size.
 */
public abstract class ImageResizer extends ImageWorker {

    /**
     * Protected so subclasses such as ImageFetcher can pass them to decodeSampledBitmapFromFile.
     */
    protected int mImageWidth;
    protected int mImageHeight;

    /** Pictures are decoded to fit an imageSize x imageSize square. */
    public ImageResizer(Context context, int imageSize) {
        super(context);
        mImageWidth = imageSize;
        mImageHeight = imageSize;
    }

    /**
     * Decodes the file with the smallest power-of-two inSampleSize that brings it within
     * reqWidth x reqHeight, so no more pixels than needed are read: 4000x3000 into 1000x1000
     * decodes at 1/4, to 1000x750. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight,
            Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight, which feed the sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        options.inSampleSize = ImageUtils.calcSampleSize2(reqWidth, reqHeight,
                options.outWidth, options.outHeight);
        // Reset so the second decode, reusing the same options and their sample size, returns
        // pixels.
        options.inJustDecodeBounds = false;
        // The config is a preference; the decoder may still choose another.
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(filename, options);
    }
}
