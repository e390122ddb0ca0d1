/*
 * Lays the tabs out in a horizontal row; every tab reports taps to the shared selectionListener,
 * which records the id and checks only the tab that matches it.
 */
package com.obvanex.appcloud.core.layout;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.event.ItemSelectListener;
import com.obvanex.appcloud.util.UrlParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The footer's tab bar: one ElementView a column. The tapped tab is checked and its viewId kept
 * in selectedId.
 */
public final class FooterPanel extends BaseLayout {

	/**
	 * Static, so the selection outlives the panel, and a rebuilt footer reselects the same tab.
	 */
	public static int selectedId = -1;
	/**
	 * Also static, so indexOfColumn searches the tabs of the last panel that loaded items.
	 */
	private static List<ElementView> tabs = new ArrayList<ElementView>();

	private final LinearLayout row;

	private final ItemSelectListener selectionListener = new ItemSelectListener() {
		@Override
		public void onItemSelected(int itemId) {
			selectedId = itemId;
			for (ElementView tab : tabs) {
				tab.setChecked(tab.elementData.viewId == itemId);
			}
		}
	};

	public FooterPanel(AppcloudActivity activity) {
		super(activity);
		row = new LinearLayout(activity);
		row.setGravity(Gravity.CENTER_VERTICAL);
		attachView(row);
	}

	@Override
	public void loadItems(JSONArray content) {
		if (content == null) {
			return;
		}
		row.removeAllViews();
		tabs = new ArrayList<ElementView>();
		for (int i = 0; i < content.length(); i++) {
			ElementView tab = new ElementView(activity);
			tab.loadConfig(content.optJSONObject(i));
			tab.refreshAppearance();
			tab.setLeaveCallback(selectionListener);
			tabs.add(tab);
			// Width 0 with weight 1 gives every tab an equal share of the row.
			row.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		if (!tabs.isEmpty()) {
			// Example: a first load with ids 5, 6 and 7 selects 5. Once selectedId is 6, a reload
			// selects 6 again, even if no tab has that id any more, which leaves no tab checked.
			selectionListener.onItemSelected(selectedId == -1 ? tabs.get(0).elementData.viewId : selectedId);
		}
	}

	/**
	 * The viewId of the tab that links to the url, or -1.
	 */
	public static int indexOfColumn(String url) {
		for (ElementView tab : tabs) {
			if (UrlParser.isSameUrl(tab.elementData.href, url)) {
				return tab.elementData.viewId;
			}
		}
		return -1;
	}
}
