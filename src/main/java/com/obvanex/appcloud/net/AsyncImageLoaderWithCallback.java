/*
 * An image loader that also reports to a ResultCallback with loadState (1 once a stream was
 * decoded), the resulting bitmap (null on failure or cancel) and the user info. It runs before the
 * base post-execute handling, and the base class is given no DownloadCallback.
 */
package com.obvanex.appcloud.net;

import android.content.Context;

/**
 * 带回调的异步下载图片
 *
 */
public final class AsyncImageLoaderWithCallback extends AsyncImageLoader {

	public interface ResultCallback {
		void onResult(int loadState, Object bitmap, Object userInfo);
	}
	
	private ResultCallback callback;
	
	public AsyncImageLoaderWithCallback(Context context, Object userInfo, boolean useCache, int scaleWidth,
			int scaleHeight, Boolean scaleToFit, ResultCallback callback) {
		super(context, userInfo, useCache, scaleWidth, scaleHeight, scaleToFit, null);
		this.callback=callback;
	}
	
	@Override
	protected final void onPostExecute(Object mBitmap) {
		if (callback != null) {
			callback.onResult(this.loadState, mBitmap, getUserInfo());
		}
		super.onPostExecute(mBitmap);
	}

}
