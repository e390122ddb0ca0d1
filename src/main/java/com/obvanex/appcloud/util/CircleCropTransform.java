/*
 * A Glide bitmap transformation that crops the largest centered square from the source and paints
 * it as an anti-aliased circle. The output bitmap comes from Glide's pool when one is available.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * 圆形裁剪转换
 */
public final class CircleCropTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {

    public CircleCropTransform(Context context) {
        super(context);
    }

    @Override protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return circleCrop(pool, toTransform);
    }

    private static Bitmap circleCrop(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // For a 300x200 source, size is 200, x is 50 and y is 0, which centers the square
        // horizontally.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        // If pool.get yields null, a new ARGB_8888 bitmap of that size is made.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The shader paints the squared bitmap's pixels. Only the drawn circle is filled, so the
        // corners of the result stay as they were.
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return result;
    }

    /**
     * Glide 3 uses this ID in its cache key, so every instance counts as the same transformation.
     */
    @Override public String getId() {
        return getClass().getName();
    }
}
