// Stand-in for the Google Mobile Ads SDK (no registry serves it): the callbacks the app overrides.
package com.google.android.gms.ads;

/**
 * Ad event callbacks; each does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
