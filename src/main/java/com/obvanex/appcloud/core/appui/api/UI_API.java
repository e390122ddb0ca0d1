/*
 * Exposes layout calls to the page. Toolbar and button configs go to the activity's renderer,
 * backgrounds and dialogs are applied on the UI thread, and back navigation goes to the activity
 * or brings back the main screen. setToolbar and setButton accept either a JSON array or a single
 * object, which they wrap into a one-element array. setTitle builds such a button entry itself and
 * routes it through setButton. Dialog and background helpers are held in fields and cleared on a
 * style change or destroy.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;

import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.core.appui.BackgroundSetter;
import com.obvanex.appcloud.core.dialog.ShowDialogApi;
import com.obvanex.appcloud.core.dialog.TipApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UI_API extends ApiBase {

	public static String TAG = "UI_API";
	public static String INTERFACE_NAME = "layout";

	private ShowDialogApi mShowDialog;
	private TipApi mTipDialog;
	private BackgroundSetter mAppBackground = null;

	public UI_API(AppcloudActivity context) {
		super(context);
	}

	/**
	 * Tries an array first, and reads the text as one object only when that parse fails; input
	 * that is neither is dropped without a render.
	 */
	public void setToolbar(String configJson) {
		JSONArray jArray = null;
		JSONObject jObject = null;
		try {
			jArray = new JSONArray(configJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jArray == null) {
			try {
				jObject = new JSONObject(configJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jObject == null) {
				return;
			}
			jArray = new JSONArray();
			jArray.put(jObject);
		}
		mActivity.mNodeProcesser.renderer.loadContentAsync(jArray);
	}

	public void setButton(String configJson) {
		Log.i("js", "setButton:" + configJson + "");

		JSONArray jArray = null;
		JSONObject jObject = null;
		try {
			jArray = new JSONArray(configJson);
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// a single object is wrapped into an array
			if (jArray == null) {
				try {
					jObject = new JSONObject(configJson);
					jArray = new JSONArray();
					jArray.put(jObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Null here means the text was neither an array nor an object, so no update is made.
		if (null != jArray)
			mActivity.mNodeProcesser.renderer.updateContentButtons(jArray);

	}

	/**
	 * Returns "" when the config is not a JSON object; otherwise it returns whatever the renderer
	 * reports for that button.
	 */
	public String getButton(String configJson) {
		JSONObject jObject = null;
		try {
			jObject = new JSONObject(configJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jObject == null) {
			return "";
		}
		String rel = mActivity.mNodeProcesser.renderer.handleGpsEvent(jObject);
		return rel;
	}

	public void setBackground(final String config) {
		// Created on the first call and reused after that, until onDestroy clears it.
		if(mAppBackground == null){
			mAppBackground = new BackgroundSetter(mActivity);
		}
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mAppBackground.applyConfig(config);
			}
		});
	}

	public void setDialog(final String json) {
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jObj != null) {
			// A missing "type" defaults to the alert suffix; a type matching neither constant
			// shows nothing.
			String dialogType = JsonUtils.getString(jObj, "type", AppConstants.alertSuffix);
			if (dialogType.equals(AppConstants.confirmSuffix)) {
				mShowDialog = new ShowDialogApi(mActivity);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mShowDialog.showDialog(json);
					}
				});

			} else if (dialogType.equals(AppConstants.alertSuffix)) {
				mTipDialog = new TipApi(mActivity);

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mTipDialog.showTip(json);
					}
				});
			}
		}
	}

	public void goBack() {
		// Reuses the activity's own back-key handling, passing no KeyEvent object.
		mActivity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
	}

	public void goBackToWindow() {
		mActivity.onBackToWindow(android.view.KeyEvent.KEYCODE_BACK);
	}

	public void goBackToMain() {
		Intent intent = new Intent();
		intent.setClass(mActivity, AppMain.class);
		 // CLEAR_TOP with SINGLE_TOP brings an existing main screen to the front and finishes the
		 // activities above it, instead of starting a second copy.
		 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | //
		 Intent.FLAG_ACTIVITY_NEW_TASK | //
		 Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mActivity.startActivity(intent);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		if (mTipDialog != null) {
			mTipDialog = null;
		}
		if (mShowDialog != null) {
			mShowDialog = null;
		}
	}

	/**
	 * A null title becomes "". Example: setTitle("Cart") sends
	 * [{"context":uriType1,"viewId":3,"text":"Cart"}] through setButton, so the title is updated
	 * like any button with view id 3.
	 */
	public void setTitle(String configJson) {
		if (configJson == null) {
			configJson = "";
		}
		
		JSONObject jObject = new JSONObject();
		JSONArray jArray = null;
		try {
			jObject.put("context", AppConstants.uriType1);
			jObject.put("viewId", 3);
			jObject.put("text", configJson);
			jArray = new JSONArray();
			jArray.put(jObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jArray != null) {
			setButton(jArray.toString());
		}
	}

	@Override
	public void onDestroy(AppcloudActivity activity) {
		super.onDestroy(activity);
		mTipDialog = null;
		mShowDialog = null;
		mAppBackground = null;
	}
}
