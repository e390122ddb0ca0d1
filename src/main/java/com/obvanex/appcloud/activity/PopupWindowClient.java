/*
 * A web client for popup windows that loads every link clicked inside the popup in that same
 * WebView.
 */
package com.obvanex.appcloud.activity;

import android.util.Log;
import android.webkit.WebView;

/**
 * 弹出窗口webclient
 */
public class PopupWindowClient extends AppWebClient {

	public PopupWindowClient(AppcloudActivity mActivity) {
		super(mActivity);
	}
	 @Override
	 public boolean shouldOverrideUrlLoading(WebView view, String url) {
		 Log.i("shouldOverrideUrlLoading", "pop:url");
		 view.loadUrl(url);
		 return true;
	 }
}
