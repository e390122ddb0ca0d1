/*
 * Logs each received action and then reschedules the push service alarm. Boot-completed and
 * connectivity-change broadcasts get an extra log line but are otherwise handled like any other
 * action.
 */
package com.obvanex.appcloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();	
		Log.i("PushService", "receive action:"+action);
		if(action.equals("android.intent.action.BOOT_COMPLETED")) { 
	        Log.i("PushService", "receive boot.");
	    } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			Log.i("PushService", "receive network changed.");
		}
		PushService.initPushServiceAlarm(context);
	}
}
