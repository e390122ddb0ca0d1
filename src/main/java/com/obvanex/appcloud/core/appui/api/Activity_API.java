/*
 * Gives page scripts the "page" interface for opening windows and passing data back when a window
 * closes. open parses its JSON argument and routes the href through openForResult when a callback
 * name is given, or through dispatchHref with the window target otherwise. setReturn stores data
 * on the context for the opener. onActivityResult reads the shared CallbackQueue entry to build
 * the opener's script and run it.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;

import com.obvanex.appcloud.util.UrlParser;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.event.CallbackEntry;
import com.obvanex.appcloud.core.event.CallbackQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_API extends ApiBase {
	public static String TAG = Activity_API.class.getSimpleName();
	public static String INTERFACE_NAME = "page";

	public Activity_API(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	// “activity”意思为活动。在appcloud中意味着页面。
	/**
	 * 在新的activity打开一个连接。 argument= { href: 连接地址 }
	 */
	public void open(String arg) {
		Log.i("js", "activity.open:" + arg);
		// A malformed argument only prints the parse error; json stays null and the call does
		// nothing.
		JSONObject json = null;
		try {
			json = new JSONObject(arg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json != null) {
			String str = JsonUtils.getString(json, "href", null);
			if (UrlParser.isNonEmpty(str)) {
				String cbName = JsonUtils.getString(json, AppConstants.callbackName, null);
				if (cbName != null && cbName.length() > 0) {
					// 有回调
					mSchemaProcessing.openForResult(str, cbName);
				} else {
					// 无回调
					mSchemaProcessing.dispatchHref(str, AppConstants.windowTarget);
				}
			}
		}
	}

	/**
	 * 为前个页面提供数据 页面关闭是的回调
	 * 
	 * @param args
	 *            将要返回的参数
	 */
	public void setReturn(String args) {
		getCtx().setReturnData(args);
	}

	/**
	 * A window this one opened (request 0 or 1) has closed: its event runs on this page, with the
	 * data the window returned, or the script the window put in the event's place.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		CallbackEntry entry = CallbackQueue.getInstance();
		if ((requestCode == 0 || requestCode == 1) && entry.activity == mActivity && entry.eventName != null) {
			// Quoting turns the data into a JavaScript string literal. For event done and data abc
			// the script is the prefix plus done("abc"); with no data it is the prefix plus
			// done().
			String returned = entry.returnData == null ? "" : JSONObject.quote(entry.returnData);
			mBrowserDiv.runScript(entry.eventName.startsWith(AppConstants.jsPrefix) ? entry.eventName
					: AppConstants.jsPrefix + entry.eventName + "(" + returned + ")");
			// Clearing the data stops a later result from handing the same value back a second
			// time.
			entry.returnData = null;
		}
	}

}
