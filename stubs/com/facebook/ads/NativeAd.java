// Stand-in for the Facebook Audience Network SDK (no registry serves it): a native ad that never
// loads.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A native ad. No ad network is reachable, so every load ends in onError(NO_FILL), posted to the
 * main looper, and the ad keeps no title, body, call to action or images (all null).
 */
public class NativeAd implements Ad {

    /** An ad image; none is ever made, since no ad ever loads. */
    public static class Image {
        private final String mUrl;

        Image(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    private AdListener mAdListener;

    /** Nothing is requested, so the placement id is not kept. */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    /** Without an ad there is nothing to click through to, so the view is not kept. */
    public void registerViewForInteraction(View view) {
    }

    /**
     * Empty in this stub, since registerViewForInteraction keeps no view; the SDK's unregisterView
     * detaches the view that was registered.
     */
    public void unregisterView() {
    }

    /** Holds no ad, so there is nothing to release. */
    public void destroy() {
    }
}
