/*
 * Exposes an ad banner to page scripts under the "adview" interface. The constructor creates one
 * ad controller for the activity, and both calls post their work with runOnUiThread, so the
 * controller is only touched on the UI thread whichever thread calls them.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.DomobAdController;

import org.json.JSONObject;

public class ADViewAPI extends ApiBase {
	public static String TAG = ADViewAPI.class.getSimpleName();
	public static String INTERFACE_NAME = "adview";

	/** 处理广告控件 */
	private DomobAdController mAdsView;

	public ADViewAPI(AppcloudActivity activity) {
		super(activity);

		// 处理ads view
		mAdsView = new DomobAdController(activity);

	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * The config is captured as final because the runnable reads it later, after this method has
	 * returned.
	 */
	public void setAttribute(final JSONObject config) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mAdsView.applyConfig(config);
			}
		});
	}

	public void hideAdsView() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mAdsView.hide();
			}
		});
	}
}
