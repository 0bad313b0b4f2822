/*
 * Draws the items held by the ItemHolder singleton onto one canvas and turns touches into
 * selection, dragging, rotation and scaling of those items. onTouch drives each gesture: a down
 * either hits a handle of the selected item or selects the topmost item under the finger, and
 * later moves go to onePointAction to translate it or to rotate and scale it. Events that reach no
 * item go to a gesture detector, whose onDrag and onScale callbacks move or zoom the image item or
 * report vertical canvas drags to the activity. Handle hit rectangles are rebuilt in onDraw, so
 * touch tests use the positions of the last draw. Snapping state is kept in fields shared by the
 * touch path and the detector callbacks.
 */
package com.jalralin.instagramfit.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.jalralin.instagramfit.ImageEditActivity;
import com.jalralin.instagramfit.R;
import com.jalralin.instagramfit.data.ItemHolder;
import com.jalralin.utils.ImageUtils;
import com.jalralin.utils.MathUtils;
import com.jalralin.utils.Utils;

import uk.co.senab.photoview.Compat;
import uk.co.senab.photoview.gestures.GestureDetector;
import uk.co.senab.photoview.gestures.OnGestureListener;
import uk.co.senab.photoview.gestures.VersionedGestureDetector;

public class ItemView extends View implements View.OnTouchListener, OnGestureListener {
    /**
     * Compared with mActionMask on up. ACTION_DOWN is 0, ACTION_UP is 1 and ACTION_MOVE is 2, so
     * the ORed mask equals 1 only when a press is released with no move in between. That case
     * brings the selected item to the top.
     */
    private static final int ACTION_MASK = 0x01;
    private boolean mIsMultiMove;
    /**
     * When true, onTouch passes events straight to View.onTouchEvent and skips all item handling.
     */
    public boolean mLock;
    /**
     * Sum of drag offsets on each axis since the image last snapped to the view's centre line on
     * that axis. Once the sum passes the outward threshold, free movement on that axis resumes.
     */
    private float mCumulativeX = 0;
    private float mCumulativeY = 0;
    /**
     * mIsAttachY is the flag checked when snapping the image's horizontal centre (x), and
     * mIsAttachX the flag for its vertical centre (y).
     */
    private boolean mIsAttachX = true;
    private boolean mIsAttachY = true;
    /**
     * True while a rotating item is held at a right angle. It starts true, so the first rotate
     * step is measured against the mAttachPoint recorded on the rotate handle's down.
     */
    private boolean mIsAttachText = true;
    /**
     * When false, attachText applies no rotation because the item is held snapped.
     */
    private boolean mIsMotionEnabled = true;
    /**
     * Touch, rotate-handle and snap positions relative to the selected item's centre, with y
     * flipped (centre.y minus event y) so that up is positive.
     */
    private PointF mTouchPoint = new PointF();
    private PointF mRotatePoint = new PointF();
    private PointF mAttachPoint = new PointF();
    private ImageEditActivity mActivity;
    /**
     * Whether each axis of an onDrag offset is applied to the image. An axis is false while
     * snapped and inside its release distance, and both axes are reset to true on every up.
     */
    private boolean mIsXMovingAllowed = true;
    private boolean mIsYMovingAllowed = true;
    /**
     * Image snap distances in dp, converted to pixels on each use: snap when the centre comes
     * within 10 dp, release after 20 dp of accumulated drag.
     */
    private static final int ATTACH_IMAGE_THRESHOLD_IN = 10;
    private static final int ATTACH_IMAGE_THRESHOLD_OUT = 20;
    /**
     * Text snap limits in degrees: enter a snap within 5 degrees of a right angle, and leave it
     * once the finger turns more than 8 degrees from the snap point.
     */
    private static final float ATTACH_TEXT_THRESHOLD_IN = 5f;
    private static final float ATTACH_TEXT_THRESHOLD_OUT = 8f;
    private GestureDetector mScaleDragDetector;
    private float mScaleFactor = 1f;
    private float mDegree = 0f;
    private PointF mOriginPoint;
    private float mOriginDegree;
    private int mOperationMode = 3;
    /**
     * Cleared while a second pointer is down, so onDrag does not translate the image during a
     * pinch.
     */
    private boolean mDragEnabled = false;
    private boolean mFreezedEnabled = false;
    private ItemHolder mItemInstance;
    private float mMaxScale = 5f;
    private boolean mIsDragging = false;
    /**
     * Set from the sign of the last rotate step and used to choose the clockwise or
     * counter-clockwise branch of getEnterAttachStatus.
     */
    private boolean mIsClockwise;
    /**
     * Set once the critical angle is at least 5 degrees away from every right angle, and snapping
     * is only tested after that. Without it, an item that starts at a right angle would snap at
     * once.
     */
    private boolean mIsCrossDegree;
    /**
     * Handle hit rectangles. onDraw writes them around curPos points and onTouch reads them, so
     * they hold the last drawn positions.
     */
    private RectF mBtnDeleteRect = new RectF();
    private Bitmap mBtnDelete;
    private RectF mBtnEditRect = new RectF();
    private Bitmap mBtnEdit;
    private RectF mBtnRotateRect = new RectF();
    private Bitmap mBtnRotate;
    /**
     * Previous finger-to-centre distance in a rotate-handle drag. It is zeroed on down, so the
     * first move only records the distance and does not scale.
     */
    private float mStartDistance = 1;
    private float mPreDegree = 0;
    private float mLastDegree = 0;
    private int mMode;
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    /**
     * Non-null only while a rotate-handle gesture is active: set on a down over the rotate handle
     * and cleared on up or cancel. onePointAction rotates and scales while it is set, and
     * dragCanvas stays off.
     */
    private PointF mDownPoint = null;
    private boolean mLockSelection = false;
    private OnItemViewActionChangedListener mItemViewActionChangedListener;
    /**
     * Time passed to showItemEnabled on down. A selected item not shown at this time gets no
     * handle hits.
     */
    private int mVideoTime;
    private static final int DOUBLE_CLICK_INTERVAL = 300;
    /**
     * Time of the last ACTION_POINTER_UP. onDrag ignores image drags for 200 ms after it so the
     * finger left after a pinch does not jerk the image.
     */
    private long mTicks = 0;
    /**
     * Time of the last selecting down. Moves within 200 ms of it are ignored, and up resets it to
     * 0.
     */
    private long mLastClickTicks = 0;
    /**
     * Time of the last selection, used for the 300 ms double-tap test.
     */
    private long mLastSelectionTicks = 0;
    private final Interpolator sInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Last touch position, used both for item translation steps and for the double-tap bound
     * check. It starts at (-1, -1).
     */
    private PointF mPreviousPoint = new PointF(-1, -1);
    /**
     * Set when the already selected item is pressed again after the double-tap interval. It is
     * reported on up unless a move after the 200 ms window clears it.
     */
    private boolean mSelectItAgain = false;
    private int mItemShowMode = 0;
    private int mTextShowMode = 2;
    private int mActionMask = 0;
    private boolean mIsShowEditBtnEnabled = false;
    private boolean mIsDragCanvasEnabled = false;
    private long mLastDragTicks = 0;
    /**
     * Vertical canvas drag accumulated between reports to the activity, flushed at most once per
     * 100 ms.
     */
    private float mNeedToDragCount = 0;
    private ImageEditActivity.OnAttachStatusChangedListener mAttachStatusChangedListener;

