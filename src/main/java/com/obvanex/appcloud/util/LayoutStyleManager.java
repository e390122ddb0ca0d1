/*
 * Builds layout style tables from a JSON layout document and pushes them to the app's UI component
 * APIs. mergeAttribute parses the JSON held by a UIAttribute and folds it, section by section,
 * into a map keyed by layout type constants; each ViewStore entry holds a top bar object, left and
 * right panel templates, and per-button view JSON. applyAttribute fills the static global map.
 * loadLayout, loadContentAsync and updateContentButtons each start a BackgroundTask and merge its
 * result map in a callback, then apply it through applyStyles or the toolbar panels. The two
 * public getters hand out cloned copies taken under the lock, and saveState/restoreState carry the
 * last attribute across a Bundle.
 */
package com.obvanex.appcloud.util;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.api.ApiBase;
import com.obvanex.appcloud.core.appui.api.Gallery_API;
import com.obvanex.appcloud.core.appui.api.ToolPanelAPI;
import com.obvanex.appcloud.core.appui.beans.UIAttribute;
import com.obvanex.appcloud.core.appui.clazz.ApiManager;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.LocalLayoutWrapper;
import com.obvanex.appcloud.core.layout.SideMenuPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.obvanex.appcloud.util.AppConstants.*;

public final class LayoutStyleManager {
	/**
	 * Owning activity; its mInterfaceList and mActDestroyed flag are read from task callbacks, and
	 * runOnUiThread is used for every UI-bound style push.
	 */
	AppcloudActivity mainAct;
	/**
	 * Interface list captured once at construction; applyStyles, applyToolbarStyle and
	 * getLayoutComponent resolve component APIs through it.
	 */
	ApiManager interfaceList;
	/**
	 * Static map, so it is shared by all managers. applyAttribute rebuilds it, and
	 * updatePlayerConfig patches its audio entry in place.
	 */
	private static Map<Integer, ViewStore> globalLayoutItems = new HashMap<Integer, ViewStore>();
	/**
	 * Map for the current node, replaced wholesale when a task callback delivers a new map.
	 * applyStyles, applyToolbarStyle and handleGpsEvent read it.
	 */
	private Map<Integer, ViewStore> nodeLayoutItems = new HashMap<Integer, ViewStore>();
	/**
	 * Monitor guarding map rebuilds and copies. It is this instance itself, so it is also what
	 * loadContentAsync's callback calls the static mergeItems through.
	 */
	private LayoutStyleManager lock = this;
	/**
	 * Top-level key names looked up in the layout JSON. attributesKey is also used as a wrapper
	 * key when section content is repacked into a ViewStore.
	 */
	public static String attributesKey = "attributes";
	public static String buttonKey = "button";
	public static String toolbarKey = "toolbar";
	public static String contentKey = "content";
	public static String labelKey = "label";
	public static String audioKey = "audio";
	public static String galleryKey = "gallery";
	public static String bgImageKey = "bgimage";
	public static String maskKey = "mask";
	public static String webviewKey = "webview";
	public static String adsViewKey = "adsview";
	public static String videoKey = "video";
	public static String configKey = "config";
	/**
	 * Read from an existing video top bar, not from the incoming document; it decides whether a
	 * missing video section hides or removes the entry.
	 */
	private static String singletonKey = "singleton";
	public static String slideKey = "slide";
	public static String commentBarKey = "commentBar";
	public static String downloaderViewKey = "downloaderview";
	public static String quickEntranceKey = "quick_entrance";
	/**
	 * Last attribute passed to applyAttribute or restored from a Bundle. It is static, so it
	 * outlives any single activity instance.
	 */
	private static UIAttribute cachedAttribute = null;
	private final String layoutTag = "LayoutStyle";

	/**
	 * Captures the activity's interface list at construction. An interface list assigned to the
	 * activity later is not seen through interfaceList, though some methods read
	 * mainAct.mInterfaceList directly.
	 */
	public LayoutStyleManager(AppcloudActivity activity) {
		super();
		mainAct = activity;
		this.interfaceList = activity.mInterfaceList;
	}

	/**
	 * Null input is ignored, so a missing saved state leaves the global map untouched. Otherwise
	 * the global map is cleared and rebuilt under the lock, which keeps the copying getter from
	 * seeing a half-built map.
	 */
	public final void applyAttribute(UIAttribute uiAttr) {
		if (uiAttr != null) {
			cachedAttribute = uiAttr;
			synchronized (lock) {
				globalLayoutItems.clear();
				mergeAttribute(globalLayoutItems, uiAttr);
			}
		}
	}

	/**
	 * Saves nothing when no attribute has been applied yet. restoreState then reads null and
	 * applyAttribute skips it.
	 */
	public static void saveState(Bundle outState) {
		if (cachedAttribute != null) {
			outState.putSerializable("outstate", cachedAttribute);
		}
	}

	/**
	 * Reads back the attribute stored by saveState and rebuilds the global map from it.
	 */
	public final void restoreState(Bundle outState) {
		cachedAttribute = (UIAttribute) outState.getSerializable("outstate");

		applyAttribute(cachedAttribute);
	}

	/**
	 * Task started by the most recent load or update call. Each of those calls cancels the tracked
	 * task before starting a new one.
	 */
	private BackgroundTask currentTask = null;

