/*
 * Builds one WebView in a modal PopupWindow on first show and reuses it after that. close only
 * dismisses the window, so the next show brings back the same page object. release destroys the
 * WebView and drops both, so a later show builds them anew. Scripts reach the page below through
 * layoutConfig.runScript.
 */
package com.obvanex.appcloud.core.dialog;

import android.view.Gravity;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.PopupWindowClient;
import com.obvanex.appcloud.core.appui.clazz.ActivityHelper;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.DensityUtils;

/**
 * A web window over the page. Its page reaches the JS APIs too: setReturn(script) closes it and
 * runs the script in the page below, setData(script) runs it there and keeps the window.
 */
public final class PopupPanel extends ActivityHelper {

	private PopupWindow window;
	private WebView webView;

	public PopupPanel(AppcloudActivity activity) {
		super(activity);
	}

	/**
	 * Made on first use: the panel is built with the APIs, before the window's ApiManager is set.
	 */
	private void open() {
		if (window == null) {
			webView = new WebView(activity);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new PopupWindowClient(activity));
			activity.mInterfaceList.addJsInterfaces(webView);
			// 90% of the screen width and two thirds of its height; true makes the window
			// focusable, so its page gets keys and taps.
			window = new PopupWindow(webView, DensityUtils.screenWidth * 9 / 10, DensityUtils.screenHeight * 2 / 3, true);
		}
		// Skips showAtLocation when the window is already up, so repeated show calls only swap the
		// page.
		if (!window.isShowing()) {
			window.showAtLocation(activity.mLayout, Gravity.CENTER, 0, 0);
		}
	}

	public void show(String url) {
		open();
		webView.loadUrl(url);
	}

	public void showHtml(String html) {
		open();
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	public void close() {
		if (window != null) {
			window.dismiss();
		}
	}

	public void setReturn(String script) {
		close();
		runInPage(script);
	}

	public void setData(final String script) {
		// Posted to the UI thread, whereas setReturn runs on the caller's thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runInPage(script);
			}
		});
	}

	private void runInPage(String script) {
		// Adds AppConstants.jsPrefix once; a null script, or one that already starts with the
		// prefix, passes unchanged.
		if (script != null && !script.startsWith(AppConstants.jsPrefix)) {
			script = AppConstants.jsPrefix + script;
		}
		layoutConfig.runScript(script);
	}

	@Override
	public void release() {
		close();
		if (webView != null) {
			webView.destroy();
			webView = null;
			window = null;
		}
	}
}
