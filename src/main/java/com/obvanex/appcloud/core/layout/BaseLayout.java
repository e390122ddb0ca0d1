/*
 * Abstract base for the toolbar panels. Subclasses build their view and hand it to attachView,
 * fill it in loadItems, and may extend bindData; setContent and setAttribute are the fixed entry
 * points that route to those two. findMenuItem is a static lookup over the items' links.
 */
package com.obvanex.appcloud.core.layout;

import android.view.View;
import android.widget.FrameLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.util.UrlParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the toolbar panels: a container view, the items the layout document lists, and the
 * panel's own settings (maxRows, columnsPerRow, popupHeight, animationStyle, visible).
 */
public abstract class BaseLayout {

	/**
	 * Told of the page a window goes to, to select the menu item whose link carries the tag.
	 */
	public interface OnMenuTagListener {
		void onMenuTag(String href, String tagName);
	}

	/**
	 * Defaults: one row of five columns, wrap-content popup height, animation style 0, visible.
	 */
	public static final class LayoutConfig {
		public int maxRows = 1;
		public int columnsPerRow = 5;
		public int popupHeight = FrameLayout.LayoutParams.WRAP_CONTENT;
		public int animationStyle;
		public boolean visible = true;
	}

	protected final AppcloudActivity activity;
	protected final LayoutConfig layoutConfig = new LayoutConfig();
	protected int layoutType;
	/** The panel's view, which the window shows. */
	protected View container;
	/** The view popups are shown over. */
	protected final View rootView;

	public BaseLayout(AppcloudActivity activity) {
		this.activity = activity;
		// Read once at construction, so activity.mLayout must already be set when a panel is made.
		rootView = activity.mLayout;
	}

	protected final void attachView(View view) {
		container = view;
	}

	public final View getView() {
		return container;
	}

	public final void setContent(JSONArray content) {
		loadItems(content);
	}

	public final void setAttribute(JSONObject attribute) {
		bindData(attribute);
	}

	public abstract void loadItems(JSONArray content);

	/**
	 * Reads the panel's settings; absent keys keep their values.
	 */
	public void bindData(JSONObject data) {
		// Example: {"maxRows":2} changes only maxRows to 2; columnsPerRow stays 5.
		layoutConfig.maxRows = JsonUtils.getInt(data, "maxRows", layoutConfig.maxRows);
		layoutConfig.columnsPerRow = JsonUtils.getInt(data, "columnsPerRow", layoutConfig.columnsPerRow);
		layoutConfig.popupHeight = JsonUtils.getInt(data, "popupHeight", layoutConfig.popupHeight);
		layoutConfig.animationStyle = JsonUtils.getInt(data, "animationStyle", layoutConfig.animationStyle);
		layoutConfig.visible = JsonUtils.getBoolean(data, "visible", layoutConfig.visible);
	}

	/**
	 * The item whose link has the query parameter tag with this value, or null.
	 */
	public static ElementView findMenuItem(List<ElementView> items, String tag, String value) {
		for (ElementView item : items) {
			String href = item.elementData.href;
			// The first match in list order wins; items without a link are skipped, and value must
			// not be null. Example: with tag "id" and value "3", an item linking to page?id=3
			// matches.
			if (href != null && value.equals(UrlParser.parseQuery(href).get(tag))) {
				return item;
			}
		}
		return null;
	}
}
