/*
 * Shows an emoji bitmap, loaded from an app resource by file name, as a movable sticker in a
 * square layout. It draws that sticker on screen, onto an exported bitmap, or into its own clipped
 * bitmap. Decoded bitmaps and their decode options sit in two static maps keyed by emoji name and
 * shared by every instance: getEmojiBitmap fills them on a miss, and destroy recycles and empties
 * them. setEmoji needs the layout size first, because it derives the scale, centers the matrix and
 * calls updatePosition to fill orgPos and curPos. Every drawing path reuses that matrix and adds a
 * scale from layout size to target size.
 */
package com.jalralin.instagramfit.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.jalralin.instagramfit.R;
import com.jalralin.utils.ImageUtils;
import com.jalralin.utils.MathUtils;
import com.jalralin.utils.Utils;

import java.util.Iterator;
import java.util.Map;

public class EmojiItem extends BorderItem {

    public static final String Tag = "EmojiItem";
    public static final float DEFAULT_EMOJI_XY_SCALE  = 0.1f;
    public static final int DEFAULT_EMOJI_WIDTH = 80;
    public static final int DEFAULT_EMOJI_HEIGHT = 80;
    public static final int DEFAULT_EMOJI_SCALE_BASE = 192;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private float mEmojiWidth;
    private float mEmojiHeight;

    private String mEmoji;
    /**
     * Entries stay until removeBitmapFromCache or destroy, so a bitmap decoded for one item is
     * reused by every later item showing the same emoji.
     */
    private static ArrayMap<String, Bitmap> EMOJI_BMP_CACHE = new ArrayMap<>();
    private static ArrayMap<String, BitmapFactory.Options> EMOJI_OPTIONS_CACHE = new ArrayMap<>();

    public EmojiItem() {
        super();

        // This color is what drawBorder paints its rounded rectangle with. The same paint also
        // gives bitmap drawing its anti-alias and filter flags.
        mPaint.setColor(context.getResources().getColor(R.color.emoji_selected_color));
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean init() {
        return true;
    }

    /**
     * mEmoji is stored even when loading fails. In that case the method returns false and leaves
     * the matrix and positions as they were.
     */
    public boolean setEmoji(String emoji) {
        mEmoji = emoji;

        boolean load = false;

        Bitmap emojiBmp = getEmojiBitmap(emoji);
        if (ImageUtils.isBitmapValid(emojiBmp)) {
            int inSampleSize = 1;
            // A decode sampled down by N gives a bitmap N times smaller, so scale is multiplied by
            // N to keep the same on-screen size.
            if (EMOJI_OPTIONS_CACHE.containsKey(emoji)) {
                inSampleSize = EMOJI_OPTIONS_CACHE.get(emoji).inSampleSize;
            }

            // With layoutWidth 1080 and inSampleSize 1, scale = 0.1 * 1080 / 192 = 0.5625, so a
            // 192 px bitmap shows 108 px wide.
            scale = (DEFAULT_EMOJI_XY_SCALE * layoutWidth * inSampleSize) / DEFAULT_EMOJI_SCALE_BASE;
            Log.e(Tag, "sx:" + scale + "/ inSampleSize:" + inSampleSize);

            mEmojiWidth = emojiBmp.getWidth();
            mEmojiHeight = emojiBmp.getHeight();

            // orgPos is in bitmap pixels and the matrix multiplies it by scale, so the padding is
            // divided first to keep its on-screen size. It starts from the dp default each time.
            mBoundPadding = (int)(Utils.convertDpTopx(context, DEFAULT_BOUND_PADDING) / scale);
            Log.e(Tag, "mEmojiWidth:" + mEmojiWidth + "/mEmojiHeight:" + mEmojiHeight);

            // Center the emoji with a small random offset
            matrix.reset();
            // The dp offset is converted to px and then divided by scale. The translation comes
            // before postScale, and postScale multiplies it back to the intended screen distance.
            int xRandomValue = MathUtils.getRandomValue(0, 5);
            int yRandomValue = MathUtils.getRandomValue(0, 5);
            xRandomValue = Utils.convertDpTopx(context, xRandomValue);
            yRandomValue = Utils.convertDpTopx(context, yRandomValue);
            // First the bitmap is centered in unscaled units, then it is scaled about the layout
            // center, so it stays centered. Example: layout 1080, bitmap 192, scale 0.5625 gives a
            // translate of 444, then a left edge of 540 + (444 - 540) * 0.5625 = 486 and a right
            // edge of 594.
            matrix.postTranslate((layoutWidth - mEmojiWidth) / 2.0f - (int)(xRandomValue / scale),
                    (layoutHeight - mEmojiHeight) / 2.0f - (int)(yRandomValue / scale));
            matrix.postScale((float)scale, (float)scale, layoutWidth / 2, layoutHeight / 2);

            updatePosition();

            load = true;
        }
        else {
            Log.e(Tag, "Load Emoji Failed!");
        }
        return load;
    }

    public String getEmoji() {
        return mEmoji;
    }

    /**
     * A null or invalid cached entry triggers a disk load. A failed load is not cached, so every
     * call retries the disk and can return null.
     */
    public Bitmap getEmojiBitmap(String emoji) {
        Bitmap bmp = getBitmapFromCache(emoji);
        if (!ImageUtils.isBitmapValid(bmp)) {
            bmp = getBitmapFromDisk(emoji);
            addBitmapToCache(emoji, bmp);
        }
        return bmp;
    }

    /**
     * Adds rowBytes * height for each valid cached bitmap. A 192x192 ARGB_8888 bitmap counts 768 *
     * 192 = 147456 bytes.
     */
    public int getCacheConsumeMemory() {
        int bmpMemory = 0;
        Iterator<Map.Entry<String, Bitmap>> iter = EMOJI_BMP_CACHE.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Bitmap> entry = iter.next();
            Bitmap bmp = entry.getValue();
            if (ImageUtils.isBitmapValid(bmp)) {
                bmpMemory = bmpMemory + bmp.getRowBytes() * bmp.getHeight();
            }
        }
        return bmpMemory;
    }

