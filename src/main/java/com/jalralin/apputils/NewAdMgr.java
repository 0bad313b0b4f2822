/*
 * Puts a prepared AdView into a layout and starts one ad request with default settings.
 */
package com.jalralin.apputils;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Places a banner the caller has set up (size, unit id, listener) and requests an ad for it.
 */
public class NewAdMgr {

    /**
     * Adds adView to layout and loads an ad into it. The layout's visibility is left to the
     * caller's AdListener.
     */
    public void initAd(Activity activity, AdView adView, LinearLayout layout) {
        // The activity argument is not used.
        layout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
