/*
 * Gives the page the version check and version code through UpdateChecker, link dispatch from a
 * JSON object, and the region picker. The picker's callback name is kept in mRegionCallback until
 * the result returns to onActivityResult under REQUEST_REGION. The callback then runs in the page
 * with the result JSON as its argument.
 */
package com.obvanex.appcloud.core.appui.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.UpdateChecker;
import com.obvanex.appcloud.core.appui.clazz.region.RegionSelectActivity;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONObject;

/**
 * The app's own utilities: the version check at start-up, opening a link from a JSON object, and
 * the region picker.
 */
public class Util_API extends ApiBase {
	public static final String INTERFACE_NAME = "util";
	/**
	 * Differs from the 4 that EBook_API checks, so each result reaches only its own handler.
	 */
	private static final int REQUEST_REGION = 5;
	private String mRegionCallback;

	public Util_API(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * Asks the server for a newer version; the handler gets message 0 unless an update dialog
	 * shows.
	 */
	public void checkVersion(Handler handler) {
		// A new checker is made for each call, and nothing is kept between calls.
		new UpdateChecker(mActivity).check(handler);
	}

	/**
	 * Dispatches {"href":…,"target":…}.
	 */
	public void open(String json) {
		final JSONObject link = JsonUtils.parseObject(json);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSchemaProcessing.dispatchHref(JsonUtils.getString(link, "href", null), JsonUtils.getString(link, "target", null));
			}
		});
	}

	public int getVersionCode() {
		return new UpdateChecker(mActivity).getVersionCode();
	}

	/**
	 * Lets the user pick a province, city and district; the page's callback gets the result JSON.
	 */
	public void selectRegion(String callback) {
		// Only the latest callback is kept, so a second request before the first result replaces
		// it.
		mRegionCallback = callback;
		mActivity.startActivityForResult(new Intent(mActivity, RegionSelectActivity.class), REQUEST_REGION);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_REGION && resultCode == Activity.RESULT_OK && data != null && mRegionCallback != null) {
			// The result is inserted unquoted, so it must already be valid script, as JSON is.
			// Example: callback done and result {"city":"X"} run jsPrefix followed by
			// done({"city":"X"}).
			mBrowserDiv.runScript(AppConstants.jsPrefix + mRegionCallback + "(" + data.getStringExtra("result") + ")");
		}
	}
}
