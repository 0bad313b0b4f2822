/*
 * Holds one source image as an editable item. init decodes it, downsampled to the layout size,
 * into mBitmap, and reposition builds the transform matrix from the fit scale, the border rate,
 * the position mode and the item's degree plus the EXIF angle. draw paints a background (none,
 * bgColor, or a blurred square crop of the image stretched to the layout width), clips to the
 * border and draws mBitmap through matrix. save repeats that composition at output size from a
 * fresh decode and then reloads the preview. Swapping and recycling mBitmap happen under a lock on
 * ImageItem.class, which draw also holds.
 */
package com.jalralin.instagramfit.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.jalralin.instagramfit.MainApplication;
import com.jalralin.instagramfit.data.Constants;
import com.jalralin.instagramfit.data.PositionInfo;
import com.jalralin.instagramfit.data.PositionInfo.BorderMode;
import com.jalralin.instagramfit.data.PositionInfo.PositionMode;
import com.jalralin.instagramfit.data.Preferences;
import com.jalralin.utils.ImageUtils;

public class ImageItem extends BaseItem {
	private final static String TAG = "ImageItem";
	/**
	 * Used by makeBackgroundVisible to shrink a square image about the layout center so background
	 * shows around it.
	 */
	protected final static float DEFAULT_VISIBLE_SCALE = 0.8f;
	
	/**
	 * Decoded, downsampled preview drawn through matrix; its width and height fields hold this
	 * decode's size, not the original's.
	 */
	protected Bitmap mBitmap;
	/**
	 * Square crop of the image, scaled down and blurred for the background; null when blur is off,
	 * and may be the same object as mBitmap.
	 */
	protected Bitmap mBlurBgBitmap;

	// 背景模糊级别，-1表示不模糊
	protected int mBlurLevel = Constants.BLUR_BG_OFF;
	// 图像的EXIF旋转角度
	protected int exifDegree = 0;
	// 原图像的尺寸
	protected int orgImageWidth = 0;
	protected int orgImageHeight = 0;
	// 当前边框模式
	protected int borderMode = BorderMode.Border_0;
	// 当前尺寸模式
	protected int positionMode = PositionMode.Position_Fit;

	/**
	 * Starts from the blur level saved in preferences rather than the field default.
	 */
	public ImageItem() {
		mBlurLevel = Preferences
				.getImageBgBlurLevel(MainApplication.getAppContext());
	}

