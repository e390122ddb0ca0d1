/*
 * Hosts the page currently shown and keeps up to six pages in an access-ordered cache keyed by
 * URL. Each load goes first through the activity's node processor and does its view work in the
 * callback. loadUrl always builds a new page, loadUrlOnCurrent reloads the page that was current
 * at call time, and navigateTo reuses a cached page matched by isSameUrl or else builds one. A URL
 * set through applyUrl reaches only the next new page. Most one-line methods forward to
 * currentWebView, so they need a page to have been loaded first.
 */
package com.obvanex.appcloud.core.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.event.BrowserListener;
import com.obvanex.appcloud.core.event.CallbackQueue;
import com.obvanex.appcloud.core.event.DestroyEvent;
import com.obvanex.appcloud.core.event.NetworkEvent;
import com.obvanex.appcloud.core.event.ResumeEvent;
import com.obvanex.appcloud.core.event.TaskRunner;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.NodeLoader;
import com.obvanex.appcloud.util.ResListCache;
import com.obvanex.appcloud.util.UrlParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 页面容器，负责页面的加载、添加、移除，以及回退键处理和页面缓存（六个）。
 * 
 * 
 */
public final class PageContainer extends LinearLayout {
	public PullToRefreshWebView currentWebView;
	public String currentUrl;
	AppcloudActivity activity;

	/**
	 * 页面缓存
	 */
	private LruPageCache pageCache = new LruPageCache();
	/**
	 * Set by loadUrlOnCurrent and navigateTo, but not by loadUrl.
	 */
	public String lastUrl;
	public BaseLayout.OnMenuTagListener pageListener;

	public final NetworkEvent networkListener = new NetworkEvent();
	public final TaskRunner loadingIndicator = new TaskRunner();

	public final CallbackQueue activityListener = new CallbackQueue();
	public final ResumeEvent resumeListener = new ResumeEvent();
	public final DestroyEvent destroyListener = new DestroyEvent();

	public final BrowserListener backPressHandler = new BrowserListener();

