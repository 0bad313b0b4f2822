/*
 * Shows one picture in a square preview and lets the user reposition, rotate, flip, recolor or
 * blur its background and place emoji on it, then renders the result and passes it to
 * FeatherActivity for further editing. Each edit opens a panel fragment in the bottom container.
 * `mSubBannerId` records which panel is open, and `saveItemState`/`restoreItemState` snapshot the
 * item so cancelling a panel undoes it. The main `ImageItem` lives in the `ItemHolder` singleton
 * and is created or fetched only after layout listeners have measured the preview. Image loading
 * and saving run on worker threads, and `MsgHandler` posts their results back to the UI thread.
 */
package com.jalralin.instagramfit;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.common.utils.SDKUtils;
import com.aviary.android.feather.common.utils.StringUtils;
import com.aviary.android.feather.library.providers.FeatherContentProvider;
import com.jalralin.instagramfit.advertisement.InterstitialAdManager;
import com.jalralin.instagramfit.common.BaseItem;
import com.jalralin.instagramfit.common.ColorSelectorBar;
import com.jalralin.instagramfit.common.EmojiItem;
import com.jalralin.instagramfit.common.ImageItem;
import com.jalralin.instagramfit.common.ItemView;
import com.jalralin.instagramfit.data.Constants;
import com.jalralin.instagramfit.data.ItemHolder;
import com.jalralin.instagramfit.data.PositionInfo.PositionMode;
import com.jalralin.instagramfit.data.Preferences;
import com.jalralin.instagramfit.fragment.BackgroundFragment;
import com.jalralin.instagramfit.fragment.BaseFragment;
import com.jalralin.instagramfit.fragment.BlurBackgroundFragment;
import com.jalralin.instagramfit.fragment.ButtonFragment;
import com.jalralin.instagramfit.fragment.EmojiFragment;
import com.jalralin.instagramfit.fragment.PositionFragment;
import com.jalralin.instagramfit.fragment.ToolbarFragment;
import com.jalralin.utils.ImageUtils;
import com.jalralin.utils.SDUtils;
import com.jalralin.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Acts as the single listener for the panel fragments and the `ItemView`, so every edit event ends
 * up changing the one `ImageItem` and redrawing `mItemView`.
 */
