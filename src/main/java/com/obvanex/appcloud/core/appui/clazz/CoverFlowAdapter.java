/*
 * Gallery adapter built on ImageAdapter that shows each entry of its JSON data as a reflected
 * image. Each cell first shows a cached reflected bitmap keyed by the URL plus "_reflect", or else
 * a reflected placeholder. When nothing is cached, it starts an AsyncImageLoader for the URL and
 * registers it with the inherited task methods. On completion the callback finds the cell by its
 * tag, sets the reflected bitmap and caches it.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.net.AsyncImageLoader;
import com.obvanex.appcloud.net.NetCallbacks;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONObject;

public class CoverFlowAdapter extends ImageAdapter {

	public CoverFlowAdapter(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		ImageView i;

		if (convertView == null) {
			i = new ImageView(activity);
			// Height is 1.5 times the width. For example, if dpToPx(48) is 144, the cell is 144 by
			// 144 + 72 = 216 pixels.
			i.setLayoutParams(new Gallery.LayoutParams(DensityUtils.dpToPx(48), DensityUtils.dpToPx(48)
					+ DensityUtils.dpToPx(48) / 2));
			i.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			i = (ImageView) convertView;
		}

		final JSONObject imageUrl = JsonUtils.getJSONObject(data, position);
		// The JSON object is the tag, so the callback can find this cell with findViewWithTag.
		// After recycling, a new object is set, so an old callback no longer finds the view.
		i.setTag(imageUrl);

		final String url = JsonUtils.getString(imageUrl, "url",null);
		Bitmap bitmap = ImageCache.getInstance(activity).getBitmap(
				url + "_reflect");

		if (bitmap != null) {
			i.setImageBitmap(bitmap);
		} else {
			// The placeholder is decoded and reflected again on every bind that misses the cache.
			i.setImageBitmap(DensityUtils.addReflection(BitmapFactory.decodeResource(
					activity.getResources(),R.drawable.default_load_new)));
		}

		// A load starts only when nothing is cached, the entry has a url, and bumpTask returns
		// false for it.
		if (bitmap == null && url != null && !bumpTask(url)) {
			final AsyncImageLoader task = new AsyncImageLoader(activity, imageUrl, bitmap == null,
					itemWidth, itemHeight, Boolean.TRUE,
					new NetCallbacks.DownloadCallback() {
						@Override
						public void onComplete(final Object result, final Object tag) {
							if (result != null) {
								// The finished task is removed under the url read back from the
								// tag.
								removeTask(JsonUtils.getString((JSONObject) tag, 
										"url", null));

								final Bitmap bitmap = (Bitmap) result;

								// Check if the ImageView has been recycled for
								// another imageUrl
								final ImageView iv = (ImageView) parent.findViewWithTag(tag);

								// If the cell was recycled for another entry, the bitmap is
								// neither shown nor cached.
								if (iv != null) {
									final Bitmap bitmapReflected = DensityUtils
											.addReflection(bitmap);
									iv.setImageBitmap(bitmapReflected);

									ImageCache.getInstance(activity).putBitmap(url + "_reflect",
											bitmapReflected);
								}
							}
						}
					});

			task.execute(new String[]{url});

			addTask(url, task, 5);
		}

		return i;
	}
}
