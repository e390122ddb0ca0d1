/*
 * Grid adapter over JSON items that shows each item's "small_photo" at item size, with a badge
 * when infos.vip is above 0. The first getView, or the first after markNeedsReset, captures the
 * parent grid, adds a scroll listener and loads an estimated first screen. While scrolling, the
 * listener only records the visible range; loading waits until scrolling goes idle. getView draws
 * from ImageCache or a placeholder, while loadImages starts async loads for uncached URLs and
 * tracks them in the base-class task list. Each load's callback finds its row by tag and sets the
 * scaled bitmap.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.net.AsyncImageLoaderWithCallback;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class GridImageAdapter extends ImageAdapter {
	/**
	 * Set by markNeedsReset; the next getView takes the grid again, replaces the scroll listener
	 * and reloads from item 0.
	 */
	private boolean needsReset;

	private GridView gridView;
	private LayoutInflater inflater = null;

	public GridImageAdapter(AppcloudActivity activity) {
		super(activity);
		// A 120 by 120 pixel default until setItemSize changes it.
		itemWidth = 120;
		itemHeight = 120;
		inflater = activity.getLayoutInflater();
	}

	int firstVisible;
	int visibleCount;
	/**
	 * True when the visible range changed since the last load; the idle handler clears it after
	 * loading that range.
	 */
	boolean pendingScroll;
	protected ArrayList<LoadTask> loadingTasks = new ArrayList<LoadTask>();

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		if (gridView == null || needsReset) {
			needsReset = false;

			gridView = (GridView) parentView;

			if (gridView != null) {
				gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							if (pendingScroll) {
								loadImages(firstVisible, visibleCount);
								pendingScroll = false;
							}
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

						view.clearFocus();

						// Only a real change marks a load as pending, so repeated callbacks for
						// the same range ask for nothing new.
						if (firstVisibleItem != firstVisible || visibleItemCount != visibleCount) {
							firstVisible = firstVisibleItem;
							visibleCount = visibleItemCount;
							pendingScroll = true;
						}
					}
				});
			}
			firstVisible = 0;
			// Rough first-screen count with integer division: a 1080 by 1920 screen and 120-pixel
			// items give 1920/120 × 1080/120 = 16 × 9 = 144.
			visibleCount = DensityUtils.screenHeight / itemWidth * (DensityUtils.screenWidth / itemHeight);

			Log.i("GridImageAdapter", "mVisibleItemCount:" + visibleCount);
			loadImages(firstVisible, visibleCount);
		}
		RelativeLayout itemLayout = null;
		if (convertView == null) {
			itemLayout = (RelativeLayout) inflater.inflate(R.layout.grid_image_item, null);
			itemLayout.setLayoutParams(new AbsListView.LayoutParams(this.itemWidth, this.itemHeight));
		} else {
			itemLayout = (RelativeLayout) convertView;
		}
		ImageView imageView = (ImageView) itemLayout.findViewById(R.id.imageview);
		ImageView vipImageView = (ImageView) itemLayout.findViewById(R.id.imageview_badge);

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		JSONObject itemData = JsonUtils.getJSONObject(data, position);
		// The row is tagged with this item's JSON object, so a load callback can find the row
		// still showing that same object; a recycled row gets a new tag.
		itemLayout.setTag(itemData);

		String smallPhotoUrl = JsonUtils.getString(itemData, "small_photo", null);
		JSONObject infos = JsonUtils.getJSONObject(itemData, "infos");
		int vip = JsonUtils.getInt(infos, "vip", 0);

		vipImageView.setVisibility(vip > 0 ? View.VISIBLE : View.GONE);
		// The cache is checked first for the scaled copy, then the raw URL, then the placeholder,
		// so scaling happens once for each URL and size.
		Bitmap bitmap = ImageCache.getInstance(activity).getBitmap(ImageCache.buildKey(smallPhotoUrl, itemWidth, itemHeight));

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			bitmap = ImageCache.getInstance(activity).getBitmap(smallPhotoUrl);
			if (bitmap != null) {
				Bitmap scaledBitmap = DensityUtils.scaleBitmap(bitmap, itemWidth, itemHeight);
				// Caches only when scaleBitmap returned a new bitmap.
				if (scaledBitmap != bitmap) {
					ImageCache.getInstance(activity).putBitmap(ImageCache.buildKey(smallPhotoUrl, itemWidth, itemHeight), scaledBitmap);
				}
				imageView.setImageBitmap(scaledBitmap);
			} else {
				imageView.setImageResource(R.drawable.default_load_grid);
			}
		}
		gridView.clearChildFocus(itemLayout);
		return itemLayout;
	}

	public final void reloadVisibleItems() {
		loadImages(firstVisible, visibleCount);
	}

	public final void loadImages(int start, int count) {
		// Before the first getView the grid is null, so this, and reloadVisibleItems, do nothing.
		if (data == null || count <= 0 || gridView == null) {
			return;
		}
		for (int i = 0; i < count; i++) {
			// Indices past the end of the data are skipped, so an overestimated count is harmless.
			if (i + start < data.length()) {
				JSONObject obj = JsonUtils.getJSONObject(data, i + start);
				String url = JsonUtils.getString(obj, "small_photo", null);
				boolean contains = ImageCache.getInstance(activity).contains(url) || ImageCache.getInstance(activity).contains(ImageCache.buildKey(url, itemWidth, itemHeight));

				if (contains)
					continue; // skip images already in the cache

				// A URL that is already loading is moved to the front of the task list rather than
				// started again, so it is cancelled last.
				if (bumpTask(url))
					continue;

				AsyncImageLoaderWithCallback fateLoadTask = new AsyncImageLoaderWithCallback(activity, obj, !contains, itemWidth, itemHeight, false, new AsyncImageLoaderWithCallback.ResultCallback() {
					@Override
					public void onResult(int what, Object result, Object obj) {
						String loadedUrl = JsonUtils.getString((JSONObject) obj, "small_photo", null);
						removeTask(loadedUrl);
						ImageView imageV = null;
						try {
							// If the row has scrolled off or been reused, the lookup fails and the
							// exception is swallowed, leaving imageV null and the result unused.
							imageV = (ImageView) gridView.findViewWithTag(obj).findViewById(R.id.imageview);
						} catch (Exception e) {
						}

						if (imageV != null) {
							// A null result with what 0 shows the failure image; any other null
							// result leaves the view as it is.
							if (result == null && what == 0 && !contains) {
								imageV.setImageResource(R.drawable.load_failed);
							} else if (result != null) {
								Bitmap bitmap = (Bitmap) result;
								Bitmap scaledBitmap = DensityUtils.scaleBitmap(bitmap, itemWidth, itemHeight);
								if (scaledBitmap != bitmap) {
									ImageCache.getInstance(activity).putBitmap(ImageCache.buildKey(url, itemWidth, itemHeight), scaledBitmap);
								}
								imageV.setImageBitmap(scaledBitmap);
							}
						}
					}
				});
				fateLoadTask.execute(new String[]{url});
				// Capping the list at visibleCount cancels the oldest loads once more are pending
				// than fit on screen.
				addTask(url, fateLoadTask, visibleCount);
			}
		}
	}

	public final void markNeedsReset() {
		needsReset = true;
	}
}
