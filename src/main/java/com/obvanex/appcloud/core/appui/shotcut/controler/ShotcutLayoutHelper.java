/*
 * Holds static screen metrics and builds the view for the round shortcut menu. init(Activity)
 * replaces the 320x480 defaults with the real display size and status-bar height, and it has to
 * run before createMenu for the positions to fit the screen. createMenu scales its dp sizes by
 * density, spaces one button per JSON entry evenly on a circle around the centre of the usable
 * area, adds a close button in the middle and returns the tree hidden. FloatView reads screenWidth
 * and usableHeight and finds the background and wrapper by the ids set here.
 */
package com.obvanex.appcloud.core.appui.shotcut.controler;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.core.appui.shotcut.view.AnimatedImageButton;
import com.obvanex.appcloud.core.appui.shotcut.view.AnimatingLayout;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;

public final class ShotcutLayoutHelper {
	private static ShotcutLayoutHelper instance;
	/**
	 * Created lazily on first call; every field is static, so the instance only gives access to
	 * the static members.
	 */
	public static final ShotcutLayoutHelper getInstance() {
		if(instance == null) {
			instance = new ShotcutLayoutHelper();
		}
		return instance;
	} 
	private ShotcutLayoutHelper() {
		//Singleton
	}

	//屏幕尺寸、分辨率等信息
	public static int centerX = 0;//中心点
	public static int centerY = 0;//中心点
	public static float density = 1.0f;//像素密度
	public static int densityDpi;//DPI
	public static int screenWidth = 320;//屏幕宽度
	public static int screenHeight = 480;//屏幕高度
	public static int usableHeight = 480;//可用屏幕高度
	public static int statusBarHeight = 36;//状态栏高度

	//快捷窗口尺寸信息
	public static int bubbleRadius = 110;//整个快捷窗口半径
	public static int iconSize = 22;//菜单图标大小
	public static int closeSize = 32;//中间关闭按钮大小
	
	private static int menuRadius = 0;//菜单实际半径（经过屏幕密度计算）
	private static int iconHalfSize = 0;//图标实际大小（经过屏幕密度计算）
	private static int itemCount = 5;//快捷项数量
	/** Where the menu's buttons collapse to: the top-left corner of a button at the centre. */
	public static int TARGET_X;
	public static int TARGET_Y;
	/**
	 * Filled by createMenu: the top-left corner of each item button, in the same order as the JSON
	 * entries.
	 */
	private static int[] itemXs;//菜单项的x坐标
	private static int[] itemYs;//菜单项的y坐标
	
	//获取屏幕尺寸，计算分辨率
	public final static void init(Activity context) {
		Display display = context.getWindow().getWindowManager().getDefaultDisplay();
		//屏幕相关
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		density = metrics.density;
		densityDpi = metrics.densityDpi;
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		statusBarHeight = getStatusBarHeight(context);
		// The status-bar height is 0 when the lookup fails, and usableHeight then equals
		// screenHeight.
		usableHeight = screenHeight - statusBarHeight;
	}
	
