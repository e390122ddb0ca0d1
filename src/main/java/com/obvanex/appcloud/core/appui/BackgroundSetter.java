/*
 * Sets the activity's background view from a JSON config that holds an optional mask colour and
 * background image url. applyConfig first clears the background. It then shows a cached bitmap, or
 * shows the mask colour while an AsyncImageLoader fetches the image. The view's tag holds the url
 * that is currently wanted, and the download callback applies a bitmap only while the tag still
 * matches, so a later applyConfig with another url or none wins over an older download.
 */
package com.obvanex.appcloud.core.appui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.net.AsyncImageLoader;
import com.obvanex.appcloud.net.NetCallbacks;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundSetter {
	public static String backgroundKey = "background";
	AppcloudActivity activity;
	View targetView;

	public BackgroundSetter(AppcloudActivity activity) {
		this.activity = activity;
		targetView = activity.mLayout.backgroundView;
	}

	/**
	 * -2 means no mask, and applyMaskColor does nothing then. A missing, empty or "-2" mask value
	 * all map to -2; any other string goes through AppConstants.parseColor.
	 */
	private int maskColor = -2;
	private String bgImageUrl = null;

	public final void applyConfig(String jsonCompCfg) {
		JSONObject jconfig = null;
		try {
			// Invalid JSON leaves jconfig null, so the whole call does nothing and the old
			// background stays.
			jconfig = new JSONObject(jsonCompCfg);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		if (jconfig != null) {
			String str = JsonUtils.opt(jconfig, "mask", (String) null);
			if (str == null || str.length() == 0 || str.equals("-2")) {
				maskColor = -2;
			} else {
				maskColor = AppConstants.parseColor(str);
			}
			bgImageUrl = JsonUtils.opt(jconfig, "bgimage", (String) null);
			// Cleared first so that no earlier image or colour survives when the new config has
			// neither.
			targetView.setBackgroundDrawable(null);
			if (bgImageUrl != null && bgImageUrl.length() > 0) {
				targetView.setTag(bgImageUrl);
				Bitmap curBmp = ImageCache.getInstance(activity).getBitmap(bgImageUrl);
				if (curBmp == null) {
					// With no cached bitmap, the mask colour stands in until the download
					// finishes.
					applyMaskColor();
				} else {
					targetView.setBackgroundDrawable(new BitmapDrawable(
							activity.getResources(), curBmp));
				}

				if (curBmp == null) {
					new AsyncImageLoader(activity, bgImageUrl, false,
							(curBmp == null),
							new NetCallbacks.DownloadCallback() {
								@Override
								public void onComplete(Object result, Object key) {
									// The url is compared ignoring case; a null result leaves the
									// mask colour in place.
									String tag = (String) targetView.getTag();
									String url = (String) key;
									if (tag == null || tag.length() == 0) {

									} else {
										if (url.equalsIgnoreCase(tag)) {
											if (result != null) {
												Bitmap bmp = (Bitmap) result;
												targetView
														.setBackgroundDrawable(new BitmapDrawable(
																activity.getResources(),
																bmp));
											}
										}
									}
								}
							}).execute(new String[] { bgImageUrl });
				}
			} else {
				targetView.setTag(null);	// a download still on its way for an earlier url is dropped
				if (maskColor != -2) {
					// Without a mask, the background stays null from the clearing above.
					applyMaskColor();
				}
			}
		}

	}

	private void applyMaskColor() {
		if (maskColor != -2) {
			ColorDrawable colorDrawable = new ColorDrawable(maskColor);
			targetView.setBackgroundDrawable(colorDrawable);
		}
	}
}
