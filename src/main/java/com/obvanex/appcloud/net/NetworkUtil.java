/*
 * Answers whether the device has a connected active network, treating a missing
 * ConnectivityManager or no active network as offline.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {

	private NetworkUtil() {
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cmgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cmgr == null ? null : cmgr.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
