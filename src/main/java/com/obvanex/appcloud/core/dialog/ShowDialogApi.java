package com.obvanex.appcloud.core.dialog;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.ConfirmDialog;
import com.obvanex.appcloud.core.appui.clazz.ActivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShowDialogApi extends ActivityHelper {

	public static String interfaceName = "showdialog";

	public ShowDialogApi(AppcloudActivity activity) {
		super(activity);
		this.activity = activity;
	}

	/**
	 * params only has to parse as a JSON object. Its contents are not passed to ConfirmDialog, and
	 * malformed input shows nothing.
	 */
	public final void showDialog(String params) {
		JSONObject data = null;
		try {
			data = new JSONObject(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (data != null) {
			new ConfirmDialog(activity).show();
		}
	}
}
