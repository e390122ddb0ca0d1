/*
 * Puts two overlay windows on screen through the WindowManager: a small draggable toggle icon and
 * a full-screen menu whose round layout comes from ShotcutLayoutHelper.createMenu. init must run
 * once before the other methods, because it creates both windows, stores their params and wires
 * every listener. A tap on the icon or on the menu background flips expanded and plays the in or
 * out animations. Tapping a menu button closes the menu, and when hideAnimation ends
 * MenuCloseListener hides the menu and launches that button's href. removeViews and addViews
 * detach and reattach the same windows; destroy detaches them and drops them.
 */
package com.obvanex.appcloud.core.appui.shotcut.controler;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obvanex.appcloud.core.appui.shotcut.anim.AbstractInOutAnimationSet;
import com.obvanex.appcloud.core.appui.shotcut.anim.AnimationHelper;
import com.obvanex.appcloud.core.appui.shotcut.anim.AnticipateShrinkAnimationSet;
import com.obvanex.appcloud.core.appui.shotcut.anim.InAnimation;
import com.obvanex.appcloud.core.appui.shotcut.anim.ShrinkAnimationSet;
import com.obvanex.appcloud.core.appui.shotcut.anim.ZoomOutAnimationSet;
import com.obvanex.appcloud.core.appui.shotcut.view.AnimatedImageButton;
import com.obvanex.appcloud.core.appui.shotcut.view.AnimatingLayout;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.SchemaProcesser;

import org.json.JSONArray;

public final class FloatView extends View {
	
	/**
	 * Starts as 30 and is overwritten by init with DensityUtils.dpToPx of itself;
	 * DragTouchListener and the snapping code use that value as half the icon's width.
	 */
	private static int iconHalfSize = 30;
	Context context;
	WindowManager windowManager;
	ActivityManager activityManager;
	private View controlView;
	private WindowManager.LayoutParams controlParams;
	private View menuView;
	private WindowManager.LayoutParams menuParams;
	
	public FloatView(Context context) {
		super(context);
		this.context = context;
		windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
	}
	
