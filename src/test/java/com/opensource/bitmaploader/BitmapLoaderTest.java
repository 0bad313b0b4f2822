/*
 * Robolectric tests of the bitmap helpers: StackBlurManager's blur, BitmapUtil's square frame over
 * a blurred background, ImageResizer's sampled decode, and ImageFetcher's asynchronous load
 * reported through an ImageWorker.LoadListener. In-memory pictures come from redBlue and stored
 * JPEGs from TestDevice. mixed detects a pixel that drew colour from both halves.
 */
package com.opensource.bitmaploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.jalralin.instagramfit.TestDevice;
import com.jalralin.stackblur.StackBlurManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Issue 4: the blur, the blurred-background frame, the sampled decode and the loader the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {

    /** Left half red, right half blue. */
    private static Bitmap redBlue(int width, int height) {
        // The same layout as TestDevice.writePicture, but never compressed, so exact colour
        // equality holds.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        return bitmap;
    }

    private static boolean mixed(int color) {
        // Pure red has blue 0 and pure blue has red 0, so red and blue both above 0x40 mean that
        // the pixel blended the two halves.
        return Color.red(color) > 0x40 && Color.blue(color) > 0x40;
    }

    @Test
    public void blurMixesNeighboursAndKeepsTheSize() {
        Bitmap source = redBlue(40, 20);
        Bitmap blurred = new StackBlurManager(source).process(8);
        assertEquals(40, blurred.getWidth());
        assertEquals(20, blurred.getHeight());
        // With width 40 the halves meet between columns 19 and 20, and radius 8 blends both of
        // them. Column 0, 20 columns from any blue, stays pure red.
        assertTrue(mixed(blurred.getPixel(19, 10)) && mixed(blurred.getPixel(20, 10)));
        assertEquals(Color.RED, blurred.getPixel(0, 10));
        // The source is untouched, so process returns a new bitmap instead of blurring in place.
        assertEquals(Color.RED, source.getPixel(19, 10));
    }

    @Test
    public void frameIsASquareWithThePictureInItsCentreOverItsBlur() {
        // The 200 by 100 picture scales to 300 by 150 and covers rows 75 to 224. So (75, 150) must
        // be exactly red and (225, 150) exactly blue, which means the picture is drawn sharp,
        // while rows 10 and 290 fall in the blurred bands.
        Bitmap frame = BitmapUtil.createBitmapWithBlurBackground(redBlue(200, 100), 300);
        assertEquals(300, frame.getWidth());
        assertEquals(300, frame.getHeight());
        assertEquals(Color.RED, frame.getPixel(75, 150));
        assertEquals(Color.BLUE, frame.getPixel(225, 150));
        assertTrue(mixed(frame.getPixel(150, 10)) && mixed(frame.getPixel(150, 290)));
    }

    @Test
    public void sampledDecodeStaysWithinTheRequestedSize() throws Exception {
        TestDevice.mountStorage();
        File picture = TestDevice.writePicture("big.jpg", 400, 300);
        Bitmap decoded = ImageResizer.decodeSampledBitmapFromFile(picture.getPath(), 150, 150, Bitmap.Config.ARGB_8888);
        // A sample of 2 would give 200 by 150, still over 150 wide; the asserted 100 by 75 is the
        // picture read at one pixel in four.
        assertEquals(100, decoded.getWidth());
        assertEquals(75, decoded.getHeight());
    }

    @Test
    public void loaderShowsAPictureTurnedUprightByItsExifAndReportsAMissingOne() throws Exception {
        TestDevice.mountStorage();
        File picture = TestDevice.writePicture("turned.jpg", 200, 150);
        ExifInterface exif = new ExifInterface(picture.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // saveAttributes rewrites the JPEG with the tag, so the loader reads 200 by 150 pixels
        // marked to be turned 90 degrees.
        exif.saveAttributes();
        ImageFetcher fetcher = new ImageFetcher(RuntimeEnvironment.getApplication(), 300);
        List<Bitmap> loaded = new ArrayList<>();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        fetcher.loadImage(picture.getPath(), view, Bitmap.Config.ARGB_8888, 0, listener(loaded));
        // The load finishes off the main thread, so the test waits until onLoaded has fired once.
        TestDevice.waitFor(() -> loaded.size() == 1);
        assertSame(loaded.get(0), ((BitmapDrawable) view.getDrawable()).getBitmap());
        assertEquals(150, loaded.get(0).getWidth());
        // Turned by 90 degrees, the 200 by 150 picture becomes 150 by 200.
        assertEquals(200, loaded.get(0).getHeight());

        fetcher.loadImage(new File(picture.getParent(), "missing.jpg").getPath(), new ImageView(RuntimeEnvironment.getApplication()),
                Bitmap.Config.ARGB_8888, 0, listener(loaded));
        TestDevice.waitFor(() -> loaded.size() == 2);
        // A missing file still ends in onLoaded, with a null bitmap.
        assertNull(loaded.get(1));
    }

    /**
     * Only onLoaded records anything. It appends every bitmap, null included, so the list size
     * counts the finished loads.
     */
    private static ImageWorker.LoadListener listener(List<Bitmap> loaded) {
        return new ImageWorker.LoadListener() {
            @Override public void onStart(ImageView imageView, Object data) { }
            @Override public void onSet(ImageView imageView, Bitmap bitmap) { }
            @Override public void onProgressUpdate(Object data, long max, long progress) { }
            @Override public void onLoaded(ImageView imageView, Bitmap bitmap) { loaded.add(bitmap); }
            @Override public void onError(Object data, Object errorCode) { }
            @Override public void onCanceled(ImageView imageView, Object data) { }
        };
    }
}
