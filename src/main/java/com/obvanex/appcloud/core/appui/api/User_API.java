/*
 * Answers to the "userapi" interface name, but its pay, login and activity-result handlers have
 * empty bodies, so calls from the page return without effect.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;

public class User_API extends ApiBase {

	public static String TAG = "UserApi";
	public static String INTERFACE_NAME = "userapi";

	private String mCallbackFunString = null;

	/**
	 * Holds a reference to this instance, set in the constructor.
	 */
	private User_API mUser_API;

	private boolean mPreparing;

	public User_API(AppcloudActivity context) {
		super(context);
		mUser_API = this;
		mPreparing = false;
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * Overrides without calling super, so the base class's result handling does not run for this
	 * interface.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void pay(String orderInfo, String sign, String appName, final String appId,
			final String token, final String servertime, final String returnUrl,
			final String installChineseName, final String payToken, final String AppKey,
			final String description_url, final String nickName,
			boolean isWithdozenAuthentication, String cbJsFun) {
	}

	public void login(String appid, String appName, String returnUrl, String nickName) {
	}
}
