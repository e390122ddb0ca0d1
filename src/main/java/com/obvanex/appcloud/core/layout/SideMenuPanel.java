/*
 * Builds the app's side menu as a FrameLayout around a MineHorizontalScrollView, and registers
 * itself as the panel of the activity's mLayout when it is constructed. setMenuStyle must run
 * first: it creates the one-column grid, fills it through SideMenuGridAdpater and hands the
 * scroller two pages, the grid and an empty View. toggleMenu, showMenu, hideMenu and isMenuOut
 * pass straight to the scroller, and isMenuOut also gates touch dispatch. indexOfColumn reads the
 * adapter's static item list, so it needs no instance.
 */
package com.obvanex.appcloud.core.layout;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.SideMenuGridAdpater;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.util.UrlParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The side menu: a grid of column ElementViews that slides in from the left over the main view.
 * While it is in, it takes the touches; while it is out, they go to the window below.
 */
public class SideMenuPanel extends FrameLayout {

	/** The menu grid, laid out again while the menu slides. */
	public GridView contentView;
	private final AppcloudActivity activity;
	private final MineHorizontalScrollView scroller;

	public SideMenuPanel(AppcloudActivity activity) {
		super(activity);
		this.activity = activity;
		scroller = new MineHorizontalScrollView(activity);
		addView(scroller);
		activity.mLayout.panel = this;
	}

	/**
	 * Fills the menu with the columns; the attribute's bgColor colours it.
	 */
	public void setMenuStyle(JSONObject attribute, JSONArray content) {
		contentView = new GridView(activity);
		contentView.setNumColumns(1);
		// A result of -2 is the unset colour, as in ElementData, so the grid then keeps its
		// default background.
		int bgColor = AppConstants.parseColor(JsonUtils.getString(attribute, "bgColor", null));
		if (bgColor != -2) {
			contentView.setBackgroundColor(bgColor);
		}
		SideMenuGridAdpater adapter = new SideMenuGridAdpater(activity);
		adapter.setData(content);
		contentView.setAdapter(adapter);
		// The width multiplies before it divides, so integer division loses at most a pixel: a
		// 1080 px screen gives 720.
		scroller.setupPages(new View[] { contentView, new View(activity) }, null, DensityUtils.screenWidth * 2 / 3);
	}

	public void toggleMenu() {
		scroller.toggleScroll();
	}

	public void showMenu() {
		scroller.open();
	}

	public void hideMenu() {
		scroller.close();
	}

	public boolean isMenuOut() {
		return scroller.isExpanded();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When the menu is in, the && short-circuits, super never runs, and false tells the parent
		// that nothing here took the event.
		return isMenuOut() && super.dispatchTouchEvent(event);
	}

	/**
	 * The viewId of the column that links to the url, or -1.
	 */
	public static int indexOfColumn(String url) {
		// The first match wins; with no items or no match the loop falls through to -1.
		for (ElementView item : SideMenuGridAdpater.menuItems) {
			if (UrlParser.isSameUrl(item.elementData.href, url)) {
				return item.elementData.viewId;
			}
		}
		return -1;
	}
}
