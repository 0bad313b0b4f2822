// Stand-in for the Google Mobile Ads SDK (no registry serves it): only the sizes this app reads.
package com.google.android.gms.ads;

/**
 * Banner sizes. The stand-in AdView draws nothing, so a size only names the slot.
 */
public enum AdSize {
    /**
     * Unlike the SDK's AdSize class, these carry no width or height.
     */
    SMART_BANNER,
    MEDIUM_RECTANGLE
}
