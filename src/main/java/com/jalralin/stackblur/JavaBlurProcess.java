/*
 * Blurs a bitmap on the CPU: blur copies its pixels into an int array, runs boxBlurLine over every
 * row and then every column, twice over, and writes the array into a fresh bitmap.
 */
package com.jalralin.stackblur;

import android.graphics.Bitmap;

/**
 * Blurs in plain Java over the pixel array. Each axis gets two box passes of half the radius,
 * which together weigh the neighbours like a stack blur: most at the centre, falling off linearly
 * to zero at the radius. All four channels are blurred; edges repeat the border pixel.
 */
class JavaBlurProcess implements BlurProcess {

    @Override
    public Bitmap blur(Bitmap original, float radius) {
        int w = original.getWidth();
        int h = original.getHeight();
        // Radius 8 gives a box radius of 4, a 9-pixel window per pass; radius 0 or 1 still gives
        // 1, so every call blurs at least a little.
        int boxRadius = Math.max(1, Math.round(radius / 2f));

        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        original.getPixels(pixels, 0, w, 0, 0, w, h);

        // Each pass writes rows from pixels into temp, then columns from temp back into pixels, so
        // after the loop pixels holds the result and temp is only scratch.
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < h; y++) {
                boxBlurLine(pixels, temp, y * w, 1, w, boxRadius);
            }
            for (int x = 0; x < w; x++) {
                boxBlurLine(temp, pixels, x, w, h, boxRadius);
            }
        }

        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        return blurred;
    }

    /**
     * Averages each of the length pixels that start at start, step apart, over a window of
     * 2 * r + 1 pixels, writing the results to the same places in dst. A running sum keeps the
     * cost independent of r.
     */
    private static void boxBlurLine(int[] src, int[] dst, int start, int step, int length, int r) {
        int div = 2 * r + 1;
        int last = length - 1;
        int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
        // Primes the window for pixel 0; indices below 0 are clamped to 0, so with r = 2 pixel 0
        // is counted three times, plus pixels 1 and 2.
        for (int i = -r; i <= r; i++) {
            int p = src[start + Math.min(Math.max(i, 0), last) * step];
            // The unsigned shift keeps alpha within 0..255 even though the int is negative
            // whenever alpha is 128 or more.
            sumA += p >>> 24;
            sumR += (p >> 16) & 0xff;
            sumG += (p >> 8) & 0xff;
            sumB += p & 0xff;
        }
        for (int i = 0; i < length; i++) {
            // Integer division rounds each channel down, and every sum stays within div * 255, so
            // each shifted value fits its own byte.
            dst[start + i * step] = ((sumA / div) << 24) | ((sumR / div) << 16)
                    | ((sumG / div) << 8) | (sumB / div);
            // Slide the window one pixel on: drop the leftmost, take the next one in.
            int out = src[start + Math.max(i - r, 0) * step];
            int in = src[start + Math.min(i + r + 1, last) * step];
            sumA += (in >>> 24) - (out >>> 24);
            sumR += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
            sumG += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
            sumB += (in & 0xff) - (out & 0xff);
        }
    }
}
