/*
 * Stand-in for Google Analytics: the analytics service cannot be reached here, so each hit is
 * only written to the app log (logcat, and the log file when LogReport has turned it on).
 */
package com.jalralin.apputils;

import android.content.Context;

import com.jalralin.utils.Log;

public class GoogleAnalyticsUtils {
    private static final String TAG = "GoogleAnalytics";

    /**
     * The context is not used; the hit becomes one info line under the tag GoogleAnalytics.
     */
    public static void sendView(Context context, String screenName) {
        Log.i(TAG, "view: " + screenName);
    }

    public static void sendEvent(Context context, String category, String action, String label, Long value) {
        // A null label or value prints as the word null, because the parts are joined by string
        // concatenation.
        Log.i(TAG, "event: " + category + ", " + action + ", " + label + ", " + value);
    }
}
