/*
 * Robolectric tests of NewMainActivity, started the way the launcher starts it: the launch intent
 * comes from the PackageManager, its class is loaded by name, and it is set up with that intent.
 * The tests click the camera, gallery and settings areas and check the intents started for
 * results, how those results turn into an ImageEditActivity start with a "filePath" extra, how a
 * capture Uri survives recreation, and how the screen acts with storage unmounted. launch() is
 * also used by ResultPageActivityTest.
 */
package com.jalralin.instagramfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The home screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class NewMainActivityTest {

    /** The manifest's MAIN/LAUNCHER activity, resolved through the PackageManager. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // The launch intent names the MAIN/LAUNCHER component of the manifest. Loading that class
        // by name checks which activity the manifest points at instead of assuming one.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass makes the test fail with a ClassCastException if the launcher component is
        // not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsCameraGallerySettingsAndStartsThem() throws Exception {
        // Storage is mounted first. The unmounted test skips this and expects the storage dialog
        // from the state the environment starts in.
        TestDevice.mountStorage();
        Activity home = launch().get();
        ShadowActivity shadow = shadowOf(home);
        assertEquals(NewMainActivity.class, home.getClass());
        assertEquals("Camera", text(home, R.id.textCamera));
        assertEquals("Gallery", text(home, R.id.textGallery));
        assertTrue(home.findViewById(R.id.layoutSetting).isShown());
        Typeface font = Typeface.createFromAsset(home.getAssets(), "fonts/Roboto-Medium.ttf");
        // assertSame needs the very same Typeface object, so the check holds only while
        // createFromAsset hands out one shared object for this asset.
        assertSame(font, ((TextView) home.findViewById(R.id.textCamera)).getTypeface());
        assertSame(font, ((TextView) home.findViewById(R.id.textGallery)).getTypeface());

        home.findViewById(R.id.layoutCamera).performClick();
        // The for-result variant is used so that the started intent can be passed back to
        // receiveResult.
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture goes to a fixed hidden file under instafit/.temp, and its folder must
        // already exist when the camera starts.
        File capture = new File(Environment.getExternalStorageDirectory(), "instafit/.temp/.camera.jpg");
        assertEquals(Uri.fromFile(capture), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(capture.getParentFile().isDirectory());
        // The photo taken goes to the editor.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The editor gets the capture's file Uri as a string in "filePath", not as the intent
        // data.
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(capture).toString(), editor.getStringExtra("filePath"));

        home.findViewById(R.id.layoutGallery).performClick();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        // The pick intent is wrapped in an ACTION_CHOOSER, so the result is delivered against the
        // chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked content Uri is handed on as a string in "filePath".
        assertEquals(picked.toString(), shadow.getNextStartedActivity().getStringExtra("filePath"));

        // Opening the settings also finishes the home screen.
        home.findViewById(R.id.layoutSetting).performClick();
        assertEquals(SettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void galleryResultWithoutDataShowsErrorAndCameraPathSurvivesRecreation() throws Exception {
        TestDevice.mountStorage();
        ActivityController<? extends Activity> controller = launch();
        Activity home = controller.get();
        home.findViewById(R.id.layoutGallery).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        // The chooser start is cleared so that the assertNull below sees only what the empty
        // result started.
        shadowOf(home).clearNextStartedActivities();
        // A RESULT_OK with null data must show the error toast and start nothing.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("Could not open the file.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // The system may recreate home while the camera app is open: the capture Uri comes back
        // from the saved state.
        home.findViewById(R.id.layoutCamera).performClick();
        // This is the capture Uri the old instance chose before it was recreated.
        Uri capture = shadowOf(home).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // recreate() destroys the instance and builds a new one from its saved state, so the Uri
        // survives only if the activity saved it.
        Activity again = controller.recreate().get();
        // The result is delivered straight to the new instance, because the started intent belongs
        // to the old one.
        shadowOf(again).callOnActivityResult(98, Activity.RESULT_OK, null);
        assertEquals(capture.toString(), shadowOf(again).getNextStartedActivity().getStringExtra("filePath"));
    }

    @Test
    public void unmountedStorageShowsDialogAndButtonsDoNothing() throws Exception {
        // Storage is never mounted here, so the storage dialog shows as soon as the activity is
        // set up.
        Activity home = launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Storage unavailable", shadowOf(dialog).getTitle().toString());
        home.findViewById(R.id.layoutCamera).performClick();
        home.findViewById(R.id.layoutGallery).performClick();
        home.findViewById(R.id.layoutSetting).performClick();
        // With storage unavailable none of the three areas starts anything, and settings does not
        // finish the home screen either.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }
}
