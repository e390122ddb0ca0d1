/*
 * Every window that extends this class finishes when a broadcast arrives whose action is the
 * close-all constant followed by the app's package name. The receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.obvanex.appcloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obvanex.appcloud.util.AppConstants;

/**
 * Base of the app's windows. Every window closes on the close-all broadcast of this package.
 */
public class BaseActivity extends FragmentActivity {

	protected Context mContext = this;

	private final BroadcastReceiver closeAllReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a broadcast with exactly the constant plus this package name matches the filter.
		registerReceiver(closeAllReceiver, new IntentFilter(AppConstants.actionCloseAll + getPackageName()));
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registration in onCreate and must come before super.onDestroy.
		unregisterReceiver(closeAllReceiver);
		super.onDestroy();
	}
}
