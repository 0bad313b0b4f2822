/*
 * Robolectric tests of the blur screen, which is started with a picture Uri. The main test waits
 * for the background work to enable Save and checks the square frame file written on external
 * storage. It then follows Save into the FeatherActivity stub and feeds the stub's result back
 * until ResultPageActivity opens. The other tests cover an undecodable picture and a missing
 * filePath extra; TestDevice supplies the mounted storage, the pictures and the looper-pumping
 * wait.
 */
package com.jalralin.instagramfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.aviary.android.feather.FeatherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Issue 8 job 7: SimpleImageBlurActivity, started with a picture's filePath. */
@RunWith(RobolectricTestRunner.class)
public class SimpleImageBlurActivityTest {

    @Test
    public void showsTheBlurredFrameAndSaveEditsItThenOpensTheResultPage() throws Exception {
        TestDevice.mountStorage();
        // 400 by 200, red left half and blue right half; it is wider than tall, so the frame needs
        // blur above and below it.
        File picture = TestDevice.writePicture("DCIM/wide.jpg", 400, 200);
        Intent start = new Intent().putExtra("filePath", Uri.fromFile(picture).toString());
        Activity activity = Robolectric.buildActivity(SimpleImageBlurActivity.class, start).setup().get();
        View save = activity.findViewById(R.id.btn_save);
        // The frame is built off the main thread, so waitFor keeps pumping the main looper until
        // Save turns enabled.
        TestDevice.waitFor(save::isEnabled);

        // The frame: a square of the longer screen side, the picture whole across its middle, blur above and below.
        File frame = new File(Environment.getExternalStorageDirectory(), "instafit/.temp/.instagramfit.jpg");
        Bitmap written = BitmapFactory.decodeFile(frame.getPath());
        int side = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        assertEquals(side, written.getWidth());
        assertEquals(side, written.getHeight());
        // Example: on a 320 by 470 screen side is 470, and the picture scales to 470 by 235 and
        // fills rows 117 to 352. The middle row, 235, therefore crosses red at x 117 and blue at x
        // 352.
        assertEquals(0xffff0000, written.getPixel(side / 4, side / 2), 0x30303);
        assertEquals(0xff0000ff, written.getPixel(side * 3 / 4, side / 2), 0x30303);
        // Row 2 lies in the top band, where at the centre column the blur has mixed both halves,
        // so red and blue each exceed 0x40.
        int blurred = written.getPixel(side / 2, 2);
        assertTrue(Integer.toHexString(blurred), (blurred >> 16 & 0xff) > 0x40 && (blurred & 0xff) > 0x40);
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // Only squareness is checked; the shown bitmap need not have the frame file's size.
        assertEquals(shown.getWidth(), shown.getHeight());

        save.performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeatherActivity.class.getName(), editor.getComponent().getClassName());
        // The data Uri is the bare frame path with no scheme, which the editor stub opens as a
        // plain file.
        assertEquals(frame.getPath(), editor.getData().toString());

        Activity feather = Robolectric.buildActivity(FeatherActivity.class, editor).setup().get();
        // Building the editor runs its onCreate, which writes the output and sets its result.
        // receiveResult then calls the blur screen's onActivityResult with the request code the
        // screen used for the editor.
        shadowOf(activity).receiveResult(editor, shadowOf(feather).getResultCode(), shadowOf(feather).getResultIntent());
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultPageActivity.class.getName(), result.getComponent().getClassName());
        String output = ((Uri) editor.getParcelableExtra("output")).getPath();
        assertEquals(output, result.getStringExtra("filePath"));
        // A width equal to side shows that the screen's max-image-size was at least side, since a
        // smaller limit makes the stub scale the picture down.
        assertEquals(side, BitmapFactory.decodeFile(output).getWidth());
    }

    @Test
    public void undecodablePictureLeavesSaveOffAndNoEarlierFrameShown() throws Exception {
        TestDevice.mountStorage();
        // The frame sits at the screen's own output path, so the test can see whether a stale
        // frame gets displayed.
        TestDevice.writePicture("instafit/.temp/.instagramfit.jpg", 100, 100); // a frame from an earlier picture
        File broken = new File(Environment.getExternalStorageDirectory(), "broken.jpg");
        // Three bytes that no image decoder accepts.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        Activity activity = Robolectric.buildActivity(SimpleImageBlurActivity.class,
                new Intent().putExtra("filePath", Uri.fromFile(broken).toString())).setup().get();
        View save = activity.findViewById(R.id.btn_save);
        // Waits for either outcome, Save enabled or a log line naming the broken path, so the
        // failure case ends the wait instead of running into the timeout.
        TestDevice.waitFor(() -> save.isEnabled() || ShadowLog.getLogsForTag("SimpleImageBlurActivity").stream()
                .anyMatch(log -> log.msg.contains(broken.getPath())));
        assertFalse(save.isEnabled());
        assertNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void withoutFilePathItToastsAndCloses() {
        // No mountStorage or waitFor here, because the screen gives up during setup, before any
        // background work.
        Activity activity = Robolectric.buildActivity(SimpleImageBlurActivity.class, new Intent()).setup().get();
        assertEquals(activity.getString(R.string.open_image_failed_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
