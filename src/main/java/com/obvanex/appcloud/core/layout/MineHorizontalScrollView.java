/*
 * Slides a side menu in and out by scrolling a horizontal strip of two pages: a menu page
 * maxoffset wide followed by a page as wide as the screen. open() scrolls to x 0 to show the menu
 * and pads the activity's main view by the offset. Closing waits 100 ms, removes the padding,
 * scrolls to the offset and then drives a run of layout requests through scrollHandler. A fast
 * horizontal swipe also opens or closes the menu. Outside the main activity, opening or toggling
 * dispatches the browser's last URL instead.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.util.DensityUtils;

/**
 * 
 * "我的"菜单动画
 * 
 * 
 */
public class MineHorizontalScrollView extends HorizontalScrollView {

	private View targetView;
	private LinearLayout contentLayout;

	private boolean expanded = false;
	private int pageOffset = 0;
	private VelocityTracker velocityTracker;
	private float downX = 0.0f;
	private float downY = 0.0f;

	/**
	 * Message 22 carries a countdown in arg1. Each pass subtracts 30 and reposts after 30 ms while
	 * the result is positive, requesting layout of the panel content every time. Starting from
	 * closeDelayed's 300, that gives ten passes over about 270 ms.
	 */
	private Handler scrollHandler = new Handler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 22:
				int j = msg.arg1 - 30;
				if (j > 0) {
					if (activity.mLayout.panel != null)
						activity.mLayout.panel.contentView.requestLayout();
					Message message = scrollHandler.obtainMessage(22);
					message.arg1 = j;
					scrollHandler.sendMessageDelayed(message, 30L);
					break;
				} else {
					if (activity.mLayout.panel != null)
						activity.mLayout.panel.contentView.requestLayout();
					break;
				}
			case 0:
				if (activity.mLayout.panel != null)
					activity.mLayout.panel.requestFocusFromTouch();
				break;
			}

		}
	};

	private AppcloudActivity activity;

	private int maxFlingVelocity;
	private int minFlingVelocity;
	ViewConfiguration touchConfig = new ViewConfiguration();
	private MineHorizontalScrollView scrollView;

	public MineHorizontalScrollView(Context context) {
		super(context);
		scrollView = this;
		scrollView.setVisibility(View.INVISIBLE);

		/** 设置背景为空 **/
		scrollView.setBackgroundDrawable(null);
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(param);
		activity = (AppcloudActivity) context;

		contentLayout = new LinearLayout(context);
		LinearLayout.LayoutParams contentparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		contentparam.gravity = Gravity.CENTER_HORIZONTAL;
		this.addView(contentLayout, contentparam);

		this.setHorizontalScrollBarEnabled(false);
		this.setFadingEdgeLength(0);

		minFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();
		maxFlingVelocity = ViewConfiguration.getMaximumFlingVelocity();

	}

	/**
	 * Uses only the first two entries of apps. On the main activity, with the menu starting
	 * collapsed, the toggles at 500 ms and 1000 ms open and then close the menu once.
	 */
	public final void setupPages(View[] apps, View mine, int maxoffset) {
		this.targetView = mine;
		this.pageOffset = maxoffset;

		ViewGroup scrollViewContentViewGroup = (ViewGroup) getChildAt(0);
		scrollViewContentViewGroup.removeAllViews();
		scrollViewContentViewGroup.addView(apps[0], maxoffset, -1);
		scrollViewContentViewGroup.addView(apps[1], DensityUtils.screenWidth, -1);

		scrollView.setVisibility(VISIBLE);
		// 延迟弹出和收起
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				toggleScroll();
			}
		}, 500L);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				toggleScroll();
			}
		}, 1000L);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Sends every event through swipe detection but returns false, so child views still
		// receive the touches.
		onTouchEvent(ev);
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float y = event.getY();
		float x = event.getX();
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			downX = x;
			downY = y;
			break;
		}

		case MotionEvent.ACTION_UP: {
			float dx = downX - x;
			float dy = downY - y;

			VelocityTracker vt = velocityTracker;
			vt.computeCurrentVelocity(1000, maxFlingVelocity);
			float vx = vt.getXVelocity();

			// A swipe counts only when the page is not being pulled, the horizontal speed beats
			// the minimum fling speed, the finger moved more than the touch slop, and the vertical
			// travel is under half the horizontal travel. For example, down at x 100 and up at x
			// 300 gives dx -200, which opens the menu if dy stays under 100; the reverse direction
			// closes it.
			if (!activity.mBrowserDiv.currentWebView.isPulling() && Math.abs(vx) > minFlingVelocity) {
				// 判断上下滑，如果上下滑幅度小于横滑的幅度的一半，认为这不是一个滑屏操作
				boolean isLeftMove = dx < -touchConfig.getScaledTouchSlop() && Math.abs(dy) < Math.abs(dx) * 0.5;
				boolean isRightMove = dx > touchConfig.getScaledTouchSlop() && Math.abs(dy) < Math.abs(dx) * 0.5;
				if (isRightMove) {
					closeDelayed();
				} else if (isLeftMove) {
					open();
				}
			}

			// The tracker is recycled on each up, and a new one is obtained on the next event.
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		}

		return true;
	}

	public final void toggleScroll() {
		/** 如果非首页，点击"我的"跳转首页 **/
		if (redirectIfNotMain())
			;
		else if (!expanded)
			open();
		else
			closeDelayed();
	}

	public final void close() {
		closeDelayed();
	}

	public final boolean isExpanded() {
		return expanded;
	}

	public final void open() {
		/** 如果非首页，点击"我的"跳转首页 **/
		if (redirectIfNotMain())
			return;

		activity.mLayout.mainView.setPadding(pageOffset, 0, 0, 0);
		scrollView.smoothScrollTo(0, 0);
		// This flag is set at once, while closing clears it only after the 100 ms delay, so
		// isExpanded still reports true during that delay.
		expanded = true;
	}

	private void closeDelayed() {

		scrollHandler.postDelayed(new Runnable() {
			public final void run() {
				activity.mLayout.mainView.setPadding(0, 0, 0, 0);
				scrollView.smoothScrollTo(pageOffset, 0);
				expanded = false;
				Message message = scrollHandler.obtainMessage(22);
				message.arg1 = 300;
				message.sendToTarget();
			}
		}, 100L);

	}

	/**
	 * 如果非首页，点击我的跳转首页 非主界面跳转到主界面
	 */
	private boolean redirectIfNotMain() {
		// Returning true after dispatching tells callers to skip opening or closing.
		if (!(activity instanceof AppMain)) {
			activity.mSchemaProcesser.dispatchHref(activity.mBrowserDiv.lastUrl, "auto");
			return true;
		}

		return false;
	}

}
