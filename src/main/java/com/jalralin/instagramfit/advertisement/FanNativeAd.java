/*
 * Native ad that adds a 15-second load timeout and holds icon and cover image bytes and a request
 * time, all set from outside. As with the banner view, setAdListener creates the timeout runnable
 * that loadAd posts on the main looper, and cancelTimeoutRunnable removes it. After a cancel, a
 * later setAdListener builds a new runnable. Image bytes are decoded into bitmaps only when asked
 * for, and each get call decodes them again.
 */
package com.jalralin.instagramfit.advertisement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

public class FanNativeAd extends NativeAd {

	private Handler mHandler;
	private Runnable mRunnable;
	private AdListener mAdListener;
	private byte[] mIconImageData;
	private byte[] mCoverImageData;

	private static final int TIMEOUT = 15000; // 15 s
	public static final int REQUEST_TIMEOUT = 60000; // 60s

	// image data of length 1 is treated as invalid and is not decoded.
	public static final int INVALID_IMAGE_DATA_LENGTH = 1;

	public FanNativeAd(Context context, String placementId) {
		super(context, placementId);
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void setAdListener(AdListener listener) {
		mAdListener = listener;
		// The runnable is built once and reused when the listener changes; it reads mAdListener
		// when it fires, so the latest listener gets the error.
		if (mRunnable == null) {
			mRunnable = new Runnable() {
				@Override
				public void run() {
					if (mAdListener != null) {
						mAdListener.onError(FanNativeAd.this, AdError.NETWORK_ERROR);
					}
				}
			};
		}
		super.setAdListener(listener);
	}

	@Override
	public void loadAd() {
		super.loadAd();
		mHandler.postDelayed(mRunnable, TIMEOUT);
	}

	public void cancelTimeoutRunnable() {
		if (mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
			mRunnable = null;
		}
	}

	/**
	 * Only checks for non-null, so data of the invalid length still counts as available even
	 * though getIconImage returns null for it.
	 */
	public boolean isIconImageAvailable() {
		return mIconImageData != null;
	}

	public boolean isCoverImageAvailable() {
		return mCoverImageData != null;
	}

	public Bitmap getIconImage() {
		Bitmap result = null;
		if (mIconImageData != null && (mIconImageData.length != INVALID_IMAGE_DATA_LENGTH)) {
			try {
				// Running out of memory while decoding is caught and gives null, so callers must
				// handle a missing bitmap.
				result = BitmapFactory.decodeByteArray(mIconImageData, 0, mIconImageData.length);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public Bitmap getCoverImage() {
		Bitmap result = null;
		if (mCoverImageData != null && (mCoverImageData.length != INVALID_IMAGE_DATA_LENGTH)) {
			try {
				result = BitmapFactory.decodeByteArray(mCoverImageData, 0, mCoverImageData.length);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * When no bitmap can be produced, the ImageView keeps whatever it already shows.
	 */
	public void displayIcon(ImageView imageIcon) {
		Bitmap bitmap = getIconImage();
		if (bitmap != null) {
			imageIcon.setImageBitmap(bitmap);
		}
	}

	public void displayCoverImage(ImageView mediaView) {
		Bitmap bitmap = getCoverImage();
		if (bitmap != null) {
			mediaView.setImageBitmap(bitmap);
		}
	}

	public void setIconImageData(byte[] iconImageData) {
		mIconImageData = iconImageData;
	}

	public void setCoverImageData(byte[] coverImageData) {
		mCoverImageData = coverImageData;
	}

	/**
	 * Set and read by callers; no logic in this class depends on it.
	 */
	private long mRequestTime;

	public long getRequestTime() {
		return mRequestTime;
	}

	public void setRequestTime(long requestTime) {
		this.mRequestTime = requestTime;
	}
}
