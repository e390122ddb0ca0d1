/*
 * Wraps a LoadingBarPanel created for the activity and shows or hides it through runOnUiThread, so
 * the calls need not come from the UI thread.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.LoadingBarPanel;

/**
 * The loading bar over the page.
 */
public class LoadingBar_API extends ApiBase {

	/**
	 * Created once in the constructor and reused for every show and hide.
	 */
	private final LoadingBarPanel panel;

	public LoadingBar_API(AppcloudActivity ctx) {
		super(ctx);
		panel = new LoadingBarPanel(ctx);
	}

	@Override
	public String getInterfaceName() {
		return LoadingBarPanel.loadingKey;
	}

	public void showLoadingBar() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				panel.show();
			}
		});
	}

	public void hideLoadingBar() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				panel.hide();
			}
		});
	}
}