	public final BrowserListener loadErrorHandler = new BrowserListener();
	public PageContainer(Context context) {
		super(context);

		activity = (AppcloudActivity) context;
		setOrientation(LinearLayout.VERTICAL);

		networkListener.setListener(new NetworkEvent.Listener() {
			@Override
			public final void onEvent(final AppcloudActivity activity) {
				// The dialog is built only while the activity lacks window focus. Its settings
				// button opens the Wi-Fi settings and its other button reloads the current page.
				if (!PageContainer.this.activity.hasWindowFocus()) {
					new AlertDialog.Builder(activity).setTitle(R.string.no_net).setMessage(R.string.no_net_message)
							.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
									activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

								}
							}).setNegativeButton(R.string.refresh, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							reload();
						}
					}).show();
				}
			}
		});
		
		activityListener.setListener(new CallbackQueue.ActivityListener() {
			@Override
			public final void onEvent(final AppcloudActivity activity) {
				if (activity instanceof AppMain) {
					CacheDirs.clearTempCache(PageContainer.this.activity);
					ResListCache.getInstance().save();
				}
			}
		});
		resumeListener.setListener(new ResumeEvent.Listener() {
			@Override
			public final void onEvent(final AppcloudActivity activity) {
				PageContainer.this.activity.mInterfaceList.resume(activity);
			}
		});
		destroyListener.setListener(new DestroyEvent.Listener() {
			@Override
			public final void onEvent(final AppcloudActivity activity) {
				PageContainer.this.activity.mInterfaceList.destroy(activity);
			}
		});
	}

	/**
	 * 将当前显示的页面从容器中分离出来。当前页面不会被销毁。
	 * 
	 * @return 被分离的页面对象
	 */
	public final PullToRefreshWebView detachCurrent() {
		// The page is only removed from the view tree; it stays in the cache and can be shown
		// again.
		if (currentWebView != null) {
			removeView(currentWebView);
		}
		return currentWebView;
	}
	/** 创建下一个页面时传给该页面的地址。 */
	String pendingUrl;

	public final void applyUrl(String url) {
		pendingUrl = url;
		activity.mNodeProcesser.finishCallback();
		// A null URL leaves nothing pending, so the next new page gets none; finishCallback runs
		// in both cases.
		if (pendingUrl == null)
			return;

		if (currentWebView != null) {
			// The page already showing also gets the URL, in addition to the next page to be
			// created.
			currentWebView.setPendingUrl(url);
		}
	}

	/**
	 * 启用/禁用 当前页面的拦截
	 */
	public final void setInterceptEnabled(final boolean enabled) {
		if (currentWebView != null) {
			currentWebView.getTouchHelper().interceptTouch = enabled;
		}
		
		if(currentWebView != null)
			((AppcloudWebview)currentWebView.getWebView()).setInterceptTouch(enabled);
	}

	/**
	 * The scan uses isSameUrl instead of an exact key lookup, so URLs that match share one page.
	 * The first match, least recently used first, wins.
	 */
	private PullToRefreshWebView findCachedPage(final String url) {
		for (final String key : pageCache.keySet()) {
			if (UrlParser.isSameUrl(url, key)) {
				// Calling get on the access-ordered map marks the match as most recently used,
				// which protects it from the next eviction.
				return pageCache.get(key);
			}
		}
		return null;
	}

	public final void reloadCurrent() {
		loadUrlOnCurrent(currentUrl);
	}

	public final void loadUrl(final String url) {
		// Null or empty URLs are logged and ignored before the loading bar is shown.
		if (url == null || url.length() == 0) {
			Log.i("loadurl", "url:null, return");
			return;
		}
		activity.mInterfaceList.loadingBarApi.showLoadingBar();

		final NodeLoader.Callback callback = new NodeLoader.Callback() {
			@Override
			public final void onDone() {
				// The URL becomes current and a new page takes pendingUrl, which is then cleared
				// so it reaches only this page. The page is put at the recent end of the cache,
				// which may evict the least recently used page.
				currentUrl = url;
				// 创建新page
				currentWebView = new PullToRefreshWebView(activity, 1, pendingUrl);
				/* 设置后应该立刻清空 */	
				pendingUrl = null;
				// 放到LRU最前面
				pageCache.put(url, currentWebView);
				// 移除其他的
				removeAllViews();
				addView(currentWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				currentWebView.getWebView().loadUrl(url);
				
			}
		};
		activity.mNodeProcesser.open(url, callback);		
	}

	public final void loadUrlOnCurrent(final String url) {
		if (url == null || url.length() == 0) {
			Log.i("loadurl", "url:null, return");
			return;
		}

		lastUrl = url;
		activity.mInterfaceList.loadingBarApi.showLoadingBar();

		// Captures the page that is current now, so the URL still loads into this page even if
		// currentWebView changes before the callback; currentUrl stays unchanged.
		final PullToRefreshWebView webView = currentWebView;
		final NodeLoader.Callback callback = new NodeLoader.Callback() {
			@Override
			public final void onDone() {
				webView.getWebView().loadUrl(url);
			}
		};
		activity.mNodeProcesser.open(url, callback);
	}

	public final void navigateTo(final String url) {
		if (url == null || url.length() == 0) {
			Log.i("loadurl", "url:null, return");
			return;
		}
		lastUrl = url;
		removeAllViews();
		// A cached match is shown at once, before the node processor finishes; with no match the
		// container stays empty until the callback adds a page.
		PullToRefreshWebView findCachedPageTest = findCachedPage(url);
		if(findCachedPageTest != null){
			addView(findCachedPage(url), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
		}

		// When the URL matches currentUrl, the callback changes nothing. Otherwise a cached page
		// is shown again, reported as restored and sent onAppear(), or a new page is built as in
		// loadUrl; both paths then report navigation.
		final NodeLoader.Callback callback = new NodeLoader.Callback() {
			@Override
			public final void onDone() {
				// 如果和当前的不是同一个页面，进行跳转，否则不跳转
				if (!UrlParser.isSameUrl(url, currentUrl)) {
					// 找到缓存页面
					final PullToRefreshWebView cachedPage = findCachedPage(url);
					if (cachedPage != null) {
						currentWebView = cachedPage;
						currentUrl = url;
						removeAllViews();
						addView(currentWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
						loadingIndicator.dispatchRestored();
						runScript("javascript:onAppear()");
					} else {
						currentUrl = url;
						// 创建新page
						currentWebView = new PullToRefreshWebView(activity, 1, pendingUrl);
						/* 设置后应该立刻清空 */
						pendingUrl = null;
						// 放到LRU最前面
						pageCache.put(url, currentWebView);
						// 移除其他的
						removeAllViews();
						addView(currentWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
						currentWebView.getWebView().loadUrl(url);
					}
					loadingIndicator.dispatchNavigated();
				}
			}
		};
	
		
		activity.mNodeProcesser.open(url, callback);
		
		// 调用界面跳转监听器
		if ( pageListener != null) {
			// Runs right after the load is requested, without waiting for the callback, with the
			// fixed second argument sname.
			pageListener.onMenuTag(url, "sname");
		}
		
	}

	public final void runScript(final String jsCode) {
		// Code goes through loadUrl, so it needs the javascript: prefix.
		if (jsCode != null && jsCode.trim().length() > 0) {
			currentWebView.getWebView().loadUrl(jsCode);
		}
	}

	public final void reload() {
		currentWebView.getWebView().reload();
	}

	public final void disableRefresh() {
		currentWebView.setPullEnabled(false);
	}

	public final void setScrollMode(final int mode) {
		currentWebView.setMode(mode);
	}

	public final void completeRefresh() {
		currentWebView.onRefreshComplete();
	}

	public final void resumeWebView() {
		currentWebView.resume();
	}

	public final void enableRefresh() {
		currentWebView.setRefreshEnabled(true);
	}

	public final void notifyEvent(final String eventJsonString) {
		currentWebView.sendEvent(2, eventJsonString);
	}

	public final void setScrollEnabled(final boolean enabled) {
		currentWebView.setScrollEnabled(enabled);
	}

	public final void setScrollBarsVisible(final boolean show) {
		final WebView webView = currentWebView.getWebView();
		webView.setHorizontalScrollBarEnabled(show);
		webView.setVerticalScrollBarEnabled(show);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	public final void setPageListener(final BaseLayout.OnMenuTagListener listener) {
		pageListener = listener;
	}

	public final boolean handleBackPress() {
		// Only a fullscreen video is handled here: it is closed and true is returned. False leaves
		// the back press to the caller.
		if (currentWebView != null) {
			final VideoWebChromeClient videoClient = (VideoWebChromeClient) ((AppcloudWebview) currentWebView.getWebView())
					.getChromeClient();
			if (videoClient.isVideoShowing()) {
				videoClient.exitFullscreenVideo();
				return true;
			}
		}

		return false;
	}

	/**
	 * The current page and every other cached page are destroyed.
	 */
	public final void clearPages() {
		if (currentWebView != null)
			currentWebView.destroy();
		for (PullToRefreshWebView page : pageCache.values()) {
			// The current page was destroyed just above, so it is skipped here to avoid a second
			// destroy; currentWebView itself keeps its reference.
			if (page != currentWebView) {
				page.destroy();
			}
		}
		pageCache.clear();
	}

	/**
	 * The LinkedHashMap keeps access order, so the page used least recently is evicted once there
	 * are more than 6, and destroyed: the page on screen was just put or read, so it is never the
	 * eldest.
	 */
	static final class LruPageCache extends LinkedHashMap<String, PullToRefreshWebView> {
		LruPageCache() {
			super(16, 0.75f, true);
		}

		@Override
		protected final boolean removeEldestEntry(final Map.Entry<String, PullToRefreshWebView> eldest) {
			// For example, putting a seventh distinct URL makes the size 7, so the least recently
			// used page is destroyed and dropped, which leaves 6.
			if (size() > 6) {
				eldest.getValue().destroy();
				return true;
			}
			return false;
		}
	}
}
