/*
 * Draws a lyric as lines of centred text. The sentence for the current playback time is
 * highlighted at currentY, and its neighbours are stacked above and below at a fixed item height.
 * updateForTime() picks that sentence through the shared static Lyric, and setPlayItem() resets
 * the scroll state and loads a new item. Dragging moves currentY within the lyric's extent.
 * Releasing the drag starts a chain of Timer tasks that eases the text back to the vertical
 * centre, baseY, after two seconds.
 */
package com.obvanex.appcloud.core.appui.clazz.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.app_appdiy3839.R;

import java.util.Timer;
import java.util.TimerTask;

public class LyricView extends TextView {

	/**
	 * Static, so each new LyricView replaces the Lyric that every instance draws from.
	 */
	public static Lyric lyric;
	/**
	 * Vertical distance between neighbouring lines, in pixels.
	 */
	private static final int ITEM_HEIGHT = DensityUtils.dpToPx(32);

	/**
	 * 当前歌词索引，调用{@link #updateForTime(long)}后更新
	 */
	public volatile int currentIndex = 0;
	private Paint normalPaint;
	private Paint highlightPaint;
	/** 歌词起始Y坐标 */
	volatile float baseY, currentY;
	private float touchStartY = 0f;
	private float scrollDeltaY = 0f;
	private Timer scrollTimer = null;
	private TimerTask resumeTask = null;
	
	private float centerX;
	private int viewWidth;
	private int viewBottom;
	public String placeholderText = "test";

	private long lastDuration;

	private int viewHeight;

	public LyricView(Context context) {
		super(context);

		initPaints();
	}

