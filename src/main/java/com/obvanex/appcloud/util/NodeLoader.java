/*
 * Decides which layout the AppcloudActivity shows and loads it. load applies the global theme from
 * cache or over HTTP, then opens the entry URL. open classifies a URL with resolveState as
 * built-in, remote node, skipped or default. For a remote node, fetchNode builds the node URL,
 * shows any cached layout and runs one AttributeLoadTask at a time. resolveState sets nodeName,
 * prevNodeName and query, and buildUrl reads them, so resolution must come first. open fires the
 * callback at once for every state except a remote load, which leaves it pending until
 * finishCallback.
 */
package com.obvanex.appcloud.util;

import android.util.Log;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.beans.UIAttribute;
import com.obvanex.appcloud.core.layout.LocalLayoutWrapper;
import com.obvanex.appcloud.core.layout.PageContainer;
import com.obvanex.appcloud.net.AttributeLoadTask;

/***
 * 节点处理器
 * 
 */
public final class NodeLoader {
	/**
	 * 节点加载状态
	 *
	 */
	enum LoadState {
		STATE_USE_NULL,		//不使用，由于url为空
		STATE_NOT_LOAD,		//不需要加载和显示界面，由于死循环调用
		STATE_NEED_LOAD,	//需要加载网络节点界面
		STATE_USE_LOCAL,	//使用内置界面
	}
	AppcloudActivity activity;
	public AttributeLoadTask fetchTask = null;
	public String nodeName;
	public String prevNodeName;
	public String query;
	public LayoutStyleManager renderer;

	/**
	 * This counter is never reset here. After the first display, any link outside the app's domain
	 * is no longer loaded.
	 */
	private int redirectCount = 0;	// 已显示节点的次数
	private PageContainer layout;
	public volatile Callback callback = null;	//加载完成触发事件
	public volatile boolean failed = false;

	/***
	 * 构造函数
	 * 
	 * @param theActivity
	 *            AppcloudActivity对象
	 */
	public NodeLoader(AppcloudActivity theActivity) {
		activity = theActivity;
		layout = activity.mLayout.pageContainer;
		renderer = new LayoutStyleManager(theActivity);
	}

	/***
	 * 加载
	 * 
	 */
	public final void load() {
		// 试着读取旧的数据
		UIAttribute oldUiAttribute = UiAttributeCache.getInstance(activity)
				.readAttribute(AppConfig.getInstance(activity).getAppUrl());

		boolean isOldUiAttributeNull = (oldUiAttribute == null);
		Log.i("NodeProcesser", "old global node is null:" + isOldUiAttributeNull + "," + "url="
				+ AppConfig.getInstance(activity).getAppUrl());

		// A cached global theme with a non-empty value is used without a network request.
		if (oldUiAttribute != null && oldUiAttribute.getValue() != null && oldUiAttribute.getValue().length() > 0) {
			applyAttribute(oldUiAttribute);	//应用主题
			layout.loadUrl(AppConfig.getInstance(activity).getEntryUrl()); //加载首页
		} else {
			AttributeLoadTask theTask = new AttributeLoadTask(activity, new AttributeLoadTask.OnLoadListener() {
				@Override
				public void onLoaded(final UIAttribute uiAttribute, final int statusCode) {
					// Only status 200 applies the theme and opens the entry page. Any other status
					// shows a toast and loads nothing.
					if (statusCode == 200) {
						applyAttribute(uiAttribute);	//应用主题
						layout.loadUrl(AppConfig.getInstance(activity).getEntryUrl()); //加载首页
					} else {
						String msg = "没有加载到主题文件.";
						Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
					}
				}
			});
			String[] theParams = new String[2];
			theParams[0] = AppConfig.getInstance(activity).getAppUrl();
			theTask.execute(theParams); //通过http获取主题文件
		}
	}

