/*
 * Builds the footer tab bar lazily in the bottom area and passes attribute and content to it on
 * the UI thread, after ToolPanelAPI's own handling. onGotNewStyle drops the panel reference, so
 * the next call builds a fresh panel.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.FooterPanel;
import com.obvanex.appcloud.core.layout.LayoutPosition;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The footer's tab bar, the layout's type-2 toolbar.
 */
public class FooterPanelAPI extends ToolPanelAPI {
	public static final String INTERFACE_NAME = "footerpanel";

	public FooterPanelAPI(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@Override
	public void setStyle(final JSONObject attribute, final JSONArray content) {
		// The attribute is applied before the content, and each step creates the panel if it is
		// missing.
		setAttribute(attribute);
		setContent(content);
	}

	private void createPanel() {
		// Only the first call after a new style creates the panel and adds its view at index -1 of
		// the bottom area.
		if (mToolbarPanel == null) {
			mToolbarPanel = new FooterPanel(mActivity);
			mLayout.addToArea(LayoutPosition.bottom, -1, mToolbarPanel.getView());
		}
	}

	@Override
	public void setAttribute(final JSONObject attribute) {
		super.setAttribute(attribute);
		createPanel();
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mToolbarPanel.setAttribute(attribute);
			}
		});
	}

	@Override
	public void setContent(final JSONArray content) {
		super.setContent(content);
		createPanel();
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mToolbarPanel.setContent(content);
			}
		});
	}

	/**
	 * The viewId of the tab that links to the url, or -1.
	 */
	public int hasColumn(String url) {
		// Without a panel the result is -1 and FooterPanel is not asked. Otherwise FooterPanel's
		// static lookup decides.
		return mToolbarPanel == null ? -1 : FooterPanel.indexOfColumn(url);
	}

	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		// Cleared after super, so the next setAttribute or setContent builds a new panel.
		mToolbarPanel = null;
	}
}
