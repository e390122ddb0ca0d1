/*
 * Shows AlertDialogs and runs page JavaScript function names through the activity's utilApi. Every
 * method uses the static activity field, so getInstance must be called first. Each getInstance
 * call replaces that activity for all later calls.
 */
package com.obvanex.appcloud.core.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;

import org.json.JSONObject;

import java.util.regex.Pattern;

public final class AlertHelper {

	public static AlertHelper getInstance(AppcloudActivity activity) {
		if (instance == null) {
			instance = new AlertHelper();
		}
		AlertHelper.activity = activity;
		return instance;
	}

	private static AlertHelper instance;

	private static AppcloudActivity activity;

	private static final Pattern FUNCTION_NAME = Pattern
			.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

	/**
	 * 弹出框，没有按钮和事件
	 */
	public static void showAlert(String title, String content) {

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		if (title != null) {
			alert.setTitle(title);
		}
		if (content != null) {
			alert.setMessage(content);
		}
		AlertDialog dialog = alert.create();
		dialog.show();

	}
	
	/**
	 * The js function runs when the dialog is built, not when the user dismisses it.
	 */
	public static void showAlertAndRun(String title, String content, String js) {

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		if (title != null) {
			alert.setTitle(title);
		}
		if (content != null) {
			alert.setMessage(content);
		}
		runJavascript(js);
		AlertDialog dialog = alert.create();
		dialog.show();

	}

	/**
	 * 确认对话框，只有确认按钮，点击回调
	 */
	public void showConfirm(String title, String content, String btnText, final String js) {

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		if (title != null) {
			alert.setTitle(title);
		}
		if (content != null) {
			alert.setMessage(content);
		}

		// A null button label falls back to the R.string.sure text.
		if (btnText == null) {
			btnText = activity.getString(R.string.sure);
		}
		alert.setPositiveButton(btnText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				runJavascript(js);
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();

	}
	
	/**
	 * 以javascript:链接的形式执行js方法
	 */
	public static void runJavascript(String js) {
		// For js "a.b" the call passes {"href":"javascript:a.b()","target":""} to open. A null or
		// non-matching name does nothing.
		if (js != null && FUNCTION_NAME.matcher(js).matches()) {
			String url = "javascript:" + js + "()";
			JSONObject json = new JSONObject();
			try {
				json.put("href", url);
				json.put("target", "");
				activity.mInterfaceList.utilApi.open(json.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