    protected Bitmap getBitmapFromCache(String emoji) {
        return EMOJI_BMP_CACHE.get(emoji);
    }

    protected void addBitmapToCache(String emoji, Bitmap bmp) {
        if (ImageUtils.isBitmapValid(bmp)) {
            Log.e(Tag, "Add Emoji Bitmap To Cache!");
            EMOJI_BMP_CACHE.put(emoji, bmp);
        }
    }

    /**
     * Drops both the bitmap and its options. An item still showing this emoji decodes it again on
     * its next getEmojiBitmap call.
     */
    protected void removeBitmapFromCache(String emoji) {
        if (EMOJI_BMP_CACHE.containsKey(emoji)) {
            Bitmap bitmap = EMOJI_BMP_CACHE.get(emoji);
            if (ImageUtils.isBitmapValid(bitmap)) {
                bitmap.recycle();
            }

            EMOJI_BMP_CACHE.remove(emoji);
            EMOJI_OPTIONS_CACHE.remove(emoji);
            Log.e(Tag, "Remove Emoji Bitmap From Cache");
        }
    }

    protected Bitmap getBitmapFromDisk(String emoji) {
        Log.e(Tag, "Get Emoji Bitmap From Disk!");
        Bitmap bitmap = null;
        // A resource id of zero or less means no such resource, which leaves the URI null and the
        // result null.
        int emojiResId = Utils.getResourcesIdByFileName(context, emoji);
        Uri emojiUri = null;
        if (emojiResId > 0) {
            emojiUri = Utils.getResourcesUriById(context, emojiResId);
        }
        if (emojiUri != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            bitmap = ImageUtils.loadBitmap2(context, emojiUri, options, 1);

            // The options are stored whenever a URI was found, even if the decode returned null.
            // setEmoji reads inSampleSize from them.
            EMOJI_OPTIONS_CACHE.put(emoji, options);
        }
        return bitmap;
    }