	/**
	 * Splash progress is set to 95 before the background work and to 100 in the callback. The
	 * callback is the only place in this code that stops the splash animation.
	 */
	public final void loadLayout(final UIAttribute uiAttr) {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		mainAct.mInterfaceList.splashApi.setProgress(95);
		currentTask = new BackgroundTask(
				0,
				this,
				new BackgroundTask.Callback() {
					@SuppressWarnings("unchecked")
					@Override
					public final void onResult(Object params) {
						// A null result or a destroyed activity drops the result, leaving
						// nodeLayoutItems and the splash state unchanged.
						if (params == null || mainAct.mActDestroyed) {
							return;
						}
						synchronized (lock) {
							// The task's map becomes the node map first. uiAttr is then merged on
							// top, so document sections override or prune what the task supplied.
							nodeLayoutItems = (Map<Integer, ViewStore>) params;
							mainAct.mInterfaceList.splashApi.setProgress(100);
							mergeAttribute(nodeLayoutItems, uiAttr);
							mainAct.mInterfaceList.splashApi.stopStartAnim();
							applyStyles();
						}
					}
				});

		currentTask.execute();
	}

	/**
	 * Pushes every section of nodeLayoutItems to its component. Toolbar styles and the webview
	 * config are applied on the calling thread, and the remaining sections are posted to the UI
	 * thread.
	 */
	public final void applyStyles() {
		interfaceList.notifyNewStyle();
		int i, count;
		applyToolbarStyle();
		if (nodeLayoutItems.containsKey(uriType7)) {

			// Gallery接口
			final ViewStore galleryStore = nodeLayoutItems.get(uriType7);
			final Gallery_API galleryApi = interfaceList.galleryApi;
			final JSONObject galleryStyles = galleryStore.getTopBar();
			mainAct.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					galleryApi.setStyle(galleryStyles.toString());
				}
			});
		}
		JSONArray array = null;
		ViewStore bgImageStore = null, maskStore = null;
		int arrayCount = 0;
		if (nodeLayoutItems.containsKey(uriType8)) {
			bgImageStore = nodeLayoutItems.get(uriType8);
		}
		if (nodeLayoutItems.containsKey(uriType9)) {
			maskStore = nodeLayoutItems.get(uriType9);
		}
		JSONObject bgImageAttri = null, maskAttri = null;
		if (bgImageStore != null)
			bgImageAttri = bgImageStore.getTopBar();
		if (maskStore != null)
			maskAttri = maskStore.getTopBar();
		// Background and mask top bars are combined into one object. Mask keys are written second,
		// so they overwrite shared keys: bg {bgimage:"a",visible:true} plus mask
		// {mask:"m",visible:true} gives {bgimage:"a",visible:true,mask:"m"}. If both are absent,
		// an empty object is still sent.
		JSONObject mergeAttri = new JSONObject();
		if (bgImageAttri != null) {// 拷贝原始配置项
			array = bgImageAttri.names();
			count = array.length();
			for (i = 0; i < count; i++) {
				try {
					mergeAttri.put(array.getString(i),
							bgImageAttri.get(array.getString(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (maskAttri != null) {// 把更改的配置项放入Object
			array = maskAttri.names();
			arrayCount = array.length();
			for (int j = 0; j < arrayCount; j++) {
				try {
					mergeAttri.put(array.getString(j),
							maskAttri.get(array.getString(j)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		mainAct.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				interfaceList.uiApi.setBackground(mergeAttri.toString());
			}
		});

		// webview
		if (nodeLayoutItems.containsKey(uriType10)) {
			// The webview API is always called: with the stored config when present, or with null
			// so an earlier config is not left in effect.
			JSONObject webviewConfig = nodeLayoutItems.get(uriType10).getTopBar();
			mainAct.mInterfaceList.webviewApi.set(webviewConfig.toString());
		} else {
			mainAct.mInterfaceList.webviewApi.set(null);
		}

		// ads
		Log.i(layoutTag, "start setAds");
		// Ads get the inner attributes object, the one that mergeAttribute wrapped under
		// attributesKey. A missing ads section hides the ads view instead of leaving it as it was.
		if (nodeLayoutItems.containsKey(uriType13)) {
			ViewStore viewStore = nodeLayoutItems.get(uriType13);
			final JSONObject adsAttributesJson = JsonUtils.getJSONObject(
					viewStore.getTopBar(), attributesKey);
			mainAct.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mainAct.mInterfaceList.adViewApi
							.setAttribute(adsAttributesJson);
				}
			});
		} else {
			mainAct.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mainAct.mInterfaceList.adViewApi.hideAdsView();
				}
			});
		}

		// comment
		if (nodeLayoutItems.containsKey(uriType14)) {
			ViewStore viewStore = nodeLayoutItems.get(uriType14);
			final JSONObject commentBarJson = JsonUtils.getJSONObject(
					viewStore.getTopBar(), commentBarKey);
			mainAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainAct.mInterfaceList.commentApi
							.setAttribute(commentBarJson);
				}
			});
		}

		// downloaderview
		Log.i(layoutTag, "start setDownloaderView");
		// Like ads, downloader attributes are unwrapped from attributesKey; a missing section
		// sends nothing.
		if (nodeLayoutItems.containsKey(uriType15)) {
			ViewStore viewStore = nodeLayoutItems.get(uriType15);
			final JSONObject downloaderAttributesJson = JsonUtils
					.getJSONObject(viewStore.getTopBar(), attributesKey);
			mainAct.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mainAct.mInterfaceList.downloadApi
							.setAttribute(downloaderAttributesJson);
				}
			});
		}

		Log.i(layoutTag, "start setShotcut");
		if (nodeLayoutItems.containsKey(uriType16)) {
			ViewStore viewStore = nodeLayoutItems.get(uriType16);
			// The shortcut style is the stored top bar as-is, since mergeAttribute stores
			// quick_entrance without wrapping.
			final JSONObject shotcutAttributesJson = viewStore.getTopBar();
			mainAct.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mainAct.mInterfaceList.shotcutApi
							.setStyle(shotcutAttributesJson);
				}
			});
		}

	}

	/**
	 * Visits the range uriType1 through uriType5 inclusive and sends each present entry's top bar
	 * plus its button array to the matching panel API.
	 */
	private void applyToolbarStyle() {
		Log.i("setStyleToolbar", "setStyleToolbar start");
		for (int i = uriType1; i < uriType5 + 1; i++) {
			if (!nodeLayoutItems.containsKey(i))
				continue;
			ViewStore layoutItem = nodeLayoutItems.get(i);
			if (layoutItem == null)
				continue;
			getLayoutComponent(i).setStyle(layoutItem.getTopBar(),
					layoutItem.toJsonArray());
		}
	}

	/**
	 * Maps the five toolbar layout types to their panel APIs. Any other type returns null, so
	 * callers only pass values inside that range.
	 */
	private JsApi getLayoutComponent(int layoutType) {
		ApiBase layoutComponent = null;
		if (layoutType == uriType1) {
			layoutComponent = interfaceList.headerPanelApi;
		} else if (layoutType == uriType2) {
			layoutComponent = interfaceList.footerPanelApi;
		} else if (layoutType == uriType3) {
			layoutComponent = interfaceList.menuPanelApi;
		} else if (layoutType == uriType4) {
			layoutComponent = interfaceList.sharePanelApi;
		} else if (layoutType == uriType5) {
			layoutComponent = interfaceList.sideMenuApi;
		}

		return layoutComponent;
	}

	/**
	 * Applies one layout document to the given map. Each section sits in its own try block, so a
	 * bad section is logged and skipped while the later ones still run. Most sections follow the
	 * same rule: an absent key removes or hides the entry, and a present key merges over the
	 * entry's existing top bar.
	 */
	private void mergeAttribute(Map<Integer, ViewStore> layoutItemMap,
			UIAttribute uiAttr) {
		JSONArray array;
		JSONObject view;
		int identifier;
		JSONObject globleAttri = null;
		// retry with the default layout until the attribute parses
		while (true) {
			Log.i(layoutTag, "start merge attri");
			try {
				// A null uiAttr or unparsable JSON throws here. The catch clears the result, and
				// the loop then swaps in the local default layout and parses again. The loop ends
				// only on a successful parse.
				globleAttri = new JSONObject(uiAttr.getValue());
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(layoutTag,
						"parse error:" + (uiAttr == null ? "null" : uiAttr.getValue()));
				globleAttri = null;
			}
			if (globleAttri != null)
				break;
			uiAttr = LocalLayoutWrapper.createLayout(mainAct,
					"default_layout");
		}
		// 配置按钮
		mergeButtons(layoutItemMap, globleAttri);
		try {// 标签
			// The label object is keyed by identifier, falling back to context when identifier is
			// negative, and merged into that entry's right panel. Unlike mergeButtons, a negative
			// result is not skipped and is stored under that key.
			if (globleAttri.has(labelKey)) {
				JSONObject childAttrsJson = JsonUtils.getJSONObject(
						globleAttri, labelKey);
				if (childAttrsJson != null) {
					identifier = JsonUtils.getInt(childAttrsJson,
							"identifier", -1);
					if (identifier < 0)
						identifier = JsonUtils.getInt(childAttrsJson,
								"context", -1);
					if (!layoutItemMap.containsKey(identifier)) {
						ViewStore val = new ViewStore();
						layoutItemMap.put(identifier, val);
					}
					JSONObject mergeAttri = mergeJson(
							layoutItemMap.get(identifier).getRightPanel(),
							childAttrsJson);
					layoutItemMap.get(identifier).setRightPanel(mergeAttri);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// toolbar
		mergeToolbar(layoutItemMap, globleAttri);

		// 音频播放器
		try {
			// The audio entry is edited in place. Its content array is stripped from the top bar
			// and stored separately as bottom bar {attributes: [...]}.
			if (!globleAttri.has(audioKey)) {
				// 播放器不是单例
				layoutItemMap.remove(uriType6);
				Log.i(layoutTag, "no player, not singleton, remove");
			} else {
				Log.i(layoutTag, "has player");
				JSONObject audioAttri = globleAttri.getJSONObject(audioKey);
				array = null;
				if (audioAttri.has(contentKey)) {
					array = JsonUtils.getJSONArray(audioAttri, contentKey,
							null);
					// Removing content from the parsed document keeps the array out of the merged
					// top bar.
					audioAttri.remove(contentKey);
				}
				if (!layoutItemMap.containsKey(uriType6)) {
					ViewStore val = new ViewStore();
					layoutItemMap.put(uriType6, val);
				}
				JSONObject mergeAttri = mergeJson(
						layoutItemMap.get(uriType6).getTopBar(), audioAttri);
				layoutItemMap.get(uriType6).setTopBar(mergeAttri);
				if (array != null) {
					JSONObject contentAttri = new JSONObject();
					contentAttri.put(attributesKey, array);
					layoutItemMap.get(uriType6).setBottomBar(contentAttri);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(layoutTag, "parse player exception");
		}

		// 图集
		try {
			// A missing gallery section hides the existing top bar (visible=false) instead of
			// removing the entry. A present section replaces the store with a fresh one, keeping
			// only the merged top bar.
			if (!globleAttri.has(galleryKey)) {
				ViewStore viewStore = layoutItemMap.get(uriType7);
				// 图集不在是单例
				JSONObject defAttri = viewStore.getTopBar();
				hideObject(defAttri);
				Log.i(layoutTag, "no gallery, not singleton, remove");
			} else {
				Log.i(layoutTag, "has gallery");
				if (!layoutItemMap.containsKey(uriType7)) {
					ViewStore val = new ViewStore();
					layoutItemMap.put(uriType7, val);
				}
				view = globleAttri.getJSONObject(galleryKey);
				ViewStore viewStore = new ViewStore();
				JSONObject defaultAttri = layoutItemMap.get(uriType7)
						.getTopBar();
				viewStore.setTopBar(mergeJson(defaultAttri, view));
				layoutItemMap.put(uriType7, viewStore);
			}
		} catch (Exception e) {
			Log.i(layoutTag, "parse gallery exception");
			e.printStackTrace();
		}

		// 遮罩
		try {
			// The mask entry is always created and marked visible, whether or not the document has
			// a mask key. The mask value is added only when it is a non-empty string, so the
			// previous value survives through mergeJson otherwise.
			Log.i(layoutTag, "no Mask, not singleton, remove");
			Log.i(layoutTag, "has Mask");
			if (!layoutItemMap.containsKey(uriType9)) {
				ViewStore val = new ViewStore();
				layoutItemMap.put(uriType9, val);
			}
			String maskVal = JsonUtils.getString(globleAttri, maskKey,
					null);

			view = new JSONObject();
			if (!TextUtils.isEmpty(maskVal)) 
				view.put(maskKey, maskVal);
			view.put("visible", true);
			ViewStore viewStore = new ViewStore();
			JSONObject defaultAttri = layoutItemMap.get(uriType9)
					.getTopBar();
			viewStore.setTopBar(mergeJson(defaultAttri, view));
			layoutItemMap.put(uriType9, viewStore);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(layoutTag, "parse mask exception");
		}

		// 背景图片
		try {
			if (!globleAttri.has(bgImageKey)) {
				layoutItemMap.remove(uriType8);
				Log.i(layoutTag, "no bgImage, not singleton, remove");
			} else {
				Log.i(layoutTag, "has bgImage");
				if (!layoutItemMap.containsKey(uriType8)) {
					ViewStore val = new ViewStore();
					layoutItemMap.put(uriType8, val);
				}
				// A bgimage key present with a non-string or missing value yields "", and visible
				// is forced to true.
				String bgImage = JsonUtils.getString(globleAttri, bgImageKey, "");
				view = new JSONObject();
				view.put(bgImageKey, bgImage);
				view.put("visible", true);
				ViewStore viewStore = new ViewStore();
				JSONObject defaultAttri = layoutItemMap.get(uriType8)
						.getTopBar();
				viewStore.setTopBar(mergeJson(defaultAttri, view));
				layoutItemMap.put(uriType8, viewStore);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(layoutTag, "parse bgImage exception");
		}

		// webview
		try {
			if (!globleAttri.has(webviewKey)) {
				layoutItemMap.remove(uriType10);
				Log.i(layoutTag, "no webview, not singleton, remove");
			} else {
				if (!layoutItemMap.containsKey(uriType10)) {
					ViewStore val = new ViewStore();
					layoutItemMap.put(uriType10, val);
				}
				// The store is rebuilt, so only the top bar carries over from the previous webview
				// entry.
				view = JsonUtils.getJSONObject(globleAttri, webviewKey);
				ViewStore viewStore = new ViewStore();
				JSONObject defaultAttri = layoutItemMap.get(uriType10)
						.getTopBar();
				viewStore.setTopBar(mergeJson(defaultAttri, view));
				layoutItemMap.put(uriType10, viewStore);
				Log.i(layoutTag, "has webview");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(layoutTag, "parse webview exception");
		}

		// 视频
		try {
			// Without a video section, an existing entry whose top bar has singleton=true is kept
			// but hidden, while any other existing entry is removed.
			if (!globleAttri.has(videoKey)) {
				if (layoutItemMap.containsKey(uriType11)) {
					ViewStore videoViewStore = layoutItemMap.get(uriType11);
					JSONObject videoJson = null;
					Boolean singleton = false;
					if (videoViewStore != null
							&& (videoJson = videoViewStore.getTopBar()) != null)
						singleton = videoJson.optBoolean(singletonKey);
					if (singleton) {
						ViewStore viewStore = layoutItemMap.get(uriType11);
						JSONObject defAttri = viewStore.getTopBar();
						hideObject(defAttri);
						Log.i(layoutTag, "no video, is singleton, set to false");
					} else {
						layoutItemMap.remove(uriType11);
					}
				}
			} else {
				if (!layoutItemMap.containsKey(uriType11)) {
					ViewStore val = new ViewStore();
					layoutItemMap.put(uriType11, val);
				}
				// Same layout as audio: content is moved out of the top bar into the bottom bar
				// under attributesKey.
				JSONObject videoAttr = globleAttri.getJSONObject(videoKey);
				array = null;
				if (videoAttr.has(contentKey)) {
					array = JsonUtils.getJSONArray(videoAttr, contentKey,
							null);
					videoAttr.remove(contentKey);
				}
				if (!layoutItemMap.containsKey(uriType11)) {
					ViewStore val = new ViewStore();
					layoutItemMap.put(uriType11, val);
				}
				JSONObject mergeAttri = mergeJson(
						layoutItemMap.get(uriType11).getTopBar(), videoAttr);
				layoutItemMap.get(uriType11).setTopBar(mergeAttri);
				if (array != null) {
					JSONObject contentAttri = new JSONObject();
					contentAttri.put(attributesKey, array);
					layoutItemMap.get(uriType11).setBottomBar(contentAttri);
				}
				Log.i(layoutTag, "has video");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 广告条
		try {
			if (!globleAttri.has(adsViewKey)) {
				layoutItemMap.remove(uriType13);
				Log.i(layoutTag, "no adsview, not singleton, remove");
			} else {
				if (!layoutItemMap.containsKey(uriType13)) {
					ViewStore val = new ViewStore();
					layoutItemMap.put(uriType13, val);
				}
				// The document's ads object is wrapped as {attributes: {...}} before merging, so
				// defaults are filled only at the wrapper level, not inside the ads object.
				view = JsonUtils.getJSONObject(globleAttri, adsViewKey);
				ViewStore viewStore = new ViewStore();
				JSONObject defaultAttri = layoutItemMap.get(uriType13)
						.getTopBar();
				JSONObject aView = new JSONObject();
				aView.put(attributesKey, view);
				viewStore.setTopBar(mergeJson(defaultAttri, aView));
				layoutItemMap.put(uriType13, viewStore);
				Log.i(layoutTag, "has adsview");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(layoutTag, "parse adsview exception");
		}
		try {
			// The config object replaces the entry's top bar outright with no merge, and nothing
			// is removed when the key is absent.
			if (globleAttri.has(configKey)) {
				JSONObject globalConfig = globleAttri.getJSONObject(configKey);
				if (!layoutItemMap.containsKey(uriType12)) {
					ViewStore val = new ViewStore();
					layoutItemMap.put(uriType12, val);
				}
				layoutItemMap.get(uriType12).setTopBar(globalConfig);
				Log.i(layoutTag, "has config");
			} else {
				Log.i(layoutTag, "no config");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(layoutTag, "parse config exception");
		}

		// comment bar
		try {
			if (!globleAttri.has(commentBarKey)) {
				layoutItemMap.remove(uriType14);
			} else {
				if (!layoutItemMap.containsKey(uriType14)) {
					ViewStore val = new ViewStore();
					layoutItemMap.put(uriType14, val);
				}
				// The comment bar is merged before wrapping, so its defaults are filled key by
				// key. The stored top bar is {commentBar: merged}, which applyStyles unwraps.
				view = JsonUtils.getJSONObject(globleAttri, commentBarKey);
				ViewStore viewStore = new ViewStore();
				JSONObject aView = new JSONObject();
				JSONObject defaultAttri = layoutItemMap.get(uriType14)
						.getTopBar();
				aView = mergeJson(defaultAttri, view);
				JSONObject commentJsonObject = new JSONObject();
				commentJsonObject.put(commentBarKey, aView);
				viewStore.setTopBar(commentJsonObject);
				layoutItemMap.put(uriType14, viewStore);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(layoutTag, "parse adsview exception");
		}

		// download bar
		try {
			if (!globleAttri.has(downloaderViewKey)) {
				layoutItemMap.remove(uriType15);
			} else {
				if (!layoutItemMap.containsKey(uriType15)) {
					ViewStore val = new ViewStore();
					layoutItemMap.put(uriType15, val);
				}
				// Wrapped under attributesKey like ads, so the merge fills defaults only at the
				// wrapper level.
				view = JsonUtils.getJSONObject(globleAttri, downloaderViewKey);
				ViewStore viewStore = new ViewStore();
				JSONObject defaultAttri = layoutItemMap.get(uriType15)
						.getTopBar();
				JSONObject aView = new JSONObject();
				aView.put(attributesKey, view);
				viewStore.setTopBar(mergeJson(defaultAttri, aView));
				layoutItemMap.put(uriType15, viewStore);
				Log.i(layoutTag, "has downloader");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(layoutTag, "parse downloader exception");
		}

		// shotcut
		try {
			// quick_entrance replaces the entry outright. An absent key leaves any earlier
			// shortcut entry in place.
			if (globleAttri.has(quickEntranceKey)) {
				if (!layoutItemMap.containsKey(uriType16)) {
					ViewStore val = new ViewStore();
					layoutItemMap.put(uriType16, val);
				}
				view = JsonUtils.getJSONObject(globleAttri, quickEntranceKey);
				ViewStore viewStore = new ViewStore();
				viewStore.setTopBar(view);
				layoutItemMap.put(uriType16, viewStore);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(layoutTag, "parse shotcut exception");
		}

	}

	/**
	 * With no toolbar key, all five toolbar types are removed. Otherwise each child object is
	 * keyed by identifier, falling back to type, and has its content merged into per-button views.
	 * Toolbar types not named in the document are then pruned.
	 */
	private static void mergeToolbar(Map<Integer, ViewStore> layoutItemMap,
			JSONObject globleAttri) {

		int type, i;
		if (!globleAttri.has(toolbarKey)) {
			for (i = uriType1; i < uriType5 + 1; i++) {
				if (layoutItemMap.containsKey(i)) {
					layoutItemMap.remove(i);
				}
			}
			return;
		}
		try {
			List<Integer> xmlType = new ArrayList<Integer>();
			JSONObject toolbarJson = JsonUtils.getJSONObject(globleAttri,
					toolbarKey);

			JSONObject menuJson, mergeAttri;
			JSONArray contentJson;
			String key;
			Iterator<?> it = toolbarJson.keys();
			while (it.hasNext()) {
				key = it.next().toString();
				menuJson = JsonUtils.getJSONObject(toolbarJson, key);
				// A child with neither identifier nor type is stored under -1, outside the pruned
				// range.
				type = JsonUtils.getInt(menuJson, "identifier", -1);
				if (type < 0){
					type = JsonUtils.getInt(menuJson, "type", -1);
				}
				Log.i("LayoutStyle", "identifier:" + type);
				xmlType.add(type);
				if (!layoutItemMap.containsKey(type)) {
					ViewStore val = new ViewStore();
					layoutItemMap.put(type, val);
				}
				// Content errors are swallowed so the child's top bar is still merged. Content is
				// removed from the child afterwards, which keeps button arrays out of the top bar.
				contentJson = JsonUtils.getJSONArray(menuJson, contentKey);
				if (menuJson.has(contentKey) && contentJson != null) {
					try {
						mergeContent(layoutItemMap, type, contentJson);
					} catch (Exception e) {
					}

					menuJson.remove(contentKey);
				}
				mergeAttri = mergeJson(layoutItemMap.get(type).getTopBar(),
						menuJson);
				layoutItemMap.get(type).setTopBar(mergeAttri);
			}

			// Pruning runs only if the loop finished. An exception partway through skips it, and
			// the remaining children are skipped as well.
			for (i = uriType1; i < uriType5 + 1; i++) {
				if (layoutItemMap.containsKey(i) && !xmlType.contains(i)) {
					layoutItemMap.remove(i);
				}

			}
		} catch (Exception e) {
			Log.i("LayoutStyle", "updateAttriToolbar 异常");
		}
	}

	/**
	 * Merges a button array into the views of one layout entry, keyed by viewId. A missing viewId
	 * defaults to the 1-based position: [{}, {viewId:5}] yields views 1 and 5. The caller must
	 * have created the entry for layoutType already.
	 */
	private static void mergeContent(Map<Integer, ViewStore> layoutItemMap,
			int layoutType, JSONArray content) throws Exception {
		int viewId, buttonType;

		if (content == null)
			return;
		final List<Integer> typeList = new ArrayList<Integer>();
		for (int i = 0; i < content.length(); i++) {
			JSONObject buttonJson = content.getJSONObject(i);
			if (buttonJson == null)
				continue;
			viewId = JsonUtils.getInt(buttonJson, "viewId", i + 1);
			typeList.add(viewId);
			buttonType = JsonUtils.getInt(buttonJson, "buttonType", 1);
			// A new button starts from a template: buttonType 0 uses this layout's right panel, 2
			// uses the uriType0 entry's left panel, and anything else (default 1) uses this
			// layout's left panel. When uriType0 has no entry, the exception propagates to the
			// caller.
			if (!layoutItemMap.get(layoutType).getViews()
					.containsKey(viewId)) {
				JSONObject mergeAttri ;
				if(buttonType == 0){
					mergeAttri = mergeJson(
							layoutItemMap.get(layoutType).getRightPanel(), buttonJson);
				}else if(buttonType == 2){
					mergeAttri = mergeJson(
							layoutItemMap.get(uriType0).getLeftPanel(), buttonJson);
				}else {
					mergeAttri = mergeJson(
							layoutItemMap.get(layoutType).getLeftPanel(), buttonJson);
				}
				layoutItemMap.get(layoutType).getViews().put(viewId, mergeAttri);
			} else {
				// An existing view is the default for the incoming button, so incoming keys win
				// and previously stored keys persist.
				JSONObject mergeAttri = mergeJson(
						layoutItemMap.get(layoutType).getViews()
								.get(viewId), buttonJson);
				layoutItemMap.get(layoutType).getViews().put(viewId, mergeAttri);
			}
		}

		// Only the uriType4 panel drops views absent from this content array. Keys are copied to a
		// list first so removal does not disturb iteration over the key set.
		if (layoutType == uriType4) {
			Map<Integer, JSONObject> views = layoutItemMap.get(layoutType)
					.getViews();
			Set<Integer> viewKeys = views.keySet();
			List<Integer> viewData = new ArrayList<Integer>();
			for (Integer vie : viewKeys) {
				viewData.add(vie);
			}

			for (int viewKey : viewData) {
				if (!typeList.contains(viewKey)) {
					views.remove(viewKey);
				}
			}
		}

	}

	/**
	 * Each button object is keyed by identifier, falling back to context. Objects with neither are
	 * skipped, and the rest are merged into that entry's left panel, which later serves as the
	 * template for new buttons.
	 */
	private static void mergeButtons(Map<Integer, ViewStore> layoutItemMap,
			JSONObject globleAttri) {
		try {
			if (globleAttri.has(buttonKey)) {
				JSONArray buttonArray = JsonUtils.getJSONArray(globleAttri,
						buttonKey);
				if (buttonArray != null && buttonArray.length() > 0) {
					for (int i = 0; i < buttonArray.length(); i++) {
						JSONObject childAttrsJson = JsonUtils.getJSONObject(
								buttonArray, i);
						int identifier = JsonUtils.getInt(childAttrsJson,
								"identifier", -1);
						if (identifier < 0)
							identifier = JsonUtils.getInt(childAttrsJson,
									"context", -1);
						if (identifier < 0)
							continue;
						if (!layoutItemMap.containsKey(identifier)) {
							ViewStore val = new ViewStore();
							layoutItemMap.put(identifier, val);
						}
						JSONObject mergeAttri = mergeJson(
								layoutItemMap.get(identifier).getLeftPanel(),
								childAttrsJson);
						layoutItemMap.get(identifier).setLeftPanel(mergeAttri);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The merged map becomes the node map, and only toolbar styles are re-applied. This callback
	 * does not check the lock or call applyStyles.
	 */
	public final void loadContentAsync(final JSONArray content) {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		currentTask = new BackgroundTask(
				1,
				this,
				new BackgroundTask.Callback() {
					@SuppressWarnings({ "unchecked", "static-access" })
					@Override
					public final void onResult(Object params) {
						if (params == null || mainAct.mActDestroyed) {
							return;
						}
						Map<Integer, ViewStore> items = (Map<Integer, ViewStore>) params;
						nodeLayoutItems = lock.mergeItems(items,
								content);

						applyToolbarStyle();
					}
				});

		currentTask.execute();
	}

	/**
	 * Mutates and returns the given map. Items with no identifier fall back to type, then to 0. A
	 * null array returns the map unchanged, and an exception stops the loop with earlier items
	 * already merged.
	 */
	private static Map<Integer, ViewStore> mergeItems(
			Map<Integer, ViewStore> layoutItems, JSONArray layoutItemArr) {
		if (layoutItemArr == null)
			return layoutItems;
		try {
			for (int i = 0; i < layoutItemArr.length(); i++) {
				JSONObject layoutItem = JsonUtils.getJSONObject(layoutItemArr, i);
				int identifier = JsonUtils.getInt(layoutItem,
						"identifier", -1);
				if (identifier == -1)
					identifier = JsonUtils.getInt(layoutItem, "type", 0);

				if (!layoutItems.containsKey(identifier)) {
					ViewStore val = new ViewStore();
					layoutItems.put(identifier, val);
				}
				if (layoutItem.has(contentKey)) {
					mergeContent(layoutItems, identifier,
							JsonUtils.getJSONArray(layoutItem, contentKey));
					layoutItem.remove(contentKey);
				}

				JSONObject mergeAttri = mergeJson(
						layoutItems.get(identifier).getTopBar(), layoutItem);
				layoutItems.get(identifier).setTopBar(mergeAttri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layoutItems;
	}

	/**
	 * A null array returns before the tracked task is cancelled. Updates go into the task's result
	 * map and are pushed to the panels; nodeLayoutItems is not reassigned here.
	 */
	public final void updateContentButtons(final JSONArray content) {
		if (content == null)
			return;
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		currentTask = new BackgroundTask(
				1,
				this,
				new BackgroundTask.Callback() {
					@SuppressWarnings({ "unchecked", "static-access" })
					@Override
					public final void onResult(Object params) {
						if (params == null || mainAct.mActDestroyed) {
							return;
						}
						Map<Integer, ViewStore> items = (Map<Integer, ViewStore>) params;
						JSONObject layoutItem;
						for (int i = 0; i < content.length(); i++) {
							layoutItem = JsonUtils.getJSONObject(content, i);
							try {
								if (layoutItem == null)
									continue;
								// Missing context or viewId default to 0. An item whose context
								// has no entry throws, is logged and is skipped.
								int context = JsonUtils.getInt(layoutItem,
										"context", 0);
								int viewId = JsonUtils.getInt(layoutItem,
										"viewId", 0);
								// Button 2 of the uriType1 panel with numeric text is also routed
								// to the gallery: in single-picture mode the praise number is set
								// directly; otherwise the node is reloaded.
								if (context == uriType1 && viewId == 2) {
									String text = layoutItem.optString("text");
									if (text.length() > 0 && isNumeric(text)) {
										if (mainAct.mInterfaceList.galleryApi
												.isViewSinglePicFlag()) {
											mainAct.mInterfaceList.galleryApi.mGalleryManager.setPraiseNum(text);
										} else {
											mainAct.mNodeProcesser.reload();
										}
									}
								}

								JSONObject mergeAttri;
								if (!items.get(context).getViews()
										.containsKey(viewId)) {
									int buttonType = JsonUtils.getInt(layoutItem,
											"buttonType", 1);
									if(buttonType == 0){
										mergeAttri = mergeJson(
												items.get(context).getRightPanel(), layoutItem);
									}else if(buttonType == 2){
										mergeAttri = mergeJson(
												items.get(uriType0).getLeftPanel(), layoutItem);
									}else {
										mergeAttri = mergeJson(
												items.get(context).getLeftPanel(), layoutItem);
									}
								} else {
									mergeAttri = mergeJson(
											items.get(context).getViews()
													.get(viewId), layoutItem);
								}
								items.get(context).getViews().put(viewId, mergeAttri);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// The upper bound is exclusive, so this covers uriType1 to uriType4, and
						// the side-menu check inside guards the cast to ToolPanelAPI.
						for (int layoutType = uriType1; layoutType < uriType5; layoutType++) {
							if (!items.containsKey(layoutType))
								continue;
							final JSONArray buttons = items.get(layoutType)
									.toJsonArray();
							final JsApi layoutElement = getLayoutComponent(layoutType);
							mainAct.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!(layoutElement instanceof SideMenuPanel))
										((ToolPanelAPI) layoutElement)
												.setContent(buttons);
								}
							});
						}

					}
				});

		currentTask.execute();
	}

	/**
	 * Expects {gps:{context,viewId}, props:[keys], onSuccess}. Returns "" if any required part is
	 * missing, and "{}" if the view is not found. Example: props ["text"] against view {text:"12"}
	 * returns {"text":"12"} and opens href "javascript:cb({"text":"12"})" when onSuccess is "cb".
	 */
	public final String handleGpsEvent(JSONObject data) {
		if (data == null)
			return "";
		JSONObject props = null;
		JSONObject retJson = new JSONObject();
		JSONObject gpsJson = JsonUtils.getJSONObject(data, "gps");
		JSONArray appsArray = JsonUtils.getJSONArray(data, "props", null);
		String onSuccess = JsonUtils.getString(data, "onSuccess", null);
		if (gpsJson == null || gpsJson.isNull("viewId")
				|| gpsJson.isNull("context") || appsArray == null
				|| appsArray.length() == 0)
			return "";

		int context = JsonUtils.getInt(gpsJson, "context", 0);
		int viewId = JsonUtils.getInt(gpsJson, "viewId", 0);
		if (nodeLayoutItems.containsKey(context)
				&& nodeLayoutItems.get(context).getViews()
						.containsKey(viewId)) {
			props = nodeLayoutItems.get(context).getViews().get(viewId);
			for (int i = 0; i < appsArray.length(); i++) {
				String key = appsArray.optString(i);
				if (key.length() > 0) {
					try {
						// props.opt returns null for absent keys, and org.json put with a null
						// value removes the key, so absent properties are left out rather than
						// sent as null.
						retJson.put(key, props.opt(key));
						// For the uriType1 button 2 in single-picture mode, the praise count comes
						// from the gallery instead of the stored text.
						if(key.equals("text") && context == uriType1 && viewId == 2){
							if (mainAct.mInterfaceList.galleryApi.isViewSinglePicFlag()) {
								retJson.put("text", mainAct.mInterfaceList.galleryApi.getViewPicPraiseNum());
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}
		// The callback name is placed directly into a javascript: URL with the result JSON as its
		// argument, then opened through the util API with an empty target.
		if(onSuccess != null && onSuccess.length() > 0){
			String openValue = "javascript:"+onSuccess+"("+retJson+")";
			JSONObject openJson = new JSONObject();
			try {
				openJson.put("href", openValue);
				openJson.put("target", "");
				mainAct.mInterfaceList.utilApi.open(openJson.toString());
			} catch (Exception e) {
			}
		}
		return retJson.toString();
	}

	/**
	 * Sets visible=false in place, so the caller's stored top bar changes; null passes through.
	 */
	private static JSONObject hideObject(JSONObject attributes) {
		if (attributes == null)
			return null;
		try {
			attributes.put("visible", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attributes;

	}

	/**
	 * Fills newAttri with every key it lacks from defAttri and returns newAttri itself, mutated,
	 * so new values win. Example: def {a:1,b:2}, new {b:3} gives {b:3,a:1}. If defAttri is null,
	 * newAttri is returned as is, even when it is null too; if only newAttri is null, defAttri is
	 * returned.
	 */
	private static JSONObject mergeJson(JSONObject defAttri, JSONObject newAttri) {
		if (defAttri == null)
			return newAttri;
		if (newAttri == null) {
			newAttri = defAttri;
		} else {// 拷贝原始配置项
			JSONArray array = defAttri.names();
			int count = array.length();
			for (int i = 0; i < count; i++) {
				try {
					if (!newAttri.has(array.getString(i))) {
						newAttri.put(array.getString(i),
								defAttri.get(array.getString(i)));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return newAttri;
	}

	/**
	 * Patches the global audio top bar with config winning. With no audio entry, the exception is
	 * swallowed and nothing changes.
	 */
	public static void updatePlayerConfig(JSONObject config) {
		try {
			JSONObject mergenewObject = mergeJson(
					globalLayoutItems.get(uriType6).getTopBar(),
					config);
			globalLayoutItems.get(uriType6).setTopBar(mergenewObject);
		} catch (Exception e) {
		}
	}

	public final Map<Integer, ViewStore> getGlobalLayoutItems() {
		Map<Integer, ViewStore> retMap = new HashMap<Integer, ViewStore>();
		synchronized (lock) {
			// The map is copied under the lock so callers get clones and never iterate the live
			// map while applyAttribute rebuilds it.
			retMap = copyItems(globalLayoutItems);
			Log.i(layoutTag, "mGlobalLayoutItemList:"
					+ globalLayoutItems.toString());
		}
		return retMap;
	}

	public final Map<Integer, ViewStore> getNodeLayoutItems() {
		Map<Integer, ViewStore> retMap = new HashMap<Integer, ViewStore>();
		synchronized (lock) {
			// Same copying as the global getter, taken under the same lock that guards the
			// loadLayout callback.
			retMap = copyItems(nodeLayoutItems);
			Log.i(layoutTag,
					"mNodeLayoutItemList:" + nodeLayoutItems.toString());
		}
		return retMap;
	}

	/**
	 * Clones each ViewStore into a new map. A null input gives an empty map, and an exception
	 * partway through returns the entries copied so far.
	 */
	private static Map<Integer, ViewStore> copyItems(
			Map<Integer, ViewStore> layoutItems) {

		Map<Integer, ViewStore> retMap = new HashMap<Integer, ViewStore>();

		if (layoutItems == null)
			return retMap;
		try {
			for (Integer identifier : layoutItems.keySet()) {
				retMap.put(identifier, (ViewStore) layoutItems.get(identifier)
						.clone());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retMap;
	}

}
