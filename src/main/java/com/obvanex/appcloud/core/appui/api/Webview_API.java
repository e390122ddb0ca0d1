/*
 * Exposes the "webview" command set, driving the page container and its current web view. Methods
 * cover loading URLs, pull-to-refresh state, scrolling, paging and history. Back navigation tries
 * each handler in turn: the container itself, the player page, the web view history and then the
 * activity. The main activity exits only on a second back press within two seconds. Several
 * methods arm one-shot callbacks on the container's backPressHandler or loadErrorHandler, and each
 * callback clears itself after firing once.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.dialog.TipApi;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.event.CallbackEntry;
import com.obvanex.appcloud.core.event.CallbackQueue;
import com.obvanex.appcloud.core.event.BrowserListener;
import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.core.layout.PageContainer;
import com.obvanex.appcloud.net.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Webview_API extends ApiBase {
	public static final String INTERFACE_NAME = "webview";
	public static final String TAG = "Webview_API";
	/**
	 * 退出时间
	 */
	private long exitTime = 0;
	/**
	 * This field hides the base field of the same name and is read from the same layout, so both
	 * refer to the same container.
	 */
	private PageContainer mBrowserDiv;

	public Webview_API(AppcloudActivity ctx) {
		super(ctx);
		mBrowserDiv = mLayout.pageContainer;
	}

	public void set(final String url) {
		// runOnUiThread posts the work to the UI thread when called from another thread, because
		// view changes must happen there.
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBrowserDiv.applyUrl(url);
			}
		});
	}

	// 禁止pull-to-refresh下拉刷新功能
	public void disablePullToRefresh() {
		try {
			mBrowserDiv.disableRefresh();
		} catch (Exception e) {
		}
	}

	// 设置pull-to-refresh功能下拉刷新方向
	public void setPullToRefreshMode(int mode) {
		try {
			mBrowserDiv.setScrollMode(mode);
		} catch (Exception e) {
		}
	}

	// 停止pull-to-refresh功能下拉刷新
	public void onRefreshComplete() {
		Log.i(TAG, "onRefreshComplete");
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBrowserDiv.completeRefresh();
			}
		});
	}

	/**
	 * 下拉刷新中，重置状态为可刷新
	 */
	public void pullDownJSCallBack() {
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBrowserDiv.resumeWebView();
			}
		});
	}

	/**
	 * 上拉加载中，刷新状态
	 */
	public void pullUpJSCallBack(final String json) {
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(json);
					int status = jsonObject.optInt("status");
					String msg = jsonObject.optString("msg");
					// Status 0 reports a load failure, 1 re-enables loading and 2 reports the end
					// of the data, with msg replacing the default text. A missing status reads as
					// 0. For example, {"status":2} shows the default no-more text. Other values do
					// nothing, and malformed JSON is ignored.
					switch (status) {
					case 0:
						if (!TextUtils.isEmpty(msg)) {
							mBrowserDiv.notifyEvent(msg);
						} else {
							mBrowserDiv.notifyEvent("内容加载失败");
						}
						break;
					case 1:// 可加载
						mBrowserDiv.enableRefresh();
						break;
					case 2:
						if (!TextUtils.isEmpty(msg)) {
							mBrowserDiv.notifyEvent(msg);
						} else {
							mBrowserDiv.notifyEvent("没有更多了");
						}
						break;
					}
				} catch (JSONException e) {
				}
			}
		});
	}

	/**
	 * 设置webview左右上下滚动条是否可见
	 */
	public void enableScroll(boolean enabled) {
		try {
			mBrowserDiv.setScrollBarsVisible(enabled);

		} catch (Exception e) {
		}
	}

	public void setDisableScrollingWhileRefreshing(boolean enabled){
		try {
			mBrowserDiv.setScrollEnabled(enabled);
		} catch (Exception e) {
		}
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * After stepping back, this arms a one-shot back-press callback that opens the received
	 * message through the node processor.
	 */
	private void goBackInWebView(WebView webview) {
		webview.goBack();
		sendJsCallback();

	}

	public void goBackToWindow() {
		if (this.mBrowserDiv.handleBackPress()) {
			return;
		}
		if(mActivity instanceof AppMain){
			// exitTime starts at 0, so the first press always shows the tip. For example, a press
			// at 10000 ms records that time, and a second press at 11500 ms (1500 ≤ 2000) closes
			// everything.
			if (System.currentTimeMillis() - exitTime > 2000) {
				TipApi tipApi = new TipApi(mActivity);
				tipApi.showTipWithDuration(mActivity.getString(R.string.exit_tip), 2000);
				exitTime = System.currentTimeMillis();
			}else{
				// 关闭全部
				Intent newIntent = new Intent(AppConstants.actionCloseAll
						+ mActivity.getPackageName());
				mActivity.sendBroadcast(newIntent);
			}
		}else{
			finishActivity();
		}

	}

	public void goBack() {
		if (this.mBrowserDiv.handleBackPress()) {
			return;
		}
		// While the player page is showing, back is routed to goBackToWindow instead of the web
		// view history.
		if(this.mActivity.mInterfaceList.playerPageApi.isShowing()){
			this.goBackToWindow();
			return;
		}
		PullToRefreshWebView currentWebView = mBrowserDiv.currentWebView;
		// Web history is used only while the network is available; offline, the activity-level
		// branches run instead.
		if (currentWebView != null
				&& currentWebView.getWebView().canGoBack()
				&& NetworkUtil.isNetworkAvailable(mActivity)) {
			goBackInWebView(currentWebView.getWebView());
		} else if (mActivity instanceof AppMain) {
			// 后退上一个状态，canGoBack断网可能为false，如首页
			// 为最后一个activity
			if (System.currentTimeMillis() - exitTime > 2000) {
				TipApi tipApi = new TipApi(mActivity);
				tipApi.showTipWithDuration(mActivity.getString(R.string.exit_tip), 2000);
				exitTime = System.currentTimeMillis();
			}else{
				this.exitApp();
			}
		} else {
			finishActivity();
		}
	}

	public void goBack(final String script) {
		if (this.mBrowserDiv.handleBackPress()) {
			return;
		}
		if(this.mActivity.mInterfaceList.playerPageApi.isShowing()){
			this.goBackToWindow();
			return;
		}
		PullToRefreshWebView currentWebView = mBrowserDiv.currentWebView;
		if (
				currentWebView != null
				&& currentWebView.getWebView().canGoBack()
				&& NetworkUtil.isNetworkAvailable(mActivity)) {
			goBackInWebView(currentWebView.getWebView());
			// The script runs when the load handler next fires after stepping back, and it runs
			// only once because the callback clears itself.
			if (!TextUtils.isEmpty(script)) {
				this.mBrowserDiv.loadErrorHandler.setCallback(new BrowserListener.StringCallback() {
					
					@Override
					public void onCallback(String message) {
						mBrowserDiv.runScript(script);
						mActivity.mBrowserDiv.loadErrorHandler.clearCallback();
					}
				});
			}
		} else if (mActivity instanceof AppMain) {
			// 后退上一个状态，canGoBack断网可能为false，如首页
			// 为最后一个activity
			if (System.currentTimeMillis() - exitTime > 2000) {
				TipApi tipApi = new TipApi(mActivity);
				tipApi.showTipWithDuration(mActivity.getString(R.string.exit_tip), 2000);
				exitTime = System.currentTimeMillis();
			}else{
				this.exitApp();
			}
		} else {
			if (!TextUtils.isEmpty(script)) {
				CallbackEntry item = null;
				Boolean found = false;
				if(CallbackQueue.ActivityListener != null ){
					// The listener queue is scanned from newest to oldest for an onAppear entry.
					// If none exists, the newest entry is used. That entry's eventName is then
					// replaced by the script before the activity closes.
					for (int i = CallbackQueue.ActivityListener.size() - 1; i >= 0; i--) {
						item = CallbackQueue.ActivityListener.get(i);
						if ("onAppear".equals(item.eventName)) {
							found = true;
							break;
						}
					}
				}
				if (!found && CallbackQueue.ActivityListener.size() > 0) {
					item = CallbackQueue.ActivityListener
							.get(CallbackQueue.ActivityListener.size() - 1);
				}
				item.eventName = script;
			}
			finishActivity();
		}
	}

	public void goBack(final String script, String url) {
		PullToRefreshWebView currentWebView = mBrowserDiv.currentWebView;
		if (
				currentWebView != null
				) {
			// The cast requires the current web view to be an AppcloudWebview.
			AppcloudWebview webview = (AppcloudWebview) currentWebView.getWebView();

			// A URL found in history is returned to directly. Otherwise, an empty URL falls back
			// to goBack(script), and a non-empty one is dispatched as a new link with the auto
			// target.
			if (webview.isInHistory(url)) {
				webview.goBackTo(url);
				this.mBrowserDiv.backPressHandler.setCallback(new BrowserListener.StringCallback() {
					
					@Override
					public void onCallback(String message) {
						mActivity.mNodeProcesser.open(message, null);
						mActivity.mBrowserDiv.backPressHandler.clearCallback();
					}
				});
				if (!TextUtils.isEmpty(script)) {
					this.mBrowserDiv.loadErrorHandler.setCallback(new BrowserListener.StringCallback() {
						
						@Override
						public void onCallback(String message) {
							mBrowserDiv.runScript(script);
							mActivity.mBrowserDiv.loadErrorHandler.clearCallback();
						}
					});
				}
			} else {
				if (TextUtils.isEmpty(url)) {
					goBack(script);
				} else {
					this.mActivity.mSchemaProcesser.dispatchHref(url, AppConstants.autoTarget);
				}
			}
		}
	}

	public void finishActivity() {
		// The slide animation is set right after finish so that it applies to this close.
		this.mActivity.finish();
		// 4、设置界面Activity退出动画
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

	}

	public void exitApp() {
		// 关闭全部
		Intent newIntent = new Intent(AppConstants.actionCloseAll
				+ mActivity.getPackageName());
		mActivity.sendBroadcast(newIntent);

	}

	public void pageDown(final boolean animated) {
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This assumes currentWebView is non-null when the runnable executes; the same
				// holds for pageUp and clearHistory.
				mBrowserDiv.currentWebView.getWebView().pageDown(animated);
			}
		});

	}

	public void pageUp(final boolean animated) {
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBrowserDiv.currentWebView.getWebView().pageUp(animated);
			}
		});
	}

	public void clearHistory() {
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBrowserDiv.currentWebView.getWebView().clearHistory();
			}
		});
	}

	@Override
	public void onDestroy(AppcloudActivity ctx) {
		// Container pages are cleared before the base hook, which does nothing.
		mBrowserDiv.clearPages();
		super.onDestroy(ctx);
	}

	/**
	 * 刷新页面
	 */
	public void refresh() {
		// Unlike most methods here, this is not posted to the UI thread, so callers must already
		// be on it.
		mBrowserDiv.reload();
	}

	public void refreshAll() {
		refresh();
		// This reloads, then arms the same one-shot back-press callback used after stepping back.
		sendJsCallback();
	}

	private void sendJsCallback() {
		this.mBrowserDiv.backPressHandler.setCallback(new BrowserListener.StringCallback() {
			
			@Override
			public void onCallback(String message) {
				mActivity.mNodeProcesser.open(message, null);
				mActivity.mBrowserDiv.backPressHandler.clearCallback();				
			}
		});
	}

	
	public void setEnableScrollToFinish(final boolean enabled) {
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted to the UI thread like the other view changes.
				mBrowserDiv.setInterceptEnabled(enabled);
			}
		});
	}
}
