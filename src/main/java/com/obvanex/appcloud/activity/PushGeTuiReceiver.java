/*
 * Handles push service events. Action 10001 carries a JSON payload whose columnurl is opened
 * either in the system browser or in AppMain. Action 10002 carries the client ID, which is stored
 * and followed by a refresh of the saved user agent.
 */
package com.obvanex.appcloud.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.AppInfo;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.app_appdiy3839.AppMain;

import org.json.JSONObject;

public class PushGeTuiReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle mData= intent.getExtras();
	    Log.i("temp","onReceive() action="+mData.getInt("action"));
	    switch(mData.getInt("action"))
	    {
		        case 10001: // 收到透传数据
		        	try {
		        		Intent launchIntent = new Intent();
		        		byte[] payload =mData.getByteArray("payload");  
		        		if (payload != null) {
		        			// Decodes the payload with the platform default charset.
		        			String text = new String(payload);
		        			JSONObject message_text = new JSONObject(text);
		        			// Missing fields default to "" and 0, so a payload without redirectype
		        			// opens in the app.
		        			String columnurl = JsonUtils.getString(message_text, "columnurl", "");
		        			int redirectype = JsonUtils.getInt(message_text, "redirectype", 0);
		        			Log.d("temp", "Got Payload:" + text + " url:" + columnurl + " flag:"+redirectype);
		        			switch (redirectype) {
		        			case 3://open the url with default system browser app
		        				launchIntent.setAction(Intent.ACTION_VIEW);
		        				launchIntent.setData(Uri.parse(columnurl));
		        				// NEW_TASK is required because a receiver's context is not an
		        				// activity.
		        				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        				context.startActivity(launchIntent);
		        				break;
		        			case 0:
  							case 1:
  							case 2: //open the url in current appcloud webview
				        		String packageName = context.getPackageName();
				        		// Assumes AppMain sits directly in the application's root package.
				        		launchIntent.setComponent(new ComponentName(packageName, packageName+"."+AppMain.class.getSimpleName()));
				        		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				        		launchIntent.putExtra(AppConstants.homeUrlKey, columnurl);
				        		context.startActivity(launchIntent);
		        				break;
		        			default: 
		        				break;
		        			}
		        		 }
		        	 } catch (Exception e) {
		        		 e.printStackTrace();
		        	 }
		             break;
		        case 10002: // 收到客户端ID
		        	String clientid =mData.getString("clientid");//客户端CID
		        	Log.i("temp", "Got ClientID:" + clientid);
		        	// The client ID is kept in the static AppConstants.defaultTitle.
		        	AppConstants.defaultTitle = clientid;
		        	 // A throwaway WebView is created only to read the default user agent string.
		        	 WebView webView = new WebView(context);
		        	AppInfo.setUserAgent(context,webView.getSettings().getUserAgentString());
		             break;
		        default:
		        	break;
	    }
	
	}

}
