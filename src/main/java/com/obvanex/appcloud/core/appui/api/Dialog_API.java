/*
 * Shows confirmation and alert dialogs for page scripts under the "dialog" interface. Each confirm
 * overload builds a new ConfirmDialog and changes only what it passes to setContent: the default
 * OK label, a default cancel label as well, or labels the caller chooses. showCustomDialog fills
 * the dialog from a JSON string instead. The alert overloads go through the AlertHelper instance
 * obtained for the context.
 */
package com.obvanex.appcloud.core.appui.api;

import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.dialog.AlertHelper;
import com.obvanex.appcloud.core.dialog.ConfirmDialog;

/**
 * 弹出消息框，对话框等
 */
public class Dialog_API extends ApiBase {
	private static String TAG = Dialog_API.class.getSimpleName();
	private static String INTERFACE_NAME = "dialog";

	public Dialog_API(AppcloudActivity browserActivity) {
		super(browserActivity);
	}

	/**
	 * 确定对话框
	 * 
	 * @param backTitle
	 *            ：对话框标题的内容
	 * 
	 * @param content
	 *            ：对话框主体的内容
	 * 
	 * @param okFunction
	 *            ：点击“确定”按钮后执行的js代码
	 * 
	 */
	public void confirm(String backTitle, String content, String okFunction) {
		ConfirmDialog cd = new ConfirmDialog(getCtx());
		// Only the OK script reaches the dialog here; the cancel label and script are both passed
		// as null.
		cd.setContent(backTitle, content, "确定", okFunction, null, null);
		cd.show();
	}

	public void confirm(String backTitle, String content, String okFunction, String cancelFunction) {
		ConfirmDialog cd = new ConfirmDialog(getCtx());
		cd.setContent(backTitle, content, "确定", okFunction, "取消", cancelFunction);
		cd.show();
	}

	/**
	 * Both labels come before both scripts in this signature, while setContent takes each label
	 * next to its own script.
	 */
	public void confirm(String backTitle, String content, String okButton, String cancelButton, String okFunction,
			String cancelFunction) {
		ConfirmDialog cd = new ConfirmDialog(getCtx());
		cd.setContent(backTitle, content, okButton, okFunction, cancelButton, cancelFunction);
		cd.show();
	}

	/**
	 * 显示应用程序自定义弹出框 { dialog:{ "backType" : "defult", "backTitle" : "询问对话框", "content" :
	 * "您确定要清除聊天记录吗？", "showButton" : (true|false), // 是否显示按钮 "okButton":"确定", "okFunction" :
	 * "alert(\"yes\")", "cancelButton" : "取消", "cancelFunction" : "alert(\"yes\")" }
	 * }
	 * 
	 * @param argument
	 */
	public void showCustomDialog(String argument) {
		Log.e("DD","showdialog json="+argument);
		ConfirmDialog cd = new ConfirmDialog(getCtx());
		cd.setFromJson(argument);
		cd.show();
	}

	/**
	 * 提示框
	 */
	public void alert(String messager, String title) {
		// The parameters are swapped on the way through: messager is first here but becomes the
		// second argument, after title.
		AlertHelper.getInstance(getCtx()).showAlert(title, messager);
	}

	/**
	 * 提示框
	 */
	public void alert(String messager, String title, String content) {
		AlertHelper.getInstance(getCtx()).showAlertAndRun(title, messager, content);
	}

	/**
	 * 提示框
	 */
	public void alert(String messager, String title, String contentOkJs, String contentCanelJs) {
		AlertHelper.getInstance(getCtx()).showConfirm(title, messager, contentOkJs,contentCanelJs);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
}