    /**
     * orgPos holds five points in bitmap pixels: top-left (0,1), top-right (2,3), bottom-right
     * (4,5), bottom-left (6,7) and center (8,9). The box extends padding plus border width beyond
     * the bitmap on every side.
     */
    private void updatePosition() {
        // The old box size is read before orgPos is overwritten, so the shift below can be worked
        // out from the old and new sizes.
        float orgWidth = orgPos[2] - orgPos[0];
        float orgHeight = orgPos[5] - orgPos[1];

        float width = mEmojiWidth + (mBoundPadding + mBoundWidth) * 2;
        float height = mEmojiHeight  + (mBoundPadding + mBoundWidth) * 2;
        orgPos[0] = -(mBoundPadding + mBoundWidth);
        orgPos[1] = -(mBoundPadding + mBoundWidth);
        orgPos[2] = orgPos[0] + width;
        orgPos[3] = -(mBoundPadding + mBoundWidth);
        orgPos[4] = orgPos[0] + width;
        orgPos[5] = orgPos[1] + height;
        orgPos[6] = -(mBoundPadding + mBoundWidth);
        orgPos[7] = orgPos[1] + height;
        orgPos[8] = orgPos[0] + width / 2.0f;
        orgPos[9] = orgPos[1] + height / 2.0f;

        // If the box changes size, pre-translating by half the difference keeps its center fixed.
        // Example: an old width of 200 and a new width of 220 shift it by -10 bitmap pixels. A box
        // with zero width or height gets no shift.
        if (orgWidth != 0.0f && orgHeight != 0.0f) {
            matrix.preTranslate((orgWidth - width) / 2.0f, (orgHeight - height) / 2.0f);
        }

        // curPos receives the same five points in layout coordinates.
        matrix.mapPoints(curPos, orgPos);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // After concat, drawing at 0,0 places the bitmap in bitmap-pixel coordinates under the
        // item's move, scale and rotation.
        canvas.concat(matrix);
        canvas.setDrawFilter(mDrawFilter);

        Bitmap emojiBmp = getEmojiBitmap(mEmoji);
        if (ImageUtils.isBitmapValid(emojiBmp)) {
            if (isSelected) {
                mPaint.setStyle(Paint.Style.STROKE);
                // The width is divided by scale so that, once the matrix scales it, the stroke is
                // mBoundWidth on screen.
                mPaint.setStrokeWidth((float) (mBoundWidth / scale));
                canvas.drawBitmap(emojiBmp, 0, 0, mPaint);
            }
            else {
                canvas.drawBitmap(emojiBmp, 0, 0, mPaint);
            }
        }
        canvas.restore();
    }

    @Override
    public void drawBorder(Canvas canvas) {
        if (isSelected) {
            canvas.save();
            canvas.concat(matrix);
            canvas.setDrawFilter(mDrawFilter);
            // The corners come from orgPos, top-left and bottom-right. The radius is divided by
            // scale so the rounding keeps its screen size at any zoom.
            canvas.drawRoundRect(new RectF(orgPos[0], orgPos[1], orgPos[4], orgPos[5]), (float)(mBoundRoundCornerWidth / scale), (float)(mBoundRoundCornerWidth / scale), mPaint);
            canvas.restore();
        }
    }
    @Override
    public void save(Bitmap bmp) {
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        Canvas canvas = new Canvas(bmp);
        Matrix dstMatrix = new Matrix(matrix);

        // The square layout is mapped onto a square the size of the bitmap's longer side, then
        // shifted so that the middle of that square lands on the bitmap. Example: bitmap 2000x1500
        // with layout 1080 gives s of about 1.852 and an upward shift of 250.
        float s = Math.max(bmp.getWidth(), bmp.getHeight()) / (float)layoutWidth;

        dstMatrix.postScale(s, s, 0, 0);
        if (bmpWidth > bmpHeight) {
            dstMatrix.postTranslate(0, -(bmpWidth - bmpHeight) / 2);
        }
        else {
            dstMatrix.postTranslate(-(bmpHeight - bmpWidth) / 2, 0);
        }

        canvas.setMatrix(dstMatrix);
        canvas.setDrawFilter(mDrawFilter);

        Bitmap emojiBmp = getEmojiBitmap(mEmoji);
        if (ImageUtils.isBitmapValid(emojiBmp)) {
            canvas.drawBitmap(emojiBmp, 0, 0, mPaint);
        }
    }

