/*
 * Banner view that reports a network error to its listener if the timeout is not cancelled within
 * 15 seconds of loadAd. setAdListener must run before loadAd, because it builds the runnable that
 * loadAd posts on the main looper; cancelTimeoutRunnable removes that runnable and drops the
 * reference.
 */
package com.jalralin.instagramfit.advertisement;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class FanAdView extends AdView {

	private Handler mHandler;
	private Runnable mRunnable;
	private AdListener mAdListener;
	private static final int TIMEOUT = 15000; // 15 s

	public FanAdView(Context ctx, String placementId, AdSize size) {
		super(ctx, placementId, size);
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void setAdListener(AdListener listener) {
		mAdListener = listener;
		// The runnable reads the mAdListener field when it fires, so it reports to the most
		// recently set listener.
		mRunnable = new Runnable() {

			@Override
			public void run() {
				if (mAdListener != null) {
					mAdListener.onError(FanAdView.this, AdError.NETWORK_ERROR);
				}
			}
		};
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
}
