/*
 * Starts a customer-service chat from a JSON request and stops the comet service on exit. kefu
 * builds a ChatInfo holding the token URL and the browser's cookies for the current page. It puts
 * that ChatInfo in CacheManager and then opens ChatActivity.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;

import com.obvanex.appcloud.util.CacheManager;
import com.obvanex.appcloud.util.UiHelper;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.ChatActivity;
import com.obvanex.appcloud.core.appui.beans.ChatInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息
 */
public class MsgApi extends ApiBase {

	public static String INTERFACE_NAME = "message";
	private final String TAG = "MsgApi";

	public MsgApi(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public void kefu(String source) {
		try {
			Log.i(TAG, "-----json = " + source);

			JSONObject json = new JSONObject(source);

			ChatInfo info = new ChatInfo();
			// getString throws if "gettoken" is missing; the exception is caught and printed, and
			// no chat is started.
			String gettoken = json.getString("gettoken");
			info.setTokenUrl(gettoken);

			CookieManager cookieManager = CookieManager.getInstance();
			// Copies the WebView cookies for the page shown in the browser div, so that the chat
			// has them.
			String cookieStr = cookieManager.getCookie(mBrowserDiv.currentUrl);
			info.setWebviewCookie(cookieStr);
			// The info is cached under this key before the activity is started.
			CacheManager.getInstance(mActivity).put("cache_key_chatinfo", info);
			Intent it = new Intent(mActivity, ChatActivity.class);
			mActivity.startActivity(it);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void msgexit() {
		Log.i("TAG","-----msgexit");
		UiHelper.stopCometService(mActivity);
	}

}
