/*
 * Shows a bottom popup for getting a head picture from the camera or the photo album. Both choices
 * call the camera API's getPicture with the page's request plus a sourceType.
 */
package com.obvanex.appcloud.core.appui.api;

import android.view.Gravity;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.PhotoPickerPopup;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The head-picture picker: its take and pick buttons get a picture through the camera API, with
 * the page's onSuccess and onFail callbacks.
 */
public class HeadPic_API extends ApiBase {
	public static final String INTERFACE_NAME = "headpic";

	public HeadPic_API(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public void show(String json) {
		final JSONObject request = JsonUtils.parseObject(json);
		if (request == null) {
			// Invalid JSON shows nothing.
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PhotoPickerPopup popup = new PhotoPickerPopup(mActivity) {
					@Override
					public void onTakePhoto() {
						getPicture("CAMERA");
					}

					@Override
					public void onPickPhoto() {
						getPicture("SAVEDPHOTOALBUM");
					}

					private void getPicture(String sourceType) {
						try {
							// The request is copied through its text before sourceType is added,
							// so the two buttons never write into the shared request object.
							mActivity.mInterfaceList.cameraApi.getPicture(new JSONObject(request.toString()).put("sourceType", sourceType).toString());
						} catch (JSONException e) {
							// On a JSON failure the error is only printed, and getPicture is not
							// called.
							e.printStackTrace();
						}
					}
				};
				// A missing title gives an empty one.
				popup.setTitle(JsonUtils.getString(request, "title", ""));
				popup.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
			}
		});
	}
}