	@Override
	public void draw(Canvas canvas) {
		// Same lock as setBitmap, cleanUp and save, so mBitmap is not recycled while it is being
		// drawn.
		synchronized (ImageItem.class) {
			if (mBitmap != null && !mBitmap.isRecycled()) {
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				paint.setAntiAlias(true);

				// Original mode paints no opaque background; otherwise a solid bgColor, or the
				// blur bitmap if one exists (nothing is painted while blur is on but mBlurBgBitmap
				// is still null).
				if (positionMode == PositionMode.Position_Original) {
					canvas.drawColor(Color.TRANSPARENT);
				} else if (mBlurLevel == Constants.BLUR_BG_OFF) { // No Blur mode
					canvas.drawColor(bgColor);
				} else if (mBlurBgBitmap != null) {
					Rect srcR = new Rect(0, 0, mBlurBgBitmap.getWidth(),
							mBlurBgBitmap.getHeight());
					RectF dstR = new RectF(0, 0, layoutWidth, layoutHeight);

					// Starts from the image matrix so the background follows its rotation and
					// offset, then scales until the mapped layout rect is exactly layoutWidth
					// wide; e.g. mapped width 540 on a 1080 layout gives diff 2.
					Matrix bgMatrix = new Matrix(matrix);
					// 背景图应当被强制填充，所以需要将dstR拉到填充满空间
					RectF deviceR = new RectF();
					bgMatrix.mapRect(deviceR, dstR);
					float diff = layoutWidth
							/ Math.abs(deviceR.left - deviceR.right);
					bgMatrix.postScale(diff, diff);
					// Remapped after the stretch so the translate below can move the stretched
					// rect's top-left corner to the canvas origin.
					bgMatrix.mapRect(deviceR, dstR);

					canvas.save();
					canvas.translate(-deviceR.left, -deviceR.top);
					canvas.concat(bgMatrix);
					canvas.drawBitmap(mBlurBgBitmap, srcR, dstR, paint);
					canvas.restore();
				}

				// Clipped after the background so the border strip keeps the background while the
				// image itself is cut at the border.
				setClipRect(canvas, layoutWidth, layoutHeight);

				// Draw failures are logged and swallowed so one bad bitmap does not abort the
				// frame.
				try {
					canvas.drawBitmap(mBitmap, matrix, paint);
				} catch (Exception e) {
					Log.e(TAG, "mBitmap=" + mBitmap);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 根据边框模式设定裁剪区域
	 * 
	 * @param canvas
	 * @param w
	 * @param h
	 */
	protected void setClipRect(Canvas canvas, int w, int h) {
		if (borderMode == BorderMode.Border_0 || positionMode == PositionMode.Position_Original) {
			return;
		}
		// Border is a fraction of each side, so margins differ on non-square canvases; a rate of
		// 0.05 on 1080x1350 gives 54 and 67.5.
		float border = w * PositionInfo.getBorderWidthRate(borderMode);
		float verticalborder = h
				* PositionInfo.getBorderWidthRate(borderMode);
		canvas.clipRect(new RectF(border, verticalborder, w - border, h
				- verticalborder));
	}

	@Override
	public void save(Bitmap wholeBmp) {
		// save recycles mBitmap, so the preview must be decoded again afterwards.
		save(wholeBmp, srcUri);
		reloadImage();
	}

	protected void save(Bitmap wholeBmp, Uri srcImageUri) {
		Canvas canvas = new Canvas(wholeBmp);
		// Frees the preview before the larger output decode; mBitmap stays null until reloadImage
		// runs.
		synchronized (ImageItem.class) {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}

		// Sample size is chosen so the source fits a square of the output's longest side.
		int maxSize = Math.max(wholeBmp.getWidth(), wholeBmp.getHeight());
		int sampleSize = ImageUtils.calcSampleSize(maxSize, maxSize,
				orgImageWidth, orgImageHeight);

		Options options = new Options();
		options.inSampleSize = sampleSize;
		Bitmap bmp = ImageUtils.loadBitmap2(context, srcImageUri, options, 1);
		// A null decode is reported as OutOfMemoryError, so callers can handle both failures with
		// one catch.
		if (bmp == null) {
			// 图片无法加载（例如已被删除）
			throw new OutOfMemoryError("loadBitmap null");
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		// preScale maps the output-size decode back to the preview width and height the matrix was
		// built for; postScale then converts layout coordinates to output ones, e.g. layoutWidth
		// 1080 and output 2160 gives 2.
		Matrix newMatrix = new Matrix(matrix);
		newMatrix.preScale((float) width / bmp.getWidth(), (float) height
				/ bmp.getHeight(), 0, 0);
		float scale = (float) maxSize / layoutWidth;
		newMatrix.postScale(scale, scale, 0, 0);
		adjustMatrixForOriginalMode(newMatrix, wholeBmp);

		if (mBlurLevel == Constants.BLUR_BG_OFF) { // No Blur mode
			canvas.drawColor(bgColor);
		} else {

			// 模糊级别为0且图片为正方形时，直接使用原图作为背景
			if (bmp.getWidth() == bmp.getHeight() && mBlurLevel == Constants.BLUR_BG_NO_BLUR) {
				mBlurBgBitmap = bmp;
			}

			// The preview-size blur is reused if still valid and only rebuilt from the new decode
			// when missing or invalid.
			if (!ImageUtils.isBitmapValid(mBlurBgBitmap)) {
				mBlurBgBitmap = createBlurBgBitmap(bmp);
			}

			if (ImageUtils.isBitmapValid(mBlurBgBitmap)) {
				Rect srcR = new Rect(0, 0, mBlurBgBitmap.getWidth(),
						mBlurBgBitmap.getHeight());
				RectF dstR = new RectF(0, 0, wholeBmp.getWidth(),
						wholeBmp.getHeight());

				Matrix bgMatrix = new Matrix(matrix);
				// 背景图应当被强制填充，所以需要将dstR拉到填充满空间
				RectF deviceR = new RectF();
				bgMatrix.mapRect(deviceR, dstR);
				// Same fill-to-width stretch as in draw, measured against the output canvas width.
				float diff = canvas.getWidth()
						/ Math.abs(deviceR.left - deviceR.right);
				bgMatrix.postScale(diff, diff);
				bgMatrix.mapRect(deviceR, dstR);

				canvas.save();
				canvas.translate(-deviceR.left, -deviceR.top);
				canvas.concat(bgMatrix);
				canvas.drawBitmap(mBlurBgBitmap, srcR, dstR, paint);
				canvas.restore();
			}
		}

		setClipRect(canvas, wholeBmp.getWidth(), wholeBmp.getHeight());
		canvas.drawBitmap(bmp, newMatrix, paint);
		canvas.save();

		// The full decode is only needed for this one draw.
		bmp.recycle();
	}

	private void adjustMatrixForOriginalMode(Matrix newMatrix,
			Bitmap wholeBitmap) {
		// In Original mode the output is cropped to the displayed image: scale is output long side
		// over displayed long side, and the shift moves the display rect's corner to the origin;
		// e.g. rect at (100, 50), 800x600 wide, output 1600 gives scale 2 and shift (-200, -100).
		if (positionMode == PositionMode.Position_Original) {

			RectF currentRect = getDisplayRect();

			float currentWidth = Math.abs(currentRect.right - currentRect.left);
			float currentHeight = Math.abs(currentRect.top - currentRect.bottom);

			float scale = Math.max(wholeBitmap.getWidth(),
					wholeBitmap.getHeight())
					/ Math.max(currentWidth, currentHeight);

			newMatrix.postTranslate(-scale * currentRect.left, -scale
					* currentRect.top);

		}
	}

	public boolean reloadImage() {
		return reloadImage(srcUri);
	}

	protected boolean reloadImage(Uri srcImageUri) {

		try {
			Options options = new Options();

			int sampleSize = 0;
			// Same Uri object: reuse the stored original size instead of a bounds-only decode.
			if (srcUri == srcImageUri) {
				// 同一图片时直接使用已知的原图尺寸计算采样率
				sampleSize = ImageUtils.calcSampleSize(layoutWidth,
						layoutHeight, orgImageWidth, orgImageHeight);
			} else {
				options.inJustDecodeBounds = true;
				ImageUtils.loadBitmap(context, srcImageUri, options);
				int imgHeight = options.outHeight;
				int imgWidth = options.outWidth;
				// Negative bounds mean the bounds decode failed.
				if (imgWidth < 0 || imgHeight < 0)
					return false;

				sampleSize = ImageUtils.calcSampleSize(layoutWidth,
						layoutHeight, imgWidth, imgHeight);
			}

			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			Bitmap bmp = ImageUtils.loadBitmap2(context, srcImageUri, options,
					1);

			if (bmp != null) {
				setBitmap(bmp);
				// Keeps the on-screen size when the decode size changes; e.g. width 500 becoming
				// 1000 prescales by 0.5 so the old matrix still maps it to 500.
				if (width != options.outWidth) {
					float scale = (float) width / options.outWidth;
					matrix.preScale(scale, scale);
				}
				width = options.outWidth;
				height = options.outHeight;
				return true;
			} else {
				return false;
			}
		} catch (OutOfMemoryError e) {
			return false;
		}
	}

	@Override
	public boolean init() {
		return init(srcUri);
	}

	protected boolean init(Uri srcImageUri) {
		// Read first so reposition can add the EXIF angle to the item's degree.
		exifDegree = ImageUtils.getDegree(context, srcImageUri);

		Options outOption = new Options();
		outOption.inJustDecodeBounds = true;
		ImageUtils.loadBitmap(context, srcImageUri, outOption);

		orgImageHeight = outOption.outHeight;
		orgImageWidth = outOption.outWidth;
		Log.e(TAG, "orgImageHeight=" + orgImageHeight + ", orgImageWidth="
				+ orgImageWidth);

		// Negative bounds mean the image could not be read.
		if (orgImageWidth < 0 || orgImageHeight < 0)
			return false;

		// 按视窗尺寸计算采样率
		int sampleSize = ImageUtils.calcSampleSize(layoutWidth, layoutHeight,
				orgImageWidth, orgImageHeight);

		outOption.inSampleSize = sampleSize;
		outOption.inJustDecodeBounds = false;
		Bitmap bmp = ImageUtils.loadBitmap2(context, srcImageUri, outOption, 1);

		if (bmp != null) {
			setBitmap(bmp);
			// Sampled size becomes the image's own coordinate space for matrix and getDisplayRect.
			width = outOption.outWidth;
			height = outOption.outHeight;
			reposition();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Bounds-only decode; used lazily when the stored original size is missing.
	 */
	protected void initOrgImageSize() {
		Options outOption = new Options();
		outOption.inJustDecodeBounds = true;
		ImageUtils.loadBitmap(context, srcUri, outOption);
		orgImageHeight = outOption.outHeight;
		orgImageWidth = outOption.outWidth;
	}

	/**
	 * Rebuilds the matrix from scratch: fit scale is the smaller ratio, e.g. layout 1080x1080 and
	 * image 500x1000 gives min(2.16, 1.08) = 1.08; then border and mode adjustments, then rotation
	 * about the layout center.
	 */
	public void reposition() {
		if (mBitmap != null) {
			getMatrix().reset();
			float heightRate = (float) layoutHeight / height;
			float widthRate = (float) layoutWidth / width;
			scale = Math.min(heightRate, widthRate);
			adjustPosition();

			// Float degree is truncated before adding the EXIF angle and reducing modulo 360.
			int degree = (int) this.degree + exifDegree;
			degree %= 360;
			matrix.postRotate(degree, layoutWidth / 2, layoutHeight / 2);

		}
	}

	/**
	 * 以画面中心缩放图像
	 * 
	 * @param scale
	 */
	public void imageScale(float scale) {
		matrix.postScale(scale, scale, layoutWidth / 2, layoutHeight / 2);
	}

	/**
	 * 定位图像在画面中的相对位置
	 */
	private void adjustPosition() {
		// Unscaled offsets that move the image center to the layout center; negative when the
		// image is larger than the layout.
		int noScaledSurplusWidth = (layoutWidth - width) / 2;
		int noScaledSurplusHeight = (layoutHeight - height) / 2;
		float border = 0f;

		if (positionMode != PositionMode.Position_Original) {
			border = PositionInfo.getBorderWidthRate(borderMode);
		}

		// Shrinks for a border on both sides; a rate of 0.05 leaves 0.9 of the fit scale.
		scale = scale * (1 - 2 * border);
		matrix.postScale((float) scale, (float) scale, width / 2, height / 2);
		matrix.postTranslate(noScaledSurplusWidth, noScaledSurplusHeight); // 居中

		// 去掉边框后的可用区域
		float postWidth = layoutWidth * (1 - 2 * border);
		float postHeight = layoutHeight * (1 - 2 * border);

		// Space left inside the bordered area after scaling, used by the edge modes.
		float leftSpace = (float) (postWidth - (scale * width));
		float topSpace = (float) (postHeight - (scale * height));

		switch (positionMode) {
		case PositionMode.Position_Original:
			break;
		case PositionMode.Position_Fit:
			break;
		// Full mode scales by the larger ratio so the image covers the inner area; e.g. inner
		// 972x972 and scaled image 972x486 gives max(1, 2) = 2, and scale records the total.
		case PositionMode.Position_Full:
			double scaleW = postWidth / (scale * width);
			double scaleH = postHeight / (scale * height);
			matrix.postScale((float) Math.max(scaleW, scaleH),
					(float) Math.max(scaleW, scaleH), layoutWidth / 2,
					layoutHeight / 2);
			scale = scale * Math.max(scaleW, scaleH);
			break;
		case PositionMode.Position_Left:
			matrix.postTranslate(-leftSpace / 2, topSpace);
			break;
		case PositionMode.Position_Top:
			matrix.postTranslate(leftSpace / 2, -topSpace / 2);
			break;
		case PositionMode.Position_Right:
			matrix.postTranslate(leftSpace / 2, topSpace);
			break;
		case PositionMode.Position_Bottom:
			matrix.postTranslate(0, topSpace / 2);
			break;
		}
	}

	protected void updateBlurBackground() {
		// 释放原来的blur图片
		if (mBlurBgBitmap != null && mBlurBgBitmap != mBitmap) {
			mBlurBgBitmap.recycle();
			mBlurBgBitmap = null;
		}

		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBlurBgBitmap = createBlurBgBitmap(mBitmap);
		}
	}

	protected Bitmap createBlurBgBitmap(Bitmap orgBmp) {

		Bitmap dstBmp = null;
		if (mBlurLevel == Constants.BLUR_BG_OFF) {
			return null;
		}

		// Takes a centered square of the short side; e.g. 400x300 crops from x = 50 a 300x300
		// square.
		if (orgBmp.getWidth() >= orgBmp.getHeight()) {
			dstBmp = Bitmap.createBitmap(orgBmp, orgBmp.getWidth() / 2
					- orgBmp.getHeight() / 2, 0, orgBmp.getHeight(),
					orgBmp.getHeight());
		} else {
			dstBmp = Bitmap.createBitmap(orgBmp, 0, orgBmp.getHeight() / 2
					- orgBmp.getWidth() / 2, orgBmp.getWidth(),
					orgBmp.getWidth());
		}

		// These defaults apply to any level not listed below.
		double scaledSize = 64;
		int radius = 25;
		switch (mBlurLevel) {
		case Constants.BLUR_BG_MORE_LIGHT:
			scaledSize = 256;
			radius = 4;
			break;
		case Constants.BLUR_BG_LIGHT:
			scaledSize = 64;
			radius = 4;
			break;
		case Constants.BLUR_BG_MEDIUM:
			scaledSize = 32;
			radius = 12;
			break;
		case Constants.BLUR_BG_HEAVY:
			scaledSize = 32;
			radius = 25;
			break;
		}
		// BLUR_BG_NO_BLUR returns the unscaled square crop; other levels shrink it to scaledSize
		// per side before blurring with radius.
		if (mBlurLevel != Constants.BLUR_BG_NO_BLUR) {
			double bs = scaledSize / dstBmp.getWidth();
			int widthHeight = (int) ((double) dstBmp.getWidth() * bs);
			Bitmap mutableBitmap = Bitmap.createScaledBitmap(dstBmp,
					widthHeight, widthHeight, true);
			dstBmp = ImageUtils.stackBlur(context, mutableBitmap, radius);
		}

		return dstBmp;
	}

	@Override
	public RectF getDisplayRect() {

		RectF rect = new RectF(0, 0, width, height);
		RectF dstRect = new RectF();
		matrix.mapRect(dstRect, rect);

		return dstRect;
	}

	@Override
	public void cleanUp() {
		synchronized (ImageItem.class) {
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				Log.e("", "mBitmap is recycled:" + mBitmap.isRecycled());
				mBitmap = null;
			}

		}
	}

	public void postScale(float scaleX, float scaleY) {
		// Pivot is the image's own center coordinates, unlike imageScale, which pivots on the
		// layout center.
		matrix.postScale(scaleX, scaleY, width / 2, height / 2);
	}

	public void postRotate(float rDegrees) {
		matrix.postRotate(rDegrees, layoutWidth / 2, layoutHeight / 2);
	}

	public int getBorderMode() {
		return borderMode;
	}

	public void setBorderMode(int mode) {
		if (borderMode != mode) {
			borderMode = mode;
		}
	}

	public int getPositionMode() {
		return positionMode;
	}

	public void setPositionMode(int mode) {
		positionMode = mode;
	}

	public int getExifDegree() {
		return exifDegree;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap bmp) {
		synchronized (ImageItem.class) {
			mBitmap = bmp;
			updateBlurBackground();
		}
	}

	public void setBlurLevel(int blur) {
		if (blur != mBlurLevel) {
			mBlurLevel = blur;
			updateBlurBackground();
			this.setChanged(true);
		}
	}

	/**
	 * 使背景图变得可见
	 */
	public void makeBackgroundVisible() {
		// Forces Fit and rebuilds the matrix; square originals are then also shrunk to
		// DEFAULT_VISIBLE_SCALE.
		setPositionMode(PositionMode.Position_Fit);

		reposition();

		// 当尺寸比例为1:1时
		if (orgImageWidth == orgImageHeight) {
			imageScale(DEFAULT_VISIBLE_SCALE);
		}
	}

	@Override
	public void setBgColor(int color) {
		super.setBgColor(color);
	}

	public int getBlurLevel() {
		return mBlurLevel;
	}

	/**
	 * 获取Full模式的缩放值
	 * 
	 * @return
	 */
	public float getFullModeScale() {

		// Reads the size lazily; a 4000x3000 original gives 4000 / 3000 ≈ 1.33.
		if (orgImageWidth <= 0 || orgImageHeight <= 0) {
			initOrgImageSize();
		}

		int maxSide = Math.max(orgImageWidth, orgImageHeight);
		int minSide = Math.min(orgImageWidth, orgImageHeight);

		return (float) maxSide / minSide;

	}

	public boolean isBackgroundVisible() {

		RectF displayRect = getDisplayRect();
		RectF canvasRect = new RectF(0, 0, layoutWidth, layoutHeight);

		// Visible when the image bounds do not cover the whole layout or any border is set.
		if (!displayRect.contains(canvasRect) || borderMode != BorderMode.Border_0) {
			return true;
		} else {
			return false;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// /////// For Save state
	// ////////////////////////////////////////////////////////////////////////////////

	@Override
	public void saveState() {
		// Keys written here must match those read in restoreState.
		super.saveState();
		if (srcUri != null) {
			mItemStateBundle.putString("OrgFileUri", srcUri.toString());
		}
		mItemStateBundle.putInt("Width", width);
		mItemStateBundle.putInt("Height", height);
		mItemStateBundle.putInt("PositionMode", positionMode);
		mItemStateBundle.putInt("BlurLevel", mBlurLevel);
		mItemStateBundle.putInt("OrgImageWidth", orgImageWidth);
		mItemStateBundle.putInt("OrgImageHeight", orgImageHeight);

	}

	@Override
	public void restoreState() {
		super.restoreState();
		String srcPath = mItemStateBundle.getString("OrgFileUri");
		if (srcPath != null) {
			srcUri = Uri.parse(srcPath);
		}
		width = mItemStateBundle.getInt("Width");
		height = mItemStateBundle.getInt("Height");
		positionMode = mItemStateBundle.getInt("PositionMode", PositionMode.Position_Fit);
		// setBlurLevel rebuilds the blur from the current mBitmap only when the level differs;
		// isChanged is then forced true either way.
		setBlurLevel(mItemStateBundle.getInt("BlurLevel", Constants.BLUR_BG_OFF));

		isChanged = true;
		// Default 0 makes getFullModeScale read the size again from srcUri.
		orgImageWidth = mItemStateBundle.getInt("OrgImageWidth", 0);
		orgImageHeight = mItemStateBundle.getInt("OrgImageHeight", 0);

	}
}
