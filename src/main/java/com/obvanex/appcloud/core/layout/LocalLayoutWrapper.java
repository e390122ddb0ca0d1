/*
 * Builds the three built-in layouts in code instead of loading them. Each one is a UIAttribute
 * whose value is a JSON string keyed by LayoutStyleManager keys. isBuiltinLayout tells a caller
 * whether createLayout knows a given name. createLayout then fills in the toolbar buttons, the
 * webview settings or the downloader view for that name.
 */
package com.obvanex.appcloud.core.layout;

import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.core.appui.beans.UIAttribute;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.LayoutStyleManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理本地布局相关的类。 <pre>
 * 定义三套布局的处理逻辑:
 * 		default_layout:默认布局。如果是首页，去掉返回键；如果是非首页，显示返回键
 * 		only_webview_layout:只有网页布局
 * 		downloader_layout:下载管理器布局，该布局不显示网页布局，
 * 				有删除按钮和返回键。
 * </pre>
 */
public final class LocalLayoutWrapper {

	/**
	 * layoutName must be non-null, because equalsIgnoreCase is called on it. Case is ignored, so
	 * "Default_Layout" also counts as built in.
	 */
	public static boolean isBuiltinLayout(String layoutName) {
		return layoutName.equalsIgnoreCase("default_layout")
				|| layoutName.equalsIgnoreCase("only_webview_layout")
				|| layoutName.equalsIgnoreCase("downloader_layout");
	}

	/**
	 * 根据布局名称创建本地布局。
	 * @param activity
	 * @return UIAttribute
	 */
	public static UIAttribute createLayout(AppcloudActivity activity, String layoutName) {
		// For a name none of the branches match, the returned attribute carries only the name and
		// no value is ever set.
		UIAttribute ui = new UIAttribute();
		ui.setName(layoutName);
		// 判断名称是那一类布局，直接做处理
		if (layoutName.equalsIgnoreCase("default_layout")) {
			Log.i("LocalNodeWrapper", "wrap default layout");
			JSONObject dft = new JSONObject();
			JSONObject setBtn = new JSONObject();
			JSONObject refreshBtn = new JSONObject();
			JSONArray content = new JSONArray();
			JSONObject type = new JSONObject();
			JSONObject top = new JSONObject();
			try {
				// The value becomes {toolbarKey: {"top": {"type": uriType1, "content":
				// [buttons]}}}, with the buttons listed in the order they are put into content.
				setBtn.put("viewId", 3);
				setBtn.put("layout", 3);
				setBtn.put("buttonType", 0);
				setBtn.put("context", AppConstants.uriType1);
				// The viewId 1, buttonType 2 button is left out when the activity is AppMain.
				// Elsewhere it is put before the viewId 3 button.
				if ( !(activity instanceof AppMain) ) {//用户个人的不显示返回按钮
					refreshBtn.put("viewId", 1);
					refreshBtn.put("layout", 1);
					refreshBtn.put("buttonType", 2);
					refreshBtn.put("context", AppConstants.uriType1);
					content.put(refreshBtn);
				}
				content.put(setBtn);
				type.put("type", AppConstants.uriType1);
				type.put("content", content);
				top.put("top", type);
				dft.put(LayoutStyleManager.toolbarKey, top);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("LocalNodeWrapper", "insert default node exception:"
						+ e.getMessage());
			}
			// On a JSONException the partly filled object is still stored, so the value may lack
			// the toolbar entry.
			ui.setValue(dft.toString());
			
		} else if (layoutName.equalsIgnoreCase("only_webview_layout")) {
			// Only a webview entry is produced, made visible with an opaque white background
			// string and with no toolbar.
			Log.i("LocalNodeWrapper", "wrap webview layout");
			JSONObject webview_layout = new JSONObject();
			JSONObject webview_visible = new JSONObject();
			try {
				webview_visible.put("visible", true);
				webview_visible.put("bgColor", "0xffffffff");
				webview_layout.put(LayoutStyleManager.webviewKey, webview_visible);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ui.setValue(webview_layout.toString());
		} else if (layoutName.equalsIgnoreCase("downloader_layout")) {
			Log.i("LocalNodeWrapper", "wrap download_mgr layout");
			JSONObject dft = new JSONObject();
			JSONObject downManageBtn = new JSONObject();
			JSONObject delBtn = new JSONObject();
			JSONObject refreshBtn = new JSONObject();
			JSONArray content = new JSONArray();
			JSONObject type = new JSONObject();
			JSONObject top = new JSONObject();
			try {
				downManageBtn.put("viewId", 3);
				downManageBtn.put("layout", 3);
				downManageBtn.put("buttonType", 0);
				downManageBtn.put("context", AppConstants.uriType1);
				downManageBtn.put("text", "下载管理");
				
				delBtn.put("viewId", 2);
				delBtn.put("layout", 2);
				delBtn.put("context", AppConstants.uriType1);
				// The delete button carries an internal-prefixed script call instead of a
				// buttonType.
				delBtn.put("href", AppConstants.internalPrefix + "downloader.delete()");
				delBtn.put("icon", AppConstants.localPrefix + "delete");
				
				refreshBtn.put("viewId", 1);
				refreshBtn.put("layout", 1);
				refreshBtn.put("buttonType", 2);
				refreshBtn.put("context", AppConstants.uriType1);
				
				// Buttons appear in this order: the download-manager button (viewId 3), then
				// viewId 1, then delete (viewId 2).
				content.put(downManageBtn);
				content.put(refreshBtn);
				content.put(delBtn);
				
				type.put("type", AppConstants.uriType1);
				type.put("content", content);
				
				top.put("top", type);
				dft.put(LayoutStyleManager.toolbarKey, top);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("LocalNodeWrapper", "insert default node exception:"
						+ e.getMessage());
			}
			ui.setValue(dft.toString());
			
			
			// The toolbar JSON is parsed again from the stored string so the downloader view and
			// the hidden webview entries can be added beside it.
			JSONObject out = null;
			
			try {
				out = new JSONObject(ui.getValue());
				out.put(LayoutStyleManager.downloaderViewKey, new JSONObject());
				JSONObject webview_visible = new JSONObject();
				webview_visible.put("visible", false);
				out.put(LayoutStyleManager.webviewKey, webview_visible);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("LocalNodeWrapper", "insert default node exception:"
						+ e.getMessage());
			}
			// If that second step fails, out stays null and the toolbar-only value set above is
			// kept.
			if ( out != null ) {
				ui.setValue(out.toString());
			}
		}
		
		return ui;
	}

}
