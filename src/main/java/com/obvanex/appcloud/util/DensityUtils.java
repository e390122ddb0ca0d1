/*
 * Holds the display metrics in static fields and converts dp and sp into pixels for layout code.
 * init copies the metrics from the context's resources and must run before the other methods give
 * real screen values; until then density and scaledDensity are 1 and the sizes are 0. The bitmap
 * helpers return bitmaps sized for display: exact scaling, fitting that keeps the aspect ratio,
 * centre cropping and a faded reflection.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.DisplayMetrics;

/**
 * Screen metrics, dp conversion and bitmap fitting. The fields are filled by init.
 */
public final class DensityUtils {

	public static int screenWidth;
	public static int screenHeight;
	public static float density = 1f;
	private static float scaledDensity = 1f;
	public static int densityDpi;
	/**
	 * Extra top margin of full-screen pages; the reader is shown without a status bar.
	 */
	public static int topInset;

	private DensityUtils() {
	}

	public static void init(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = metrics.density;
		scaledDensity = metrics.scaledDensity;
		densityDpi = metrics.densityDpi;
	}

	public static int dpToPx(int dp) {
		// Rounded, so 10 dp at density 1.5 is 15 px and 1 dp at 0.75 is 1 px.
		return Math.round(dp * density);
	}

	/**
	 * Width in px of the text at the given size in sp.
	 */
	public static int textWidth(String text, int size) {
		return (int) Math.ceil(textPaint(size).measureText(text));
	}

	/**
	 * Line height in px at the given size in sp.
	 */
	public static int textHeight(float size) {
		Paint.FontMetrics fm = textPaint(size).getFontMetrics();
		// ascent is negative, so this is the full span from the top of tall glyphs to the bottom
		// of descenders.
		return (int) Math.ceil(fm.descent - fm.ascent);
	}

	private static Paint textPaint(float size) {
		Paint paint = new Paint();
		paint.setTextSize(size * scaledDensity);
		return paint;
	}

	/**
	 * Scales to w x h. The same object comes back when there is nothing to change.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
		if (bitmap == null || w <= 0 || h <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * Scales into w x h; a side of 0 follows the other with the bitmap's aspect ratio.
	 */
	public static Bitmap fitBitmap(Bitmap bitmap, int w, int h) {
		if (bitmap == null || (w <= 0 && h <= 0)) {
			return bitmap;
		}
		// For a 400x300 bitmap with w 200 and h 0, h becomes 300*200/400 = 150; Math.max keeps a
		// very thin result from rounding to 0, which createScaledBitmap rejects.
		if (w <= 0) {
			w = Math.max(1, bitmap.getWidth() * h / bitmap.getHeight());
		} else if (h <= 0) {
			h = Math.max(1, bitmap.getHeight() * w / bitmap.getWidth());
		}
		return scaleBitmap(bitmap, w, h);
	}

	/**
	 * Scales to cover w x h and cuts the centre out.
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, int w, int h) {
		if (bitmap == null || w <= 0 || h <= 0) {
			return bitmap;
		}
		// Taking the larger ratio covers both sides: 400x300 into 100x100 scales by 1/3 to about
		// 133x100, and a translate of about -16.7 px centres the overflow.
		float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/**
	 * The bitmap with a fading mirror image of its lower half beneath it.
	 */
	public static Bitmap addReflection(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int reflectionHeight = height / 2;
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap reflection = Bitmap.createBitmap(bitmap, 0, height - reflectionHeight, width, reflectionHeight, flip, false);
		Bitmap result = Bitmap.createBitmap(width, height + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height, null);
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, height, 0, height + reflectionHeight, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		// DST_IN keeps the drawn reflection only where the gradient has alpha, so it fades from
		// partly opaque at the seam to fully clear at the bottom.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, height + reflectionHeight, paint);
		return result;
	}
}
