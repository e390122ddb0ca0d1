/*
 * Holds the WeChat app id in one static field that is read and written under a class lock.
 */
package com.obvanex.appcloud.activity.wxapi;

public class WXConstants {
	private static String sAppId = "";
	
	public static synchronized void setAppId(String appId) {
		sAppId = appId;
	}

	public static synchronized String getAppId() {
		return sAppId;
	}
}
