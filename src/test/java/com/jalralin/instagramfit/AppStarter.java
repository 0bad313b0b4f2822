/*
 * Launches one activity of the app under Robolectric: start mounts storage, builds the intent from
 * system properties, runs the activity through setup, lets the main looper run for a while, then
 * draws the window and any dialog showing into one bitmap, prints the visible texts through
 * printTexts and writes the PNG. The last toast, if any, is printed as well.
 */
package com.jalralin.instagramfit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, as the README says: the manifest's launcher activity, or the activity named by
 * -Dactivity (with -DfilePath, a Uri or a file path made a file:// Uri, as its "filePath" extra), on a device with
 * mounted storage and free space. Writes a screenshot (with the dialog shown, if any) to target/screenshot.png and
 * prints the texts on screen. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStarter {

    @Test
    public void start() throws Exception {
        TestDevice.mountStorage();
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity");
        // A name without a dot gets the app package in front, so -Dactivity=ResultPageActivity
        // starts that class in the app package; a dotted name is taken as a full class name.
        Intent intent = name == null
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name.contains(".") ? name : context.getPackageName() + "." + name);
        String filePath = System.getProperty("filePath");
        if (filePath != null) {
            intent.putExtra("filePath", filePath.contains(":") ? filePath : Uri.fromFile(new File(filePath)).toString());
        }
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Thirty rounds of idling and 100 ms sleeps, about three seconds, give background work
        // time to post results to the main looper, which idle then runs.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // At least 1 x 1, since createBitmap rejects a zero size when the view was never laid out.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Moves the canvas so the dialog window is drawn centred over the activity's window.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            printTexts(window);
        }
        File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + type.getName() + "; screenshot: " + out);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View view) {
        // A view that isn't VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