	private LoadState resolveState(String url) {
		LoadState state = LoadState.STATE_USE_NULL;
		
		//首先判断是否内置布局地址
		if(LocalLayoutWrapper.isBuiltinLayout(url)) {
			state = LoadState.STATE_USE_LOCAL;
		} else if(url != null && url.trim().length() >= 4 && !url.contains("file:///android_asset/error.html")) {
			try {
				String newUrl = "";
				String newQuery = "";
				int index = url.lastIndexOf('?');
				if (index >= 0) {
					newQuery = url.substring(index + 1);
					newUrl = url.substring(0, index);
				} else {
					newUrl = url;
				}
				index = newUrl.indexOf("://");
				if (index >= 0) {
					// 跳过协议头，取最后一个'/'之后的部分作为节点名
					String path = newUrl.substring(index + 4);
					index = path.lastIndexOf('/');
					if (index >= 0) {
						// prevNodeName advances only when a node name is parsed.
						prevNodeName = nodeName;
						nodeName = path.substring(index + "/".length());
						query = newQuery;
						
						//统计
						StatsHelper.trackPage(nodeName);
						
						if (nodeName.equalsIgnoreCase("photo") && url.contains(AppConstants.cidParam)) {
							activity.mInterfaceList.galleryApi.setViewSinglePicFlag(true);
							int cidIndex = url.indexOf(AppConstants.cidParam);
							// The cid text starts four characters after the parameter's position
							// and is cut at the first '&'.
							String cid = url.substring(cidIndex + 4);
							if (cid.contains("&")) {
								int tmpIndex = cid.indexOf("&");
								cid = cid.substring(0, tmpIndex);
							}
							if (cid == null || cid.length() == 0) {
								activity.mInterfaceList.galleryApi.setViewPicCid(0);
							} else {
								// Non-numeric cid text throws here. The catch swallows it, the
								// state stays STATE_USE_NULL and the finally block still runs.
								activity.mInterfaceList.galleryApi.setViewPicCid(Integer.valueOf(cid));
								query = query + AppConstants.singlePicParam;
							}
						}
						
						state = LoadState.STATE_NEED_LOAD;
					}
				}
			} catch (Exception e) {
				// 解析失败时在finally中按外部链接处理
			} finally {
				// This runs for every non-built-in URL that passes the checks above, whether or
				// not parsing succeeded. A URL in the app's own domain keeps the state computed
				// above.
				String theDomain = UrlParser.extractDomain(url);
				
				// 不是程序内部的url，就转到外部链接处理
				if(theDomain == null || !theDomain.equalsIgnoreCase(AppConfig.getInstance(activity).getRootKey())){
					// When the previous node was already the external-link node, another external
					// URL is skipped.
					if (prevNodeName != null
							&& prevNodeName.equalsIgnoreCase(activity.getString(R.string.external_link_node))) {
						state = LoadState.STATE_NOT_LOAD;
					} else {
						nodeName = activity.getString(R.string.external_link_node);
						prevNodeName = nodeName;
						if (query == null) {
							query = "";
						}
						query = query + "&" + "appid" + "=" + AppConfig.getInstance(activity).getAppId();
						// 外部link要做统计
						StatsHelper.trackPage(nodeName);
						state = LoadState.STATE_NEED_LOAD;
						
						// An external URL is loaded only while nothing has been displayed yet.
						if (redirectCount > 0) {
							state = LoadState.STATE_NOT_LOAD;
						}
					}
					return state;
				}
			}
		}
		return state;
	}

	private String buildUrl() {
		String nodeUrl = "";
		if (query == null) {
			query = "";
		}
		try {
			// For query "x=1" and node "list", the result is root path + nodeLayoutPath +
			// "x=1&node=list".
			nodeUrl = AppConfig.getInstance(activity).getRootPath() + AppConstants.nodeLayoutPath + query + "&" + "node" + "=" + nodeName;
		} catch (Exception e) {
		}
		return nodeUrl;
	}

	/***
	 * 应用属性
	 * 
	 * @param uiAttribute
	 */
	public final void applyAttribute(final UIAttribute uiAttribute) {
		this.renderer.applyAttribute(uiAttribute);
		activity.mInterfaceList.splashApi.setProgress(90);
	}
	
	public final void showAttribute(final UIAttribute uiAttribute) {
		// resolveState reads this counter to decide whether external links still load.
		redirectCount++;	//记录显示次数
		this.renderer.loadLayout(uiAttribute);
	}

	public final void reload() {
		// Without the cache, the fetched layout is always shown and the loading bar is displayed.
		fetchNode(false);
	}

