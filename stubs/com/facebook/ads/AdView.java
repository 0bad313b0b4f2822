// Stand-in for the Facebook Audience Network SDK (no registry serves it): a banner view that never
// gets an ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A banner slot. No ad network is reachable, so it draws nothing and stays empty, and every load
 * ends in onError(NO_FILL), posted to the main looper as the SDK answers.
 */
public class AdView extends FrameLayout implements Ad {

    private AdListener mAdListener;

    /** Nothing is requested, so the placement id and size are not kept. */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onError(AdView.this, AdError.NO_FILL);
                }
            }
        });
    }

    /** Holds no ad, so there is nothing to release. */
    public void destroy() {
    }
}
