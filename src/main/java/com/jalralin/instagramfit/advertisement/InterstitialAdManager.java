/*
 * Keeps one process-wide interstitial ad, loads it on demand and shows it only once loaded.
 * getAdManager creates the instance on the first call and records the caller's class name on every
 * call. initAd builds and requests the ad, and displayAd shows it if loading has finished.
 */
package com.jalralin.instagramfit.advertisement;

import android.content.Context;
import android.util.Log;

import com.jalralin.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdManager {

	private static final String Tag = "InterstitialAdManager";
	private static InterstitialAdManager adMgr;
	private static String activityName = "";

	private InterstitialAd mInterstitialAd;
	private Context mContext;

	public static InterstitialAdManager getAdManager(Context ctx) {
		if (adMgr == null) {
			adMgr = new InterstitialAdManager(ctx);
		}
		activityName = ctx.getClass().getSimpleName();
		return adMgr;
	}

	private InterstitialAdManager(Context ctx) {
		// The application context is kept so that the singleton does not hold on to the first
		// activity that created it.
		mContext = ctx.getApplicationContext();
	}

	public void initAd() {
		// A new request is skipped when ads are disabled or an ad is already loaded. An ad that is
		// still loading counts as not loaded, so it is requested again.
		if ((!Utils.isNoAdmob()) && ((mInterstitialAd == null) || (!mInterstitialAd.isLoaded()))) {
			if (mInterstitialAd == null) {
				mInterstitialAd = new InterstitialAd(mContext);
				mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
			}
			AdRequest adRequest = new AdRequest.Builder().build();
			
			try{
				mInterstitialAd.loadAd(adRequest);
			} catch(Throwable t) {
				t.printStackTrace();
			}

			Log.e(Tag, "Initialize interstitial AD");
		} else {
			Log.e(Tag, "Initialize interstitial AD already loaded");
		}

	}

	public boolean displayAd() {
		boolean result = false;
		// Returns false at once when the ad is missing or still loading, so the caller can go on
		// without waiting.
		if ((mInterstitialAd != null) && (mInterstitialAd.isLoaded())) {
			mInterstitialAd.show();
			result = true;
		}
		return result;
	}
}
