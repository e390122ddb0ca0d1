/*
 * Shows Toast messages described by JSON with "message", "duration" and "imageId" keys. showTip
 * parses a caller's string, while showTipWithImage and showTipWithDuration build the JSON
 * themselves. All three pass it to showToast, which uses the Context given to the constructor.
 */
package com.obvanex.appcloud.core.dialog;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.core.appui.clazz.ActivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * tip 接口，以Toast显示"message"
 */
public final class TipApi extends ActivityHelper {

	private Context context;
	public static String interfaceName = "tip";

	/**
	 * Input for which JsonUtils.parseObject returns null shows nothing.
	 */
	public final void showTip(String params) {
		JSONObject json = JsonUtils.parseObject(params);
		if (json != null) {
			showToast(json);
		}
	}

	public TipApi(Context context) {
		this.context = context;
	}

	/**
	 * This constructor leaves context null for every later toast.
	 */
	public TipApi() {

	}

	/**
	 * Tip可带图形的提示方式
	 */
	public final void showTipWithImage(String text, int imageRes, int duration) {
		// A duration of 3000 gives a long toast, and 2000 or less gives a short one.
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("message", text);
			json.put("duration", duration);
			json.put("imageId", imageRes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json != null) {
			showToast(json);
		}
	}

	/**
	 * Tip可带显示长短的提示方式
	 */
	public final void showTipWithDuration(String txt, int duration ) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("message", txt);
			json.put("duration", duration);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json != null) {
			showToast(json);
		}
	}

	/**
	 * 具体Toast动作的地方
	 */
	private void showToast(JSONObject json) {
		if (json != null) {
			// A missing message gives null text. A duration over 2000 ms shows the toast long, and an
			// imageId shows that image above the text.
			String text = JsonUtils.optString(json, "message", null);
			Toast toast = Toast.makeText(context, text, json.optInt("duration", 0) > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			int imageId = json.optInt("imageId", 0);
			// When the toast's view is not a ViewGroup, the image is dropped and only the text
			// shows.
			if (imageId != 0 && toast.getView() instanceof ViewGroup) {
				ImageView image = new ImageView(context);
				image.setImageResource(imageId);
				((ViewGroup) toast.getView()).addView(image, 0);
			}
			toast.show();
		}
	}

}
