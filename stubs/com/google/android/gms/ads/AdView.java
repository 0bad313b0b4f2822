// Stand-in for the Google Mobile Ads SDK (no registry serves it): a banner view that never gets
// an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A banner slot. No ad network is reachable, so it draws nothing and stays empty, and every load
 * ends in onAdFailedToLoad(no fill), posted to the main looper as the SDK answers.
 */
public class AdView extends FrameLayout {

    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    /** Nothing is requested, so the size is not kept. */
    public void setAdSize(AdSize adSize) {
    }

    /** Nothing is requested, so the unit id is not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * The request is ignored and nothing is fetched, whereas the SDK sends it to its ad server.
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

    /** Holds no ad, so there is nothing to release. */
    public void destroy() {
    }
}
