// Stand-in for the Google Mobile Ads SDK (no registry serves it): an interstitial that never
// loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad. No ad network is reachable, so every load ends in onAdFailedToLoad(no fill),
 * posted to the main looper, and the ad never becomes loaded.
 */
public class InterstitialAd {

    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    /** Nothing is requested, so the unit id is not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * The request is ignored, whereas the SDK fetches an ad with it.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * The SDK returns true here once onAdLoaded has fired.
     */
    public boolean isLoaded() {
        return false;
    }

    /** Never loaded, so there is nothing to show. */
    public void show() {
    }
}