public class ImageEditActivity extends BaseActivity implements BlurBackgroundFragment.OnBlurLevelChangedListener,
        BaseFragment.OnFragmentCreatedListener, View.OnClickListener, PositionFragment.OnZoomInValueChangeListener,
        PositionFragment.OnPositionModeChangeListener, ColorSelectorBar.ColorSelectionListener,
        EmojiFragment.OnEnterItemEmojiListener, ItemView.OnItemViewActionChangedListener {
    protected View mActivityRootView;
    /**
     * Created lazily in `initItemView` or `restoreUi` and set to null in `onDestroy`; many
     * handlers dereference it without a check, so they rely on the view already existing.
     */
    protected ItemView mItemView;
    /**
     * The two alignment lines are shown by `attachStatusChanged` when the item view reports that
     * movement along an axis is blocked.
     */
    protected ImageView mImgAlignlineH;
    protected ImageView mImgAlignlineV;
    /**
     * Sized by `initMiddleLayout` to a centered square whose side is the smaller side of
     * `mMiddleLayout`.
     */
    protected FrameLayout mPreviewLayout;
    protected FrameLayout mMiddleLayout;

    private static final String Tag = "ImageBlurActivity";

    /**
     * `what` codes for `MsgHandler`: a load result carries success in `arg1`, and a save result
     * carries the clicked button id in `arg1` and success in `arg2`.
     */
    private static final int MSG_LOAD_IMAGE_RESULT = 0x1005;
    private static final int MSG_SAVE_RESULT = 0x1002;

    /**
     * Selects the title text shown by `showProgressDialog`.
     */
    private static final int PROGRESS_DLG_SAVING = 1;
    private static final int PROGRESS_DLG_LOADING = 2;

    /**
     * Request code that `onActivityResult` matches for both the OK and the cancelled return from
     * FeatherActivity.
     */
    private static final int ACTION_REQUEST_FEATHER = 100; // onActivityResult request
    private static final String API_SECRET = "YOUR_API_SECRET";
    /**
     * Bundle key under which the Feather output path survives activity recreation, read back in
     * `onActivityResult` when `mOutputFilePath` is null.
     */
    private static final String AVIARY_PATH = "AVIARY_PATH"; // string saved file path
    /**
     * Set when `setContentView` throws; `onCreate` then skips all further setup.
     */
    protected boolean mIsLoadXmlError = false;

    /**
     * Filled asynchronously by `ApiKeyReader`; `startFeather` hashes it into the session id.
     */
    private String mApiKey;
    /**
     * Session id sent with the Feather intent and deleted through the content provider if the user
     * cancels there.
     */
    private String mSessionId;
    /**
     * Folder returned by `Utils.createFolders()`; `getNextFileName` returns null when it is
     * missing.
     */
    File mGalleryFolder;
    /**
     * Output file that FeatherActivity writes; it is cleared after either result so a later result
     * cannot reuse it.
     */
    String mOutputFilePath;
    /**
     * Inflated from a `ViewStub` on first use; while it is visible, `onClick` ignores every
     * button.
     */
    private View mProgressDlg;
    private TextView mProgressDlgTitle;
    /**
     * Content height captured on the first layout pass that reports a non-zero value.
     */
    protected int mOrgRootViewHeight = 0;
    /**
     * Recorded only after the root height is known. Later layout passes resize the preview only
     * while the middle layout still has this height, so a shrunk middle layout leaves the preview
     * as it was.
     */
    protected int mOrgMiddleLayoutHeight = 0;
    /**
     * Last middle-layout size that was applied, used to skip layout passes whose size did not
     * change.
     */
    protected int mMiddleLayoutWidth = 0;
    protected int mMiddleLayoutHeight = 0;
    /**
     * Path of the rendered JPEG that is handed to FeatherActivity; it is also kept in saved state.
     */
    private String mSavedImagePath;

    /**
     * The main picture item, taken from `ItemHolder` when one already exists or created in
     * `initItemView`.
     */
    private ImageItem mImageItem;
    protected Handler mHandler;
    /**
     * Either the framework's saved bundle or the bundle passed back from the result page;
     * `initItemView`, `loadImage` and `onActivityResult` read from it.
     */
    private Bundle mSavedInstanceState;
    /**
     * True while a render is in progress so layout passes do not rebuild the item view;
     * `restoreUi` clears it.
     */
    private boolean mDontLoadImage = false;
    /**
     * Which panel is open. `cancelEdit` and `applyEdit` switch on it, and it returns to
     * `SUB_BANNER_NONE` when the panel closes.
     */
    protected int mSubBannerId = Constants.SUB_BANNER_NONE;
    /**
     * True when the blur panel was opened from the background panel, so cancelling blur reopens
     * the background panel instead of the toolbar.
     */
    private boolean mBlurBgFromBackground = false;

    /**
     * `ItemView` reports whether the item may still move on each axis; a false value shows the
     * matching alignment line.
     */
    public interface OnAttachStatusChangedListener {
        void onAttachStatusChanged(boolean isXMoveEnable, boolean isYMoveEnable);
    }

    private Uri mOrgFileUri;
    /**
     * Matrix values captured by `saveItemState` and put back by `restoreItemState` when a panel is
     * cancelled.
     */
    private float[] mOldMatrixValues = new float[9];
    /**
     * Changed flag captured with the matrix and restored by `cancelEdit`.
     */
    private boolean mOldIsChanged = true;

    /**
     * Set by `updatePositionBar` and passed to `PositionFragment`.
     */
    private boolean mIsTopBottom = false;
    /**
     * User rotation, always kept in 0, 90, 180 or 270; it is added to the EXIF degree wherever
     * orientation matters.
     */
    private int mDegree = 0;
    /**
     * The flip flags are kept in the image's own axes. A flip made while the picture is turned a
     * quarter turn toggles the other flag, and `restoreFlipState` maps the flags back to screen
     * axes.
     */
    private boolean mIsVFlip = false;
    private boolean mIsHFlip = false;

    /**
     * Square edge lengths that `saveImage` tries in order, largest first, moving to the next one
     * only on `OutOfMemoryError`.
     */
    public static final int[] imageSizeList = {
        1920,
        1660,
        1024,
        960,
        720,
        640,
        480,
        320
    };

    /**
     * Sets up the layout, the toolbar and button fragments, and the source path, either from the
     * intent or from the state bundle passed back by the result page. The item view itself is
     * built later, once layout has measured the preview.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An inflation failure is only logged here; the flag makes the rest of `onCreate` a no-op.
        try {
            setContentView(R.layout.activity_blur_image);
        } catch (Exception e) {
            e.printStackTrace();
            mIsLoadXmlError = true;
        }

        if (!mIsLoadXmlError) {
            // Only a fresh start clears the singleton. After recreation the old `ImageItem` stays
            // there, and `initItemView` reloads it instead of decoding anew.
            if (savedInstanceState == null) {
                ItemHolder.getInstance().clearItems();
            }

            mGalleryFolder = Utils.createFolders();
            mHandler = new MsgHandler(this);
            mPreviewLayout = (FrameLayout) findViewById(R.id.preview_layout);
            boolean isFromResultPage;
            String filePath;
            // Pops the whole back stack so a recreated activity does not keep panel fragments from
            // before.
            removeAllFragments();
            ToolbarFragment toolbarFragment = new ToolbarFragment();
            addFragment(toolbarFragment, "ToolbarFragment", R.id.top_layout, false);
            ButtonFragment buttonFragment = new ButtonFragment();
            addFragment(buttonFragment, "ButtonFragment", R.id.bottom_layout, false);
            isFromResultPage = getIntent().getBooleanExtra("isFromResultPage", false);
            filePath = getIntent().getStringExtra("filePath");
            // When returning from the result page, the picture to edit is the original one stored
            // as `orgFilePath`, not the `filePath` extra, and the flags are restored from the same
            // bundle.
            if (isFromResultPage) {
                mSavedInstanceState = getIntent().getBundleExtra("savedInstanceState");
                if (mSavedInstanceState != null) {
                    filePath = mSavedInstanceState.getString("orgFilePath");
                    restoreState(mSavedInstanceState);
                }
            } else {
                mSavedInstanceState = savedInstanceState;
            }
            // Without a path there is nothing to edit, so the activity shows a hint and closes.
            if (filePath == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.open_image_failed_hint), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                mOrgFileUri = Uri.parse(filePath);
                Log.e(Tag, "orgFileUri=" + mOrgFileUri + "," + filePath);
                mMiddleLayout = (FrameLayout) findViewById(R.id.middle_layout);
                mImgAlignlineV = (ImageView) findViewById(R.id.img_alignline_v);
                mImgAlignlineH = (ImageView) findViewById(R.id.img_alignline_h);
                // Both listeners must be registered before the first layout; `initItemView` is
                // reached only through the middle-layout listener.
                initRootViewHeight();
                initMiddleLayout();
                // The key is read off the main thread; `setApiKey` stores it on the UI thread
                // afterwards.
                new ApiKeyReader().execute();
            }
        }
    }

    /**
     * Opens the blur panel at the light level without a back-stack entry and prepares the item as
     * the blur button does: it marks the item changed, switches Original to Fit and makes the
     * background visible.
     */
    private void addBlurBackgroundFragment() {
        BlurBackgroundFragment blurBgFragment = new BlurBackgroundFragment();
        blurBgFragment.setBlurLevelChangedListener(ImageEditActivity.this);
        blurBgFragment.setSelectedBlurLevel(Constants.BLUR_BG_LIGHT);
        addFragment(blurBgFragment, "BlurBackgroundFragment", R.id.bottom_layout, false);

        mImageItem.setChanged(true);
        if (PositionMode.Position_Original == mImageItem.getPositionMode()) {
            mImageItem.setPositionMode(PositionMode.Position_Fit);
        }
        if (! mImageItem.isBackgroundVisible()) {
            mImageItem.makeBackgroundVisible();
            mItemView.invalidate();
        }
    }

    /**
     * Pops every back-stack entry; fragments committed without `addToBackStack` are not touched by
     * this.
     */
    protected void removeAllFragments() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Replaces whatever fragment is in the container. Committing with state loss allowed lets this
     * run after `onSaveInstanceState`; an `IllegalStateException` is only logged.
     */
    protected void addFragment(Fragment fragment, String tag, int containerResId, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerResId, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        try {
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Called by the blur panel for each level the user picks; the level is applied right away and
     * redrawn, but it is persisted only in `applyEdit`.
     */
    @Override
    public void onBlurLevelChanged(int blurLevel) {
        //setBlurLevel
        mImageItem.setBlurLevel(blurLevel);
        Log.v("setClipRect", "blurLevel=" + blurLevel);
        Log.v("setClipRect", "borderMode=" + mImageItem.getBorderMode() + ",positionMode=" + mImageItem.getPositionMode());
        mItemView.invalidate();
    }

    /**
     * The position panel can only be given its orientation once its view exists, so
     * `updatePositionBar` waits for this callback.
     */
    @Override
    public void onCreated(Fragment fragment) {
        if (fragment.getTag().equals("PositionFragment")) {
            updatePositionBar();
        }
    }

    /**
     * Every button is ignored until the image item exists and while the progress overlay is
     * visible, so no edit can run during a load or a save.
     */
    @Override
    public void onClick(View view) {
        if (mImageItem == null || (mProgressDlg != null && mProgressDlg.getVisibility() == View.VISIBLE)) {
            return;
        }

        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_save:
                save(view.getId());
                break;
            case R.id.btn_cancel:
                cancelEdit(Constants.SUB_BANNER_NONE);
                break;
            case R.id.btn_apply:
                applyEdit(Constants.SUB_BANNER_NONE);
                break;
            // If the background panel is open, it is cancelled first, restoring its snapshot. The
            // flag then makes cancelling blur reopen the background panel.
            case R.id.btn_blur_bg:
                if (mSubBannerId == Constants.SUB_BANNER_BACKGROUND) {
                    mBlurBgFromBackground = true;
                    cancelEdit(Constants.SUB_BANNER_NONE);
                } else {
                    mBlurBgFromBackground = false;
                }

                BlurBackgroundFragment blurBgFragment = (BlurBackgroundFragment) createFragmentByTag("BlurBackgroundFragment");
                blurBgFragment.setBlurLevelChangedListener(ImageEditActivity.this);
                // The preset level is chosen in order: the stored preference, then the item's
                // current level, then light. For example, a stored off level with the item at off
                // gives light.
                int lastLevel = Preferences.getImageBgBlurLevel(this);
                if (lastLevel != Constants.BLUR_BG_OFF) {
                    blurBgFragment.setSelectedBlurLevel(lastLevel);
                } else if (mImageItem.getBlurLevel() != Constants.BLUR_BG_OFF) {
                    blurBgFragment.setSelectedBlurLevel(mImageItem.getBlurLevel());
                } else {
                    blurBgFragment.setSelectedBlurLevel(Constants.BLUR_BG_LIGHT);
                }
                addFragment(blurBgFragment, "BlurBackgroundFragment", R.id.bottom_layout, true);
                showFragment("ToolbarFragment", false);
                // The snapshot is taken before the item is changed below, so a cancel returns to
                // the state before the panel opened.
                saveItemState();

                mImageItem.setChanged(true);
                mSubBannerId = Constants.SUB_BANNER_BLUR_BG;
                // Original mode keeps the view frozen; switching to Fit unfreezes it before the
                // background is shown.
                if (PositionMode.Position_Original == mImageItem.getPositionMode()) {
                    mImageItem.setPositionMode(PositionMode.Position_Fit);
                    mItemView.setFreezed(false);
                }
                if (! mImageItem.isBackgroundVisible()) {
                    mImageItem.makeBackgroundVisible();
                    mItemView.invalidate();
                }

                break;
            case R.id.btn_position:
                PositionFragment positionFragment = new PositionFragment();
                addFragment(positionFragment, "PositionFragment", R.id.bottom_layout, true);
                showFragment("ToolbarFragment", false);
                // The slider runs from 1 up to the scale that Full mode uses;
                // `onZoomInValueChanged` interprets values against the same bound.
                positionFragment.setScale(1f, mImageItem.getFullModeScale());
                saveItemState();
                mSubBannerId = Constants.SUB_BANNER_POSITION;
                break;
            case R.id.btn_emoji:
                saveItemState();
                showEmojiFragment();
                mSubBannerId = Constants.SUB_BANNER_EMOJI;
                mItemView.invalidate();

                break;
            case R.id.btn_background:
                showBackgroundEditLayout();
                break;
            case R.id.btn_rotate90:
                // Wraps at a full turn, for example 270 + 90 gives 0, while the matrix is turned a
                // further 90 degrees about whatever pivot `postRotate` uses.
                mDegree += 90;
                mDegree %= 360;
                mImageItem.postRotate(90);
                mImageItem.setDegree(mDegree);
                if (null != mItemView) {
                    mItemView.invalidate();
                }
                mImageItem.setChanged(true);
                break;
            case R.id.btn_flip:
                // Counts quarter turns of the image on screen. For example, with `mDegree` 90 and
                // EXIF 0 the count is 1, which is odd, so the vertical flag toggles. The matrix is
                // always mirrored horizontally on screen, about the center of the display rect.
                if (((mDegree + mImageItem.getExifDegree()) / 90) % 2 == 0) {
                    mIsHFlip = !mIsHFlip;
                } else {
                    mIsVFlip = !mIsVFlip;
                }

                RectF rect = mImageItem.getDisplayRect();
                mImageItem.getMatrix().postScale(-1, 1, rect.left + rect.width() / 2, rect.top + rect.height() / 2);
                mImageItem.setChanged(true);
                if (null != mItemView) {
                    mItemView.invalidate();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Records the content height once, on the first layout pass where it is non-zero; a zero
     * height leaves the field at 0 so the next pass tries again.
     */
    protected void initRootViewHeight() {
        mActivityRootView = findViewById(R.id.edit_root_view);
        mActivityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (mOrgRootViewHeight == 0) {
                    View contentView = getWindow().findViewById(android.R.id.content);
                    mOrgRootViewHeight = contentView.getHeight();
                    Log.e(Tag, "mOrgRootViewHeight=" + mOrgRootViewHeight);
                }
            }
        });
    }

    /**
     * Runs on every layout pass and acts only when the middle layout is measured, still at its
     * original height and different from the size last applied. For example, 1080x1300 gives a
     * 1080x1080 preview, after which the item view is set up.
     */
    protected void initMiddleLayout() {
        ViewTreeObserver vto = mMiddleLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                int height = mMiddleLayout.getMeasuredHeight();
                int width = mMiddleLayout.getMeasuredWidth();
                if (width > 0 && height > 0) {
                    // The original middle height is taken only once the root height is known, so
                    // it reflects the first full layout.
                    if (mOrgMiddleLayoutHeight == 0 && mOrgRootViewHeight != 0) {
                        mOrgMiddleLayoutHeight = height;
                    }

                    int widthHeight = Math.min(width, height);
                    if (mOrgMiddleLayoutHeight == height) {
                        if (mMiddleLayoutWidth != width || mMiddleLayoutHeight != height) {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPreviewLayout.getLayoutParams();
                            layoutParams.width = widthHeight;
                            layoutParams.height = widthHeight;
                            layoutParams.gravity = Gravity.CENTER;
                            mPreviewLayout.setLayoutParams(layoutParams);
                            mMiddleLayoutWidth = width;
                            mMiddleLayoutHeight = height;
                            initItemView();
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the item view once and attaches the `ImageItem`, either the one already in
     * `ItemHolder` (reloaded) or a new one sized to the square preview, then starts loading it.
     */
    public void initItemView() {
        Log.e(Tag, "initItemView");
        int widthHeight = Math.min(mMiddleLayoutWidth, mMiddleLayoutHeight);
        // Forces an even side length, for example 1079 becomes 1080.
        widthHeight = round2(widthHeight);
        // Skipped once the view exists and while a save is in progress, since layout passes keep
        // calling in.
        if (mOrgFileUri != null && mItemView == null && !mDontLoadImage) {
            if (mItemView == null) {
                mItemView = new ItemView(ImageEditActivity.this);
                mItemView.setItemViewActionChangedListener(this);
                mItemView.setAttachStatusChangedListener(new OnAttachStatusChangedListener() {
                    @Override
                    public void onAttachStatusChanged(boolean isXMoveEnable, boolean isYMoveEnable) {
                        attachStatusChanged(isXMoveEnable, isYMoveEnable);
                    }
                });
                mItemView.init();
                // The fixed id lets the check below tell whether the view is already attached to
                // the preview layout.
                mItemView.setId(65535);
            }

            if (mImageItem == null) {
                Log.e(Tag, "initItemView mImageItem");
                boolean isReload = false;
                mImageItem = ItemHolder.getInstance().getImageItem();
                // An item that is already in the holder means recreation or a return from the
                // result page, so its bitmap is reloaded rather than decoded from scratch.
                if (mImageItem != null) { // restore instance state or from resultpage
                    isReload = true;
                } else {
                    mImageItem = new ImageItem();
                    mImageItem.setContext(getApplicationContext());
                    mImageItem.setSrcUri(mOrgFileUri);
                    mImageItem.setLayoutWidth(widthHeight);
                    mImageItem.setLayoutHeight(widthHeight);
                    ItemHolder.getInstance().addItem(mImageItem);
                    // New items start at the stored blur level, and at the saved position mode
                    // (Fit by default) when a state bundle exists.
                    mImageItem.setBlurLevel(Preferences.getImageBgBlurLevel(this));
                    if (mSavedInstanceState != null) mImageItem.setPositionMode(mSavedInstanceState.getInt("positionMode", PositionMode.Position_Fit));
                }
                loadImage(isReload);
            }

            // Original mode freezes the view; every other mode allows dragging.
            if (mImageItem.getPositionMode() == PositionMode.Position_Original) {
                mItemView.setFreezed(true);
            } else {
                mItemView.setFreezed(false);
            }
            if (mPreviewLayout.findViewById(65535) == null) {
                mPreviewLayout.addView(mItemView);
            }
            // Loading runs on another thread, so the size can still be zero here; the max scale is
            // then left alone. Otherwise the shorter side may grow to the preview side, for
            // example 1080 / 540 = 2.
            float minSide = Math.min(mImageItem.getWidth(), mImageItem.getHeight());
            if (minSide > 0) {
                mItemView.setMaxScale((widthHeight) / minSide);
            }
            mItemView.invalidate();
        } else {
            Log.e(Tag, "initItemView return mDontLoadImage=" + mDontLoadImage);
        }
    }

    /**
     * Rounds to the nearest integer and then adds that integer's remainder mod 2. For example, 7.4
     * gives 7 and then 8, 1080 stays 1080, and -3 gives -4.
     */
    public static int round2(double value) {
        int ivalue = (int) Math.round(value);
        return ivalue % 2 + ivalue;
    }

    /**
     * Returns the item's display rect in Original mode and null in every other mode.
     */
    public RectF getClipRect() {
        return mImageItem.getPositionMode() == PositionMode.Position_Original ? mImageItem.getDisplayRect() : null;
    }

    /**
     * Moves the preview vertically through its top margin, clamped to plus or minus maxOffset,
     * which is half the overflow of the square side over the current container height. For
     * example, width 1080, original height 1300 and current height 800 give maxOffset 140, so dy
     * 200 from margin 0 ends at 140. `reset` treats dy as absolute instead of adding it to the
     * current margin.
     */
    public void verticalMovePreviewLayout(int dy, boolean reset) {
        int containerWidth = mMiddleLayout.getWidth();
        int containerHeight = mMiddleLayout.getHeight();
        int maxOffset = (Math.min(containerWidth, mOrgMiddleLayoutHeight) - containerHeight) / 2;
        // When the container is at least as tall as the square side, the preview is never moved.
        if (maxOffset > 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPreviewLayout.getLayoutParams();
            int offset = dy;
            if (!reset) {
                offset += params.topMargin;
            }

            Log.e(Tag, "verticalMovePreviewLayout:" + offset);

            if (offset < 0) {
                offset = -Math.min(-offset, maxOffset);
            } else if (offset > 0) {
                offset = Math.min(offset, maxOffset);
            }
            if (offset != params.topMargin) {
                Log.e(Tag, "verticalMovePreviewLayout:" + offset + "," + containerWidth + "," + containerHeight + ", " + maxOffset
                        + "," + params.topMargin);
                params.setMargins(0, offset, 0, 0);
                mPreviewLayout.setLayoutParams(params);
            }
        }
    }

    /**
     * Shows a line when movement on its axis is disabled and hides it otherwise. The visibility is
     * changed and the line brought to the front only when it differs, which avoids extra layout
     * work on every callback.
     */
    protected void attachStatusChanged(boolean isXMoveEnable, boolean isYMoveEnable) {
        if (mImgAlignlineV != null && mImgAlignlineH != null) {
            int alignlineVVisibility = isXMoveEnable ? View.GONE : View.VISIBLE;
            int alignlineHVisibility = isYMoveEnable ? View.GONE : View.VISIBLE;
            if (mImgAlignlineV.getVisibility() != alignlineVVisibility) {
                mImgAlignlineV.setVisibility(alignlineVVisibility);
                mImgAlignlineV.bringToFront();
            }
            if (mImgAlignlineH.getVisibility() != alignlineHVisibility) {
                mImgAlignlineH.setVisibility(alignlineHVisibility);
                mImgAlignlineH.bringToFront();
            }
        }
    }

    /**
     * Holds the activity weakly, so queued results do not keep a destroyed activity alive;
     * messages that arrive after it has been collected are dropped.
     */
    private static class MsgHandler extends Handler {
        private final WeakReference<ImageEditActivity> mActivity;

        public MsgHandler(ImageEditActivity activity) {
            mActivity = new WeakReference<ImageEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ImageEditActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_LOAD_IMAGE_RESULT:
                        activity.onFinishedLoadingImage(msg.arg1 != 0);
                        break;
                    case MSG_SAVE_RESULT:
                        // `isResaved` is true because this message only comes from the worker
                        // thread that rendered the image.
                        activity.onSaveFinished(msg.arg2 == 1, msg.arg1, true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes on a worker thread. On OutOfMemoryError it runs gc and retries once with the same
     * method; a second OutOfMemoryError counts as a failed load.
     */
    private void loadImage(final boolean reload) {
        // The overlay stays up until `onFinishedLoadingImage` hides it or leaves the screen.
        showProgressDialog(PROGRESS_DLG_LOADING);
        new Thread() {
            @Override
            public void run() {
                boolean initResult = false;
                try {
                    if (reload) {
                        initResult = mImageItem.reloadImage();
                    } else {
                        initResult = mImageItem.init();
                    }
                } catch (OutOfMemoryError e) {
                    System.gc();
                    System.gc();
                    e.printStackTrace();
                    if (!initResult) {
                        try {
                            if (reload) {
                                initResult = mImageItem.reloadImage();
                            } else {
                                initResult = mImageItem.init();
                            }
                        } catch (OutOfMemoryError e2) {
                            e2.printStackTrace();
                        }
                    }
                }

                // The saved matrix and the stored blur level are applied only after a successful
                // load, and only when there is restored state, before the result is sent.
                if (initResult && mSavedInstanceState != null) {
                    mImageItem.setBlurLevel(Preferences.getImageBgBlurLevel(ImageEditActivity.this));

                    float[] matrix = mSavedInstanceState.getFloatArray("matrix");
                    if (matrix != null) {
                        mImageItem.getMatrix().setValues(matrix);
                    }
                }
                // The result goes through the handler so that it is handled on the UI thread.
                Message msg = mHandler.obtainMessage(MSG_LOAD_IMAGE_RESULT);
                msg.arg1 = initResult ? 1 : 0;
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Inflates the overlay from its stub on first call and reuses it afterwards; only the title
     * depends on `type`.
     */
    private void showProgressDialog(int type) {
        Log.e(Tag, "showProgressDialog");
        if (mProgressDlg == null) {
            ViewStub savingProgressDlg = (ViewStub) findViewById(R.id.image_saving_progress_dialog);
            mProgressDlg = savingProgressDlg.inflate();
            mProgressDlgTitle = (TextView) mProgressDlg.findViewById(R.id.progress_title);
        }
        if (PROGRESS_DLG_SAVING == type) {
            mProgressDlgTitle.setText(getString(R.string.processing_progress_title));
        } else {
            mProgressDlgTitle.setText(getString(R.string.loading_progress_title));
        }
        mProgressDlg.setVisibility(View.VISIBLE);
        mProgressDlg.bringToFront();
    }

    /**
     * On failure, returns to `NewMainActivity`, clearing activities above it, and finishes; on
     * success it hides the overlay and redraws.
     */
    private void onFinishedLoadingImage(boolean result) {
        Log.e(Tag, "onFinishedLoadingImage=" + result);
        if (!result) {
            Toast.makeText(getApplicationContext(), getString(R.string.open_image_failed_hint), Toast.LENGTH_SHORT).show();
            Intent in = new Intent();
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.setClass(this, NewMainActivity.class);
            startActivity(in);

            finish();
        } else {
            if (mProgressDlg != null) {
                mProgressDlg.setVisibility(View.GONE);
            }
            if (mItemView != null) {
                mItemView.invalidate();
            }
        }
    }

    /**
     * An unchanged item skips rendering and reuses the last rendered file through
     * `onSaveFinished(true, id, false)`. A changed item gets its panels removed, its view detached
     * and its resources cleaned up before a worker thread renders it.
     */
    private void save(final int id) {
        if (mImageItem == null || mItemView == null) {
            return;
        }
        boolean needSave = false;
        if (mImageItem == null || mImageItem.isChanged()) {
            createNewImageFileName(false);
            needSave = true;
        }

        showProgressDialog(PROGRESS_DLG_SAVING);
        if (needSave) {
            removeFragment("ToolbarFragment");
            removeFragment("BlurBackgroundFragment");
            // Set before the view is removed so the layout pass that follows does not rebuild the
            // item view.
            mDontLoadImage = true;
            mPreviewLayout.removeView(mItemView);
            mImageItem.cleanUp();

            Thread t = new Thread() {
                public void run() {
                    boolean isSuccess = saveImage();
                    if (!isSuccess) {
                        // The item was cleaned up before rendering, so after a failure it is
                        // reloaded before the result is posted and the preview rebuilt by
                        // `restoreUi` can show it.
                        mImageItem.reloadImage();
                    }
                    Message msg = Message.obtain();
                    msg.what = MSG_SAVE_RESULT;
                    msg.arg1 = id;
                    msg.arg2 = isSuccess ? 1 : 0;
                    mHandler.sendMessage(msg);
                }
            };
            t.start();
        } else {
            onSaveFinished(true, id, false);
        }
    }

    /**
     * Always yields the same hidden-folder path, so each render overwrites the previous temporary
     * JPEG.
     */
    private void createNewImageFileName(boolean isHidden) {
        mSavedImagePath = new StringBuilder(Utils.createFolders().getAbsolutePath()).append("/").append(".temp")
                .append("/").append(".instagramfit.jpg").toString();
    }

    /**
     * On success it counts a share (until the user has rated), opens FeatherActivity on the
     * rendered file, clears the changed flag and updates the media library. On failure it shows a
     * hint and marks the item changed so the next save renders again.
     */
    private void onSaveFinished(boolean isSuccess, int clickedBtnId, boolean isResaved) {
        mProgressDlg.setVisibility(View.GONE);
        if (isSuccess) {
            if (!Preferences.isRated(this)) {
                int sharedCount = Preferences.getSharedCount(this);
                Preferences.setSharedCount(this, sharedCount + 1);
            }
            startFeather(Uri.parse(mSavedImagePath));

            if (mImageItem != null) {
                mImageItem.setChanged(false);
            }
            Utils.UpdateMediaLibrary(this, mSavedImagePath);
        } else {
            Utils.showToast(this, getString(R.string.save_image_failed_hint));
            mImageItem.setChanged(true);
        }
        // Only a render that actually ran removed the preview and panels, so only that case needs
        // the UI rebuilt here.
        if (isResaved && !isSuccess) {
            restoreUi();
        }
    }

    /**
     * Puts the item view back into the preview and reinstalls the toolbar and button fragments
     * that `save` removed, re-enabling layout-driven loading first.
     */
    private void restoreUi() {
        mDontLoadImage = false;
        mPreviewLayout.removeAllViews();

        if (mItemView == null) {
            mItemView = new ItemView(this);
            mItemView.setItemViewActionChangedListener(this);
            mItemView.setAttachStatusChangedListener(new OnAttachStatusChangedListener() {
                @Override
                public void onAttachStatusChanged(boolean isXMoveEnable, boolean isYMoveEnable) {
                    attachStatusChanged(isXMoveEnable, isYMoveEnable);
                }
            });
            mItemView.init();
            mItemView.setId(65535);
        }
        mPreviewLayout.addView(mItemView);
        ToolbarFragment toolbarFragment = new ToolbarFragment();
        addFragment(toolbarFragment, "ToolbarFragment", R.id.top_layout, false);
        ButtonFragment buttonFragment = new ButtonFragment();
        addFragment(buttonFragment, "ButtonFragment", R.id.bottom_layout, false);
    }

    /**
     * Does nothing when no fragment carries the tag.
     */
    protected void showFragment(String tag, boolean isShown) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();

            if (isShown) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the fragment and then pops the top back-stack entry. Panels are added with a
     * back-stack entry, so this drops it as well; exceptions from either step are only logged.
     */
    protected void removeFragment(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            try {
                ft.commitAllowingStateLoss();
                fm.popBackStackImmediate();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when storage is not mounted, the space check with 10L fails, or the file
     * cannot be written. For example, an `OutOfMemoryError` at 1920 followed by success at 1660
     * returns true; running out of sizes shows the out-of-memory hint.
     */
    private boolean saveImage() {
        boolean result = false;
        try {
            if (!SDUtils.isMounted()) {
                Utils.showToast(this, getString(R.string.sd_card_not_mounted_hint));
                return result;
            }
            if (!SDUtils.isAvailableSpaceEnough(this, 10L)) {
                Utils.showToast(this, getString(R.string.sd_card_space_not_enough_hint));
                return result;
            }

            int i = 0;
            for (; i < imageSizeList.length; i++) {
                try {
                    saveImage(imageSizeList[i]);
                    return true;
                } catch (OutOfMemoryError e) {
                    continue;
                } catch (FileNotFoundException e) {
                    return result;
                } catch (IOException e) {
                    return result;
                }
            }
            if (i == imageSizeList.length) {
                Utils.showToast(this, getString(R.string.oom_tip));
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        return result;
    }

    /**
     * Allocates the target bitmap and has the item view draw into it. On `OutOfMemoryError` the
     * bitmap is recycled before rethrowing, so the caller's next, smaller try has that memory
     * back. The JPEG is written at quality 100, and EXIF is copied from the original when its path
     * can be resolved.
     */
    private void saveImage(int size) throws Exception {
        Bitmap bitmap = createBitmapForSaving(size);
        Log.e(Tag, "SaveImageWithSize=" + size);
        try {
            mItemView.save(bitmap);
        } catch (OutOfMemoryError e) {
            bitmap.recycle();
            throw e;
        }

        File file = new File(mSavedImagePath);
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        bitmap.recycle();
        String orgFilePath = ImageUtils.pathFromUri(this, mOrgFileUri);
        if (orgFilePath != null) {
            ImageUtils.saveExif(orgFilePath, mSavedImagePath);
        }
    }

    /**
     * Returns a size x size square except in Original mode, where the short side is `size` and the
     * long side keeps the image's aspect ratio after rotation. For example, 3000x4000 at 0 degrees
     * and size 1920 gives 1920x2560; at 90 degrees the sides swap, giving 2560x1920.
     */
    private Bitmap createBitmapForSaving(int size) {
        if (mImageItem == null) {
            return null;
        }

        int bmpWidth = size, bmpHeight = size;
        if (mImageItem.getPositionMode() == PositionMode.Position_Original) {
            float imageWidth = mImageItem.getWidth();
            float imageHeight = mImageItem.getHeight();
            int rotate = mImageItem.getExifDegree() + mDegree;
            if (rotate % 180 != 0) {
                imageWidth = mImageItem.getHeight();
                imageHeight = mImageItem.getWidth();
            }
            if (imageWidth < imageHeight) {
                bmpHeight = (int) (size * (imageHeight / imageWidth));
            } else {
                bmpWidth = (int) (size * (imageWidth / imageHeight));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        // A null bitmap is turned into an `OutOfMemoryError` so the size loop treats it like a
        // failed allocation and tries the next size.
        if (bitmap == null) {
            throw new OutOfMemoryError("createbitmap == null");
        }
        return bitmap;
    }

    /**
     * Starts FeatherActivity on the rendered file with a new timestamped output path, JPEG at
     * quality 100, and a maximum image size equal to the longer screen side. The session id is the
     * SHA-256 of the current time concatenated with the API key; without a gallery folder, an
     * alert is shown instead.
     */
    private void startFeather(Uri uri) {
        Log.d(Tag, "uri: " + uri);
        File file = getNextFileName();
        if (null != file) {
            mOutputFilePath = file.getAbsolutePath();
            Intent newIntent = new Intent(this, FeatherActivity.class);
            newIntent.setData(uri);
            newIntent.putExtra("extra-api-key-secret", API_SECRET);
            newIntent.putExtra("output", Uri.parse("file://" + mOutputFilePath));
            newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
            newIntent.putExtra("output-quality", 100);
            newIntent.putExtra("white-label", true);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int max_size = Math.max(metrics.widthPixels, metrics.heightPixels);
            newIntent.putExtra("max-image-size", max_size);
            mSessionId = StringUtils.getSha256(System.currentTimeMillis() + mApiKey);
            Log.d(Tag, "session: " + mSessionId + ", size: " + mSessionId.length());
            newIntent.putExtra("output-hires-session-id", mSessionId);
            newIntent.putExtra("save-on-no-changes", true);
            startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
        } else {
            new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title).setMessage("Failed to create a new File").show();
        }
    }

    /**
     * Names the file after the current time in milliseconds; it returns null when the folder is
     * missing, which `startFeather` reports.
     */
    private File getNextFileName() {
        if (null != mGalleryFolder && mGalleryFolder.exists()) {
            return new File(mGalleryFolder, "instafit_" + System.currentTimeMillis() + ".jpg");
        }
        return null;
    }

    /**
     * Reads the key in the background and hands it to `setApiKey` on the UI thread.
     */
    class ApiKeyReader extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return SDKUtils.getApiKey(getBaseContext());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            setApiKey(result);
        }
    }

    /**
     * A null key is stored as is and triggers an alert explaining the manifest entry; the editor
     * can still be started afterwards.
     */
    private void setApiKey(String value) {
        Log.i(Tag, "api-key present: " + (value != null));
        mApiKey = value;
        if (null == value) {
            String message = "API-KEY is missing. Did you forget to add the "
                    + "<meta-data android:name='com.aviary.android.feather.v1.API_KEY' android:value='your-api-key' /> "
                    + "inside the <application /> tag of your AndroidManifest.xml file?";
            new AlertDialog.Builder(this).setTitle("API-KEY Missing!").setMessage(message).show();
        }
    }

    /**
     * On OK it scans the output file, opens the result page for it and forgets the path. On cancel
     * it deletes the session and the unused output file and rebuilds the editing UI. In both
     * cases, when the activity was recreated meanwhile, the path comes from the saved bundle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ACTION_REQUEST_FEATHER: {
                    boolean changed = true;
                    if (null != data) {
                        Bundle extra = data.getExtras();
                        if (null != extra) {
                            changed = extra.getBoolean("bitmap-changed");
                        }
                    }
                    // An unchanged result is only logged; the output is still treated as the new
                    // picture.
                    if (false == changed) {
                        Log.w(Tag, "User did not modify the image, but just clicked on 'Done' button");
                    }
                    if (null == mOutputFilePath && null != mSavedInstanceState && null != mSavedInstanceState.getString(AVIARY_PATH))
                        mOutputFilePath = mSavedInstanceState.getString(AVIARY_PATH);

                    updateMedia(mOutputFilePath);

                    updateData(mOutputFilePath);

                    startResultPageActivity(mOutputFilePath);
                    mOutputFilePath = null;
                    break;
                }
            }

        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case ACTION_REQUEST_FEATHER:
                    if (null != mSessionId)
                        deleteSession(mSessionId);
                    if (null == mOutputFilePath && null != mSavedInstanceState && null != mSavedInstanceState.getString(AVIARY_PATH))
                        mOutputFilePath = mSavedInstanceState.getString(AVIARY_PATH);
                    if (null != mOutputFilePath) {
                        deleteFileNoThrow(mOutputFilePath); // if user cancels feather, delete temporary file
                        mOutputFilePath = null;
                    }
                    restoreUi();
                    break;
            }
        }
    }

    /**
     * Asks the media scanner to index the file so gallery apps can see it.
     */
    private void updateMedia(String filepath) {
        Log.i(Tag, "updateMedia: " + filepath);
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filepath}, null, null);
    }

    public void updateData(String filePath) {

    }

    /**
     * Deletes the session row that the editor library keeps for this id.
     */
    private void deleteSession(String session_id) {
        Uri uri = FeatherContentProvider.SessionsDbColumns.getContentUri(this, session_id);
        getContentResolver().delete(uri, null, null);
    }

    /**
     * Returns true only if a file existed and was deleted; a null path raises
     * `NullPointerException` in `File`, which is swallowed, giving false.
     */
    private boolean deleteFileNoThrow(String path) {
        boolean deleted = false;
        try {
            File file = new File(path);
            if (file.exists()) {
                deleted = file.delete();
            }
        } catch (NullPointerException e) {
        }
        return deleted;
    }

    /**
     * Sends the output path plus a bundle of the editing state and the original path, which
     * `onCreate` reads back when the result page returns with `isFromResultPage`.
     */
    private void startResultPageActivity(String filePath) {
        Intent in = new Intent();
        in.putExtra("filePath", filePath);
        Bundle bundle = new Bundle();
        backUpState(bundle);
        bundle.putString("orgFilePath", mOrgFileUri.toString());
        in.putExtra("savedInstanceState", bundle);
        in.setClass(this, ResultPageActivity.class);
        startActivity(in);
    }

    /**
     * Stores the pending Feather output path as well as the item state, so a result that arrives
     * after recreation can still find its file.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (null != mOutputFilePath)
            outState.putString(AVIARY_PATH, mOutputFilePath.toString());
        backUpState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after `onCreate`. The item usually does not exist yet because it is created in a layout
     * callback, so the restored changed flag may not be applied to it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mSavedInstanceState = savedInstanceState;
        restoreState(savedInstanceState);
    }

    /**
     * Writes nothing when there is no item. The matrix, modes, flags and rotation written here are
     * the keys read by `restoreState`, `initItemView` and `loadImage`.
     */
    private void backUpState(Bundle outState) {
        if (mImageItem != null) {
            float[] values = new float[9];
            mImageItem.getMatrix().getValues(values);
            outState.putFloatArray("matrix", values);
            outState.putInt("positionMode", mImageItem.getPositionMode());
            outState.putInt("borderMode", mImageItem.getBorderMode());
            outState.putString("savedImagePath", mSavedImagePath);
            outState.putBoolean("isChanged", mImageItem.isChanged());
            outState.putBoolean("mIsHFlip", mIsHFlip);
            outState.putBoolean("mIsVFlip", mIsVFlip);
            outState.putInt("degree", mDegree);
        }
    }

    /**
     * Missing keys fall back to false, 0 or null, which is the state of a fresh, unrotated,
     * unflipped edit.
     */
    private void restoreState(Bundle savedInstanceState) {
        mIsHFlip = savedInstanceState.getBoolean("mIsHFlip");
        mIsVFlip = savedInstanceState.getBoolean("mIsVFlip");
        mDegree = savedInstanceState.getInt("degree");
        mSavedImagePath = savedInstanceState.getString("savedImagePath");
        boolean isChanged = savedInstanceState.getBoolean("isChanged");
        if (mImageItem != null) {
            mImageItem.setChanged(isChanged);
        }
    }

    /**
     * Returns null for any tag not listed, including `EmojiFragment`, which is created directly
     * elsewhere.
     */
    protected Fragment createFragmentByTag(String tag) {
        Fragment fragment = null;
        if (tag.equals("ToolbarFragment")) {
            fragment = new ToolbarFragment();
        } else if (tag.equals("ButtonFragment")) {
            fragment = new ButtonFragment();
        } else if (tag.equals("PositionFragment")) {
            fragment = new PositionFragment();
        } else if (tag.equals("BackgroundFragment")) {
            fragment = new BackgroundFragment();
        } else if (tag.equals("BlurBackgroundFragment")) {
            fragment = new BlurBackgroundFragment();
        }
        return fragment;
    }

    /**
     * `SUB_BANNER_NONE` cancels whichever panel is open, while any other id cancels only if it
     * matches the open panel. The snapshot from `saveItemState` is restored and the saved changed
     * flag put back.
     */
    public void cancelEdit(int subBannerId) {
        if (mImageItem == null) {
            return;
        }
        if (Constants.SUB_BANNER_NONE != subBannerId && subBannerId != mSubBannerId) {
            return;
        }

        boolean isBackBgFromBlurBg = false;
        if (mBlurBgFromBackground && mSubBannerId == Constants.SUB_BANNER_BLUR_BG) {
            isBackBgFromBlurBg = true;
        }

        switch (mSubBannerId) {
            case Constants.SUB_BANNER_POSITION:// "position"
                removeFragment("PositionFragment");
                restoreItemState();
                break;
            case Constants.SUB_BANNER_BACKGROUND:// background
                removeFragment("BackgroundFragment");
                restoreItemState();
                break;
            case Constants.SUB_BANNER_BLUR_BG:
                removeFragment("BlurBackgroundFragment");
                restoreItemState();
                // Returning to the background panel takes a new snapshot and sets `mSubBannerId`
                // to background, which is why the id is not reset below in that case.
                if (mBlurBgFromBackground) {
                    showBackgroundEditLayout();
                }
                break;
            case Constants.SUB_BANNER_EMOJI:
                removeFragment("EmojiFragment");
                showFragment("ButtonFragment", true);
                restoreItemState();
                // The emoji added stay on the picture, so it is changed whatever it was before.
                mOldIsChanged = true;
                ItemHolder.getInstance().clearSelection();
                break;
            default:
                break;
        }
        mImageItem.setChanged(mOldIsChanged);

        if (!isBackBgFromBlurBg) {
            mSubBannerId = Constants.SUB_BANNER_NONE;
            if (mSubBannerId != Constants.SUB_BANNER_FILTER) {
                showFragment("ToolbarFragment", true);
                mItemView.invalidate();
            }
        } else {
            mBlurBgFromBackground = false;
            mItemView.invalidate();
        }

    }

    /**
     * Lets the item undo its own state and then reinstates the matrix snapshot, freezing the view
     * again if the restored mode is Original.
     */
    public void restoreItemState() {
        if (mImageItem == null || mItemView == null) {
            return;
        }
        mImageItem.restoreState();
        if (mImageItem.getPositionMode() == PositionMode.Position_Original) {
            mItemView.setFreezed(true);
        } else {
            mItemView.setFreezed(false);
        }

        Matrix oldMatrix = new Matrix();
        oldMatrix.setValues(mOldMatrixValues);
        mImageItem.setMatrix(oldMatrix);
    }

    /**
     * Must run before a panel changes anything, since `cancelEdit` returns the item to exactly
     * this matrix, item state and changed flag.
     */
    public void saveItemState() {
        if (mImageItem != null) {
            mImageItem.getMatrix().getValues(mOldMatrixValues);
            mImageItem.saveState();
            mOldIsChanged = mImageItem.isChanged();
        }
    }

    /**
     * Opens the background panel, turning any blur off in favor of a white background, making the
     * background visible and leaving Original mode for Fit. The view is redrawn only if one of
     * these actually changed something.
     */
    private void showBackgroundEditLayout() {
        Fragment fragment = createFragmentByTag("BackgroundFragment");
        addFragment(fragment, "BackgroundFragment", R.id.bottom_layout, true);
        showFragment("ToolbarFragment", false);
        saveItemState();

        mSubBannerId = Constants.SUB_BANNER_BACKGROUND;

        boolean needToRedraw = false;
        if (mImageItem.getBlurLevel() != Constants.BLUR_BG_OFF) {
            mImageItem.setBlurLevel(Constants.BLUR_BG_OFF);
            mImageItem.setChanged(true);
            mImageItem.setBgColor(Color.WHITE);
            needToRedraw = true;
        }

        if (!mImageItem.isBackgroundVisible()) {
            mImageItem.makeBackgroundVisible();
            needToRedraw = true;
        }

        if (mImageItem.getPositionMode() == PositionMode.Position_Original) {
            mImageItem.setPositionMode(PositionMode.Position_Fit);
            mItemView.setFreezed(false);
            needToRedraw = true;
        }

        if (needToRedraw) {
            mItemView.invalidate();
        }

    }

    /**
     * Keeps the panel's changes and closes it. Blur stores its level as the preset for next time,
     * and emoji mark the picture changed and clear the selection.
     */
    public void applyEdit(int subBannerId) {
        if (Constants.SUB_BANNER_NONE != subBannerId && subBannerId != mSubBannerId) {
            return;
        }
        switch (mSubBannerId) {
            case Constants.SUB_BANNER_POSITION:// "position"
                removeFragment("PositionFragment");
                break;
            case Constants.SUB_BANNER_BACKGROUND:// background
                removeFragment("BackgroundFragment");
                break;
            case Constants.SUB_BANNER_BLUR_BG:
                removeFragment("BlurBackgroundFragment");
                Preferences.setImageBgBlurLevel(this, mImageItem.getBlurLevel());
                break;
            case Constants.SUB_BANNER_EMOJI:
                showFragment("ButtonFragment", true);
                removeFragment("EmojiFragment");
                mItemView.invalidate();
                mImageItem.setChanged(true);
                ItemHolder.getInstance().clearSelection();
                break;
            default:
                break;
        }

        if (mSubBannerId != Constants.SUB_BANNER_FILTER) {
            showFragment("ToolbarFragment", true);
            mItemView.invalidate();
            mSubBannerId = Constants.SUB_BANNER_NONE;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mItemView) {
            mItemView.invalidate();
        }
        // The interstitial is started only after at least two shares and once the elapsed time
        // since the last one exceeds the stored threshold.
        if (Preferences.getSharedCount(this) >= 2 && Math.abs(System.currentTimeMillis() - Preferences.getLastInterstitialAdDisplayTime(this)) > 86100000L) {
            //initiate Interstitial Ad if shared two times or more.
            InterstitialAdManager.getAdManager(this).initAd();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Releases the item and the emoji resources before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (mImageItem != null) {
            mImageItem.cleanUp();
            mItemView = null;
        }
        EmojiItem.destroy();
        System.gc();
        super.onDestroy();
    }

    /**
     * The side-aligned modes are expressed on screen, so they are mapped to the image's own sides
     * through the current rotation before being applied.
     */
    @Override
    public void onPositionModeChanged(int positionMode) {
        if (positionMode == PositionMode.Position_Left || positionMode == PositionMode.Position_Right || positionMode == PositionMode.Position_Top || positionMode == PositionMode.Position_Bottom) {
            positionMode = adjustPositionModeByRotation(positionMode);
        }
        mImageItem.setPositionMode(positionMode);
        updateItemMatrix(mImageItem);
        mItemView.invalidate();
        mImageItem.setChanged(true);
        mItemView.setFreezed(PositionMode.Position_Original == positionMode);
    }

    // Shifts the side-aligned modes (3..6) back by one step per quarter turn, wrapping around.
    private int adjustPositionModeByRotation(int mode) {
        int rotation = (mImageItem.getExifDegree() + mDegree) / 90;
        rotation %= 4;

        // Each quarter turn moves the mode back one step, wrapping from below 3 to 6. For example,
        // at 90 degrees mode 3 becomes 6, and at 180 degrees mode 5 becomes 3.
        while (rotation-- > 0) {
            if (--mode < 3) {
                mode = 6;
            }
        }

        return mode;
    }

    /**
     * Re-positions the item for the current rotation, then reapplies the recorded flips on top of
     * the new matrix.
     */
    private void updateItemMatrix(ImageItem imageItem) {
        imageItem.setDegree(mDegree);
        imageItem.reposition();
        restoreFlipState();
    }

    /**
     * A zoom always leaves Original mode. In Full mode the slider value is divided by the Full
     * scale, because the slider's upper bound was set to that scale; for example, 1.5 over 1.5
     * applies no extra zoom.
     */
    @Override
    public void onZoomInValueChanged(float scale) {
        if (PositionMode.Position_Original == mImageItem.getPositionMode()) {
            mImageItem.setPositionMode(PositionMode.Position_Fit);
            mItemView.setFreezed(false);
        }

        updateItemMatrix(mImageItem);

        if (mImageItem.getPositionMode() == PositionMode.Position_Full) {
            mImageItem.imageScale(scale / mImageItem.getFullModeScale());
        } else {
            mImageItem.imageScale(scale);
        }
        mItemView.invalidate();
    }

    /**
     * A solid color replaces any blur, and Original mode is left for Fit so the colored background
     * can show.
     */
    @Override
    public void onSelectedColorChanged(int color) {
        if (mImageItem == null || mItemView == null) {
            return;
        }
        if (mImageItem.getPositionMode() == PositionMode.Position_Original) {
            mImageItem.setPositionMode(PositionMode.Position_Fit);
            mItemView.setFreezed(false);
            updateItemMatrix(mImageItem);
        }
        if (mImageItem.getBlurLevel() != Constants.BLUR_BG_OFF) {
            mImageItem.setBlurLevel(Constants.BLUR_BG_OFF);
        }

        mImageItem.setChanged(true);
        mImageItem.setBgColor(color);
        mItemView.invalidate();
    }

    /**
     * Counts on-screen quarter turns and adds one for a landscape image; an odd result selects the
     * top/bottom layout. For example, a landscape image at 0 degrees gives 1, so top/bottom. It
     * runs only from the position panel's creation callback, so that fragment is present.
     */
    private void updatePositionBar() {
        if (mImageItem != null) {
            int rotation = (mImageItem.getExifDegree() + mDegree) / 90;
            if (mImageItem.getWidth() > mImageItem.getHeight()) {
                rotation++;
            }

            rotation %= 4;
            PositionFragment positionFragment = (PositionFragment) getSupportFragmentManager().findFragmentByTag("PositionFragment");
            if (rotation % 2 == 0) {
                mIsTopBottom = false;
            } else {
                mIsTopBottom = true;
            }
            positionFragment.setIsTopBottom(mIsTopBottom);
        }
    }

    /**
     * Maps the image-axis flags to screen axes, swapping them on odd quarter turns, and mirrors
     * about the center of the display rect.
     */
    private void restoreFlipState() {
        RectF rect = mImageItem.getDisplayRect();
        boolean isHFlip = mIsHFlip;
        boolean isVFlip = mIsVFlip;
        if (((mDegree + mImageItem.getExifDegree()) / 90) % 2 != 0) {
            isHFlip = mIsVFlip;
            isVFlip = mIsHFlip;
        }

        if (isHFlip) {
            mImageItem.getMatrix().postScale(-1, 1, rect.left + rect.width() / 2, rect.top + rect.height() / 2);
        }
        if (isVFlip) {
            mImageItem.getMatrix().postScale(1, -1, rect.left + rect.width() / 2, rect.top + rect.height() / 2);
        }
    }

    /**
     * Removes any earlier emoji panel before hiding both bars and adding a new one with a
     * back-stack entry.
     */
    public void showEmojiFragment() {
        removeFragment("EmojiFragment");
        showFragment("ToolbarFragment", false);
        showFragment("ButtonFragment", false);
        ItemHolder.getInstance().clearSelection();
        EmojiFragment emojiFragment = new EmojiFragment();
        addFragment(emojiFragment, "EmojiFragment", R.id.bottom_layout, true);

    }

    /**
     * Sizes the new emoji to the item view, adds it to the holder and selects it; the view is
     * redrawn only if the emoji name was accepted.
     */
    @Override
    public void onEnterItemEmoji(String emojiName) {
        EmojiItem emojiItem = new EmojiItem();
        emojiItem.setLayoutWidth(mItemView.getWidth());
        emojiItem.setLayoutHeight(mItemView.getHeight());
        emojiItem.init();
        ItemHolder.getInstance().addItem(emojiItem);
        ItemHolder.getInstance().clearSelection();
        ItemHolder.getInstance().selectedItem(emojiItem);
        if (emojiItem == null || mItemView == null) {
            return;
        }
        if (emojiItem.setEmoji(emojiName)) {
            mItemView.invalidate();
        }
    }

    /**
     * Deletes the holder's selected item rather than the one passed in, then resets the selection
     * index to none.
     */
    @Override
    public void onClickDeleteItemAction(View v, BaseItem selectedItem) {
        ItemHolder.getInstance().deleteItem(ItemHolder.getInstance().getSelectedItem());
        ItemHolder.getInstance().mSelectedItemIndex = -1;
        mItemView.invalidate();
    }

    @Override
    public void onDoubleTapItemAction(View v, BaseItem lastItem, BaseItem curItem) {

    }

    /**
     * Tapping an emoji marks the main picture changed so the next save renders again.
     */
    @Override
    public void onSingleTapItemAction(View v, BaseItem lastItem, BaseItem curItem) {
        if (curItem instanceof EmojiItem) {
            BaseItem imageItem = ItemHolder.getInstance().getImageItem();
            if (imageItem != null)
                imageItem.setChanged(true);
        }
    }

    /**
     * Tapping an already selected item deselects everything.
     */
    @Override
    public void onSelectedAgainItemAction(View v, BaseItem selectedItem) {
        if (selectedItem != null) {
            ItemHolder.getInstance().clearSelection();
        }
    }

    @Override
    public void onCancelEditItemAction(View v, BaseItem canceledItem) {

    }

    @Override
    public void onClickEditItemAction(View v, BaseItem selectedItem) {

    }

    @Override
    public void onClickRotateItemAction(View v, BaseItem selectedItem) {

    }
}
