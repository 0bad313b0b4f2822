/*
 * Static helpers for decoding images from content URIs and app resources at a reduced size,
 * reading and copying JPEG EXIF data, building rotated or transformed bitmaps, blurring, and
 * saving to disk. Decoding uses two passes over the same Options object: a bounds-only decode
 * fills outWidth and outHeight, a sample-size calculator turns them into inSampleSize, and a
 * second decode produces the pixels. loadBitmapToFitContainer chains loadBitmap, calcSampleSize
 * and loadBitmap2, whose loop doubles the sample size after each OutOfMemoryError. Many methods
 * catch their failures, print them and return null, 0 or false instead of throwing.
 */
package com.jalralin.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import com.jalralin.stackblur.StackBlurManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtils {

    /**
     * A file URI yields its path directly; any other URI is looked up through the content
     * resolver, and the DATA column of the first row is returned. A null URI returns early, and a
     * null cursor, an empty result or a missing DATA column each throw inside the try, so all of
     * them give null.
     */
    public static String pathFromUri(Context context, Uri uri) {

        String path = null;

        if (uri == null) {
            return path;
        }

        if (uri.getScheme() != null && uri.getScheme().equals("file")) {

            path = uri.getPath();

        } else {

            Cursor cursor = null;

            try {
                String[] proj = {
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.TITLE,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME
                };
                cursor = context.getContentResolver().query(uri, proj, null, null, null);
                int actual_image_column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // On an empty result moveToFirst returns false and getString then throws, which
                // the catch below turns into a null path.
                cursor.moveToFirst();
                path = cursor.getString(actual_image_column_index);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including after a caught exception.
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        return path;
    }

    /**
     * Decodes the image scaled down by a power of two so it lands near width x height. The first
     * loadBitmap call only fills options.outWidth and outHeight, calcSampleSize turns them into
     * inSampleSize, and loadBitmap2 does the real decode. Null comes back when the bounds are
     * negative, the decode fails, or memory runs out on every attempt.
     */
    public static Bitmap loadBitmapToFitContainer(Context context, int width, int height, Uri uri) {
        Bitmap bitmap = null;
        try {
            Options options = new Options();
            options.inJustDecodeBounds = true;
            loadBitmap(context, uri, options);
            int orgImageHeight = options.outHeight;
            int orgImageWidth = options.outWidth;

            // BitmapFactory reports -1 for the size when the bounds decode fails, so a negative
            // value means no image could be read from the stream.
            if (orgImageWidth < 0 || orgImageHeight < 0) {
                return bitmap;
            }

            options.inSampleSize = calcSampleSize(width, height, orgImageWidth, orgImageHeight);
            options.inJustDecodeBounds = false;
            // maxTime 2 allows three attempts, at sample sizes s, 2s and 4s; if all three run out
            // of memory loadBitmap2 throws OutOfMemoryError, which the catch below turns into
            // null.
            bitmap = loadBitmap2(context, uri, options, 2);
            if (bitmap == null) {
                return bitmap;
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Opens a fresh stream on every call, because a decoded stream cannot be read again; this is
     * why the bounds pass and the real decode each call it. Missing files, I/O errors, null
     * pointers and permission failures are logged and give null, but OutOfMemoryError from the
     * decode reaches the caller, which is what loadBitmap2 counts on. With inJustDecodeBounds set
     * the result is null and only the options are filled.
     */
    public static Bitmap loadBitmap(Context context, Uri uri, Options options) {
        Bitmap bmp = null;
        InputStream is = null;
        android.util.Log.e("ImageUtils", "LoadBitmap");
        try {
            is = context.getContentResolver().openInputStream(uri);
            bmp = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (FileNotFoundException e) {
            android.util.Log.e("ImageUtils", Utils.getStackTrace(e));
            e.printStackTrace();
        } catch (IOException e) {
            android.util.Log.e("ImageUtils", Utils.getStackTrace(e));
            e.printStackTrace();
        } catch (NullPointerException e) {
            android.util.Log.e("ImageUtils", Utils.getStackTrace(e));
            e.printStackTrace();
        } catch (SecurityException e) {
            android.util.Log.e("ImageUtils", Utils.getStackTrace(e));
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    android.util.Log.e("ImageUtils", Utils.getStackTrace(e));
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    /**
     * Calls loadBitmap again after each OutOfMemoryError, doubling options.inSampleSize and
     * lowering maxTime each time, until a bitmap comes back or maxTime falls below 0. A null
     * result with no error, or any other exception, returns null at once. The caller's Options
     * object is changed in place: with inSampleSize 2 and maxTime 1, two failures leave it at 8.
     */
    public static Bitmap loadBitmap2(Context context, Uri path, Options options, int maxTime) throws OutOfMemoryError {
        Bitmap bmp = null;

        // Retry with a doubled sample size each time decoding runs out of memory
        do {
            try {
                bmp = loadBitmap(context, path, options);
                if (bmp == null) {
                    return bmp;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                options.inSampleSize *= 2;
                maxTime--;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return bmp;
            } catch (SecurityException e) {
                e.printStackTrace();
                return bmp;
            } catch (Exception e) {
                e.printStackTrace();
                return bmp;
            }
        } while (bmp == null && maxTime >= 0);

        // Reached only after every attempt threw OutOfMemoryError, since a null result returns
        // earlier.
        if (bmp == null) {
            throw new OutOfMemoryError();
        }
        return bmp;
    }

    /**
     * Two-pass decode of a raw resource. The first stream is read only for bounds, a second stream
     * is opened because the first is consumed, and computeSampleSize picks inSampleSize from
     * minSideLength and maxNumOfPixels, where -1 turns either limit off.
     */
    public static Bitmap decodeResource(Resources res, int resId, int minSideLength,
            int maxNumOfPixels) {
        Options options = new Options();
        options.inJustDecodeBounds=true;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Config.ARGB_8888;
        InputStream is = res.openRawResource(resId);  
        BitmapFactory.decodeStream(is,null,options);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        is = res.openRawResource(resId);
        options.inJustDecodeBounds=false;
        options.inSampleSize = ImageUtils.computeSampleSize(options, minSideLength, maxNumOfPixels);
        Bitmap newb = BitmapFactory.decodeStream(is,null,options);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newb;
    }

    /**
     * Full-size decode; any Throwable, OutOfMemoryError included, is printed and gives null.
     */
    public static Bitmap decodeResource(Resources res, int resId) {
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeResource(res, resId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bmp;

    }

    /**
     * Rounds the initial estimate up to a power of two when it is at most 8, and up to a multiple
     * of 8 above that: 3 becomes 4, 6 becomes 8, 9 becomes 16 and 17 becomes 24.
     */
    public static int computeSampleSize(Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * lowerBound is the smallest factor that brings w*h to at most maxNumOfPixels, and upperBound
     * the largest that keeps both sides at least minSideLength; -1 disables either one, and
     * upperBound then falls back to 128. For 4000x3000 with minSideLength 500 and no pixel limit,
     * upperBound is min(8, 6) = 6 and lowerBound is 1, so 6 is returned, which computeSampleSize
     * rounds to 8.
     */
    private static int computeInitialSampleSize(Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        if (upperBound >= lowerBound) {
            // With only a pixel limit, lowerBound is returned: 4000x3000 and 1,000,000 pixels give
            // ceil(sqrt(12)) = 4.
            if (maxNumOfPixels == -1 && minSideLength == -1){
                return 1;
            }
            else{
                if (minSideLength != -1){
                    return upperBound;
                }
            }
            return lowerBound;
        }
        else{
            return lowerBound;
        }
    }

    /**
     * Doubles inSampleSize while half the original size divided by it still exceeds the request on
     * either side. For 4000x3000 into 1000x1000 the halves are 2000x1500; at 1, 2000 exceeds 1000,
     * so the factor becomes 2; at 2, 1000 and 750 both fit, so 2 is returned and the decode is
     * 2000x1500. A non-positive request, or an image already within it, gives 1.
     */
    public static int calcSampleSize(int reqWidth, int reqHeight, int orgImageWidth, int orgImageHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            if (orgImageHeight > reqHeight || orgImageWidth > reqWidth) {

                final int halfHeight = orgImageHeight / 2;
                final int halfWidth = orgImageWidth / 2;
                while ((halfHeight / inSampleSize) > reqHeight
                        || (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }
        return inSampleSize;
    }

    /**
     * Same doubling as calcSampleSize, but it compares the full original size, so the result fits
     * inside the request on both sides. 4000x3000 into 1000x1000 steps through 1, 2 and 4,
     * stopping at 4 with 1000x750.
     */
    public static int calcSampleSize2(int reqWidth, int reqHeight, int orgImageWidth, int orgImageHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            if (orgImageHeight > reqHeight || orgImageWidth > reqWidth) {

                while ((orgImageHeight / inSampleSize) > reqHeight
                        || (orgImageWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }
        return inSampleSize;
    }

    /**
     * Maps the EXIF orientation tag to a rotation of 0, 90, 180 or 270. A missing tag, the
     * mirrored orientations that fall to the default branch, and an unreadable file all give 0.
     */
    public static int getDegree(String jpegFilePath) {
        int degree = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR) {
            try {
                ExifInterface exifInterface = new ExifInterface(jpegFilePath);
                int value = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (value) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return degree;
    }

    public static int getDegree(Context context, Uri uri) {
        int orientation = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR) {
            try {
                final String[] ORIENTATION_PROJECTION = { MediaStore.Images.Media.ORIENTATION };
                if (uri.toString().startsWith("file:///")) {
                    // Uri.decode undoes percent-encoding so that, for example, %20 in the path
                    // becomes a space before the file is opened.
                    String file = Uri.decode(uri.getEncodedPath());
                    orientation = getDegree(file);
                } else {
                    Cursor c = context.getContentResolver().query(uri, ORIENTATION_PROJECTION, null, null, null);
                    try {
                        if (c.getCount() != 1) {
                            orientation =  -1;
                        } else {
                            c.moveToFirst();
                            orientation = c.getInt(0);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return orientation;
    }

    /**
     * Tries the allocation up to three times and requests garbage collection twice before each
     * retry. Every Throwable, such as OutOfMemoryError, is caught, and null comes back if the
     * third try also fails.
     */
    public static Bitmap createBitmap(int width, int height, Config config) {
        Bitmap bitmap = null;
        boolean isError = false;
        try {
            bitmap = Bitmap.createBitmap(width, height, config);
        } catch (Throwable e) {
            e.printStackTrace();
            isError = true;
        }
        if (bitmap == null || isError) {
            System.gc();
            System.gc();
            isError = false;
            try {
                bitmap = Bitmap.createBitmap(width, height, config);
            } catch (Throwable e) {
                e.printStackTrace();
                isError = true;
            }
        }
        if (bitmap == null || isError) {
            System.gc();
            System.gc();
            try {
                bitmap = Bitmap.createBitmap(width, height, config);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return bitmap;

    }

    /**
     * Rotates by any multiple of 90, negative ones included; any other angle or a null source
     * gives null. Unlike the Matrix overload, the result may be srcBmp itself when no rotation is
     * needed.
     */
    public static Bitmap createBitmap(Bitmap srcBmp, int degree) {
        Bitmap desBmp = null;
        if (srcBmp != null && degree % 90 == 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degree);
            desBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, false);
        }
        return desBmp;
    }
    
    

    /**
     * Applies the matrix with filtering. Bitmap.createBitmap may return the source object itself,
     * for instance for an identity matrix, so that case is replaced by an immutable copy and the
     * result is never srcBmp, letting the caller recycle either one alone.
     */
    public static Bitmap createBitmap(Bitmap srcBmp, Matrix matrix) {
        Bitmap desBmp = null;
        if(srcBmp != null && srcBmp.getWidth() > 0 && srcBmp.getHeight() > 0 && matrix != null){
            desBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
            if(desBmp == srcBmp){
                desBmp = srcBmp.copy(srcBmp.getConfig(), false);
            }
        }
        return desBmp;
    }

    /**
     * Sets the DateTime tag of jpegSavePath to the current time in the colon-separated form EXIF
     * uses, and copies flash, GPS latitude and longitude with their reference tags, make, model
     * and white balance from jpegOrgPath, each only when the source has it. The changes stay in
     * memory until saveAttributes rewrites the target; an IOException while opening either file
     * means nothing is written.
     */
    public static void saveExif(String jpegOrgPath, String jpegSavePath) {
        try {
            ExifInterface exifOrg = new ExifInterface(jpegOrgPath);
            ExifInterface exif = new ExifInterface(jpegSavePath);
            exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date()));
            if (exifOrg.getAttribute(ExifInterface.TAG_FLASH) != null) {
                exif.setAttribute(ExifInterface.TAG_FLASH, exifOrg.getAttribute(ExifInterface.TAG_FLASH));
            }
            if (exifOrg.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifOrg.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            }
            if (exifOrg.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifOrg.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            }
            if (exifOrg.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifOrg.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            }
            if (exifOrg.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifOrg.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
            }
            if (exifOrg.getAttribute(ExifInterface.TAG_MAKE) != null) {
                exif.setAttribute(ExifInterface.TAG_MAKE, exifOrg.getAttribute(ExifInterface.TAG_MAKE));
            }
            if (exifOrg.getAttribute(ExifInterface.TAG_MODEL) != null) {
                exif.setAttribute(ExifInterface.TAG_MODEL, exifOrg.getAttribute(ExifInterface.TAG_MODEL));
            }
            if (exifOrg.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null) {
                exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, exifOrg.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
            }
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null and already recycled bitmaps are accepted and left alone.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static boolean isBitmapValid(Bitmap bitmap) {
        return (bitmap != null && !bitmap.isRecycled());
    }

    /**
     * An exception from process gives null, but one thrown while building the StackBlurManager
     * reaches the caller.
     */
    public static Bitmap stackBlur(Context context, Bitmap sentBitmap, int radius) {
        Bitmap bitmap = null;
        StackBlurManager blurManager = new StackBlurManager(sentBitmap);
        try {
            bitmap = blurManager.process(radius);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Deletes any existing file first, then compresses at quality 100, which PNG ignores, and
     * returns the compress result. Null arguments, a path that cannot be opened, or a failed close
     * give false.
     */
    public static boolean saveBitmapToDisk(Bitmap bmp, CompressFormat format, String path) {
        if (path == null || bmp == null) {
            return false;
        }
        FileOutputStream ofs;

        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
        Boolean value = false;
        try {
            ofs = new FileOutputStream(f);

            value = bmp.compress(format, 100, ofs);

            ofs.close();
            if (value) {
                return true;
            } else {
                return false;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * setBackground exists from API 16 (Jelly Bean) onward; older versions use
     * setBackgroundDrawable, and the version check is why the NewApi lint warning can be
     * suppressed.
     */
    @SuppressLint("NewApi")
    public static void setViewBackground(View v, Drawable d) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(d);
        } else {
            v.setBackgroundDrawable(d);
        }
    }

}
