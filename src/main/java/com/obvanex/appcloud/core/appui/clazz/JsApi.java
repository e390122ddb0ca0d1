/*
 * Contract every script-facing module implements, so the manager can expose it to a WebView, route
 * named operations to it and forward style, lifecycle and activity-result events.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JsApi {
	
	void onResume(AppcloudActivity activity); 

	void onPause(AppcloudActivity activity); 
	void onStop(AppcloudActivity activity);

	void onDestroy(AppcloudActivity activity);
	
	
	boolean isJsApi();
	
	String getInterfaceName();
	
	void setStyle(JSONObject styleObj, JSONArray initData);
	
	void onGotNewStyle();
	
	boolean receiveOpt(String optName, String opt);
	
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
