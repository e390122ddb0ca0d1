/*
 * Reads the current scale from the image matrix and applies zoom and pan by post-multiplying a
 * copy of that matrix, switching the view to matrix scaling when it changes. Zoom is relative:
 * zoomAt turns the clamped target scale into a factor over the current scale.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture gallery's image, zoomed and moved through its image matrix. The smallest scale
 * fits the image into the view; the largest is three times that.
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_ZOOM = 3f;

	/**
	 * A reused buffer for the matrix's nine values, so getScale allocates nothing.
	 */
	private final float[] values = new float[9];

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getScale() {
		getImageMatrix().getValues(values);
		// Only the x scale is read, and the changes made here always scale both axes by the same
		// factor.
		return values[Matrix.MSCALE_X];
	}

	public int getImageWidth() {
		Drawable drawable = getDrawable();
		return drawable == null ? 0 : drawable.getIntrinsicWidth();
	}

	public int getImageHeight() {
		Drawable drawable = getDrawable();
		return drawable == null ? 0 : drawable.getIntrinsicHeight();
	}

	public float getMinScale() {
		if (getImageWidth() == 0 || getImageHeight() == 0) {
			// With no drawable, or a drawable without an intrinsic size, the scale range is 1 to
			// 3.
			return 1f;
		}
		// Example: a 1000×500 image in a 500×500 view gives min(0.5, 1.0) = 0.5, so the zoom runs
		// from 0.5 to 1.5.
		return Math.min((float) getWidth() / getImageWidth(), (float) getHeight() / getImageHeight());
	}

	public float getMaxScale() {
		return getMinScale() * MAX_ZOOM;
	}

	/**
	 * Sets the scale, kept between the smallest and the largest, about the point (cx, cy).
	 */
	public void zoomAt(float scale, float cx, float cy) {
		scale = Math.max(getMinScale(), Math.min(getMaxScale(), scale));
		// Example: with a current scale of 0.5 and a target of 2.0, the target is clamped to 1.5,
		// which gives a factor of 3.
		float factor = scale / getScale();
		changeMatrix(factor, cx, cy, 0, 0);
	}

	/**
	 * Sets the scale about the view's centre.
	 */
	public void zoomTo(float scale) {
		zoomAt(scale, getWidth() / 2f, getHeight() / 2f);
	}

	public void translateBy(float dx, float dy) {
		changeMatrix(1f, 0, 0, dx, dy);
	}

	public void offsetVertically(float dy) {
		translateBy(0, dy);
	}

	public void offsetHorizontally(float dx) {
		translateBy(dx, 0);
	}

	private void changeMatrix(float factor, float cx, float cy, float dx, float dy) {
		// Works on a copy and hands it back through setImageMatrix, which is how the view picks up
		// the change.
		Matrix matrix = new Matrix(getImageMatrix());
		matrix.postScale(factor, factor, cx, cy);
		// The translation is applied after the scale, in view coordinates.
		matrix.postTranslate(dx, dy);
		// setImageMatrix only takes effect under MATRIX scaling, because the other scale types
		// compute their own matrix.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}
}