    public Bitmap saveStickerOnly(PointF containerSize, int orientation, PointF dstPosition) {
        Log.e("saveEmojiOnly", "containerSize=" + containerSize.x + "," + containerSize.y + "," + orientation);

        float dstContainerWidth = containerSize.x;
        float dstContainerHeight = containerSize.y;

        // At 90 or 270 degrees the container's width and height swap before any sizing.
        if (orientation % 180 != 0) {
            dstContainerWidth = containerSize.y;
            dstContainerHeight = containerSize.x;
        }

        float s = Math.max(dstContainerWidth, dstContainerHeight) / (float)layoutWidth;

        Matrix dstMatrix = new Matrix(matrix);

        dstMatrix.postScale(s, s);
        // The rotation pivots on the center of the square whose side is the container's longer
        // side, the same square the layout was scaled onto.
        dstMatrix.postRotate(orientation,
                Math.max(dstContainerWidth, dstContainerHeight) / 2.0f, Math.max(dstContainerWidth, dstContainerHeight) / 2.0f);

        // Padding and border are stripped so only the bitmap area itself is measured and exported.
        RectF srcRect = new RectF(orgPos[0] + (mBoundPadding + mBoundWidth), orgPos[1] + (mBoundPadding + mBoundWidth),
                orgPos[4] - (mBoundPadding + mBoundWidth), orgPos[5] - (mBoundPadding + mBoundWidth));

        // Crops the square to the container. Example: a 1080x1920 container gives a 1920 square
        // shifted left by 420.
        if (dstContainerWidth < dstContainerHeight) {
            dstMatrix.postTranslate(-(dstContainerHeight - dstContainerWidth) / 2.0f, 0);
        }
        else if (dstContainerWidth > dstContainerHeight) {
            dstMatrix.postTranslate(0, -(dstContainerWidth - dstContainerHeight) / 2.0f);
        }

        RectF dstRect = new RectF();
        dstMatrix.mapRect(dstRect, srcRect);

        // dstPosition is an output: the top-left of the sticker in container coordinates, clipped
        // to zero below.
        dstPosition.x = dstRect.left;
        dstPosition.y = dstRect.top;

        Bitmap bmp = null;
        try {
            // Clip the destination size to the container bounds
            float dstWidth = dstRect.width();
            float dstHeight = dstRect.height();
            Log.e("saveEmojiOnly", "dstSize1=" + dstWidth + "," + dstHeight);
            // Each edge past the container shrinks the size. Example: left -30 with width 200
            // leaves 170, with x pinned at 0.
            if (dstRect.left < 0) {
                dstWidth += dstRect.left;
                dstPosition.x = 0;

                Log.e("saveEmojiOnly", "dstSize2=" + dstWidth + "," + dstHeight);
            }

            if (dstRect.top < 0) {
                dstHeight += dstRect.top;
                dstPosition.y = 0;

                Log.e("saveEmojiOnly", "dstSize3=" + dstWidth + "," + dstHeight);
            }

            if (dstRect.right > dstContainerWidth) {
                dstWidth -= dstRect.right - dstContainerWidth;

                Log.e("saveEmojiOnly", "dstSize4=" + dstWidth + "," + dstHeight);
            }

            if (dstRect.bottom > dstContainerHeight) {
                dstHeight -= dstRect.bottom - dstContainerHeight;

                Log.e("saveEmojiOnly", "dstSize5=" + dstWidth + "," + dstHeight);
            }

            // This shift makes the clipped top-left the origin of the output bitmap.
            dstMatrix.postTranslate(-dstPosition.x, -dstPosition.y);

            Log.e("saveEmojiOnly", "dstSize=" + dstWidth + "," + dstHeight);

            // A sticker wholly outside the container gives no bitmap, and dstPosition is set far
            // off-screen at -10000.
            if (dstWidth <= 0 || dstHeight <= 0) {
                dstPosition.x = -10000.0f;
                dstPosition.y = -10000.0f;
                return null;
            }
            // The cast drops fractional pixels from both sides.
            bmp = Bitmap.createBitmap((int)dstWidth, (int)dstHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.setMatrix(dstMatrix);
            canvas.setDrawFilter(mDrawFilter);
            Bitmap emojiBmp = getEmojiBitmap(mEmoji);
            if (ImageUtils.isBitmapValid(emojiBmp)) {
                canvas.drawBitmap(emojiBmp, 0, 0, mPaint);
            }
        }
        catch(Throwable e) {
            e.printStackTrace();
            Log.e(Tag, Utils.getStackTrace(e));
            bmp = null;
        }
        return bmp;
    }

    @Override
    public void cleanUp() {
        synchronized (EmojiItem.class) {

        }
    }

    /**
     * Recycles every valid cached bitmap and clears both maps for all instances. Items keep their
     * names and decode again on next use.
     */
    public static void destroy() {
        Iterator<Map.Entry<String, Bitmap>> iter = EMOJI_BMP_CACHE.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Bitmap> entry = iter.next();
            Bitmap bmp = entry.getValue();
            if (ImageUtils.isBitmapValid(bmp)) {
                bmp.recycle();
            }
        }
        EMOJI_BMP_CACHE.clear();
        EMOJI_OPTIONS_CACHE.clear();
        Log.e(Tag,"Emoji Bitmap Cache destory");
    }

    @Override
    public void saveState() {
        super.saveState();

        // Only the emoji name is stored. The bitmap is fetched again through the cache when the
        // item is drawn.
        mItemStateBundle.putString("Emoji", mEmoji);
    }

    @Override
    public void restoreState() {
        super.restoreState();

        mEmoji = mItemStateBundle.getString("Emoji");
    }

    @Override
    public RectF getDisplayRect() {
        return null;
    }
}
