/*
 * Stand-in for the Alipay SDK's PayTask: billing is not rebuilt. Every payment answers as one the
 * user cancelled.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static final String ANSWER = "resultStatus={6001};memo={用户中途取消};result={}";

	public PayTask(Activity activity) {
	}

	/**
	 * Answers the result string at once.
	 */
	public String pay(String orderInfo) {
		return ANSWER;
	}
}
