/*
 * Wraps one source bitmap and blurs it through JavaBlurProcess each time process is called.
 */
package com.jalralin.stackblur;

import android.graphics.Bitmap;

/**
 * Holds an image and hands out blurred copies of it. The image itself is never changed.
 */
public class StackBlurManager {

    private final Bitmap mImage;
    private final BlurProcess mProcess = new JavaBlurProcess();

    public StackBlurManager(Bitmap image) {
        mImage = image;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size, blurred by the given radius in pixels.
     */
    public Bitmap process(int radius) {
        // Nothing is cached: every call blurs the whole image again.
        return mProcess.blur(mImage, radius);
    }
}
