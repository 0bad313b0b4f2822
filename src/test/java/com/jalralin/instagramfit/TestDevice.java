/*
 * Static helpers shared by the test classes, working on Robolectric's simulated device.
 * mountStorage sets the external storage state and its free space, writePicture puts a red and
 * blue JPEG on that storage, install adds a bare package to the package manager, and waitFor pumps
 * the main looper until a condition holds. The tests call mountStorage before writePicture and
 * before any screen that writes to storage.
 */
package com.jalralin.instagramfit;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/** The device the tests run on: mounted external storage with free space, and pictures the tests write on it. */
public final class TestDevice {

    private TestDevice() {
    }

    /** Mounts the external storage with 2 GB free (4096-byte blocks). */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The total is 1 << 20 blocks (4 GB), with 1 << 19 free and available: 524288 blocks of
        // 4096 bytes is 2 GB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** Writes a JPEG of the given size on external storage: the left half red, the right half blue. */
    public static File writePicture(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits drawColor to the columns from width / 2 onward, so an odd width gives
        // blue the extra column: with width 5, columns 0 to 1 are red and 2 to 4 are blue.
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Creates the folders in names such as DCIM/wide.jpg. Its result is ignored, so a failure
        // shows up as the exception from the stream that follows.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 is lossy, so the colours read back can drift slightly from pure
            // red and blue.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Installs another app (a share target, the store) on the device. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registers the package info only, with no components declared.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs every task already posted to the main looper, and the condition is checked
            // after it, so results that background threads posted are counted. A condition that
            // turns true wins even past the deadline, and the 20 ms sleep gives the other threads
            // time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + condition);
            }
            Thread.sleep(20);
        }
    }
}
