/*
 * Draws the header bar into the layout's R.id.top view. setAttribute colours the bar, and
 * setContent replaces its children with one ElementView per content entry, each anchored to the
 * viewId of the item before it. Both run on the UI thread after ToolPanelAPI's own handling. A new
 * style empties the bar.
 */
package com.obvanex.appcloud.core.appui.api;

import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.layout.ElementView;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The header bar: the layout's type-1 toolbar as ElementViews in R.id.top, each with its viewId
 * as id, each after the one before it.
 */
public class HeaderPanelAPI extends ToolPanelAPI {
	public static final String INTERFACE_NAME = "headerpanel";

	public HeaderPanelAPI(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	private RelativeLayout bar() {
		return (RelativeLayout) mLayout.findViewById(R.id.top);
	}

	@Override
	public void setStyle(final JSONObject attribute, final JSONArray content) {
		setAttribute(attribute);
		setContent(content);
	}

	/**
	 * The bar's bgColor.
	 */
	@Override
	public void setAttribute(final JSONObject attribute) {
		super.setAttribute(attribute);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int bgColor = AppConstants.parseColor(JsonUtils.getString(attribute, "bgColor", null));
				// A parseColor result of -2 gives 0, a transparent background. Other values are
				// used as given.
				bar().setBackgroundColor(bgColor == -2 ? 0 : bgColor);
			}
		});
	}

	@Override
	public void setContent(final JSONArray content) {
		super.setContent(content);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout bar = bar();
				// The old items are removed first, so sending the content again does not stack
				// copies.
				bar.removeAllViews();
				int anchor = -1;
				for (int i = 0; content != null && i < content.length(); i++) {
					ElementView item = new ElementView(mActivity);
					item.loadConfig(content.optJSONObject(i));
					// The first item gets -1 as its anchor, and every later item gets the previous
					// item's viewId.
					item.setLeftAnchorId(anchor);
					bar.addView(item);
					// The appearance is refreshed after addView, once the item is inside the bar.
					item.refreshAppearance();
					// Example: with viewIds 3 and 7, the first item is anchored to -1 and the
					// second to 3. The items therefore need distinct viewIds.
					anchor = item.elementData.viewId;
				}
			}
		});
	}

	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		// Unlike setContent, this clears the bar on the calling thread.
		bar().removeAllViews();
	}
}
