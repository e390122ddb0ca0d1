/*
 * Sends link taps in an activity's WebView to the activity's SchemaProcesser and adds
 * page-container hooks to AppWebClient's loading-bar handling. When a page with a non-empty URL
 * starts, it fires backPressHandler, and when one finishes, it fires loadErrorHandler.
 */
package com.obvanex.appcloud.activity;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;

import com.obvanex.appcloud.util.SchemaProcesser;

/** 用于act的webviewClient，负责处理加载时的特殊href **/
public class ActWebClient extends AppWebClient {
	private SchemaProcesser mSchemaProcessing;
	private static final String TAG = "ActWebClient";

	public ActWebClient(AppcloudActivity actContext) {
		super(actContext);
		// Read only once here, so the activity must create mSchemaProcesser before building this
		// client.
		mSchemaProcessing = actContext.mSchemaProcesser;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.i(TAG, "shouldOverrideUrlLoading:" + url);
		// If handleHref returns true, the WebView skips its own load of this URL.
		return mSchemaProcessing.handleHref(url);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		Log.i(TAG, "onPageStarted:" + url);
		if (url != null && url.length() > 0 && mActivity.mBrowserDiv != null) {
			mActivity.mBrowserDiv.backPressHandler.fire(url);
		}
	}

	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Log.i(TAG, "onPageFinished:" + url);
		if (url != null && url.length() > 0 && mActivity.mBrowserDiv != null) {
			mActivity.mBrowserDiv.loadErrorHandler.fire(url);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		mActivity.mInterfaceList.loadingBarApi.hideLoadingBar();
		super.onReceivedError(view, errorCode, description, failingUrl);
	};
}
