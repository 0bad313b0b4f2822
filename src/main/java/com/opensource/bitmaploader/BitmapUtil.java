/*
 * Picture helpers: getBitmapSize reads a file's dimensions without decoding pixels, and
 * createBitmapWithBlurBackground draws a square with a blurred, cover-scaled copy behind a
 * fit-scaled copy, blurring through ImageUtils.stackBlur on a shrunken bitmap and placing both
 * copies with centredRect.
 */
package com.opensource.bitmaploader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.jalralin.utils.ImageUtils;

public class BitmapUtil {

    /** The background is blurred at a quarter of the output size, then drawn scaled up. */
    private static final int BACKGROUND_SHRINK = 4;
    /**
     * Applied to the shrunken copy, so on the finished square the blur spreads over about four
     * times as many pixels.
     */
    private static final int BACKGROUND_BLUR_RADIUS = 8;

    /** Width and height of a picture, as read from its file. */
    public static class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Reads the picture's bounds without decoding its pixels. A file that cannot be read gives
     * -1 x -1.
     */
    public static Size getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Preset to -1 so that a failed read reports -1 x -1 rather than whatever the options
        // held.
        options.outWidth = -1;
        options.outHeight = -1;
        BitmapFactory.decodeFile(path, options);
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Makes a size x size picture: the source blurred and scaled to cover the whole square behind,
     * and the source itself scaled to fit whole, centred on top. The source is left as it is (it
     * may be a cached bitmap).
     */
    public static Bitmap createBitmapWithBlurBackground(Bitmap src, int size) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        // Background: cover the square, so the longer side overflows and is cut off evenly.
        float cover = Math.max((float) size / w, (float) size / h);
        // For a 200 x 100 source and size 320, cover = max(1.6, 3.2) = 3.2, so the small copy is
        // 160 x 80 and is later drawn into a 640 x 320 rectangle at left -160, top 0.
        Bitmap small = Bitmap.createScaledBitmap(src,
                Math.max(1, Math.round(w * cover / BACKGROUND_SHRINK)),
                Math.max(1, Math.round(h * cover / BACKGROUND_SHRINK)), true);
        Bitmap blurred = ImageUtils.stackBlur(null, small, BACKGROUND_BLUR_RADIUS);
        // createScaledBitmap may hand back src itself; recycling it then would destroy the
        // caller's bitmap.
        if (small != src) {
            small.recycle();
        }
        // Without a blurred copy the background stays transparent, as the new ARGB_8888 bitmap
        // starts out.
        if (blurred != null) {
            canvas.drawBitmap(blurred, null, centredRect(w * cover, h * cover, size), paint);
            blurred.recycle();
        }

        // Foreground: fit the square, so the whole picture shows.
        float fit = Math.min((float) size / w, (float) size / h);
        // Same source: fit = min(1.6, 3.2) = 1.6, so the picture is drawn 320 x 160 at top 80,
        // leaving 80 px of background above and below.
        canvas.drawBitmap(src, null, centredRect(w * fit, h * fit, size), paint);
        return result;
    }

    /**
     * Centres a width x height rectangle in the size square; a side longer than size gets a
     * negative left or top and spills off both edges equally.
     */
    private static RectF centredRect(float width, float height, int size) {
        float left = (size - width) / 2f;
        float top = (size - height) / 2f;
        return new RectF(left, top, left + width, top + height);
    }
}