    public ItemView(Activity activity) {
        super(activity);
        // The cast requires the activity to be an ImageEditActivity; any other Activity throws
        // ClassCastException here.
        mActivity = (ImageEditActivity) activity;
        mItemInstance = ItemHolder.getInstance();
        // This view is its own touch listener and the detector's listener, so onTouch sees each
        // event before deciding whether the detector gets it.
        setOnTouchListener(this);
        mScaleDragDetector = VersionedGestureDetector.newInstance(getContext(),
                this);
        mOriginPoint = new PointF();
        ViewCompat.setLayerType(this, LAYER_TYPE_SOFTWARE, null);
    }

    public void setItemViewActionChangedListener(OnItemViewActionChangedListener itemViewActionChangedListener) {
        this.mItemViewActionChangedListener = itemViewActionChangedListener;
    }

    public ImageEditActivity.OnAttachStatusChangedListener getAttachStatusChangedListener() {
        return mAttachStatusChangedListener;
    }

    public void setAttachStatusChangedListener(ImageEditActivity.OnAttachStatusChangedListener attachStatusChangedListener) {
        this.mAttachStatusChangedListener = attachStatusChangedListener;
    }

    /**
     * onTouch calls these without a null check, so a listener must be set before touches reach the
     * handle, tap and cancel paths.
     */
    public interface OnItemViewActionChangedListener {
        void onClickDeleteItemAction(View view, BaseItem item);

        void onSingleTapItemAction(View view, BaseItem lastItem, BaseItem newItem);

        void onDoubleTapItemAction(View view, BaseItem lastItem, BaseItem newItem);

        void onSelectedAgainItemAction(View view, BaseItem item);
        void onClickEditItemAction(View view, BaseItem item);

        void onClickRotateItemAction(View view, BaseItem item);

        void onCancelEditItemAction(View view, BaseItem item);
    }

    public int getItemShowMode() {
        return mItemShowMode;
    }

    public void setItemShowMode(int itemShowMode) {
        this.mItemShowMode = itemShowMode;
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.mScaleFactor = scaleFactor;
    }

    public float getDegree() {
        return mDegree;
    }

    public void setDegree(float degree) {
        this.mDegree = degree;
    }

    public PointF getOriginPoint() {
        return mOriginPoint;
    }

    public void setOriginPoint(PointF originPoint) {
        this.mOriginPoint = originPoint;
    }

    public float getOriginDegree() {
        return mOriginDegree;
    }

    public void setOriginDegree(float originDegree) {
        this.mOriginDegree = originDegree;
    }

    public int getOperationMode() {
        return mOperationMode;
    }

    public void setOperationMode(int operationMode) {
        mOperationMode = operationMode;
    }

    public boolean isFreezed() {
        return mFreezedEnabled;
    }

    /**
     * Enables or disables dragging and scaling of the image item.
     */
    public void setFreezed(boolean isFreezed) {
        mFreezedEnabled = isFreezed;
    }