	public final void init(JSONArray data) {
		iconHalfSize = DensityUtils.dpToPx(iconHalfSize);
		//悬浮小图标
		controlView = LayoutInflater.from(this.context).inflate(R.layout.ctrl_window, null);
		controlView.setBackgroundColor(Color.TRANSPARENT);
		//悬浮小图标位置参数
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// With LEFT|TOP gravity this places the icon's left edge one half-icon short of
		// screenWidth, at half the usable height; e.g. screenWidth 720 and iconHalfSize 60 give x
		// 660 for a 120px window.
		params.x = ShotcutLayoutHelper.screenWidth - iconHalfSize;
		params.y = (int) (0.5 * ShotcutLayoutHelper.usableHeight);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.width = iconHalfSize * 2;
		params.height = iconHalfSize * 2;
		params.format = PixelFormat.TRANSLUCENT;
		//添加悬浮小图标
		controlParams = params;
		windowManager.addView(controlView, params);
		dragListener = new DragTouchListener(windowManager, params);
		controlView.setOnTouchListener(dragListener);
		
		toggleIcon = controlView.findViewById(R.id.button_control_show_hide_icon);
		showAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_story_add_button_in);
		hideAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_story_add_button_out);

		ShotcutLayoutHelper layoutHelper = ShotcutLayoutHelper.getInstance();
		menuView = layoutHelper.createMenu(context, data);
		menuView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public final void onClick(View view) {
				// A button click leaves a MenuCloseListener on the shared hideAnimation; clearing
				// it here stops a plain toggle from hiding the menu and launching a link.
				hideAnimation.setAnimationListener(null);
				if(FloatView.this.expanded) {
					AnimationHelper.animateChildren(buttonsWrapper, AbstractInOutAnimationSet.Direction.OUT);
					toggleIcon.startAnimation(hideAnimation);
					buttonsBg.startAnimation(new AnticipateShrinkAnimationSet());
				}else {
					AnimationHelper.animateChildren(buttonsWrapper, AbstractInOutAnimationSet.Direction.IN);
					toggleIcon.startAnimation(showAnimation);
					buttonsBg.startAnimation(new InAnimation());
				}
				FloatView.this.expanded = !FloatView.this.expanded;
			}
		});
		buttonsBg = menuView.findViewById(R.id.buttons_bg);
		buttonsWrapper = (AnimatingLayout) menuView.findViewById(R.id.buttons_wrapper);
		int menuViewW = WindowManager.LayoutParams.MATCH_PARENT;
		int menuViewH = WindowManager.LayoutParams.MATCH_PARENT;
		params = new WindowManager.LayoutParams();
		// Full screen, because createMenu places its buttons against the whole screen width and
		// usable height rather than against a small window.
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.format = PixelFormat.TRANSLUCENT;
		params.width = menuViewW;
		params.height = menuViewH;
		windowManager.addView(menuView, params);
		menuParams = params;
		
		// Every AnimatedImageButton in the wrapper gets this handler: the item buttons and the
		// close button that createMenu adds last.
		int childCount = buttonsWrapper.getChildCount();
        for (int i = 0; i < childCount; i++) {
        	if(buttonsWrapper.getChildAt(i) instanceof AnimatedImageButton) {
        		final View v = buttonsWrapper.getChildAt(i);
        		v.setOnClickListener(new OnClickListener() {	
            		@Override
            		public final void onClick(View v) {
            			int childCount = buttonsWrapper.getChildCount();
            			// Cleared before the animations start, so the next tap on the icon opens
            			// the menu again.
            			FloatView.this.expanded = false;
            			for (int i = 0; i < childCount; i++) {
            				if(buttonsWrapper.getChildAt(i) instanceof AnimatedImageButton) {
            					View child = buttonsWrapper.getChildAt(i);
                    			// createMenu gives item j the id j and the close button the id
                    			// itemCount, so only the tapped child zooms out and all the others
                    			// shrink.
                    			if(child.getId() == v.getId()){
                    				child.startAnimation(new ZoomOutAnimationSet());
                    			}else{
                    				child.startAnimation(new ShrinkAnimationSet());
                    			}
            				}
                		}
            			toggleIcon.startAnimation(hideAnimation);
                		// Attached after startAnimation, which still works because onAnimationEnd
                		// fires later; the listener keeps the tapped view so that its tag can be
                		// read when the animation ends.
                		hideAnimation.setAnimationListener(new MenuCloseListener(v));
                		buttonsBg.startAnimation(new AnticipateShrinkAnimationSet());
            		}
            	});
        	}
        }
	}
	
	/**
	 * After this, addViews does nothing, because both view fields are null.
	 */
	public final void destroy() {
		removeViews();
		controlView = null;
		menuView = null;
	}
	
	/**
	 * Exceptions from removeView are swallowed, so hiding twice, or hiding a window that is not
	 * attached, does not throw.
	 */
	public final void removeViews() {
		if(controlView != null) {
			try {
				windowManager.removeView(controlView);
			} catch (Exception e) {
			}
		}
		if(menuView != null) {
			try {
				windowManager.removeView(menuView);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Expects both windows to be detached, as they are after removeViews; the stored params bring
	 * the icon back where it was last dragged or snapped.
	 */
	public final void addViews() {
		if(controlView != null && controlParams != null) {
			windowManager.addView(controlView, controlParams);
		}
		if(menuView != null && menuParams != null) {
			windowManager.addView(menuView, menuParams);
		}
	}
	
	/**
	 * Drags the icon window and tells a drag from a tap when the finger lifts. It changes the
	 * shared params object and then pushes it to the WindowManager.
	 */
	private final class DragTouchListener implements View.OnTouchListener {
		long downTime;
		float downRawX;
		float downRawY;
		int moved = 0;
		int origX;
		int origY;
		private WindowManager windowManager;
		private WindowManager.LayoutParams params;

		public DragTouchListener(WindowManager windowManager, WindowManager.LayoutParams params) {
			this.windowManager = windowManager;
			this.params = params;
		}
		@Override
		public final boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			float rawX = event.getRawX();
			float rawY = event.getRawY();
			// Records the starting position while no drag is counted, so that ACTION_UP can
			// compare the end position against it.
			if(moved == 0) {
				origX = params.x;
				origY = params.y;
			}
			if (action == MotionEvent.ACTION_DOWN) {
				downRawX = rawX;
				downRawY = rawY;
				downTime = System.currentTimeMillis();
			} else if (action == MotionEvent.ACTION_MOVE) {
				// x follows the finger so the icon stays centred on it, while y moves by the
				// change since the last event. E.g. rawX 400 and iconHalfSize 60 give x 340; y 500
				// with rawY going from 800 to 830 gives y 530.
				params.x = (int) (rawX - iconHalfSize);
				params.y = params.y + (int) (rawY - downRawY);
				downRawX = rawX;
				downRawY = rawY;
				moved = 1;
                windowManager.updateViewLayout(controlView, params);
                controlParams = params;
			} else if (action == MotionEvent.ACTION_UP) {
				// downTime changes from a timestamp into the length of the press.
				downTime = System.currentTimeMillis() - downTime;
				int endX = params.x;
				int endY = params.y;
				// Counts as a drag only if the press lasted at least 100 ms and the icon moved. A
				// quicker or motionless press is a tap and toggles the menu the same way a tap on
				// the menu background does.
				if(downTime >= 100 && (origX != endX || origY != endY)) {
					moved = 0;
				}else{
					hideAnimation.setAnimationListener(null);
					if(expanded) {
						AnimationHelper.animateChildren(buttonsWrapper, AbstractInOutAnimationSet.Direction.OUT);
						toggleIcon.startAnimation(hideAnimation);
						buttonsBg.startAnimation(new AnticipateShrinkAnimationSet());
					}else{
						AnimationHelper.animateChildren(buttonsWrapper, AbstractInOutAnimationSet.Direction.IN);
						toggleIcon.startAnimation(showAnimation);
						buttonsBg.startAnimation(new InAnimation());
					}
					FloatView.this.expanded = !FloatView.this.expanded;
				}
				//吸附到边上
				WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) controlView.getLayoutParams();
				// Distances from the icon's centre to each screen edge. E.g. width 720,
				// usableHeight 1200, iconHalfSize 60, x 100, y 500 give top 560, left 160, right
				// 560 and bottom 640, so the icon snaps to x 0.
				int top = Math.abs(layoutParams.y + iconHalfSize);
				int left = Math.abs(layoutParams.x + iconHalfSize);
				int right = Math.abs(layoutParams.x + iconHalfSize - ShotcutLayoutHelper.screenWidth);
				int bottom = Math.abs(layoutParams.y + iconHalfSize - ShotcutLayoutHelper.usableHeight);
				// No snapping when the centre already sits on an edge. Ties satisfy more than one
				// test, so equal top and left distances move the icon into the corner.
				if(top != 0 && left != 0 && right != 0 && bottom != 0) {
					if(top <= left && top <= right && top <= bottom) {
						layoutParams.y = 0;
					}
					if(left <= top && left <= right && left <= bottom) {
						layoutParams.x = 0;
					}
					if(right <= left && right <= top && right <= bottom) {
						layoutParams.x = ShotcutLayoutHelper.screenWidth;
					}
					if(bottom <= left && bottom <= right && bottom <= top) {
						layoutParams.y =  ShotcutLayoutHelper.usableHeight;
					}
                    FloatView.this.windowManager.updateViewLayout(controlView, layoutParams);
                    controlParams = layoutParams;
				}
			}
			return true;
		}
	};
	
	/**
	 * Finishes a button click once hideAnimation ends, using the tapped button's tag as the link
	 * to open.
	 */
	private final class MenuCloseListener implements Animation.AnimationListener {
		private View v;
		public MenuCloseListener(View v) {
			this.v = v; 
		}
		@Override
		public final void onAnimationStart(Animation animation) {
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			// The menu window is set to GONE 100 ms after the animation ends. The href is launched
			// unless it is null or "close", matched in any case, which is the tag createMenu gives
			// the close button.
			FloatView.this.menuView.postDelayed(new Runnable() {
				@Override
				public final void run() {
					FloatView.this.menuView.setVisibility(View.GONE);
				}
			}, 100);
			String href = (String)v.getTag();
			if(href != null && !href.equalsIgnoreCase("close")){
				Log.i("TableShowView", "href:"+href);
				SchemaProcesser.launchMain(context, href);
			}
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}
		
	}
	
	/**
	 * True while the menu is open; the icon tap, the menu background tap and the button clicks all
	 * read or set it.
	 */
	boolean expanded;
	DragTouchListener dragListener;
	Animation showAnimation;
	Animation hideAnimation;
	View toggleIcon;
	View buttonsBg;
	AnimatingLayout buttonsWrapper;
}
