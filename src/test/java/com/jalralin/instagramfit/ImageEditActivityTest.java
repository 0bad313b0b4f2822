/*
 * Drives ImageEditActivity end to end under Robolectric: each test builds the home activity or the
 * editor, acts through clicks, seek bar slides, simulated touches and activity results, and waits
 * with TestDevice.waitFor until the editor settles. Pixel checks draw the item view into a bitmap
 * with preview and compare colours with near, which allows up to 39 per colour channel. The
 * editor's shared state lives in the ItemHolder singleton, which tests read directly. The fields
 * controller and editor always point at the latest editor opened by a helper.
 */
package com.jalralin.instagramfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aviary.android.feather.FeatherActivity;
import com.jalralin.instagramfit.common.BaseItem;
import com.jalralin.instagramfit.common.ColorSelectorBar;
import com.jalralin.instagramfit.common.EmojiItem;
import com.jalralin.instagramfit.common.ImageItem;
import com.jalralin.instagramfit.data.ItemHolder;
import com.jalralin.instagramfit.data.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The photo editor's jobs, run as a user runs them: from the home screen through the gallery or the camera into
 * ImageEditActivity, then clicks and touches on its views. Outcomes are read from the preview's pixels, the saved
 * JPEG, files on storage, preferences, toasts and the activities started next.
 * The picture is 200x100, left half red, right half blue: on the 320 px square preview it fills y 80..240, with the
 * blurred copy above and below it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageEditActivityTest {

    /**
     * Set by every helper that opens an editor; tests that open several keep only the last one
     * here.
     */
    private ActivityController<ImageEditActivity> controller;
    private ImageEditActivity editor;

    @Before
    public void setUp() {
        // Every test starts from TestDevice.mountStorage, so loading, saving and the temp folder
        // have storage to use.
        TestDevice.mountStorage();
    }

    // ---------------------------------------------------------------- 1. open

    @Test
    public void galleryPictureOpensOnSquarePreviewOverItsBlurredCopy() throws Exception {
        File picture = TestDevice.writePicture("DCIM/p.jpg", 200, 100);
        Uri content = Uri.parse("content://media/external/images/media/7");
        // The content Uri is served from the picture file, so the editor reads it as it would from
        // a gallery provider.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(content, () -> open(picture));
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = tap(home, R.id.layoutGallery);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // pickResult hands the gallery's answer to home and returns the editor intent that home
        // then starts.
        controller = Robolectric.buildActivity(ImageEditActivity.class, pickResult(home, pick, new Intent().setData(content)));
        controller.setup();
        editor = controller.get();
        // Straight after setup the load is still running, so the progress title is showing.
        assertEquals(editor.getString(R.string.loading_progress_title),
                ((TextView) editor.findViewById(R.id.progress_title)).getText().toString());
        // waitFor polls loaded until the picture is on screen and the progress panel is gone.
        TestDevice.waitFor(this::loaded);

        Bitmap shot = preview();
        // The preview is square and as wide as the shorter side of middle_layout.
        assertEquals(shot.getWidth(), shot.getHeight());
        View middle = editor.findViewById(R.id.middle_layout);
        assertEquals(Math.min(middle.getWidth(), middle.getHeight()), shot.getWidth());
        assertBlurred(shot);
        // 2 is the blur level a fresh editor uses.
        assertEquals(2, ItemHolder.getInstance().getImageItem().getBlurLevel());
        // The photo editor's licence key is read on opening: the app ships none, so the alert shows.
        assertEquals("API-KEY Missing!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void cameraPictureOpensInTheEditor() throws Exception {
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        ShadowActivity.IntentForResult shot = tap(home, R.id.layoutCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The picture is written where the camera request told the camera to save, before its
        // result comes back with no data.
        File camera = TestDevice.writePicture("instafit/.temp/.camera.jpg", 200, 100);
        assertEquals(Uri.fromFile(camera), shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A null result intent is enough here; the picture still reaches the editor through the
        // file named in EXTRA_OUTPUT.
        openEditor(pickResult(home, shot, null));
        assertPicture(preview());
    }

    @Test
    public void galleryWithoutDataOrUndecodablePictureTellsTheUser() throws Exception {
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = tap(home, R.id.layoutGallery);
        // An OK result with null data carries no picture, so home only shows a toast and starts
        // nothing.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals(home.getString(R.string.open_file_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        File broken = new File(Environment.getExternalStorageDirectory(), "broken.jpg");
        // Three bytes are no image, so decoding fails once the editor starts.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        pick = tap(home, R.id.layoutGallery);
        controller = Robolectric.buildActivity(ImageEditActivity.class,
                pickResult(home, pick, new Intent().setData(Uri.fromFile(broken)))).setup();
        editor = controller.get();
        // The editor gives up by itself, finishing and sending the user home with CLEAR_TOP.
        TestDevice.waitFor(editor::isFinishing);
        assertEquals(editor.getString(R.string.open_image_failed_hint), ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(editor).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A picture that runs out of memory on the retry too fails the same way.
        Uri huge = Uri.parse("content://media/external/images/media/8");
        // The supplier throws OutOfMemoryError on every open, so each decode attempt fails.
        shadowOf(home.getContentResolver()).registerInputStreamSupplier(huge, () -> {
            throw new OutOfMemoryError();
        });
        pick = tap(home, R.id.layoutGallery);
        controller = Robolectric.buildActivity(ImageEditActivity.class,
                pickResult(home, pick, new Intent().setData(huge))).setup();
        editor = controller.get();
        TestDevice.waitFor(editor::isFinishing);
        assertEquals(NewMainActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryOrientationTurnsThePictureAndItsQueryIsClosed() throws Exception {
        File picture = TestDevice.writePicture("DCIM/p.jpg", 200, 100);
        Uri content = Uri.parse("content://gallery/images/9"); // a gallery app's own provider
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(content, () -> open(picture));
        boolean[] closed = {false};
        // The cursor answers every column with 90, so whichever column the editor reads, it finds
        // a 90 degree turn.
        resolver.setCursor(content, new BaseCursor() { // the gallery's row: orientation 90
            @Override public int getCount() { return 1; }
            @Override public boolean moveToFirst() { return true; }
            @Override public int getInt(int column) { return 90; }
            @Override public void close() { closed[0] = true; }
        });
        // Started directly with a filePath extra, skipping home, so the content Uri reaches the
        // editor unchanged.
        openEditor(new Intent(RuntimeEnvironment.getApplication(), ImageEditActivity.class)
                .putExtra("filePath", content.toString()));
        Bitmap shot = preview();
        // Turned 90 degrees clockwise, the red left half ends up on top and blue at the bottom,
        // the picture now filling x 80..240.
        assertColor(Color.RED, shot.getPixel(160, 40));
        assertColor(Color.BLUE, shot.getPixel(160, 280));
        // closed[0] is set only by the cursor's close, which proves the editor closed its query.
        assertTrue(closed[0]);
    }

    // ---------------------------------------------------------------- 2. rotate and flip

    @Test
    public void rotateAndFlipChangeThePictureAndMarkItChanged() throws Exception {
        openFromGallery(TestDevice.writePicture("p.jpg", 200, 100));
        cancelEditor(save()); // saved and unchanged: a new save would not render again

        // A flip mirrors the picture left to right, swapping the halves.
        click(R.id.btn_flip);
        Bitmap shot = preview();
        assertColor(Color.BLUE, shot.getPixel(80, 160));
        assertColor(Color.RED, shot.getPixel(240, 160));
        // This save must render again, which the swapped halves in the JPEG prove.
        cancelEditor(save());
        Bitmap saved = savedJpeg();
        // The saved JPEG is 1920 square, six times the 320 preview, so preview x 80 maps to 480
        // and y 160 to 960.
        assertColor(Color.BLUE, saved.getPixel(480, 960));
        assertColor(Color.RED, saved.getPixel(1440, 960));

        // Turning the flipped picture puts blue on top; in the preview it now fills x 80..240, so
        // (160, 40) lies in its top half.
        click(R.id.btn_rotate90);
        shot = preview();
        assertColor(Color.BLUE, shot.getPixel(160, 40));
        assertColor(Color.RED, shot.getPixel(160, 280));
        // This save is not cancelled; the JPEG is read straight after.
        save();
        saved = savedJpeg();
        // 960, 240 and 960, 1680 are preview points 160, 40 and 160, 280 times six.
        assertColor(Color.BLUE, saved.getPixel(960, 240));
        assertColor(Color.RED, saved.getPixel(960, 1680));
    }

    // ---------------------------------------------------------------- 3. position

    @Test
    public void positionPanelZoomsAndRepositionsCancelRestoresApplyKeeps() throws Exception {
        openFromGallery(TestDevice.writePicture("p.jpg", 200, 100));
        click(R.id.btn_position);
        // At scale 2 the 320 x 160 picture becomes 640 x 320 and covers the whole square, so its
        // edge shows at rows 20 and 300.
        slide(editor.findViewById(R.id.zoomin_seekbar), 100); // full-mode scale 2: the picture covers the square
        assertTrue(edgeAt(preview(), 20) && edgeAt(preview(), 300));
        // Cancel undoes the zoom and brings the main buttons back.
        click(R.id.btn_cancel);
        assertFitted(preview());
        assertNotNull(fragment("ButtonFragment"));

        click(R.id.btn_position);
        fit(2); // Top, for a wide picture
        // Top: the picture reaches row 20 but no longer row 200.
        assertTrue(edgeAt(preview(), 20) && !edgeAt(preview(), 200));
        fit(1); // Full
        assertTrue(edgeAt(preview(), 20) && edgeAt(preview(), 300));
        fit(4); // Original: the picture alone, nothing around it
        // Alpha 0 above the picture means nothing is drawn there, not even a colour.
        assertEquals(0, Color.alpha(preview().getPixel(160, 20)));
        fit(0); // Fit
        assertFitted(preview());
        fit(3); // Bottom
        assertTrue(edgeAt(preview(), 300) && !edgeAt(preview(), 120));
        // Apply closes the panel and keeps the Bottom placement.
        click(R.id.btn_apply);
        assertNull(fragment("PositionFragment"));
        assertTrue(edgeAt(preview(), 300) && !edgeAt(preview(), 120));

        click(R.id.btn_position);
        // Zoom 0 pulls the picture off row 300; cancel then puts the applied Bottom placement
        // back.
        slide(editor.findViewById(R.id.zoomin_seekbar), 0);
        assertFalse(edgeAt(preview(), 300));
        click(R.id.btn_cancel);
        assertTrue(edgeAt(preview(), 300) && !edgeAt(preview(), 120));
    }

    @Test
    public void leavingOriginalByZoomBlurOrBackgroundLetsThePictureBeDraggedAgain() throws Exception {
        openFromGallery(TestDevice.writePicture("p.jpg", 200, 100));
        // Each pass enters Original, proves the picture can't be dragged, leaves Original one of
        // three ways, and proves it can be dragged again.
        for (int exit : new int[] {R.id.zoomin_seekbar, R.id.btn_blur_bg, R.id.btn_background}) {
            click(R.id.btn_position);
            fit(4); // Original: the picture can't be dragged
            click(R.id.btn_apply);
            // dragRight moves the finger 90 px, from x 160 to 250; under half a pixel of movement
            // counts as none.
            assertEquals(0f, dragRight(), 0.5f);
            if (exit == R.id.zoomin_seekbar) {
                click(R.id.btn_position);
                slide(editor.findViewById(R.id.zoomin_seekbar), 75);
            } else {
                click(exit);
            }
            click(R.id.btn_apply);
            // Over 30 px of the finger's 90 counts as draggable again.
            assertTrue(dragRight() > 30);
        }
    }

    // ---------------------------------------------------------------- 4. background

    @Test
    public void backgroundPanelPaintsTheTouchedColourAndHandsOverToBlur() throws Exception {
        openFromGallery(TestDevice.writePicture("p.jpg", 200, 100));
        click(R.id.btn_background);
        // Opening the background panel replaces the blurred copy with plain white.
        assertColor(Color.WHITE, preview().getPixel(160, 20));
        // Cell 11 of the bar's 50; touchColour presses at its centre.
        touchColour(11);
        assertColor(Color.parseColor("#fde472"), preview().getPixel(160, 20));
        // The picture itself stays where it was.
        assertFitted(preview());
        click(R.id.btn_cancel);
        // Cancel restores the blurred background that was there before the panel opened.
        assertBlurred(preview());
        assertNotNull(fragment("ButtonFragment"));

        click(R.id.btn_background);
        touchColour(27);
        click(R.id.btn_apply);
        assertNull(fragment("BackgroundFragment"));
        // Apply keeps the colour touched on the second visit.
        assertColor(Color.parseColor("#2961a9"), preview().getPixel(160, 20));

        click(R.id.btn_background);
        // blur_bg inside the background panel opens the blur panel over it; cancelling there
        // returns to the background panel with its colour intact.
        click(R.id.btn_blur_bg);
        assertNotNull(fragment("BlurBackgroundFragment"));
        assertBlurred(preview());
        click(R.id.btn_cancel);
        assertNotNull(fragment("BackgroundFragment"));
        assertColor(Color.parseColor("#2961a9"), preview().getPixel(160, 20));
    }

    // ---------------------------------------------------------------- 5. blur

    @Test
    public void blurPanelLevelsChangeTheBackgroundApplyStoresTheLevel() throws Exception {
        openFromGallery(TestDevice.writePicture("p.jpg", 200, 100));
        click(R.id.btn_blur_bg);
        SeekBar bar = editor.findViewById(R.id.blur_level_seekbar);
        // The bar starts at the level a fresh editor uses, 2.
        assertEquals(2, bar.getProgress());
        Set<String> backgrounds = new HashSet<>();
        for (int level = 0; level <= 4; level++) {
            slide(bar, level);
            backgrounds.add(topStrip(preview()));
            // Level 0 leaves the background copy sharp, so its red|blue edge shows at row 20;
            // level 4 must blur it away; levels 1 to 3 are not checked here.
            assertTrue(level + "", level == 0 ? edgeAt(preview(), 20) : level < 4 || !edgeAt(preview(), 20));
        }
        // Five different top rows show that each level renders a different background.
        assertEquals(5, backgrounds.size());
        click(R.id.btn_blur_off);
        // blur_off turns the background white; sliding the bar afterwards brings a blur back.
        assertColor(Color.WHITE, preview().getPixel(160, 20));
        slide(bar, 3);
        String level3 = topStrip(preview());
        click(R.id.btn_apply);
        // Apply stores the level in preferences and keeps the background it rendered.
        assertEquals(3, Preferences.getImageBgBlurLevel(editor));
        assertEquals(level3, topStrip(preview()));

        click(R.id.btn_blur_bg);
        bar = editor.findViewById(R.id.blur_level_seekbar);
        // Reopening the panel starts the bar from the stored level, not the default.
        assertEquals(3, bar.getProgress());
        slide(bar, 0);
        click(R.id.btn_cancel);
        // Cancel drops the slide to 0 and keeps the background of the applied level 3.
        assertEquals(level3, topStrip(preview()));
        assertNull(fragment("BlurBackgroundFragment"));
    }

    // ---------------------------------------------------------------- 6. emoji

    @Test
    public void emojiPanelPutsDragsTurnsAndDeletesEmojiAndKeepsSevenRecent() throws Exception {
        openFromGallery(TestDevice.writePicture("p.jpg", 200, 100));
        click(R.id.btn_emoji);
        // Row 2 of the emoji list is the people header, and row 3 holds its first emoji.
        assertEquals(editor.getString(R.string.emoji_people_category).toUpperCase(), text(row(2)));
        tapEmoji(3, 0);
        List<BaseItem> items = ItemHolder.getInstance().mItemList;
        // Two items: the picture and the new emoji, which starts out selected.
        assertEquals(2, items.size());
        BaseItem emoji = items.get(1);
        assertTrue(emoji.isSelected());
        // The centre pixel of the emoji's drawable must show at the item's centre in the preview.
        int face = emojiColour(R.drawable.people_emoji_000);
        PointF c = emoji.getCenter();
        assertColor(face, preview().getPixel((int) c.x, (int) c.y));

        View view = itemView();
        // The press lands on the emoji's centre, so it is the emoji that gets dragged.
        long press = touch(view, MotionEvent.ACTION_DOWN, c.x, c.y, 0);
        PointF from = c;
        // The editor ignores moves in the first 200 ms after a press: the finger stays moved until the emoji follows.
        TestDevice.waitFor(() -> touch(view, MotionEvent.ACTION_MOVE, from.x + 40, from.y + 30, press) > 0
                && emoji.getCenter().x > from.x + 30);
        touch(view, MotionEvent.ACTION_UP, c.x + 40, c.y + 30, press);
        // The emoji followed the 40, 30 move to within 1.5 px.
        assertEquals(c.x + 40, emoji.getCenter().x, 1.5f);
        assertEquals(c.y + 30, emoji.getCenter().y, 1.5f);
        c = emoji.getCenter();
        assertColor(face, preview().getPixel((int) c.x, (int) c.y));

        int width = emoji.getCurrentWidth();
        preview(); // draws the handles where the emoji is now
        PointF turn = corner(emoji, 1, 1);
        long down = touch(view, MotionEvent.ACTION_DOWN, turn.x, turn.y, 0);
        // Dragging the turn handle out to 2.5 times its x offset, on the centre's row, both
        // enlarges and turns the emoji.
        touch(view, MotionEvent.ACTION_MOVE, c.x + (turn.x - c.x) * 1.5f, c.y + (turn.y - c.y) * 0.5f, down);
        touch(view, MotionEvent.ACTION_MOVE, c.x + (turn.x - c.x) * 2.5f, c.y, down);
        touch(view, MotionEvent.ACTION_UP, c.x + (turn.x - c.x) * 2.5f, c.y, down);
        assertTrue(emoji.getCurrentWidth() > width * 1.5);
        // A nonzero MSKEW_Y shows that the emoji's matrix now holds a rotation.
        assertNotEquals(0f, emoji.getMatrixValues()[Matrix.MSKEW_Y], 0.01f);

        preview();
        PointF delete = corner(emoji, -1, -1);
        down = touch(view, MotionEvent.ACTION_DOWN, delete.x, delete.y, 0);
        touch(view, MotionEvent.ACTION_UP, delete.x, delete.y, down);
        // Tapping the delete handle leaves only the picture, and the preview is back to the bare
        // fitted picture.
        assertEquals(1, items.size());
        assertFitted(preview());

        // Six more people emoji, 001 to 006, then the first of row 4, which the recent list shows
        // is 007: eight taps in all.
        for (int i = 1; i < 7; i++) {
            tapEmoji(3, i);
        }
        tapEmoji(4, 0);
        click(R.id.btn_apply);
        assertNull(fragment("EmojiFragment"));
        assertNotNull(fragment("ButtonFragment"));
        List<String> recent = Preferences.getRecentEmojiArray(editor);
        // Recent keeps seven, newest first: 007 leads, 001 ends, and 000, the oldest of the eight,
        // was dropped.
        assertEquals(7, recent.size());
        assertTrue(recent.get(0).endsWith("people_emoji_007"));
        assertTrue(recent.get(6).endsWith("people_emoji_001"));

        click(R.id.btn_emoji);
        // With recent emoji stored, row 0 becomes the recent header and row 1 shows all seven.
        assertEquals(editor.getString(R.string.emoji_recent_category).toUpperCase(), text(row(0)));
        ViewGroup recentRow = (ViewGroup) row(1);
        for (int i = 0; i < 7; i++) {
            assertEquals(View.VISIBLE, recentRow.getChildAt(i).getVisibility());
        }
        click(R.id.btn_cancel);
        // Cancel closes the panel back to the main buttons.
        assertNull(fragment("EmojiFragment"));
        assertNotNull(fragment("ButtonFragment"));
    }

    @Test
    public void deletingAnItemLeavesTheSelectionOnTheSameItemOrNone() {
        ItemHolder holder = ItemHolder.getInstance();
        // Works on the ItemHolder singleton directly, with no editor open; clearItems starts it
        // empty.
        holder.clearItems();
        EmojiItem first = new EmojiItem();
        EmojiItem second = new EmojiItem();
        ImageItem image = new ImageItem();
        holder.addItem(first);
        holder.addItem(second);
        holder.addItem(image);
        holder.selectedItem(second);
        // Deleting an item other than the selected one keeps the selection where it was.
        holder.deleteItem(first);
        assertSame(second, holder.getSelectedItem());
        holder.selectedItem(image);
        // Deleting the selected item leaves nothing selected.
        holder.deleteItem(image);
        assertNull(holder.getSelectedItem());
    }

    // ---------------------------------------------------------------- 7. touch

    @Test
    public void draggingAndPinchingMoveAndScaleThePictureSnappingToTheCentre() throws Exception {
        openFromGallery(TestDevice.writePicture("p.jpg", 200, 100));
        View view = itemView();
        View lineV = editor.findViewById(R.id.img_alignline_v);
        // A press at the centre grabs the picture, since no emoji is placed in this test.
        long down = touch(view, MotionEvent.ACTION_DOWN, 160, 160, 0);
        // The finger moves to 170, 190 and 210, so the picture's edge follows from 160 to 210.
        for (int x = 170; x <= 210; x += 20) {
            touch(view, MotionEvent.ACTION_MOVE, x, 160, down);
        }
        assertTrue(isEdge(preview(), 210, 160));
        // Coming back to 165, within reach of the centre, snaps the edge to 160 and shows the
        // vertical guide.
        touch(view, MotionEvent.ACTION_MOVE, 180, 160, down);
        touch(view, MotionEvent.ACTION_MOVE, 165, 160, down);
        assertEquals(View.VISIBLE, lineV.getVisibility());
        assertTrue(isEdge(preview(), 160, 160));
        touch(view, MotionEvent.ACTION_UP, 165, 160, down);
        // Lifting the finger hides the guide.
        assertEquals(View.GONE, lineV.getVisibility());

        // Before the pinch, row 60 is above the fitted picture, which spans 80..240.
        assertFalse(edgeAt(preview(), 60));
        down = touch(view, MotionEvent.ACTION_DOWN, 70, 160, 0);
        // The second pointer joins at index 1, putting the fingers at x 70 and 250 on row 160.
        pinch(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90);
        pinch(view, down, MotionEvent.ACTION_MOVE, 120); // the pinch starts once the fingers part far enough
        pinch(view, down, MotionEvent.ACTION_MOVE, 160); // from here it scales by 320 / 240
        pinch(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160);
        touch(view, MotionEvent.ACTION_UP, 0, 160, down);
        // Scaled by 320 / 240, the 160 px tall picture grows to about 213 px, enough to reach row
        // 60 when centred on row 160.
        assertTrue(edgeAt(preview(), 60));
    }

    // ---------------------------------------------------------------- 8. save

    @Test
    public void saveRendersTheSquareCopiesExifAndOpensTheResultPage() throws Exception {
        File picture = TestDevice.writePicture("DCIM/exif.jpg", 200, 100);
        ExifInterface exif = new ExifInterface(picture.getPath());
        // A marker in the source EXIF, to check that the save copies tags into its output.
        exif.setAttribute(ExifInterface.TAG_MAKE, "TestMake");
        exif.saveAttributes();
        openFromGallery(picture);
        click(R.id.btn_emoji);
        tapEmoji(3, 0);
        click(R.id.btn_apply);
        // Item 1 is the emoji; its preview centre times six is where it lands in the 1920 JPEG.
        PointF c = ItemHolder.getInstance().mItemList.get(1).getCenter();

        Intent feather = save();
        File temp = new File(Environment.getExternalStorageDirectory(), "instafit/.temp/.instagramfit.jpg");
        assertEquals(Uri.parse(temp.getPath()), feather.getData());
        Bitmap saved = savedJpeg();
        assertEquals(1920, saved.getWidth());
        assertEquals(1920, saved.getHeight());
        assertColor(Color.RED, saved.getPixel(480, 960));
        assertColor(Color.BLUE, saved.getPixel(1440, 960));
        int bg = saved.getPixel(960, 120);
        // Above the picture the JPEG holds the blurred mix of red and blue.
        assertTrue(Integer.toHexString(bg), Color.red(bg) > 60 && Color.blue(bg) > 60);
        assertColor(emojiColour(R.drawable.people_emoji_000), saved.getPixel((int) (c.x * 6), (int) (c.y * 6)));
        assertEquals("TestMake", new ExifInterface(temp.getPath()).getAttribute(ExifInterface.TAG_MAKE));
        // Each save counts as one share in preferences.
        assertEquals(1, Preferences.getSharedCount(editor));

        Uri output = feather.getParcelableExtra("output");
        // The output is named instafit_ followed by digits, inside the instafit folder.
        assertTrue(output.getPath(), output.getPath().matches(
                new File(Environment.getExternalStorageDirectory(), "instafit").getPath() + "/instafit_\\d+\\.jpg"));
        // deliver runs FeatherActivity and passes its result back; the output file must exist
        // afterwards.
        assertTrue(deliver(feather).exists());
        // The delivered file is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output.getPath()));
        Intent page = shadowOf(editor).getNextStartedActivity();
        // The editor then opens the result page on the output path.
        assertEquals(ResultPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(output.getPath(), page.getStringExtra("filePath"));
    }

    @Test
    public void cancellingAPanelKeepsWhatChangedBeforeItForTheNextSave() throws Exception {
        openFromGallery(TestDevice.writePicture("p.jpg", 200, 100));
        // From here the next save renders again only if something in between counts as a change.
        cancelEditor(save()); // saved and unchanged
        click(R.id.btn_position);
        click(R.id.btn_cancel);
        // The turn, made between two cancelled panels, must still count as a change.
        click(R.id.btn_rotate90);
        click(R.id.btn_background);
        click(R.id.btn_cancel);
        cancelEditor(save());
        // Turned once without a flip, red is on top: 960, 240 is preview point 160, 40 times six.
        assertColor(Color.RED, savedJpeg().getPixel(960, 240)); // the turn is saved
        assertColor(Color.BLUE, savedJpeg().getPixel(960, 1680));

        click(R.id.btn_emoji);
        tapEmoji(3, 0);
        click(R.id.btn_cancel); // the emoji stays on the picture
        PointF c = ItemHolder.getInstance().mItemList.get(1).getCenter();
        save();
        // The emoji kept after the cancel shows in the next save at its centre times six.
        assertColor(emojiColour(R.drawable.people_emoji_000), savedJpeg().getPixel((int) (c.x * 6), (int) (c.y * 6)));
    }

    @Test
    public void cancelledPhotoEditorLeavesNoFileAndTheEditorComesBack() throws Exception {
        openFromGallery(TestDevice.writePicture("p.jpg", 200, 100));
        Intent feather = save();
        File output = new File(((Uri) feather.getParcelableExtra("output")).getPath());
        // A one-byte file at the output path lets the test see that cancelling deletes it.
        Files.write(output.toPath(), new byte[] {1});
        cancelEditor(feather);
        assertFalse(output.exists());
        // After the cancel the toolbar and main buttons are back and the picture shows as before.
        assertNotNull(fragment("ToolbarFragment"));
        assertNotNull(fragment("ButtonFragment"));
        assertBlurred(preview());
    }

    @Test
    public void saveWithoutStorageOrSpaceSaysSoAndTheEditorComesBack() throws Exception {
        openFromGallery(TestDevice.writePicture("p.jpg", 200, 100));
        // With storage unmounted, save must stop at the mounted check and never reach the space
        // check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(R.id.btn_save);
        // After the failed save the editor returns to its toolbar and loaded state.
        TestDevice.waitFor(() -> fragment("ToolbarFragment") != null && loaded());
        assertTrue(ShadowToast.showedToast(editor.getString(R.string.sd_card_not_mounted_hint)));
        assertFalse(ShadowToast.showedToast(editor.getString(R.string.sd_card_space_not_enough_hint)));
        assertFitted(preview());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 2048 free blocks of 4096 bytes each make the 8 MB, and the editor refuses to save with
        // that.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 2048, 2048); // 8 MB free
        click(R.id.btn_save);
        TestDevice.waitFor(() -> fragment("ToolbarFragment") != null && loaded());
        assertTrue(ShadowToast.showedToast(editor.getString(R.string.sd_card_space_not_enough_hint)));
        // No photo editor request is started when space is short.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertFitted(preview());
    }

    // ---------------------------------------------------------------- 9. back from the result page

    @Test
    public void backFromTheResultPageRestoresTheEditedPicture() throws Exception {
        openFromGallery(TestDevice.writePicture("p.jpg", 200, 100));
        click(R.id.btn_flip);
        click(R.id.btn_rotate90);
        View view = itemView();
        // A drag up and to the right, from 160, 160 to 200, 130, moves the picture off centre.
        long down = touch(view, MotionEvent.ACTION_DOWN, 160, 160, 0);
        touch(view, MotionEvent.ACTION_MOVE, 190, 140, down);
        touch(view, MotionEvent.ACTION_MOVE, 200, 130, down);
        touch(view, MotionEvent.ACTION_UP, 200, 130, down);
        click(R.id.btn_blur_bg);
        slide(editor.findViewById(R.id.blur_level_seekbar), 4);
        click(R.id.btn_apply);
        // The preview after flip, turn, drag and blur level 4 is what the reopened editor must
        // match.
        Bitmap before = preview();

        deliver(save());
        Intent result = shadowOf(editor).getNextStartedActivity();
        // The result page is built from the very intent the editor started.
        ActivityController<ResultPageActivity> page = Robolectric.buildActivity(ResultPageActivity.class, result).setup();
        page.get().onBackPressed();
        Intent back = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Back on the result page goes to the editor with CLEAR_TOP and the isFromResultPage flag.
        assertTrue(back.getBooleanExtra("isFromResultPage", false));
        page.pause().stop().destroy();
        // Both activities are torn down so the reopened editor is a fresh instance built from that
        // intent.
        controller.pause().stop().destroy();

        // Fewer than 64 of the 6400 sampled pixels may differ, under one percent.
        openEditor(back);
        // The saved position is put back just after the picture loads, on the loading thread.
        TestDevice.waitFor(() -> differingPixels(before, preview()) < 64);
    }

    @Test
    public void backFromTheResultPageKeepsTheOriginalMode() throws Exception {
        openFromGallery(TestDevice.writePicture("p.jpg", 200, 100));
        click(R.id.btn_position);
        fit(4); // Original: nothing around the picture
        click(R.id.btn_apply);
        deliver(save());
        ActivityController<ResultPageActivity> page = Robolectric.buildActivity(ResultPageActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup();
        page.get().onBackPressed();
        Intent back = shadowOf(page.get()).getNextStartedActivity();
        page.pause().stop().destroy();
        controller.pause().stop().destroy();

        openEditor(back);
        // Alpha 0 at row 20 shows Original mode came back, with nothing drawn around the picture.
        assertEquals(0, Color.alpha(preview().getPixel(160, 20)));
    }

    // ---------------------------------------------------------------- helpers

    /** Home → Gallery → the gallery returns this picture → the editor it starts, loaded. */
    private void openFromGallery(File picture) throws Exception {
        // A fresh home screen each time, so the started-activity queues hold only this flow's
        // requests.
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = tap(home, R.id.layoutGallery);
        openEditor(pickResult(home, pick, new Intent().setData(Uri.fromFile(picture))));
    }

    /** Clicks a home button and returns the request it starts (the gallery chooser or the camera). */
    private static ShadowActivity.IntentForResult tap(Activity home, int id) {
        home.findViewById(id).performClick();
        // startActivityForResult is recorded in both queues; popping the plain one first keeps it
        // from being taken later for the editor's start.
        shadowOf(home).getNextStartedActivity();
        // Returned so callers can check the request's action and extras.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    private void click(int id) throws Exception {
        View view = editor.findViewById(id);
        // The resource name is the failure message, so a missing view is named in the report.
        assertNotNull(editor.getResources().getResourceEntryName(id), view);
        view.performClick();
        // The always-true condition makes this a single pass through TestDevice.waitFor after the
        // click.
        TestDevice.waitFor(() -> true);
    }

    private Fragment fragment(String tag) {
        Fragment fragment = editor.getSupportFragmentManager().findFragmentByTag(tag);
        // Null unless the fragment is added and not hidden, so a closed panel and a missing one
        // look the same.
        return fragment != null && fragment.isAdded() && !fragment.isHidden() ? fragment : null;
    }

    /** Slides the bar's thumb to the given value with a touch, as the user does. */
    private void slide(SeekBar bar, int progress) throws Exception {
        TestDevice.waitFor(() -> bar.getWidth() > 0);
        // The thumb position inside the padding: with max 4, progress 2 lands in the middle of the
        // track.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * progress / (float) bar.getMax();
        long down = touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, down);
        // Checks that the touch produced exactly the requested value.
        assertEquals(progress, bar.getProgress());
    }

    /** Opens the position menu and picks an entry: 0 Fit, 1 Full, 2 Left/Top, 3 Right/Bottom, 4 Original. */
    private void fit(int position) throws Exception {
        click(R.id.btn_fit_more);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.listView);
        // The menu must offer exactly five entries.
        assertEquals(5, list.getAdapter().getCount());
        // performItemClick needs a view, so the adapter makes one for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestDevice.waitFor(() -> true);
        assertFalse(popup.isShowing());
    }

    private void touchColour(int index) throws Exception {
        ColorSelectorBar bar = editor.findViewById(R.id.color_selector_bar);
        TestDevice.waitFor(() -> bar.getWidth() > 0);
        // The bar is split into 50 equal cells and the touch goes to the centre of one: cell 11 on
        // a 320 px bar is at x 73.6.
        float x = (index + 0.5f) * bar.getWidth() / 50;
        long down = touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, down);
    }

    private View row(int position) throws Exception {
        RecyclerView list = editor.findViewById(R.id.emoji_list_view);
        // RecyclerView binds rows only after layout, so this waits until the row exists.
        TestDevice.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row) {
        TextView text = row.findViewById(R.id.emoji_category_tv);
        return text.getText().toString();
    }

    private void tapEmoji(int position, int index) throws Exception {
        ((ViewGroup) row(position)).getChildAt(index).performClick();
        TestDevice.waitFor(() -> true);
    }

    private int emojiColour(int id) {
        Bitmap emoji = BitmapFactory.decodeResource(editor.getResources(), id);
        // The centre pixel serves as the emoji's colour for comparison with the preview and the
        // JPEG.
        return emoji.getPixel(emoji.getWidth() / 2, emoji.getHeight() / 2);
    }

    /** A corner of the item on screen; -1,-1 carries the delete handle and 1,1 the turn handle. */
    private static PointF corner(BaseItem item, int sx, int sy) {
        float[] m = item.getMatrixValues();
        // The turn angle comes from the matrix's skew and scale entries; the corner offset is half
        // the current size, turned by that angle around the centre.
        double angle = Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]);
        float dx = sx * item.getCurrentWidth() / 2f;
        float dy = sy * item.getCurrentHeight() / 2f;
        PointF c = item.getCenter();
        return new PointF((float) (c.x + dx * Math.cos(angle) - dy * Math.sin(angle)),
                (float) (c.y + dx * Math.sin(angle) + dy * Math.cos(angle)));
    }

    private static long touch(View view, int action, float x, float y, long down) {
        long now = SystemClock.uptimeMillis();
        // down 0 starts a new gesture dated now; later events pass that time back in to stay in
        // the same gesture.
        MotionEvent event = MotionEvent.obtain(down == 0 ? now : down, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Obtained events come from a pool, so each is recycled after dispatch.
        event.recycle();
        return down == 0 ? now : down;
    }

    /** Two fingers on a horizontal line through y 160, each the given distance from x 160. */
    private static void pinch(View view, long down, int action, float distance) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160 + (i == 0 ? -distance : distance);
            coords[i].y = 160;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Precision is 1 on both axes; meta state, buttons, device, edge flags, source and flags
        // are all 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Clicks Save and returns the photo editor request the editor starts once the square is written. */
    private Intent save() throws Exception {
        click(R.id.btn_save);
        // Saving completes later, so this waits for the for-result request; the copy in the plain
        // queue is popped too.
        TestDevice.waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        shadowOf(editor).getNextStartedActivity();
        Intent feather = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(FeatherActivity.class.getName(), feather.getComponent().getClassName());
        return feather;
    }

    /** Runs the photo editor (its stand-in) on the request and hands its result back; returns its output file. */
    private File deliver(Intent feather) {
        Activity stand = Robolectric.buildActivity(FeatherActivity.class, feather).setup().get();
        // The result code and intent FeatherActivity set are passed back to the editor as its
        // activity result.
        shadowOf(editor).receiveResult(feather, shadowOf(stand).getResultCode(), shadowOf(stand).getResultIntent());
        // The output path comes from the request's output extra, not from the result.
        return new File(((Uri) feather.getParcelableExtra("output")).getPath());
    }

    private static int differingPixels(Bitmap a, Bitmap b) {
        int differ = 0;
        // Samples every fourth pixel each way: a 320 square gives 80 x 80 = 6400 samples.
        for (int y = 0; y < a.getHeight(); y += 4) {
            for (int x = 0; x < a.getWidth(); x += 4) {
                differ += near(a.getPixel(x, y), b.getPixel(x, y)) ? 0 : 1;
            }
        }
        return differ;
    }

    private void cancelEditor(Intent feather) throws Exception {
        // RESULT_CANCELED with no data, as when the user backs out of the photo editor.
        shadowOf(editor).receiveResult(feather, Activity.RESULT_CANCELED, null);
        TestDevice.waitFor(this::loaded);
    }

    private static Bitmap savedJpeg() {
        // Null when no file was written at the temp path or it doesn't decode.
        return BitmapFactory.decodeFile(
                new File(Environment.getExternalStorageDirectory(), "instafit/.temp/.instagramfit.jpg").getPath());
    }

    /** True when row y shows the picture's sharp red|blue edge at x 160, not the blurred copy. */
    private static boolean edgeAt(Bitmap shot, int y) {
        return isEdge(shot, 160, y);
    }

    private static boolean isEdge(Bitmap shot, int x, int y) {
        // 10 px to the left must read red and 10 px to the right blue; a blurred copy is mixed
        // there and fails.
        return near(Color.RED, shot.getPixel(x - 10, y)) && near(Color.BLUE, shot.getPixel(x + 10, y));
    }

    private static void assertFitted(Bitmap shot) {
        assertPicture(shot);
        // Rows 90 and 230 lie inside the fitted 80..240 band, rows 70 and 250 just outside it.
        assertTrue(edgeAt(shot, 90) && edgeAt(shot, 230) && !edgeAt(shot, 70) && !edgeAt(shot, 250));
    }

    /** The blurred copy above the picture: a mix of red and blue at the top centre. */
    private static void assertBlurred(Bitmap shot) {
        assertFitted(shot);
        int bg = shot.getPixel(160, 20);
        // Both channels above 60 mean red and blue are mixed, as blurring the two halves together
        // gives.
        assertTrue(Integer.toHexString(bg), Color.red(bg) > 60 && Color.blue(bg) > 60);
    }

    private static String topStrip(Bitmap shot) {
        int[] row = new int[320];
        // Row 20, all 320 pixels, as one string, so backgrounds compare by equality or in a set.
        shot.getPixels(row, 0, 320, 0, 20, 320, 1);
        return Arrays.toString(row);
    }

    private static Intent pickResult(Activity home, ShadowActivity.IntentForResult pick, Intent data) {
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, data);
        // Clears any for-result request home made while handling the result, then takes its plain
        // start, which must be the editor.
        shadowOf(home).getNextStartedActivityForResult();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void openEditor(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(ImageEditActivity.class, intent).setup();
        editor = controller.get();
        TestDevice.waitFor(this::loaded);
    }

    private boolean loaded() {
        View item = itemView();
        View title = editor.findViewById(R.id.progress_title);
        // Loaded means the item view is laid out, the picture item has its bitmap and the progress
        // panel, two levels above the title, is gone.
        return item != null && item.getWidth() > 0 && ItemHolder.getInstance().getImageItem() != null
                && ItemHolder.getInstance().getImageItem().getBitmap() != null
                && (title == null || ((View) title.getParent().getParent()).getVisibility() == View.GONE);
    }

    /** Drags the picture 80 px to the right; returns how far it moved. */
    private float dragRight() {
        float before = ItemHolder.getInstance().getImageItem().getDisplayRect().left;
        View view = itemView();
        long down = touch(view, MotionEvent.ACTION_DOWN, 160, 160, 0);
        for (int x = 170; x <= 250; x += 20) {
            // Five moves of 20 px, from 170 to 250, after the press at 160.
            touch(view, MotionEvent.ACTION_MOVE, x, 160, down);
        }
        touch(view, MotionEvent.ACTION_UP, 250, 160, down);
        // Measured from the picture's display rectangle, not from the finger.
        return ItemHolder.getInstance().getImageItem().getDisplayRect().left - before;
    }

    private View itemView() {
        return editor.findViewById(R.id.preview_layout).findViewById(65535);
    }

    private Bitmap preview() {
        View view = itemView();
        // Needs a laid-out view, since createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The picture fits the 320 square at y 80..240: red on the left, blue on the right. */
    private static void assertPicture(Bitmap shot) {
        // Points a quarter and three quarters of the way across the middle row fall in the red and
        // blue halves.
        assertColor(Color.RED, shot.getPixel(80, 160));
        assertColor(Color.BLUE, shot.getPixel(240, 160));
    }

    private static void assertColor(int expected, int actual) {
        assertTrue("expected " + Integer.toHexString(expected) + " got " + Integer.toHexString(actual),
                near(expected, actual));
    }

    private static boolean near(int a, int b) {
        // Alpha is ignored and each colour channel may differ by up to 39: red 255 against 224
        // differs by 31 and passes.
        return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    private static FileInputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // registerInputStreamSupplier takes a supplier that can't throw checked exceptions, so
            // a missing file becomes an AssertionError.
            throw new AssertionError(e);
        }
    }
}