	/***
	 * 打开节点
	 * 
	 * @param url
	 * 		节点地址
	 */
	public final void open(String url, Callback callback) {
		this.callback = callback;
		LoadState state = resolveState(url);
		if (state == LoadState.STATE_USE_LOCAL) {
			showAttribute(LocalLayoutWrapper.createLayout(activity, url));
		} else if (state == LoadState.STATE_NEED_LOAD) {
			fetchNode(true);
		} else if (state == LoadState.STATE_NOT_LOAD) {
			//不需要加载和显示界面，由于死循环调用
		} else if (state == LoadState.STATE_USE_NULL) {
			//加载默认界面
			showAttribute(LocalLayoutWrapper.createLayout(activity, "default_layout"));
		}
		
		// A remote load leaves the callback pending for a later finishCallback.
		if (state != LoadState.STATE_NEED_LOAD) {	//不需要加载网络布局，则在这里告知监听器
			finishCallback();
		}
	}
	
	/**
	 * 触发Callback方法
	 */
	public final void finishCallback() {
		if (this.callback != null) {
			this.callback.onDone();
			// The callback is cleared after it fires, so it runs at most once per open.
			this.callback = null;
		}
	}
	
	/**
	 * 获取节点数据成功的监听器
	 *
	 */
	public interface Callback {
		void onDone();
	}

	/***
	 * 获取节点
	 * 
	 * @param useCache
	 */
	private void fetchNode(final boolean useCache) {
		this.failed = false;
		final String nodeUrl = buildUrl();
		final String name = nodeName;

		// This fires when no node name was ever parsed. showAttribute(null) still increments
		// redirectCount.
		if (nodeUrl == null || nodeUrl.trim().length() == 0 || name == null || name.trim().length() == 0) {
			showAttribute(null);
			return;
		}

		
		final UIAttribute cached = UiAttributeCache.getInstance(activity).readAttribute(nodeUrl);
		Log.i("NodeProcesser", "nodeUrl:" + nodeUrl);
		// 加载缓存
		if (useCache && cached != null) {
			// The cached layout appears at once, and the network result replaces it only if its
			// value differs.
			showAttribute(cached);
		}

		// 创建并发送请求
		if (fetchTask != null) {
			fetchTask.cancel(true);
			Log.i("NodeProcesser", "cancel for " + (name == null ? "null" : name));
			fetchTask = null;
			activity.mInterfaceList.loadingBarApi.hideLoadingBar();	//隐藏进度条
		}
		
		fetchTask = new AttributeLoadTask(activity, new AttributeLoadTask.OnLoadListener() {
			@Override
			public void onLoaded(UIAttribute uiAttribute, int statusCode) {
				// Results that arrive after the activity is destroyed are dropped.
				if(activity.mActDestroyed) {
					return;
				}
				
				// The bar was shown only when no cache was displayed, as the check after execute
				// shows.
				if (cached == null || !useCache) {
					activity.mInterfaceList.loadingBarApi.hideLoadingBar();	//隐藏进度条
				}

				if (statusCode == 200) {
					// 对比刷新的数据和缓存的数据，不一样才显示
					boolean bSame = false;
					if (cached != null) {
						bSame = uiAttribute.getValue().equals(cached.getValue());
					}
					// With no cache, or on reload, the result is always shown. Otherwise the cached
					// layout is on screen and the result is shown only when it differs.
					if (cached == null || !bSame || !useCache) {
						Log.i("NodeProcesser", "uiAttribute:" + uiAttribute.getValue());
						showAttribute(uiAttribute);
					}
				} else if (statusCode == AttributeLoadTask.STATUS_CANCELED) {
					Log.i("NodeProcesser", "canceled:" + (name == null ? "null" : name));
					// A cancelled fetch with no cache only sets the flag and shows nothing.
					if (cached == null) {/* 缓存为空，标记失败 */
						failed = true;
					}
				} else {/* 请求数据失败 */
					if (cached == null) {/* 缓存为空，标记失败 */
						failed = true;
						// This passes null so that the layout code receives an empty node.
						showAttribute(cached);	//返回空的节点。供外部处理
					}
				}
			}
		});
		String[] theParams = new String[2];
		theParams[0] = buildUrl();
		Log.i("NodeProcesser", "Params:" + theParams[0]);
		fetchTask.execute(theParams);
		if (cached == null || !useCache) {
			activity.mInterfaceList.loadingBarApi.showLoadingBar();	//显示进度条
		}
		
		// 新请求开始时就执行关闭侧边栏的操作
		activity.mInterfaceList.sideMenuApi.hideSidebar();
	}
}
