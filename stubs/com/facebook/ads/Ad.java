// Stand-in for the Facebook Audience Network SDK (no registry serves it).
package com.facebook.ads;

/**
 * Anything the SDK loads (AdView, NativeAd); listeners get it back in their callbacks.
 */
public interface Ad {
}
