/*
 * Draws a square crop frame over the view: its side is 80% of the width, it is inset by 10% of the
 * width left and right, and it is centred vertically, with four translucent black rectangles
 * around it and white lines along its edges.
 */
package com.obvanex.appcloud.core.appui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CropView extends View {

	public CropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CropView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		
		System.out.println("canvase width: =====" + w);
		System.out.println("canvase height: =====" + h);
		
		// 裁剪框四周的半透明遮罩
		Paint p = new Paint();
		p.setColor(0xaa000000);  
		// For w=1000 and h=1600 the side is 800, so the frame spans x 100 to 900 and y
		// (1600-800)/2=400 to (800+1600)/2=1200. If h is below 0.8·w, the top goes negative and
		// the frame runs past the view's edges.
		canvas.drawRect(0, 0, w, (h - (int)(w * 0.8)) / 2, p);
		canvas.drawRect(0, (h - (int)(w * 0.8)) / 2, (int)(w * 0.1), ((int)(w * 0.8) + h) / 2, p);
		canvas.drawRect((int)(w * 0.9), (h - (int)(w * 0.8)) / 2, w, ((int)(w * 0.8) + h) / 2, p);
		canvas.drawRect(0, ((int)(w * 0.8) + h) / 2, w, h, p);
		
		// 裁剪框的白色边线
		p.setColor(0xFFFFFFFF);
		canvas.drawLine((int)(w * 0.1), (h - (int)(w * 0.8)) / 2, w - (int)(w * 0.1), (h - (int)(w * 0.8)) / 2, p);
		canvas.drawLine((int)(w * 0.1), (h - (int)(w * 0.8)) / 2, (int)(w * 0.1), ((int)(w * 0.8) + h) / 2, p);
		canvas.drawLine((int)(w * 0.1), ((int)(w * 0.8) + h) / 2, w - (int)(w * 0.1), ((int)(w * 0.8) + h) / 2, p);
		canvas.drawLine(w - (int)(w * 0.1), (h - (int)(w * 0.8)) / 2, w - (int)(w * 0.1), ((int)(w * 0.8) + h) / 2, p);
	}

}
