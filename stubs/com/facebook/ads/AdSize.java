// Stand-in for the Facebook Audience Network SDK (no registry serves it): the banner sizes this
// app reads.
package com.facebook.ads;

/**
 * Banner heights. The stand-in AdView draws nothing, so a size only names the slot.
 */
public enum AdSize {
    BANNER_HEIGHT_50,
    BANNER_HEIGHT_90
}
