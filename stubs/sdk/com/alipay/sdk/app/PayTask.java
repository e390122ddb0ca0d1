/*
 * Stand-in for the Alipay SDK's PayTask: billing is not rebuilt. Every payment answers as one the
 * user cancelled; only a test's own call to answerForTest changes that.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static String answer = "resultStatus={6001};memo={用户中途取消};result={}";

	public PayTask(Activity activity) {
	}

	/**
	 * Blocks like the SDK does, then answers the result string.
	 */
	public String pay(String orderInfo) {
		return answer;
	}

	public static void answerForTest(String result) {
		answer = result;
	}
}