    public float getMaxScale() {
        return mMaxScale;
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    public void setVideoTime(int videoTime) {
        mVideoTime = videoTime;
    }

    public int getVideoTime() {
        return mVideoTime;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawARGB(0, 0, 0, 0);
        // Show mode 2 draws nothing.
        if (mItemShowMode == 2) {
            return;
        }
        RectF clipRect = mActivity.getClipRect();
        if (clipRect != null) {
            canvas.clipRect(clipRect);
        }

        // The image item is always drawn. Other items are drawn in list order, so later entries
        // paint over earlier ones.
        ImageItem imageitem = mItemInstance.getImageItem();
        BaseItem selectedItem = mItemInstance.getSelectedItem();
        for (BaseItem item : mItemInstance.mItemList) {
            if (imageitem == item) {
                item.draw(canvas);
                continue;
            }
            // mode 1 draws only the image and the selected item
            if (mItemShowMode == 1) {
                if (selectedItem != item) {
                    continue;
                }
            }
            item.draw(canvas);
        }

        // Border and handles appear only for a selected item. The method returns early until init
        // has loaded the delete and rotate bitmaps.
        if (null != selectedItem && !mIsDragging) {
            if (mBtnDelete == null || mBtnRotate == null) {
                return;
            }
            selectedItem.drawBorder(canvas);
            canvas.drawBitmap(mBtnDelete,
                    selectedItem.curPos[0] - mBtnDelete.getWidth() / 2,
                    selectedItem.curPos[1] - mBtnDelete.getHeight() / 2, null);
            // The edit handle is drawn only when enabled, and relies on init having loaded
            // mBtnEdit.
            if (mIsShowEditBtnEnabled) {
                canvas.drawBitmap(mBtnEdit,
                        selectedItem.curPos[2] - mBtnEdit.getWidth() / 2,
                        selectedItem.curPos[3] - mBtnEdit.getHeight() / 2, null);
                mBtnEditRect.set(selectedItem.curPos[2]
                                - mBtnEdit.getWidth() / 2,
                        selectedItem.curPos[3] - mBtnEdit.getHeight() / 2,
                        selectedItem.curPos[2] - mBtnEdit.getWidth() / 2
                                + mBtnEdit.getWidth(), selectedItem.curPos[3]
                                - mBtnEdit.getHeight() / 2
                        + mBtnEdit.getHeight());
            }
            canvas.drawBitmap(mBtnRotate,
                    selectedItem.curPos[4] - mBtnRotate.getWidth() / 2,
                    selectedItem.curPos[5] - mBtnRotate.getHeight() / 2, null);
            // Each rectangle is centred on its curPos point, using integer half sizes. For
            // example, a 40×40 handle at (100, 200) gives left 80, top 180, right 120, bottom 220.
            mBtnDeleteRect.set(selectedItem.curPos[0]
                            - mBtnDelete.getWidth() / 2,
                    selectedItem.curPos[1] - mBtnDelete.getHeight() / 2,
                    selectedItem.curPos[0] - mBtnDelete.getWidth() / 2
                            + mBtnDelete.getWidth(), selectedItem.curPos[1]
                            - mBtnDelete.getHeight() / 2
                    + mBtnDelete.getHeight());
            mBtnRotateRect.set(selectedItem.curPos[4]
                            - mBtnRotate.getWidth() / 2,
                    selectedItem.curPos[5] - mBtnRotate.getHeight() / 2,
                    selectedItem.curPos[4] - mBtnRotate.getWidth() / 2
                            + mBtnRotate.getWidth(), selectedItem.curPos[5]
                            - mBtnRotate.getHeight() / 2
                    + mBtnRotate.getHeight());
        }

    }

    /**
     * Renders every item into bmp in list order. Unlike onDraw, it ignores the show mode, the clip
     * and the selection.
     */
    public void save(Bitmap bmp) {
        for (BaseItem item : mItemInstance.mItemList) {
            item.save(bmp);
        }
    }

    /**
     * Applies one rotate step to the selected item, with snapping to right angles. When not
     * snapped, an entry into a snap window turns the item exactly onto the right angle and records
     * the touch vector as mAttachPoint. When snapped, rotation is held until the finger's angle
     * differs from mAttachPoint by more than 8 degrees. On release the item turns so the rotate
     * handle catches up with the finger, and degree is zeroed so the step adds nothing more.
     */
    private void attachText(MotionEvent event, float degree) {
        BaseItem item = mItemInstance.getSelectedItem();
        if (null != item) {
            // The critical angle must be fresh before the cross check and the entry test read it.
            item.measureCriticalAngle();
            checkCrossDegree(item.criticalAngle);
            if (!mIsAttachText) {
                if (getEnterAttachStatus(item.criticalAngle)) {
                    postRotateHome(item);
                    mIsAttachText = true;
                    mIsMotionEnabled = false;
                    // Stored with y flipped to match mTouchPoint, so the later angle difference
                    // compares like vectors.
                    mAttachPoint.set(event.getX() - item.getCenter().x,
                            item.getCenter().y - event.getY());
                } else {
                    mIsMotionEnabled = true;
                }
            } else {
                float attachAngle = MathUtils.getAngle(mTouchPoint)
                        - MathUtils.getAngle(mAttachPoint);

                if (Math.abs(attachAngle) > ATTACH_TEXT_THRESHOLD_OUT) {
                    degree = 0;
                    mIsAttachText = false;
                    mIsCrossDegree = false;
                    mIsMotionEnabled = true;
                    mRotatePoint.set(
                            item.curPos[4] - item.getCenter().x,
                            item.getCenter().y - item.curPos[5]);
                    float rotateAttachAngle = MathUtils.getAngle(mTouchPoint)
                            - MathUtils.getAngle(mRotatePoint);
                    item.rotateByCenter(rotateAttachAngle);
                } else {
                    mIsMotionEnabled = false;
                }
            }

            if (mIsMotionEnabled) {
                if (degree == 0) {
                    return;
                }
                item.rotateByCenter(degree);
            }
        }
    }

    /**
     * Moves the image item by one drag step while snapping its display-rect centre to the view's
     * centre lines. Example: the view is 1080 wide (centre 540), the image centre is at 535, x is
     * 3 and 10 dp is 30 px. The moved centre 538 is within 30, so the image is translated by 540 −
     * 535 = 5 onto the centre, and x movement stays blocked until 20 dp of drag accumulates.
     */
    private void attachImageView(float x, float y) {
        ImageItem bm = mItemInstance.getImageItem();
        if (bm != null) {
            int centerX = this.getWidth() / 2;
            int centerY = this.getHeight() / 2;
            RectF centerRect = new RectF(bm.getDisplayRect());
            // Tests the position the image would have after this step, using a copy so the item's
            // own rectangle is untouched.
            centerRect.offset(x, y);
            float bmCenterX = centerRect.centerX();
            float bmCenterY = centerRect.centerY();

            if (!mIsAttachY) {
                if (Math.abs(centerX - bmCenterX) < Utils.convertDpTopx(
                        getContext(), ATTACH_IMAGE_THRESHOLD_IN)) {
                    bm.postTranslate(centerX - (bmCenterX - x), 0);
                    mIsAttachY = true;
                    mCumulativeX = 0;
                    mIsXMovingAllowed = false;
                } else {
                    mIsXMovingAllowed = true;
                }
            } else {
                mCumulativeX += x;
                if (Math.abs(centerX - bmCenterX) > Utils.convertDpTopx(
                        getContext(), ATTACH_IMAGE_THRESHOLD_IN)) {
                    mIsAttachY = false;
                }
                if (Math.abs(mCumulativeX) > Utils.convertDpTopx(getContext(),
                        ATTACH_IMAGE_THRESHOLD_OUT)) {
                    mIsXMovingAllowed = true;
                }
            }
            if (!mIsAttachX) {
                if (Math.abs(centerY - bmCenterY) < Utils.convertDpTopx(
                        getContext(), ATTACH_IMAGE_THRESHOLD_IN)) {
                    bm.postTranslate(0, centerY - (bmCenterY - y));
                    mIsAttachX = true;
                    mCumulativeY = 0;
                    mIsYMovingAllowed = false;
                } else {
                    mIsYMovingAllowed = true;
                }
            } else {
                mCumulativeY += y;
                if (Math.abs(centerY - bmCenterY) > Utils.convertDpTopx(
                        getContext(), ATTACH_IMAGE_THRESHOLD_IN)) {
                    mIsAttachX = false;
                }
                if (Math.abs(mCumulativeY) > Utils.convertDpTopx(getContext(),
                        ATTACH_IMAGE_THRESHOLD_OUT)) {
                    mIsYMovingAllowed = true;
                }
            }
            // Applied after the snap checks, so an axis that is snapped drops this step's offset.
            if (mIsYMovingAllowed) {
                bm.postTranslate(0, y);
            }
            if (mIsXMovingAllowed) {
                bm.postTranslate(x, 0);
            }
            notifyAttachStatusChanged(mIsXMovingAllowed, mIsYMovingAllowed);
        }
    }

    public void notifyAttachStatusChanged(boolean xMoveEnable,
                                          boolean yMoveEnable) {
        if (mAttachStatusChangedListener != null) {
            mAttachStatusChangedListener.onAttachStatusChanged(xMoveEnable,
                    yMoveEnable);
        }

    }

    /**
     * After handling, returns true whenever an item is selected so the view keeps receiving the
     * gesture; otherwise the detectors' result decides.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (mLock) {
            return super.onTouchEvent(ev);
        }
        boolean handled = false;
        // 双击检测
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN: {
                // Per-gesture state is reset on each down.
                mDragEnabled = true;
                mIsCrossDegree = false;
                mIsSingleTapBtnEdit = false;
                mActionMask = mActionMask | MotionEvent.ACTION_DOWN;
                // Handles are tested before selection, and only while the selected item is shown
                // at mVideoTime.
                if (mItemInstance.mSelectedItemIndex != -1) {
                    BaseItem item = mItemInstance.getSelectedItem();
                    if (item.showItemEnabled(mVideoTime)) {
                        /*
                         * Check for rotate event
						 */
                        if (mBtnRotateRect.contains(ev.getX(), ev.getY())) {
                            item.measureCriticalAngle();
                            mTouchPoint.set(ev.getX() - item.getCenter().x, item.getCenter().y
                                    - ev.getY());
                            mAttachPoint.set(mTouchPoint.x, mTouchPoint.y);
                            mDownPoint = new PointF(ev.getX(), ev.getY());
                            mStartDistance = 0;
                            mLastDegree = MathUtils.computeDegree(
                                    new PointF((int) ev.getX(), (int) ev.getY()),
                                    item.getCenter());
                            return true;
                        }

                        // Delete reports the item and returns at once, without changing selection
                        // or feeding the detectors.
                        if (mBtnDeleteRect.contains(ev.getX(), ev.getY())) {
                            mItemViewActionChangedListener.onClickDeleteItemAction(this,
                                    item);
                            return false;
                        }
                        // An edit tap is only recorded here. The edit callback fires on up, and
                        // moves in between are swallowed.
                        if (mIsShowEditBtnEnabled && mBtnEditRect.contains(ev.getX(), ev.getY())) {
                            mIsSingleTapBtnEdit = true;
                            return false;
                        }
                    }
                }
                BaseItem oldItem = mItemInstance.getSelectedItem();

                if (!mLockSelection) {
                    // checkItemSelection replaces the selection. A down within 300 ms of the last
                    // selection whose new item covers the previous point is a double tap. The same
                    // item pressed again after 300 ms or more becomes a re-selection reported on
                    // up. Anything else is a single tap.
                    if (checkItemSelection(ev.getX(), ev.getY())) {
                        mMode = MODE_DRAG;
                        BaseItem newItem = mItemInstance.getSelectedItem();
                        if (System.currentTimeMillis() - mLastSelectionTicks < DOUBLE_CLICK_INTERVAL && newItem.isOnBound(mPreviousPoint.x, mPreviousPoint.y)) {
                            mItemViewActionChangedListener.onDoubleTapItemAction(this, oldItem, newItem);
                        } else if (oldItem == newItem && System.currentTimeMillis() - mLastSelectionTicks >= DOUBLE_CLICK_INTERVAL) {
                            mSelectItAgain = true;
                        } else {
                            mItemViewActionChangedListener.onSingleTapItemAction(this, oldItem, newItem);
                        }

                        mLastClickTicks = System.currentTimeMillis();
                        mLastSelectionTicks = System.currentTimeMillis();
                        mPreviousPoint.set(ev.getX(), ev.getY());
                    } else {
                        // A miss clears the selection and reports the previous item, which may be
                        // null.
                        mItemViewActionChangedListener.onCancelEditItemAction(this, oldItem);
                        mMode = MODE_NONE;
                    }
                } else {
                    // 图片没有被选中 则不给图片设置 [不给予图片触摸事件响应]
                    if (oldItem != null && oldItem.isOnBound(ev.getX(), ev.getY())) {
                        mPreviousPoint.set(ev.getX(), ev.getY());
                        mMode = MODE_DRAG;
                    } else {
                        mMode = MODE_NONE;
                    }
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mDownPoint = null;
                mLastClickTicks = 0;
                mActionMask = mActionMask | MotionEvent.ACTION_UP;
                // The re-selection from the down is reported only on up, so a move past the 200 ms
                // window can cancel it.
                if (mSelectItAgain) {
                    BaseItem newItem = mItemInstance.getSelectedItem();
                    mItemViewActionChangedListener.onSelectedAgainItemAction(v, newItem);
                }
                mSelectItAgain = false;
                if (mIsSingleTapBtnEdit) {
                    BaseItem item = mItemInstance.getSelectedItem();
                    mItemViewActionChangedListener.onClickEditItemAction(this, item);
                    return true;
                }
                // Releasing the finger frees both image axes and tells the listener, whatever snap
                // state the drag ended in.
                mIsXMovingAllowed = true;
                mIsYMovingAllowed = true;
                notifyAttachStatusChanged(true, true);
                // A tap with no move brings the selected item to the top of the list.
                if (mActionMask == ACTION_MASK
                        && mItemInstance.mSelectedItemIndex != -1) {
                    BaseItem item = mItemInstance.getSelectedItem();
                    mItemInstance.bringToTop(item);
                }
                mActionMask = 0;
                // May post an animation that restores the image's minimum zoom.
                handled = scaleImageZoomAnimated(v, handled);
                this.invalidate();
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger pauses image dragging, and mTicks is restarted when that finger
                // lifts.
                mDragEnabled = false;
                mTicks = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mDragEnabled = true;
                mTicks = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsSingleTapBtnEdit) {
                    return true;
                }
                mActionMask = mActionMask | MotionEvent.ACTION_MOVE;
                if (mItemInstance.mSelectedItemIndex != -1) {
                    // Moves within 200 ms of a selecting down are ignored. Later moves cancel a
                    // pending re-selection and act on the item.
                    if (System.currentTimeMillis() - mLastClickTicks > 200) {
                        mSelectItAgain = false;
                        BaseItem item = mItemInstance.getSelectedItem();
                        mTouchPoint.set(ev.getX() - item.getCenter().x, item.getCenter().y
                                - ev.getY());
                        onePointAction(ev, item);
                    }
                    handled = true;
                }
                break;
            default:
                break;
        }

        // The image detector runs only with nothing selected, and canvas dragging only outside
        // item drags and rotate gestures.
        handled = touchImage(ev, handled);

        handled = dragCanvas(ev, handled);
        return mItemInstance.getSelectedItem() != null ? true : handled;
    }

    /**
     * Feeds the event to the gesture detector for canvas dragging only when that mode is on, no
     * item drag is in progress and no rotate gesture is active.
     */
    protected boolean dragCanvas(MotionEvent ev, boolean handled) {
        if (mIsDragCanvasEnabled && mMode != MODE_DRAG && mDownPoint == null && mScaleDragDetector != null) {
            handled |= mScaleDragDetector.onTouchEvent(ev);
        }
        return handled;
    }

    private boolean mIsSingleTapBtnEdit = false;

    /**
     * With an image item present and nothing selected, the detector gets the event, so onDrag and
     * onScale move or zoom the image.
     */
    protected boolean touchImage(MotionEvent ev, boolean handled) {
        if (mItemInstance.getImageItem() != null
                && mItemInstance.mSelectedItemIndex == -1
                && mScaleDragDetector != null) {
            handled |= mScaleDragDetector.onTouchEvent(ev);
        }
        return handled;
    }

    /**
     * On release, if the image has been pinched below scale 0.1, posts an animation that zooms it
     * back to 0.1 around its display-rect centre.
     */
    protected boolean scaleImageZoomAnimated(View v, boolean handled) {
        if (mItemInstance.getImageItem() != null && getScale() < 0.1f) {
            RectF rect = mItemInstance.getImageItem().getDisplayRect();
            if (rect != null) {
                v.post(new AnimatedZoomRunnable(this.getScale(),
                        0.1f, rect.centerX(),
                        rect.centerY()));
                handled = true;
            }
        }
        return handled;
    }

    private void onePointAction(MotionEvent event, BaseItem item) {
        float tmpDistance = 0;
        PointF center = item.getCenter();
        /*
         * Rotate and Scale text item
		 */
        if (mDownPoint != null && !mIsMultiMove) {
            mPreDegree = MathUtils.computeDegree(new PointF((int) event.getX(),
                    (int) event.getY()), center);
            float degree = mLastDegree - mPreDegree;
            // A step across the 0/360 seam gives a delta near ±360, so any delta larger than 300
            // in magnitude is folded the short way round: −350 becomes 10 and 350 becomes −10.
            if (Math.abs(degree) > 300) {
                degree = (-degree / Math.abs(degree)) * (360 - Math.abs(degree));
            }
            mIsClockwise = degree > 0;
            attachText(event, degree);
            item.measureOffsetDegree();
            mLastDegree = mPreDegree;
            // Scale
            tmpDistance = MathUtils.getDistanceTwoPoints(event.getX(),
                    event.getY(), center.x, center.y);
            if (mStartDistance != 0) {
                if (tmpDistance / mStartDistance > 1.0f) {
                    item.postScale(tmpDistance / mStartDistance,
                            center.x, center.y);
                } else {
                    if (item.getCurrentWidth() >= 10
                            && item.getCurrentHeight() >= 10) {
                        item.postScale(tmpDistance / mStartDistance,
                                center.x, center.y);
                    }
                }
            }
            mStartDistance = tmpDistance;
        } else if (mMode == MODE_DRAG) {
            /*
             * Move text view
			 */
            if (mIsMultiMove) {
                return;
            }
            if (mPreviousPoint != null) {
                item.postTranslate(
                        (int) event.getX() - mPreviousPoint.x,
                        (int) event.getY() - mPreviousPoint.y);
                mPreviousPoint.set(event.getX(), event.getY());
            }
        }
        this.invalidate();
    }

    /**
     * Clears the current selection, then searches from the end of the list (drawn topmost) for the
     * first item other than the image whose bounds contain the point. Returns false, leaving
     * nothing selected, when no item is hit.
     */
    private boolean checkItemSelection(float x, float y) {
        if (mItemInstance.mSelectedItemIndex != -1) {
            mItemInstance.getSelectedItem().isSelected = false;
            mItemInstance.mSelectedItemIndex = -1;
        }
        for (int i = mItemInstance.mItemList.size() - 1; i >= 0; i--) {
            BaseItem item = mItemInstance.mItemList.get(i);
            // the background image is never selectable
            if (item.isOnBound(x, y)
                    && item != mItemInstance.getImageItem()) {
                mItemInstance.mSelectedItemIndex = i;
                item.isSelected = true;
                return true;
            }
        }
        return false;
    }

    private final float[] mMatrixValues = new float[9];

    /**
     * Returns one value of the supplied Matrix.
     */
    private float getValue(Matrix matrix, int whichValue) {
        // Reuses one shared array, so each call overwrites the values read by the last one.
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    // Getters
    private float getScale() {
        BaseItem bm = mItemInstance.getImageItem();
        if (bm == null) {
            return 1.0f;
        }
        return FloatMath.sqrt((float) Math.pow(getValue(bm.getMatrix(), Matrix.MSCALE_X), 2) +
                (float) Math.pow(getValue(bm.getMatrix(), Matrix.MSKEW_Y), 2));
    }

    @Override
    public void onDrag(float rx, float ry) {
        // In canvas mode only vertical movement is kept, summed and sent to the activity at most
        // every 100 ms. Otherwise the image moves unless it is frozen, a second finger is down or
        // a pointer lifted within 200 ms.
        if (mIsDragCanvasEnabled) {
            mNeedToDragCount += ry;
            if (System.currentTimeMillis() - mLastDragTicks > 100) {
                mActivity.verticalMovePreviewLayout((int) mNeedToDragCount, false);
                mLastDragTicks = System.currentTimeMillis();
                mNeedToDragCount = 0;
            }
        } else {
            BaseItem item = mItemInstance.getImageItem();
            if (!mFreezedEnabled && mDragEnabled &&
                    item != null
                    && System.currentTimeMillis() - mTicks > 200) {
                attachImageView(rx, ry);
                item.setChanged(true);
                invalidate();
            }
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        BaseItem item = mItemInstance.getImageItem();
        // At or above mMaxScale only shrinking passes, so one step can pass the cap: 4.9 times 1.1
        // gives 5.39.
        if (!mFreezedEnabled && !mIsDragCanvasEnabled && item != null
                && (getScale() < mMaxScale || scaleFactor < 1f)) {
            // Keeps the item's own scale value in step with the matrix change made by postScale.
            item.setScale(item.getScale() * scaleFactor);
            item.postScale(scaleFactor, focusX, focusY);
            item.setChanged(true);
            this.invalidate();
        }
    }

    /**
     * Loads the handle bitmaps.
     */
    public void init() {
        // onDraw skips the border and handles while the delete or rotate bitmap is still null.
        mBtnDelete = ImageUtils.decodeResource(getResources(), R.drawable.handle_delete);
        mBtnRotate = ImageUtils.decodeResource(getResources(), R.drawable.handle_rotate);
        mBtnEdit = ImageUtils.decodeResource(getResources(), R.drawable.handle_edit);
    }

    public boolean isLockSelection() {
        return mLockSelection;
    }

    public void setLockSelection(boolean lockSelection) {
        this.mLockSelection = lockSelection;
    }

    public void setLock(boolean isLock) {
        this.mLock = isLock;
    }

    public boolean isLock() {
        return mLock;
    }

    public int getTextShowMode() {
        return mTextShowMode;
    }

    public void setTextShowMode(int textShowMode) {
        this.mTextShowMode = textShowMode;
    }

    public boolean isIsDragCanvasEnabled() {
        return mIsDragCanvasEnabled;
    }

    public void setIsDragCanvasEnabled(boolean isDragCanvasEnabled) {
        this.mIsDragCanvasEnabled = isDragCanvasEnabled;
    }

    public boolean isIsShowEditBtnEnabled() {
        return mIsShowEditBtnEnabled;
    }

    public void setIsShowEditBtnEnabled(boolean isShowEditBtnEnabled) {
        this.mIsShowEditBtnEnabled = isShowEditBtnEnabled;
    }

    /**
     * Animates the image item from one scale to another over 200 ms, re-posting itself on each
     * animation frame.
     */
    private class AnimatedZoomRunnable implements Runnable {

        static final int ZOOM_DURATION = 200;
        private final float mFocalX, mFocalY;
        private final long mStartTime;
        private final float mZoomStart, mZoomEnd;

        public AnimatedZoomRunnable(final float currentZoom,
                                    final float targetZoom, final float focalX, final float focalY) {
            mFocalX = focalX;
            mFocalY = focalY;
            mStartTime = System.currentTimeMillis();
            mZoomStart = currentZoom;
            mZoomEnd = targetZoom;
        }

        @Override
        public void run() {
            final BaseItem imageItem = mItemInstance.getImageItem();
            if (imageItem == null) {
                return;
            }

            // Each frame targets an absolute scale and applies its ratio to the current scale, so
            // the result does not depend on frame count. With start 0.05, end 0.1 and t 0.5 the
            // target is 0.075; from a current 0.06 that is postScale by 1.25.
            float t = interpolate();
            float scale = mZoomStart + t * (mZoomEnd - mZoomStart);
            float deltaScale = scale / getScale();

            imageItem.postScale(deltaScale, mFocalX, mFocalY);
            invalidate();
			// We haven't hit our target scale yet, so post ourselves again
            if (t < 1f) {
				Compat.postOnAnimation(ItemView.this, this);
			}
        }

        /**
         * Elapsed fraction of 200 ms, capped at 1 and eased by the accelerate-decelerate curve.
         * Reaching 1 stops the re-posting.
         */
        private float interpolate() {
            float t = 1f * (System.currentTimeMillis() - mStartTime)
                    / ZOOM_DURATION;
            t = Math.min(1f, t);
            t = sInterpolator.getInterpolation(t);
            return t;
        }
    }

    /**
     * Tests whether the critical angle has entered a snap window, but only after mIsCrossDegree is
     * set. Clockwise windows lie around 270, 180 and 90 and just below 360, setting mOrientation 1
     * to 4. Counter-clockwise windows lie just above 270, 180, 90 and 0, setting −1 to −4. Some
     * angles just past a right angle instead clear mIsCrossDegree without snapping.
     */
    private boolean getEnterAttachStatus(float criticalAngle) {
        // Reset on each call, so a failed test leaves 0.
        mOrientation = 0;
        if (mIsCrossDegree) {
            if (mIsClockwise) {
                if (criticalAngle > (360 - ATTACH_TEXT_THRESHOLD_IN) && criticalAngle < 360) {
                    mOrientation = 1;
                    return true;
                }
                if (criticalAngle < (270 + ATTACH_TEXT_THRESHOLD_IN) && criticalAngle > (270 - ATTACH_TEXT_THRESHOLD_IN)) {
                    mOrientation = 2;
                    return true;
                }
                if (criticalAngle < (180 + ATTACH_TEXT_THRESHOLD_IN) && criticalAngle > (180 - ATTACH_TEXT_THRESHOLD_IN)) {
                    mOrientation = 3;
                    return true;
                }
                if (criticalAngle < (90 + ATTACH_TEXT_THRESHOLD_IN) && criticalAngle > (90 - ATTACH_TEXT_THRESHOLD_IN)) {
                    mOrientation = 4;
                    return true;
                }
                if (criticalAngle > 0 && criticalAngle < ATTACH_TEXT_THRESHOLD_IN) {
                    mIsCrossDegree = false;
                    Log.e("Cross", "坐标轴第一象限顺时针越过到达第四象限：清空越界标识符");
                }
                if (criticalAngle > 270 && criticalAngle < (270 + ATTACH_TEXT_THRESHOLD_IN)) {
                    mIsCrossDegree = false;
                    Log.e("Cross", "坐标轴第二象限顺时针越过到达第一象限：清空越界标识符");
                }
                if (criticalAngle > 180 && criticalAngle < (180 + ATTACH_TEXT_THRESHOLD_IN)) {
                    mIsCrossDegree = false;
                    Log.e("Cross", "坐标轴第三象限顺时针越过到达第二象限：清空越界标识符");
                }
                if (criticalAngle > 90 && criticalAngle < (90 + ATTACH_TEXT_THRESHOLD_IN)) {
                    mIsCrossDegree = false;
                    Log.e("Cross", "坐标轴第四象限顺时针越过到达第三象限：清空越界标识符");
                }
            }
            if (!mIsClockwise) {
                if (criticalAngle > 270 && criticalAngle < (270 + ATTACH_TEXT_THRESHOLD_IN)) {
                    mOrientation = -1;
                    return true;
                }
                if (criticalAngle > 180 && criticalAngle < (180 + ATTACH_TEXT_THRESHOLD_IN)) {
                    mOrientation = -2;
                    return true;
                }
                if (criticalAngle > 90 && criticalAngle < (90 + ATTACH_TEXT_THRESHOLD_IN)) {
                    mOrientation = -3;
                    return true;
                }
                if (criticalAngle > 0 && criticalAngle < ATTACH_TEXT_THRESHOLD_IN) {
                    mOrientation = -4;
                    return true;
                }
                if (criticalAngle > (360 - ATTACH_TEXT_THRESHOLD_IN) && criticalAngle < 360) {
                    mIsCrossDegree = false;
                    Log.e("Cross", "坐标轴第四象限逆时针越过到达第一象限：清空越界标识符");
                }
                if (criticalAngle > (270 - ATTACH_TEXT_THRESHOLD_IN) && criticalAngle < 270) {
                    mIsCrossDegree = false;
                    Log.e("Cross", "坐标轴第一象限逆时针越过达到第二象限：清空越界标识符");
                }
                if (criticalAngle > (180 - ATTACH_TEXT_THRESHOLD_IN) && criticalAngle < 180) {
                    mIsCrossDegree = false;
                    Log.e("Cross", "坐标轴第二象限逆时针越过到达第三象限：清空越界标识符");
                }
                if (criticalAngle > (90 - ATTACH_TEXT_THRESHOLD_IN) && criticalAngle < 90) {
                    mIsCrossDegree = false;
                    Log.e("Cross", "坐标轴第三象限逆时针越过到达第四象限：清空越界标识符");
                }
            }
        }
        return false;
    }

    /**
     * Sets mIsCrossDegree when the angle is at least 5 degrees from every multiple of 90, such as
     * 30 or 200. It never clears the flag; that happens only on down, on a snap or release, or in
     * getEnterAttachStatus.
     */
    private void checkCrossDegree(float criticalAngle) {
        if (criticalAngle >= ATTACH_TEXT_THRESHOLD_IN && criticalAngle <= (90 - ATTACH_TEXT_THRESHOLD_IN)) {
            mIsCrossDegree = true;// 从第一象限进入点了
        }
        if (criticalAngle >= (90 + ATTACH_TEXT_THRESHOLD_IN) && criticalAngle <= (180 - ATTACH_TEXT_THRESHOLD_IN)) {
            mIsCrossDegree = true;//从第二限进入点了
        }
        if (criticalAngle >= (180 + ATTACH_TEXT_THRESHOLD_IN) && criticalAngle <= (270 - ATTACH_TEXT_THRESHOLD_IN)) {
            mIsCrossDegree = true;//从第三限进入点了
        }
        if (criticalAngle >= (270 + ATTACH_TEXT_THRESHOLD_IN) && criticalAngle <= (360 - ATTACH_TEXT_THRESHOLD_IN)) {
            mIsCrossDegree = true;//从第四限进入点了
        }
    }

    private int mOrientation = 0;

    /**
     * Turns the item from its critical angle onto the right angle chosen by mOrientation, then
     * stores that right angle as the new critical angle. Orientation 2 at 268 turns by 360 − 90 −
     * 268 = 2. Orientation −2 at 183 turns by −180 + 360 − 183 = −3. With mOrientation 0 it turns
     * by 0.
     */
    public void postRotateHome(BaseItem item) {
        float rotateAngle = 0;
        if (mOrientation > 0) {
            item.measureCriticalAngle();
            mIsCrossDegree = false;
            rotateAngle = 360 - ((mOrientation - 1) * 90) - item.criticalAngle;
        }
        if (mOrientation < 0) {
            item.measureCriticalAngle();
            mIsCrossDegree = false;
            rotateAngle = (mOrientation * 90) + 360 - item.criticalAngle;
        }
        if (mOrientation == 1 || mOrientation == -4) {
            item.criticalAngle = 0;
        } else if (mOrientation == 2 || mOrientation == -1) {
            item.criticalAngle = 270;
        } else if (mOrientation == 3 || mOrientation == -2) {
            item.criticalAngle = 180;
        } else if (mOrientation == 4 || mOrientation == -3) {
            item.criticalAngle = 90;
        }
        item.rotateByCenter(rotateAngle);
    }
}