	/**
	 * Reads the platform's internal status_bar_height dimension id by reflection; any exception on
	 * the way leaves the result at 0.
	 */
	private static final int getStatusBarHeight(Activity context) {
		int statusBarHeight = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object o = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(o).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			Log.i("AppcloudAndroidActivity", "get status bar height fail");
		}
		return statusBarHeight;
	}
	
	public final static View createMenu(Context context, JSONArray data) {
		// An empty array gives no item buttons: 360f/0 is Infinity, but the loop never runs, so
		// only the close button remains and it gets the id 0.
		itemCount = data.length();
		//根据屏幕密度计算大小
		menuRadius = (int) (ShotcutLayoutHelper.bubbleRadius  * ShotcutLayoutHelper.density);
		iconHalfSize = (int) (ShotcutLayoutHelper.iconSize * ShotcutLayoutHelper.density);
		closeSize = (int) (ShotcutLayoutHelper.closeSize * ShotcutLayoutHelper.density);
		// Works out to menuRadius/2 + iconHalfSize, the radius of the circle of button centres;
		// with 220 and 44 that is 220 - 88 + 22 = 154.
		int iconRadius = (int) (menuRadius - (menuRadius- iconHalfSize)*0.5 + 0.5*iconHalfSize);
		
		//计算坐标
		centerX = ShotcutLayoutHelper.screenWidth /2;
		
		centerY = (int) (0.5 * ShotcutLayoutHelper.usableHeight);
		TARGET_X = centerX - iconHalfSize;
		TARGET_Y = centerY - iconHalfSize;
		float degree = 360f/itemCount;
		itemXs = new int[itemCount];
		itemYs = new int[itemCount];
		for(int i=0;i<itemCount;i++) {
			// Angles are cut to whole degrees and turned into radians with 3.14. Screen y grows
			// downward, so the items run clockwise from the right of the centre. E.g. 5 items,
			// centerX 360 and radius 154 put item 0 at x 514 and its left edge at 470.
			int angle = (int) (i*degree);
        	int x = (int) (centerX + iconRadius * Math.cos(angle*3.14/180));
        	int y = (int) (centerY + iconRadius * Math.sin(angle*3.14/180));
        	itemXs[i]= x - iconHalfSize;
        	itemYs[i]= y - iconHalfSize;
        }
		
		RelativeLayout view = new RelativeLayout(context);
		view.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
		// The whole tree starts hidden, and so do the background and every button below.
		view.setVisibility(View.GONE);
		
		//中间部分
		AnimatingLayout bg = new AnimatingLayout(context);
		// The background is a square two menu radii wide, centred in the root.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(2*menuRadius,2*menuRadius);
		bg.setBackgroundResource(R.drawable.shotcut_detail_bg);
		bg.setId(R.id.buttons_bg);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.addView(bg,params);
		bg.setVisibility(View.GONE);
		
		AnimatingLayout btnWpr = new AnimatingLayout(context);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.addView(btnWpr,params);
		btnWpr.setId(R.id.buttons_wrapper);
		
		//创建图标
		for(int j=0;j<itemCount;j++) {
			AnimatedImageButton buttons = new AnimatedImageButton(context);
			// Each button is two iconHalfSize wide and placed by the top-left corner computed
			// above.
			AbsoluteLayout.LayoutParams atLParam = new AbsoluteLayout.LayoutParams(2*iconHalfSize,2*iconHalfSize,itemXs[j],itemYs[j]);
			btnWpr.addView(buttons,atLParam);
			buttons.setVisibility(View.GONE);
			// Ids 0 to itemCount-1 let FloatView tell which button was tapped; the close button
			// takes the next id.
			buttons.setId(j);
			buttons.setBackgroundDrawable(null);
			JSONObject jsonObject = JsonUtils.getJSONObject(data, j);
			String icon = JsonUtils.getString(jsonObject, "icon",null);
			String href = JsonUtils.getString(jsonObject, "href",null);
			buttons.setScaledImage(icon,iconHalfSize*2,iconHalfSize*2);
			// The href tag is what FloatView's MenuCloseListener reads and launches once the menu
			// closes.
			buttons.setTag(href);
		}
		
		//关闭按钮
		AnimatedImageButton close = new AnimatedImageButton(context);
		// The close button is two closeSize wide and centred on centerX and centerY.
		AbsoluteLayout.LayoutParams atLParam = new AbsoluteLayout.LayoutParams(2*closeSize,2*closeSize,centerX-closeSize,centerY-closeSize);
		btnWpr.addView(close,atLParam);
		close.setVisibility(View.GONE);
		close.setId(itemCount);
		close.setBackgroundDrawable(null);
		close.setImageResource(R.drawable.shotcut_close);
		close.setTag("close");
		
		//返回根视图
		return view;
	}
}
