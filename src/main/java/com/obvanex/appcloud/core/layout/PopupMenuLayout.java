/*
 * Shows a grid of ElementViews in a PopupWindow that runs along the bottom of the screen.
 * loadItems fills the TableLayout from a JSON array using the row and column counts in
 * layoutConfig. bindData sizes and styles the window and hooks the menu key. togglePopup then
 * opens or closes it. Tapping any cell closes the window.
 */
package com.obvanex.appcloud.core.layout;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.event.ClickHandler;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 弹出式菜单的布局对象。
 * 按下menu键时关闭弹出式菜单。
 */
public final class PopupMenuLayout extends BaseLayout {
	public static String popMenuTag = "popmenu";
	public PopupWindow popupWindow = null;
	public TableLayout menuTable = null;
	
	public PopupMenuLayout(AppcloudActivity activity) {
		super(activity);
		// The table is created here and then used as the popup's content in bindData.
		menuTable = new TableLayout(activity);
		attachView(menuTable);
		popupWindow = new PopupWindow(activity);
	}

	@Override
	public void loadItems(JSONArray optArr) {
		if (optArr == null) {
			return;
		}
		// Exactly maxRows × columnsPerRow cells are built whatever the array length, and indexes
		// past the end give a missing object to loadConfig.
		int allowcedNum = layoutConfig.maxRows;
		for (int i = 0; i < allowcedNum; i++) {
			TableRow nRow = new TableRow(activity);

			for (int j = 0; j < layoutConfig.columnsPerRow; j++) {
				// Row-major index: with 4 columns, row 1 column 2 reads element 6.
				JSONObject obj = JsonUtils.optJSONObject(optArr, i * layoutConfig.columnsPerRow + j);
				ElementView element = new ElementView(activity);
				element.loadConfig(obj);
				element.refreshAppearance();
				// Every cell closes the popup when tapped, whatever the cell itself does.
				element.clickHandler.setClickListener(new ClickHandler.ClickListener() {
					@Override
					public void onClick() {
						popupWindow.dismiss();
					}
				});
				TableRow.LayoutParams tbRowParams = new TableRow.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				tbRowParams.gravity = Gravity.CENTER;
				// Equal weights split each row's width evenly among its cells.
				tbRowParams.weight = 1.0f;
				nRow.addView(element, tbRowParams);
			}

			TableLayout.LayoutParams tbParams = new TableLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tbParams.gravity = Gravity.CENTER_VERTICAL;
			menuTable.addView(nRow, tbParams);
		}
	}

	@Override
	public void bindData(JSONObject data) {
		if (data == null) {
			return;
		}
		super.bindData(data);
		//设置弹出式菜单的高度和宽度
		popupWindow.setHeight(layoutConfig.popupHeight);
		// The width always spans the whole screen, while the height comes from
		// layoutConfig.popupHeight.
		popupWindow.setWidth(DensityUtils.screenWidth);
		popupWindow.setContentView(menuTable);
		//设置弹出式菜单的动画效果
		popupWindow.setAnimationStyle(layoutConfig.animationStyle);
		Resources res = activity.getResources();
		Drawable transparentDrawable = res.getDrawable(R.drawable.poupwindowmenu_shape);
		//设置PopupWindow背景
		popupWindow.setBackgroundDrawable(transparentDrawable);
		// The window has to be focusable for the table to receive key events, such as the menu-key
		// handler below.
		popupWindow.setFocusable(true);
		menuTable.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		menuTable.setFocusableInTouchMode(true);
		// Pressing the menu key while the popup is showing closes it.
		menuTable.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					popupWindow.dismiss();
				}
				// Returning false leaves the key event unconsumed, so other handlers still see it.
				return false;
			}
		});
	}
	
	public final void togglePopup() {
		// When layoutConfig.visible is false the window is never shown, but if it is already open
		// it can still be closed.
		if ( popupWindow.isShowing() ) {
			popupWindow.dismiss();
		} else {
			if ( layoutConfig.visible ) {
				popupWindow.update();
				popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
			}
		}
	}
}
