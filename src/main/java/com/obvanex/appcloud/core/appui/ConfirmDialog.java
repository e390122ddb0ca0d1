/*
 * Shows a yes/no dialog with the notice title and warning message. Choosing yes broadcasts an
 * intent whose action is AppConstants.actionCloseAll followed by the package name; choosing no
 * only lets the dialog close.
 */
package com.obvanex.appcloud.core.appui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.util.AppConstants;

public final class ConfirmDialog {
	
	private Context context;

	public ConfirmDialog(Context context) {
		this.context = context;
	}

	public final void show() {
		// 创建退出对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.notice);
		builder.setMessage(R.string.warn_message);

		// 设置确定按钮
		builder.setPositiveButton(R.string.ask_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Appending the package name makes the action string specific to this
						// package, so only receivers registered for that exact string get it.
						Intent intent = new Intent(AppConstants.actionCloseAll + context.getPackageName());
						context.sendBroadcast(intent);
					}
				});
		// 设置取消按钮
		builder.setNegativeButton(R.string.ask_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// 使用builder创建出对话框对象
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
