package com.brilalor.ginie.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class BitmapUtil {
	/**
	 * Scales the bitmap so that its longer side is maxSize pixels, keeping its aspect ratio. For
	 * example, 800x600 with 200 gives 200x150.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int maxSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width >= height) {
			height = Math.max(1, height * maxSize / width);
			width = maxSize;
		} else {
			width = Math.max(1, width * maxSize / height);
			height = maxSize;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
