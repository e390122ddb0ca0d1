/*
 * Reads only the image bounds first, picks a power-of-two sample size, then decodes the pixels
 * once at that size.
 */
package com.obvanex.appcloud.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files sub-sampled to about the size they are shown at.
 */
public final class BitmapDecoder {

	private BitmapDecoder() {
	}

	/**
	 * Sub-samples by powers of two while the image stays at least w x h; w or h of 0 decodes at
	 * full size. Null when the file is not an image.
	 */
	public static Bitmap decodeFile(String path, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		if (w > 0 && h > 0) {
			// For 4000x3000 shown at 1000x700: 2 gives 2000x1500, 4 gives 1000x750, and 8 would
			// give 500 wide, so 4 is used.
			while (options.outWidth / (sampleSize * 2) >= w && options.outHeight / (sampleSize * 2) >= h) {
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
