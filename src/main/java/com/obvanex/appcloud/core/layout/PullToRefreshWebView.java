/*
 * Watches touches in onInterceptTouchEvent and only takes them once a pull has started. Starting a
 * pull sets pulling, shows the matching hint and loads a javascript: URL; onRefreshComplete or
 * sendEvent(2) clears pulling. A pull-up also turns refreshEnabled off until resume or
 * setRefreshEnabled(true).
 */
package com.obvanex.appcloud.core.layout;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.ActWebClient;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.AppInfo;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONObject;

/**
 * One page: an AppcloudWebview with the app's clients and JS APIs, styled by the layout's
 * webview object (visible, bgColor). Pulling it down from its top runs the page's onPullDown();
 * pulling it up from its bottom runs onPullUp(). The page ends a pull with
 * webview.onRefreshComplete() or pullDownJSCallBack(), and answers a pull-up with
 * pullUpJSCallBack(), whose message shows under the page.
 */
public final class PullToRefreshWebView extends LinearLayout {

	/** Modes, as Webview_API.setPullToRefreshMode takes them: a bit for each end. */
	public static final int MODE_PULL_DOWN = 1;
	public static final int MODE_PULL_UP = 2;

	public static final class TouchHelper {
		/** Whether a pull may take the page's touches. */
		public boolean interceptTouch = true;
	}

	private final AppcloudWebview webview;
	private final TextView header;
	private final TextView footer;
	private final TouchHelper touchHelper = new TouchHelper();
	/**
	 * Bit mask of MODE_PULL_DOWN and MODE_PULL_UP: 3 allows both ends, 0 allows neither.
	 */
	private int mode;
	private boolean pullEnabled = true;
	/**
	 * Gates pull-up only; it is cleared when a pull-up starts, so reaching the bottom fires
	 * onPullUp once.
	 */
	private boolean refreshEnabled = true;
	private boolean scrollEnabled = true;
	private boolean pulling;
	private float downY;

	public PullToRefreshWebView(AppcloudActivity activity, int mode, String styleJson) {
		super(activity);
		this.mode = mode;
		setOrientation(VERTICAL);
		header = hint(activity, "正在刷新…");
		addView(header);
		webview = new AppcloudWebview(activity, null);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUserAgentString(AppInfo.userAgent);
		webview.setWebViewClient(new ActWebClient(activity));
		webview.setWebChromeClient(new VideoWebChromeClient(activity.mBrowserDiv, this));
		activity.mInterfaceList.addJsInterfaces(webview);
		// Height 0 with weight 1 lets the page take all the space the two hints leave.
		addView(webview, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		footer = hint(activity, null);
		addView(footer);
		setPendingUrl(styleJson);
	}

	private static TextView hint(AppcloudActivity activity, String text) {
		TextView hint = new TextView(activity);
		hint.setGravity(Gravity.CENTER);
		hint.setPadding(0, DensityUtils.dpToPx(8), 0, DensityUtils.dpToPx(8));
		hint.setText(text);
		hint.setVisibility(GONE);
		return hint;
	}

	public WebView getWebView() {
		return webview;
	}

	public TouchHelper getTouchHelper() {
		return touchHelper;
	}

	/**
	 * Applies the layout's webview object; null leaves the page as it is.
	 */
	public void setPendingUrl(String styleJson) {
		JSONObject style = JsonUtils.parseObject(styleJson);
		if (style == null) {
			return;
		}
		// visible defaults to true, so a style without that key shows the view.
		setVisibility(JsonUtils.getBoolean(style, "visible", true) ? VISIBLE : GONE);
		int bgColor = AppConstants.parseColor(JsonUtils.getString(style, "bgColor", null));
		if (bgColor != -2) {
			webview.setBackgroundColor(bgColor);
		}
	}

	public void setPullEnabled(boolean enabled) {
		pullEnabled = enabled;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;
		// Any call, even with true, hides the footer message.
		footer.setVisibility(GONE);
	}

	/**
	 * Whether the page scrolls while a pull is running.
	 */
	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	public boolean isPulling() {
		return pulling;
	}

	public void onRefreshComplete() {
		pulling = false;
		header.setVisibility(GONE);
	}

	/**
	 * The page is ready for the next pull.
	 */
	public void resume() {
		onRefreshComplete();
		refreshEnabled = true;
	}

	/**
	 * Event 2 shows the message under the page and ends the pull.
	 */
	public void sendEvent(int event, String message) {
		// Other event numbers are ignored, and event 2 leaves refreshEnabled off, so another
		// pull-up needs resume or setRefreshEnabled(true).
		if (event == 2) {
			pulling = false;
			footer.setText(message);
			footer.setVisibility(VISIBLE);
		}
	}

	public void destroy() {
		webview.destroy();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (pulling) {
			// While a pull runs, touches go to the page if scrolling is allowed and are taken from
			// it otherwise, until the pull ends.
			return !scrollEnabled;
		}
		if (!pullEnabled || !touchHelper.interceptTouch) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float dy = event.getY() - downY;
			// Example: if dpToPx(60) is 120 px, a finger 130 px below its down point starts
			// onPullDown only when the page is scrolled to its very top.
			int threshold = DensityUtils.dpToPx(60);
			if (dy > threshold && (mode & MODE_PULL_DOWN) != 0 && webview.getScrollY() == 0) {
				startPull(header, "javascript:onPullDown()");
			} else if (-dy > threshold && (mode & MODE_PULL_UP) != 0 && refreshEnabled && atBottom()) {
				refreshEnabled = false;
				footer.setText("正在加载…");
				startPull(footer, "javascript:onPullUp()");
			}
		}
		// Starting a pull does not take this gesture; the page still receives it.
		return false;
	}

	private boolean atBottom() {
		// getContentHeight is in CSS pixels, so it is scaled by getScale before being compared
		// with the scroll offset and height in screen pixels.
		return webview.getScrollY() + webview.getHeight() >= (int) (webview.getContentHeight() * webview.getScale());
	}

	private void startPull(View hint, String script) {
		pulling = true;
		hint.setVisibility(VISIBLE);
		// A javascript: URL runs the page's function without navigating away.
		webview.loadUrl(script);
	}
}