	public LyricView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initPaints();
	}

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaints();
	}

	private void initPaints() {
		setFocusable(true);

		lyric = new Lyric(this);

		normalPaint = new Paint();
		normalPaint.setAntiAlias(true);
		normalPaint.setTextSize(22);
		normalPaint.setColor(Color.WHITE);
		normalPaint.setTypeface(Typeface.SERIF);

		highlightPaint = new Paint();
		highlightPaint.setAntiAlias(true);
		highlightPaint.setColor(getResources().getColor(R.color.main_player_btn_bg_selected));
		highlightPaint.setTextSize(22);
		highlightPaint.setTypeface(Typeface.SANS_SERIF);
	}

	public final void setPlayItem(PlayItem playItem) {
		// Recomputes the index for time -1 before the new lyric loads, so the old song's highlight
		// is not kept.
		updateForTime(-1);
		cancelScrollTimers();
		currentY = baseY;
		if (playItem != null) {
			lyric.load(playItem);
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawColor(Color.TRANSPARENT);
		Paint p = normalPaint;

		Paint hp = highlightPaint;
		p.setTextAlign(Paint.Align.CENTER);
		// Text sizes are applied on every draw: 14dp for the neighbouring lines and 16dp for the
		// highlighted one.
		p.setTextSize(DensityUtils.dpToPx(14));
		// Nothing is drawn while no sentence covers the current time, or while the index is still
		// that of a longer lyric just replaced.
		if(currentIndex!=-1 && currentIndex < lyric.sentences.size()){
			hp.setTextAlign(Paint.Align.CENTER);
			hp.setTextSize(DensityUtils.dpToPx(16));
			canvas.drawText(lyric.sentences.get(currentIndex).getText() , centerX, currentY,
					hp);

			float tempY = currentY;
			// Walks back from the highlighted line, one ITEM_HEIGHT up per line, and stops once a
			// line would be above the top padding.
			for (int i = currentIndex - 1; i >= 0; i--) {
				tempY -= ITEM_HEIGHT;
				if (tempY < getPaddingTop())
					break;

				String text = lyric.sentences.get(i).getText();
				canvas.drawText(text , centerX, tempY, p);
			}

			tempY = currentY;
			// Walks forward the same way and stops once a line would fall below viewBottom minus
			// the bottom padding.
			for (int i = currentIndex + 1; i < lyric.sentences.size(); i++) {
				tempY += ITEM_HEIGHT;
				if (tempY > viewBottom - getPaddingBottom())
					break;

				String text = lyric.sentences.get(i).getText();
				canvas.drawText(text , centerX, tempY, p);
			}
		}
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		centerX = w * 0.5f;
		viewBottom = h - getPaddingBottom();
		// baseY is the middle of the padded height. For example, h=400 with 20px of padding top
		// and bottom gives 20 + 360*0.5 = 200.
		baseY = (float) (getPaddingTop() + (h - getPaddingBottom() - getPaddingTop()) * 0.5f);
		currentY = baseY;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float y = event.getY(), x = event.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchStartY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Each move scrolls by the distance since the previous event, not since the touch went
			// down.
			scrollDeltaY = y - touchStartY;
			touchStartY = y;
			if (currentIndex >= 0) {
				// A downward drag applies only while currentY is less than the height of the lines
				// above plus half the view below the top padding. Upward drags are bounded the
				// same way by the lines from the current one down.
				int h = currentIndex * ITEM_HEIGHT;
				int h2 = (lyric.sentences.size() - currentIndex) * ITEM_HEIGHT;
				if ((scrollDeltaY > 0 && h + viewHeight / 2 > currentY - getPaddingTop()) //
						|| (scrollDeltaY < 0 && h2 + viewHeight / 2 > viewHeight - getPaddingBottom() - currentY)) {
					cancelScrollTimers();
					currentY += scrollDeltaY;
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_UP:
			// After a drag, waits 2000 ms and then starts easing back toward baseY.
			if (currentY != baseY) {
				cancelScrollTimers();
				scrollTimer = new Timer();
				resumeTask = new Resume();
				scrollTimer.schedule(resumeTask, 2000);
			}
			scrollDeltaY = 0f;
			break;
		}
		// Returns true for every action, so the view consumes all touch events.
		return true;
	}

	private class Resume extends TimerTask {
		@Override
		public void run() {
			// Each step moves by at most ITEM_HEIGHT / (50/16), which is ITEM_HEIGHT / 3 in
			// integer division (e.g. 96 → 32px). It then reschedules itself 50 ms later on a new
			// Timer until it is within 2px of baseY, where it snaps.
			long d = 50;
			if (Math.abs(currentY - baseY) < 2) {
				currentY = baseY;
			} else {
				if (currentY < baseY) {
					currentY += Math.min(baseY - currentY, ITEM_HEIGHT / (d / 16));
				} else {
					currentY -= Math.min(currentY - baseY, ITEM_HEIGHT / (d / 16));
				}
				scrollTimer = new Timer();
				resumeTask = new Resume();
				scrollTimer.schedule(resumeTask, d);
			}
			// The task runs on a Timer thread, so it redraws with postInvalidate().
			postInvalidate();
		}
	}

	/**
	 * Stops any pending or running ease-back chain. A drag or a new item calls this so the old
	 * chain cannot move currentY.
	 */
	public final void cancelScrollTimers() {
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
		if (resumeTask != null) {
			resumeTask.cancel();
			resumeTask = null;
		}
	}

	/**
	 * 更新歌词索引
	 * 
	 * @param time
	 *            当前时间毫秒数
	 * @return 当前歌词持续的时间，若无歌词，返回-1
	 */
	public final long updateForTime(long time) {
		// Returns how long the sentence lasts, e.g. a sentence from 10600 to 19999 gives 9399.
		currentIndex = lyric.indexAt(time);
		long ret;
		if (currentIndex == -1) {
			ret = -1;
		} else {
			Sentence s = lyric.sentences.get(currentIndex);
			Log.i("lyric", "index:" + currentIndex + " duration:" + s.getDuration());
			ret = s.getDuration();
			lastDuration = ret;
		}
		return ret;
	}

}
