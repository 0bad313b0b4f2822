/*
 * Rotates bitmaps: dorotate turns an image by the EXIF orientation that checkdegrees reads from
 * its file, and RotateFromDegrees turns it by a given angle. Null or recycled input yields null.
 */
package com.opensource.bitmaploader;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class RotateUtils {

	public static Bitmap dorotate(Bitmap bm, String path) 
	{
		if (bm != null && !bm.isRecycled()) {
			try {
				int angle = 0;
				// Rotation is skipped at or below API level ECLAIR, returning the bitmap as given.
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR) {
					// An empty path skips the EXIF read and keeps angle 0.
					if (path.length() > 0)
						angle = checkdegrees(path);
					if (angle > 0) {
						Matrix mMatrix = new Matrix();
						mMatrix.setRotate(angle);
						// A 90 or 270 rotation swaps dimensions, e.g. 400x300 becomes 300x400.
						bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
								bm.getHeight(), mMatrix, false);
					}
				}
			} catch (VerifyError e) {
				e.printStackTrace();
			}
		} else {
			bm = null;
		}
		return bm;
	}

	/**
	 * 獲取傳入的SD卡路徑的大圖片的旋轉角度
	 */
	public static int checkdegrees(String path) {
		int angle = 0;
		try {
			ExifInterface jpegOpr = new ExifInterface(path);
			int current = jpegOpr.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			// Mirrored, normal or undefined orientations fall through to angle 0.
			switch (current) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				angle = 90;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				angle = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				angle = 270;
				break;

			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return angle;
	}
	public static Bitmap RotateFromDegrees(Bitmap bm, int degrees) 
	{
		if (bm != null && !bm.isRecycled()) {
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR) {
				// Zero or negative degrees return the input unchanged.
				if (degrees > 0) {
					Matrix mMatrix = new Matrix();
					mMatrix.setRotate(degrees);
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
							bm.getHeight(), mMatrix, false);
				}
			}
		} else {
			bm = null;
		}
		return bm;
	}
}
