/*
 * Shows or hides a total bar on the UI thread from a JSON config sent by the page. getTotalInfo
 * stores the parsed fields, and a posted Runnable then reads them to call show or hideTotalInfo.
 * onGotNewStyle dismisses the bar when the last config made it visible.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.PriceBar;

import org.json.JSONException;
import org.json.JSONObject;

public class Total_API extends ApiBase {
	private static final String INTERFACE_NAME = "totalbar";
	private boolean flag = false;
	private PriceBar mTotalPanel;
	private String mCallback;
	private String mTotal;
	private int mNum;

	public Total_API(AppcloudActivity context) {
		super(context);
		mTotalPanel = new PriceBar(mActivity, mBrowserDiv);
	}

	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		if (flag) {
			mTotalPanel.dismiss();
		}
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * If the JSON fails to parse, the fields keep their earlier values, so the Runnable repeats
	 * the last show or hide.
	 */
	public void getTotalInfo(String configJson) {
		JSONObject jObject;
		try {
			jObject = new JSONObject(configJson);
			mCallback = JsonUtils.getString(jObject, "callback", "");
			mTotal = JsonUtils.getString(jObject, "total", "");
			mNum = JsonUtils.getInt(jObject, "num", 0);
			// A missing "visible" key gives false, so {"total":"9.90","num":2} hides the bar
			// instead of showing it.
			flag = JsonUtils.getBoolean(jObject, "visible", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (flag) {
					mTotalPanel.show(mTotal, mNum, mCallback);
				} else {
					hideTotalInfo();
				}
			}
		});
	}

	public void hideTotalInfo() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					mTotalPanel.dismiss();
				} catch (Exception e) {

				}
			}
		});
	}

}
