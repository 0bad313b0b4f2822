// Stand-in for the Google Mobile Ads SDK (no registry serves it): a request carries nothing.
package com.google.android.gms.ads;

/**
 * An ad request, made with {@code new AdRequest.Builder().build()}.
 */
public final class AdRequest {

    /** Error code of a request that got no ad (no ad network is reachable). */
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            // Unlike the SDK's builder, this one takes no keywords or extras.
            return new AdRequest();
        }
    }
}
