/*
 * Supplies the image pages of a picture gallery from inherited JSON data, loading each item's
 * "url" through the universal image loader with memory and disk caching. Positions wrap modulo the
 * item count. While a page loads, a placeholder is shown and, outside single-picture mode, a load
 * percentage read from the gallery. Failed loads go to a NetErrorHelper, which in that mode makes
 * the gallery show its error view for the selected page.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;

import org.json.JSONObject;

public class PictureGalleryAdapter extends ImageAdapter {
	private PictureGallery gallery;
	private LayoutInflater inflater;
	/**
	 * Cleared at the start of every getView and set by any completed load, so it tells whether a
	 * load has finished since the last page was bound.
	 */
	private volatile boolean imageLoaded;
	private NetErrorHelper netErrorHelper;
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER;
	private DisplayImageOptions displayOptions;
	
	public PictureGalleryAdapter(AppcloudActivity activity) {
		super(activity);
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(this.activity.mInterfaceList.galleryApi.isViewSinglePicFlag()){
			netErrorHelper = new NetErrorHelper();
			
			displayOptions = buildDisplayOptions();
		} else {
			
			displayOptions = buildDisplayOptions();
			// The error view appears only if the failed index is the selected page, the gallery is
			// still attached and no error view is showing yet. In single-picture mode the helper
			// is built without this listener.
			netErrorHelper = new NetErrorHelper(new NetErrorHelper.OnNetErrorListener() {

				@Override
				public void onNetError(int curIndex) {
					if(gallery.getSelectedItemPosition() == curIndex
						&& gallery.getParent() != null
						&& !gallery.isNetErrorShowing()
						) {
						gallery.showNetError();
					}
				}
				
			});
			 
		}
	}
	
	public final void setScaleType(ImageView.ScaleType scaleType){
		this.scaleType = scaleType;
	}
	
	public int getCount() {
		return data == null	|| data.length() == 0 ? 0
				: data.length();
	}
	
	public Object getItem(int position) {
		// Wraps any position onto the data: with 4 items, position 9 gives 1. An empty list yields
		// 0.
		return getCount() == 0 ? 0 : position % getCount();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(gallery == null){
			// The gallery is taken from the first parent passed in and kept; the error listener
			// and refreshSelectedItem rely on it, so they work only after a page has been bound.
			gallery  = (PictureGallery)parent;
		}
		setImageLoaded(false);
		
		final RelativeLayout relativeLayout;
		if (null == convertView) {
			relativeLayout = (RelativeLayout) inflater.inflate(
			R.layout.picture_gallery_item, null);
			relativeLayout.setBackgroundColor(Color.TRANSPARENT);
			relativeLayout.setLayoutParams(new Gallery.LayoutParams(itemWidth,itemHeight));
		} else {
			relativeLayout = (RelativeLayout) convertView;
		}
		
		final ZoomImageView imageView = (ZoomImageView)relativeLayout.findViewById(R.id.imageview);
		imageView.setScaleType(scaleType);
		final TextView percentText = (TextView)relativeLayout.findViewById(R.id.textview_percent);
		percentText.setVisibility(View.GONE);
		
		final JSONObject item = JsonUtils.getJSONObject(data,getCount() == 0 ? 0 : position % getCount()); 
		
		relativeLayout.setTag(item);
		final String src_photo = JsonUtils.getString(item, "url", null);
		String previewUrl = JsonUtils.getString(item, "small_photo", null);
		
		ImageLoader.getInstance().displayImage(src_photo, imageView, 
				displayOptions,
				new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if (activity.mInterfaceList.galleryApi.isViewSinglePicFlag()) {
						imageView.setImageResource(R.drawable.default_load_new);
					} else {
						imageView.setImageResource(R.drawable.img_loading);
						// The percentage is looked up by the item's JSON object itself, and an
						// absent entry shows 0%.
						Integer percent = gallery.getMapLoadPercent()
								.get(item);
						percentText.setText(percent == null ? "0%" : percent.toString() + "%");
						percentText.setVisibility(View.VISIBLE);
					}
					// Placeholders are stretched; the chosen scale type returns only when a bitmap
					// arrives.
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
					netErrorHelper.notifyNetError(getCount() == 0 ? 0 : position % getCount());
					if (activity.mInterfaceList.galleryApi.isViewSinglePicFlag()) {
						imageView.setImageResource(R.drawable.default_load_new);
					} else {
						imageView.setImageResource(R.drawable.img_loading);
						Integer percent = gallery.getMapLoadPercent()
								.get(item);
						percentText.setText(percent == null ? "0%" : percent.toString() + "%");
						percentText.setVisibility(View.VISIBLE);
					}
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);
					imageView.setScaleType(scaleType);
					setImageLoaded(true);
				}
			});
		
		return relativeLayout;
	}
	
	public final synchronized void setImageLoaded(boolean imageLoaded) {
		this.imageLoaded = imageLoaded;
	}

	public final synchronized boolean isImageLoaded() {
		return imageLoaded;
	}

	public final void refreshSelectedItem() {
		// The child index is the selected position minus the first visible one, because the
		// gallery holds views only for visible pages. The view is then rebound in place through
		// getView, with itself passed as convertView.
		View selectedView = gallery.getChildAt(gallery.getSelectedItemPosition() - gallery.getFirstVisiblePosition());
		if(selectedView != null)
			gallery.getAdapter().getView(gallery.getSelectedItemPosition(), selectedView, gallery);
	}

	
	private DisplayImageOptions buildDisplayOptions() {
		// Built lazily, once, under the adapter's lock; RGB_565 uses 2 bytes per pixel instead of
		// 4.
		synchronized (this) {
			if (displayOptions == null) {
				displayOptions = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
			}
		}
		return displayOptions;
	}
	
}
