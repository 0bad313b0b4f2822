/*
 * Contract for producing a blurred Bitmap from a bitmap and a radius.
 */
package com.jalralin.stackblur;

import android.graphics.Bitmap;

interface BlurProcess {

	public Bitmap blur(Bitmap bitmap, float radius);
}
