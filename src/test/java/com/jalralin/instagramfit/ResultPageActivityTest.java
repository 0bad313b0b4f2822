/*
 * Robolectric tests of ResultPageActivity, opened the way the editor opens it: with the saved
 * file's path in "filePath" and the editor's state bundle in "savedInstanceState". Each test
 * clicks buttons and then checks the started intents, the dialogs from ShadowDialog, the toasts
 * and the Preferences values. The rate dialog tests set the shared count and rated flag in
 * Preferences before opening the page, and several opens in one test share those values. The last
 * two tests also build the home, editor and settings screens to check that their ad areas show
 * nothing when no ad fills, and that a banner stays in its area after a pause and resume.
 */
package com.jalralin.instagramfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalralin.instagramfit.data.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The result page as the editor opens it, its rate dialog, and the ad areas of the screens. */
@RunWith(RobolectricTestRunner.class)
public class ResultPageActivityTest {

    /**
     * The application context is used both to build intents and to read and write Preferences, so
     * those values carry over between opens within one test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private File picture;

    @Before
    public void setUp() throws Exception {
        TestDevice.mountStorage();
        // The 120 x 60 picture under instafit is the file every share and view intent must point
        // at.
        picture = TestDevice.writePicture("instafit/IMG_1.jpg", 120, 60);
    }

    /** Opens the page as the editor does: the saved file's path and the editor's state. */
    private ResultPageActivity open(Bundle editorState) {
        // "filePath" gets the absolute path, not a Uri. The editor state is stored so that Back
        // can return it.
        Intent intent = new Intent(app, ResultPageActivity.class)
                .putExtra("filePath", picture.getAbsolutePath()).putExtra("savedInstanceState", editorState);
        return Robolectric.buildActivity(ResultPageActivity.class, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns the latest dialog shown. If the click shows none, this can be an earlier dialog or
     * null.
     */
    private static Dialog click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** ACTION_SEND of the picture file, to the given package (null: any app). */
    private void assertSendsPicture(Intent intent, String packageName, String type) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(Uri.fromFile(picture), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(type, intent.getType());
        assertEquals(packageName, intent.getPackage());
    }

    @Test
    public void showsSavedPictureAndSharesViewsSavesAndGoesBack() throws Exception {
        Bundle editorState = new Bundle();
        editorState.putString("orgFilePath", "file:///sdcard/DCIM/a.jpg");
        ResultPageActivity page = open(editorState);
        ImageView thumbnail = page.findViewById(R.id.results_page_thumbnail);
        // The thumbnail and the save-complete view appear later than setup, so both are polled
        // together.
        TestDevice.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && page.findViewById(R.id.results_page_save_complete).isShown());
        assertEquals(View.GONE, page.findViewById(R.id.results_page_save_progressbar).getVisibility());
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // The full width of 120 shows the picture is not shrunk. At x = 20 it is red and at x =
        // 100 blue, so the left and right halves have not been swapped or mirrored.
        assertEquals(120, shown.getWidth());
        assertTrue(Color.red(shown.getPixel(20, 30)) > 200 && Color.blue(shown.getPixel(20, 30)) < 60);
        assertTrue(Color.blue(shown.getPixel(100, 30)) > 200 && Color.red(shown.getPixel(100, 30)) < 60);

        page.findViewById(R.id.results_page_preview_layout).performClick();
        Intent view = next(page).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(picture), view.getData());
        assertEquals("image/*", view.getType());

        page.findViewById(R.id.share_with_other).performClick();
        assertSendsPicture(next(page), null, "image/jpeg");
        page.findViewById(R.id.share_with_email).performClick();
        // The email share sends the same stream but with the type "text/html".
        assertSendsPicture(next(page), null, "text/html");

        page.findViewById(R.id.shot_saved_btn).performClick();
        // Save shows a toast with the absolute path; it does not start an intent.
        assertEquals("Saved to " + picture.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // Back reopens the editor with CLEAR_TOP and the isFromResultPage flag, and passes the
        // editor state back unchanged, so "orgFilePath" comes back as it was given.
        page.findViewById(R.id.results_page_btn_back).performClick();
        Intent back = next(page);
        assertEquals(ImageEditActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(back.getBooleanExtra("isFromResultPage", false));
        assertEquals("file:///sdcard/DCIM/a.jpg", back.getBundleExtra("savedInstanceState").getString("orgFilePath"));
    }

    @Test
    public void sharesStraightToEachInstalledApp() {
        int[] buttons = {R.id.share_with_instagram, R.id.share_with_whatsapp, R.id.share_with_facebook,
                R.id.share_witdh_twitter};
        String[] packages = {"com.instagram.android", "com.whatsapp", "com.facebook.katana", "com.twitter.android"};
        for (String packageName : packages) {
            // Every target package is installed before the page opens, so no button should show
            // the missing-app dialog.
            TestDevice.install(packageName);
        }
        ResultPageActivity page = open(null);
        for (int i = 0; i < buttons.length; i++) {
            page.findViewById(buttons[i]).performClick();
            Intent sent = next(page);
            assertSendsPicture(sent, packages[i], "image/jpeg");
            // Only the first button adds caption text, and its share leaves a videos folder under
            // that app's external data directory.
            if (i == 0) {
                assertEquals("#instafit #nocrop", sent.getStringExtra(Intent.EXTRA_TEXT));
                assertTrue(new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.instagram.android/files/videos").isDirectory());
            }
        }
        // No dialog was shown, because every app was installed and no shared count was set to
        // bring up the rate dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void missingAppDialogOffersDownloadOtherAppOrCancel() {
        // Only the store package is installed, so the share apps count as missing.
        TestDevice.install("com.android.vending");
        ResultPageActivity page = open(null);

        Dialog dialog = click(page, R.id.share_with_whatsapp);
        // A missing app shows a dialog instead of starting an intent.
        assertNull(next(page));
        assertEquals("Whatsapp is not installed", text(dialog, R.id.no_app_dialog_title));
        assertEquals("GET WHATSAPP", text(dialog, R.id.btn_download_app));
        assertEquals("CANCEL", text(dialog, R.id.btn_cancel));
        dialog.findViewById(R.id.btn_download_app).performClick();
        Intent store = next(page);
        // The download intent opens the app's market page and is pinned to the store package.
        assertEquals("market://details?id=com.whatsapp", store.getDataString());
        assertEquals("com.android.vending", store.getComponent().getPackageName());
        assertFalse(dialog.isShowing());

        dialog = click(page, R.id.share_with_instagram);
        assertEquals("Instagram is not installed", text(dialog, R.id.no_app_dialog_title));
        // Share with another app falls back to a plain ACTION_SEND with no package.
        dialog.findViewById(R.id.btn_share_with_other_app).performClick();
        assertSendsPicture(next(page), null, "image/jpeg");
        assertFalse(dialog.isShowing());

        dialog = click(page, R.id.share_witdh_twitter);
        // Cancel closes the dialog and starts nothing.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(next(page));
    }

    @Test
    public void rateDialogAfterThreeSavesRateOpensStoreAndNeverAsksAgain() {
        // A shared count of 3 makes the page show the rate dialog when it opens. The next test
        // shows that a count of 2 does not.
        Preferences.setSharedCount(app, 3);
        ResultPageActivity page = open(null);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.btn_rate_OK).performClick();
        Intent store = next(page);
        assertEquals("market://details?id=com.jalralin.instagramfit", store.getDataString());
        assertEquals("com.android.vending", store.getComponent().getPackageName());
        // Rating sets the rated flag, so the second open shows no new dialog and the list of shown
        // dialogs still holds one.
        assertTrue(Preferences.isRated(app));
        assertFalse(rate.isShowing());

        open(null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rateDialogNoThanksLaterAndCancel() {
        Preferences.setSharedCount(app, 2);
        open(null);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        Preferences.setSharedCount(app, 3);
        ResultPageActivity page = open(null);
        // "No thanks" marks the app as rated without opening the store.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rate_skip).performClick();
        assertTrue(Preferences.isRated(app));
        assertNull(next(page));

        // With the rated flag cleared, the next open shows the dialog again.
        Preferences.setIsRated(app, false);
        open(null);
        Dialog rate = ShadowDialog.getLatestDialog();
        // "Later" resets the shared count to 0 and leaves the flag unrated, so the dialog comes
        // back only after more shares.
        rate.findViewById(R.id.btn_rate_later).performClick();
        assertFalse(rate.isShowing());
        assertEquals(0, Preferences.getSharedCount(app));
        assertFalse(Preferences.isRated(app));

        Preferences.setSharedCount(app, 5);
        open(null);
        // Cancelling the dialog has the same effect as "Later". Idling runs the cancel work posted
        // to the looper before the check.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Preferences.getSharedCount(app));
        assertFalse(Preferences.isRated(app));
    }

    /** Fails when any content view inside the area is on screen. */
    private static void assertNoAdShown(View area) {
        // A shown group is checked child by child, and a hidden view or a leaf must not be shown.
        // A visible but empty area therefore passes, while a visible leaf fails.
        if (area.isShown() && area instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) area).getChildCount(); i++) {
                assertNoAdShown(((ViewGroup) area).getChildAt(i));
            }
        } else {
            assertFalse("ad content shown: " + area, area.isShown());
        }
    }

    @Test
    public void adAreasStayEmptyWhenNoAdFills() throws Exception {
        TestDevice.install("com.facebook.katana"); // the Facebook banner and native ads are asked for too
        Activity home = NewMainActivityTest.launch().get();
        Preferences.setSharedCount(app, 2); // the editor asks for an interstitial
        Activity editor = Robolectric.buildActivity(ImageEditActivity.class, new Intent(app, ImageEditActivity.class)
                .putExtra("filePath", Uri.fromFile(picture).toString())).setup().get();
        TestDevice.waitFor(() -> editor.findViewById(R.id.progress_title) != null
                && !editor.findViewById(R.id.progress_title).isShown()); // the picture is loaded
        // The rated flag is set so that the result page opens without the rate dialog.
        Preferences.setIsRated(app, true);
        ResultPageActivity page = open(null);
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Idling lets pending ad load callbacks run before the areas are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // On the home screen the whole ad container is GONE, not just empty.
        assertEquals(View.GONE, home.findViewById(R.id.linear_admob).getVisibility());
        assertNoAdShown(page.findViewById(R.id.ad_layout_medium_rectangle));
        assertNoAdShown(page.findViewById(R.id.hsroll_view_ads));
        assertNoAdShown(page.findViewById(R.id.ad_layout));
        assertNoAdShown(settings.findViewById(R.id.ad_layout));
    }

    @Test
    public void bannerGoesBackIntoItsAreaAfterPauseAndResume() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        ViewGroup area = settings.get().findViewById(R.id.ad_layout);
        // The settings banner is the only child of its area.
        assertEquals(1, area.getChildCount());
        View banner = area.getChildAt(0);
        settings.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, area.getChildCount());
        // After pause and resume the same banner object is back in the area, and it is still the
        // only child.
        assertSame(banner, area.getChildAt(0));
    }
}
