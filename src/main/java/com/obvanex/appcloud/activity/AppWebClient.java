/*
 * Drives a WebView's loading bar, syncs cookies and shows an error page. The bar appears the first
 * time a URL starts loading and hides when any load finishes or fails. Cookies are synced after
 * each finished page. A load error swaps in a bundled error page whose script can call an
 * ErrHelper to retry the failed URL or open Wi-Fi settings.
 */
package com.obvanex.appcloud.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashSet;
import java.util.Set;

/** webviewClient，负责处理加载出错时的错误页面 **/
public class AppWebClient extends WebViewClient {
	protected AppcloudActivity mActivity;
	/**
	 * Holds URLs that have finished loading at least once, and only their first start shows the
	 * loading bar. For example, the first load of a URL shows the bar, but a later reload of the
	 * same URL does not.
	 */
	private Set<String> mUrlCaches;

	public AppWebClient(AppcloudActivity actContext) {
		mActivity = actContext;
		mUrlCaches = new HashSet<String>();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return super.shouldOverrideUrlLoading(view, url);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (!mUrlCaches.contains(url)) {
			mActivity.mInterfaceList.loadingBarApi.showLoadingBar();
		}
	}

	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (!mUrlCaches.contains(url)) {
			mUrlCaches.add(url);
		}
		CookieSyncManager.getInstance().sync();// 同步cookie
		mActivity.mInterfaceList.loadingBarApi.hideLoadingBar();
	}

	/**
	 * Notify the host application that an HTTP authentication request has been sent, and response is needed.
	 */
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Any SSL error cancels the request instead of proceeding.
		handler.cancel();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.i("loadurl", "load url error." + errorCode);
		ErrHelper helper = new ErrHelper();
		helper.setErrorView(view, failingUrl);
		// The helper is registered as errHelper before the error page loads, so that page's script
		// can reach refresh and setNetConnect.
		view.addJavascriptInterface(helper, "errHelper");
		view.loadUrl("file:///android_asset/error.html");
	}

	public class ErrHelper {
		private WebView webView;
		private String url;

		public void setErrorView(WebView webView, String url) {
			this.webView = webView;
			this.url = url;
		}

		public void refresh() {
			// If the NodeLoader has failed, the URL is reloaded through the page container instead
			// of this WebView.
			if (mActivity.mNodeProcesser.failed) {
				mActivity.mBrowserDiv.loadUrlOnCurrent(url);
			} else {
				webView.loadUrl(url);
			}
		}

		public void setNetConnect() {
			mActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			mActivity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}
}
