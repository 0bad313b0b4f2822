// Stand-in for the Facebook Audience Network SDK (no registry serves it): the errors it reports.
package com.facebook.ads;

/**
 * Why a load failed.
 */
public class AdError {

    public static final AdError NETWORK_ERROR = new AdError("Network Error");
    /** Reported for every load, since no ad network is reachable. */
    static final AdError NO_FILL = new AdError("No Fill");

    private final String mErrorMessage;

    private AdError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
