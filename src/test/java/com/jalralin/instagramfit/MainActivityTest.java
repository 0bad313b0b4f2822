/*
 * Robolectric tests of MainActivity that check its picture pager, its buttons, the intents it
 * starts, the files it writes and its crash log. Gallery is registered under MediaStore.AUTHORITY
 * in setUp and serves three pictures written to external storage, so the activity's queries are
 * answered from that fixed list. Each test calls start(), which sets the activity up and waits
 * until page 0 shows a bitmap, because loading finishes later on the looper. The page and pageView
 * helpers find pager fragments by matching their "image_data" argument against
 * InstaImages.imageUrls, so they depend on that static list matching the adapter's order. Started
 * activities are read one at a time from the shadow and answered with receiveResult.
 */
package com.jalralin.instagramfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.aviary.android.feather.FeatherActivity;
import com.jalralin.utils.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Issue 8 job 6 (MainActivity), issue 6 (its pager) and the crash log of issue 5. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The device's MediaStore: answers image queries with the DATA column, newest first only when asked to. */
    public static class Gallery extends ContentProvider {
        /**
         * File paths in the order setUp adds them. setUp adds older, then icon, then newer, so the
         * reversed list is newer, icon, older.
         */
        final List<String> oldestFirst = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor only ever has the DATA column, so the activity gets file paths whatever
            // projection it asks for.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
            List<String> rows = new ArrayList<>(oldestFirst);
            // Only this exact sort string reverses the rows. Any other order, including null,
            // returns insertion order, so ["older", "icon", "newer"] becomes ["newer", "icon",
            // "older"] only when the query asks for DATE_MODIFIED DESC.
            if ((MediaStore.Images.Media.DATE_MODIFIED + " DESC").equals(sortOrder)) {
                Collections.reverse(rows);
            }
            // Any other Uri gets a cursor that has the column but no rows.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                for (String path : rows) {
                    cursor.addRow(new Object[] { path });
                }
            }
            return cursor;
        }

        /** A scan (the platform scans a file:// EXTRA_OUTPUT) answers with the file's own Uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * onCreate returns true so that setupContentProvider can attach the provider. The write
         * methods change nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Kept so that tests can compare started intents with the exact paths written in setUp.
     */
    private File older;
    private File newer;

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before any picture is written or any activity starts. The storage
        // dialog test unmounts it again before building its activity.
        TestDevice.mountStorage();
        // Registering under MediaStore.AUTHORITY sends the activity's MediaStore queries to this
        // Gallery instance.
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // The add order is older, then the 100 x 120 picture, then newer. The newest-first
        // assertions rely on the reversal of exactly this order.
        older = TestDevice.writePicture("DCIM/older.jpg", 150, 200);
        gallery.oldestFirst.add(older.getPath());
        gallery.oldestFirst.add(TestDevice.writePicture("DCIM/icon.jpg", 100, 120).getPath());
        newer = TestDevice.writePicture("DCIM/newer.jpg", 200, 150);
        gallery.oldestFirst.add(newer.getPath());
    }

    /**
     * setup() takes the activity through create, start and resume. The wait that follows stops
     * tests from reading the pager before its first bitmap has been set.
     */
    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        TestDevice.waitFor(() -> page(activity, 0) != null);
        return activity;
    }

    private static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.pager);
    }

    /** The picture the pager's page at index shows, or null while it is not shown. */
    private static Bitmap page(MainActivity activity, int index) {
        // Returns null before the adapter is set and for an index past the count, so waitFor can
        // keep polling without throwing.
        if (pager(activity).getAdapter() == null || index >= pager(activity).getAdapter().getCount()) {
            return null;
        }
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A fragment counts only when its "image_data" argument equals the url at that index
            // and its ImageView root already has a drawable. The drawable is then cast to
            // BitmapDrawable.
            if (f != null && InstaImages.imageUrls.get(index).equals(f.getArguments().getString("image_data"))
                    && f.getView() != null && ((ImageView) f.getView()).getDrawable() != null) {
                return ((BitmapDrawable) ((ImageView) f.getView()).getDrawable()).getBitmap();
            }
        }
        return null;
    }

    private static ImageView pageView(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Matches the fragment whose url has the same index in InstaImages.imageUrls as the
            // pager's current item. If no attached fragment matches, the test fails.
            if (f != null && f.getView() != null && pager(activity).getCurrentItem()
                    == InstaImages.imageUrls.indexOf(f.getArguments().getString("image_data"))) {
                return (ImageView) f.getView();
            }
        }
        throw new AssertionError("no current page");
    }

    /** The display draws frames for half a second, so a pager scroll runs to its end. */
    private static void frames(Activity activity) {
        // Each frame idles the main looper for 17 ms and draws the decor view into an offscreen
        // bitmap, so scroll steps done during drawing also run. Thirty frames advance about 510 ms
        // of looper time.
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            root.draw(new Canvas(screen));
        }
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Comparing "WxH" strings makes a failure show both dimensions, for example "200x150"
        // against "150x200".
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static Intent nextStarted(Activity activity) {
        // getNextStartedActivity takes the intent off the queue, so each call returns the next
        // started intent in order, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pagerListsLargerPicturesNewestFirstAndAClickOnAPageOpensTheEditor() throws Exception {
        MainActivity activity = start();

        // The 100 x 120 picture is left out; the newer 200 x 150 one comes before the older 150 x 200.
        assertEquals(2, pager(activity).getAdapter().getCount());
        // Page 0 is the newer 200 x 150 picture, the first one the query returns with the
        // descending sort.
        assertSize(200, 150, page(activity, 0));
        // Page 1 may get its bitmap after page 0, so it is polled separately.
        TestDevice.waitFor(() -> page(activity, 1) != null);
        assertSize(150, 200, page(activity, 1));

        pageView(activity).performClick();
        Intent editor = nextStarted(activity);
        assertEquals(FeatherActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(newer.getPath(), editor.getData().toString());
    }

    @Test
    public void prevAndNextMoveBetweenPicturesAndShareSendsTheCurrentOne() throws Exception {
        MainActivity activity = start();
        ImageView instagram = activity.findViewById(R.id.buttonInstagram);
        // The test waits until the button's tag equals 1 before it reads the drawable below.
        TestDevice.waitFor(() -> Integer.valueOf(1).equals(instagram.getTag()));
        int side = activity.getResources().getDimensionPixelSize(R.dimen.home_button_heigh);
        // The button's bitmap is square, with the side taken from the home_button_heigh dimension
        // in pixels.
        assertSize(side, side, ((BitmapDrawable) instagram.getDrawable()).getBitmap());

        // The click starts a smooth scroll, and frames() lets it finish before the current item is
        // checked.
        activity.findViewById(R.id.nextImage).performClick();
        frames(activity);
        assertEquals(1, pager(activity).getCurrentItem());
        activity.findViewById(R.id.buttonShare).performClick();
        // Share starts a chooser, and the ACTION_SEND is wrapped inside it under EXTRA_INTENT.
        // Item 1 is the older picture, so its file Uri is expected.
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(older), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Prev goes back from item 1 to item 0, again after the scroll has run through frames().
        activity.findViewById(R.id.prevImage).performClick();
        frames(activity);
        assertEquals(0, pager(activity).getCurrentItem());
    }

    @Test
    public void instagramButtonEditsTheBlurredFrameAndTheResultBecomesTheFirstPage() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.buttonInstagram).performClick();
        // The editor starts later than the click, so the test polls with peek, which leaves the
        // intent queued for nextStarted.
        TestDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent editor = nextStarted(activity);
        // The frame is written to this fixed file under external storage, and the editor is opened
        // on its bare path.
        File frame = new File(Environment.getExternalStorageDirectory(), "instafit/.temp/.instagramfit.jpg");
        assertEquals(frame.getPath(), editor.getData().toString());
        Bitmap written = BitmapFactory.decodeFile(frame.getPath());
        // The frame is a square whose side is the larger screen dimension. On a 480 x 800 display,
        // for example, it is 800 x 800.
        int side = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        assertSize(side, side, written);
        // The third argument selects the delta overload, so each pixel only has to be close to the
        // colour. The left quarter of the middle row is near opaque red and the right quarter near
        // opaque blue.
        assertEquals(0xffff0000, written.getPixel(side / 4, side / 2), 0x30303);
        assertEquals(0xff0000ff, written.getPixel(side * 3 / 4, side / 2), 0x30303);

        // The editor (the stand-in) writes its output and answers; the output becomes page 0.
        Activity feather = Robolectric.buildActivity(FeatherActivity.class, editor).setup().get();
        // The editor's result code and intent are handed back to MainActivity as the answer to
        // that request.
        shadowOf(activity).receiveResult(editor, shadowOf(feather).getResultCode(), shadowOf(feather).getResultIntent());
        // The "output" extra that MainActivity put on the editor intent names the file the editor
        // must have written.
        String output = ((Uri) editor.getParcelableExtra("output")).getPath();
        assertTrue(new File(output).exists());
        // After the result the adapter has three items, and the new file is page 0, ahead of the
        // two gallery pictures.
        TestDevice.waitFor(() -> pager(activity).getAdapter().getCount() == 3 && page(activity, 0) != null);
        assertEquals(output, InstaImages.imageUrls.get(0));
        // The edited output is square, unlike either gallery picture.
        assertEquals(page(activity, 0).getWidth(), page(activity, 0).getHeight());
    }

    @Test
    public void cameraAndGalleryResultsOpenTheEditor() throws Exception {
        MainActivity activity = start();

        activity.findViewById(R.id.buttonCamera).performClick();
        Intent camera = nextStarted(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the Uri in EXTRA_OUTPUT. Copying the older picture there acts as
        // the photo that was taken.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(older.toPath(), new File(shot.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result comes with null data, so the activity must use the EXTRA_OUTPUT Uri it chose
        // to open the editor.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent editor = nextStarted(activity);
        assertEquals(FeatherActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(shot, editor.getData());

        activity.findViewById(R.id.buttonGallery).performClick();
        Intent chooser = nextStarted(activity);
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked content Uri must reach the editor unchanged as its data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        editor = nextStarted(activity);
        assertEquals(FeatherActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(picked, editor.getData());
    }

    @Test
    public void withoutStorageItShowsTheStorageDialogAndClosesCleanly() {
        // Storage is unmounted before the activity is built, so its create step already sees the
        // missing storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        assertEquals("Storage unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Running the rest of the lifecycle checks that pausing, stopping and destroying do not
        // throw without storage.
        controller.pause().stop().destroy();
    }

    @Test
    public void aCrashAfterStartIsWrittenToTheLogFile() throws Exception {
        // A fresh process: the log singleton of earlier tests in this JVM points at their storage.
        for (String name : new String[] { "instance", "logFileDir", "logFileNamePrefix" }) {
            // The fields are static, so set(null, null) clears them for the whole class and the
            // log is set up again during start.
            Field field = Log.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The JVM's handler is restored in the finally block so later tests keep it.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // This handler only records what reaches it. The assertion below needs the handler
        // installed during start to pass the exception on to it exactly once.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            MainActivity activity = start();
            RuntimeException boom = new RuntimeException("boom");
            // The current default handler is called directly instead of throwing, so the test
            // thread keeps running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

            assertEquals(Collections.singletonList(boom), handedOn);
            // The log file is named with index 0 and sits in the app's external files directory.
            File log = new File(activity.getExternalFilesDir(null), "Crash_Log_File0.log");
            String text = new String(Files.readAllBytes(log.toPath()));
            assertTrue(text, text.contains("java.lang.RuntimeException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
