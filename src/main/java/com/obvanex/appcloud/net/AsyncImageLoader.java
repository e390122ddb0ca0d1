/*
 * Downloads one image URL on a background worker, spools the body to a temp file, decodes it at
 * the target size and stores the results in ImageCache. doInBackground checks the URL, falls back
 * to the cache when there is no HTTP client, runs a GET and passes a 200 response stream to
 * decodeStream; readContent uses the same decoding. onCancelled sets aborted, which is checked
 * before the request and before decoding, while the read loop polls the inherited cancelled flag.
 * When a handler is set, progress goes to it as what 14 messages with the percentage in arg1 and
 * the user info as obj.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvanex.appcloud.util.BitmapDecoder;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.ImageCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * 异步下载图片
 *
 */
public class AsyncImageLoader extends NetCallbacks {

	private int contentLength = 0;
	private Handler handler;
	/**
	 * 图片要显示的宽度(px)，默认是屏幕宽度
	 * */
	int width = DensityUtils.screenWidth;
	/**
	 * 图片要显示的高度(px)，默认是屏幕高度
	 * */
	int height = DensityUtils.screenHeight;
	/**
	 * 下载后的内容是否需要适应指定的大小，默认为false。
	 * */
	boolean scaleToFit = false;
	volatile boolean aborted = false;
	protected int loadState = 0;
	String imageUrl = null;
	boolean useCache;
	
	String logTag = "AsyncImgLoad";

	@Override
	protected final Object readContent(InputStream is) {
		return decodeStream(is);
	}
	
	/**
	 * 默认的构造函数
	 * @param context
	 * @param userInfo
	 * @param useCache 是否使用缓存。
	 * @param scaleWidth 缩放后图片宽度
	 * @param scaleHeight 缩放后图片高度
	 * @param scaleToFit 是否要按指定的大小进行适屏。
	 * @param callback 下载回调函数。
	 */
    public AsyncImageLoader(Context context, Object userInfo, boolean useCache, 
    		int scaleWidth, int scaleHeight, Boolean scaleToFit, DownloadCallback callback) {
    	super(context, userInfo, callback);
    	this.width = scaleWidth;
    	this.height = scaleHeight;
    	this.scaleToFit = scaleToFit;
    	this.useCache = useCache;
    }

	/**
	 * 以屏幕尺寸作为缩放尺寸的构造函数。
	 * @param context
	 * @param userInfo
	 * @param useCache 是否使用缓存。
	 * @param scaleToFit 是否要按指定的大小进行适屏。
	 * @param callback
	 */
	public AsyncImageLoader(Context context, Object userInfo, boolean useCache, 
			Boolean scaleToFit, DownloadCallback callback) {
		super(context, userInfo, callback);
		width = DensityUtils.screenWidth;
		height = DensityUtils.screenHeight;
		this.scaleToFit = scaleToFit;
		this.useCache = useCache;
	}
	
	@Override
	protected final Object doInBackground(String... params) {
		String url = params[0];
		setUrl(url);	// 将getUrl()初始化一下
		// URLs that are empty, have no scheme separator or start with '/' return null before any
		// network or cache access.
		if (getUrl() == null || getUrl().length() == 0 || !getUrl().contains("://") || getUrl().startsWith("/")) {
			return null;
		}
		Log.i(logTag, "doInBackground, download:" + getUrl());
		
		Bitmap bitmap = null;
		// With no client, the result can come only from the cache, keyed by the raw URL, and only
		// when useCache is set and the task was not cancelled.
		if (httpClient == null) {	// 网络连接不可用
			// 网络不可用，则尝试读取缓存中的数据。
			if (useCache && !cancelled) {
				bitmap = ImageCache.getInstance(getContext()).getBitmap(getUrl());
			}
			Log.i(logTag, "网络连接有问题，返回");
			return bitmap;
		}
		
		HttpGet request = null;
		try {
			
			request = new HttpGet(getUrl());
		} catch (Exception e) {
			Log.i(logTag, e.getMessage()+"_url:"+getUrl());
		}
		if (request != null && !aborted) {
			try {
				HttpResponse serverResponse = httpClient.execute(request);
				if (serverResponse.getStatusLine().getStatusCode() == 200) {// statusCode == 200说明是正常连接
					InputStream is = serverResponse.getEntity().getContent();

					// An unknown length comes back as -1, which makes the progress ratio in
					// decodeStream negative, so no percentage updates are sent.
					contentLength = (int) serverResponse.getEntity().getContentLength();	// 取得图片长度
					if (!aborted) {	// 下载图片
						bitmap = decodeStream(is);
						is.close();	// 关闭HTTP输入流
						request.abort();
						// Marks that the stream was decoded, even if decoding produced null; it
						// stays 0 on a non-200 reply, an exception or an abort.
						// AsyncImageLoaderWithCallback reports this value.
						loadState = 1;
					} else {	// 下载被中止
						return bitmap;
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (handler != null && bitmap != null) {
				publishProgress(100);
			}
		}
		return bitmap;
	}
	
	/**
	 * 先将输入流写入临时文件，再按指定大小解码成图片并存入缓存
	 */
	private synchronized Bitmap decodeStream(InputStream is) {
		Bitmap bitmap = null;
        // This local shadows the field and records only a cancel that happens during the read
        // loop.
        boolean aborted = false;
		File tempFile = null;	// 缓存文件
		BufferedOutputStream bos = null;	// 输出流
		try {
			// The temp file is named after the current time in milliseconds and is deleted after
			// decoding or on error.
			tempFile = new File(CacheDirs.getCacheDir(getContext(), CacheDirs.tempDir) + Long.toString(System.currentTimeMillis()));
			bos = new BufferedOutputStream(new FileOutputStream(tempFile), 8*1024);
            int total = 0;
            int count = 0;
            int c;
     		while ((c = is.read()) != -1) {
     			if (cancelled) {	// 取消下载
     				aborted = true;
                    break;
     			}
                total++;
                count++;
     			bos.write(c);
                // 更新下载百分比
                if (handler != null && contentLength >= 0 && (count * 100 / contentLength) >= 5) {
                    publishProgress((int) (0.90f * (total * 100 / contentLength)));
                    count = 0;
                }
            }
            if (!aborted && handler != null) {
                publishProgress(90);
            }
		} catch (Exception e) {
			e.printStackTrace();
			// After a read or write error the file is dropped, decoding is skipped and null is
			// returned.
			if (tempFile != null) {
				tempFile.delete();
				tempFile = null;
			}
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ie) {
				}
			}
		}
		
		if (tempFile != null && !aborted) {	// 根据文件获取缩略图
			// The decoded bitmap is cached under the URL. A scaled copy is cached under a key
			// built from the URL and size only when scaleBitmap returned a different object.
			bitmap = BitmapDecoder.decodeFile(tempFile.getPath(), width, height);
			if (bitmap != null) {	// 原始图片
				ImageCache.getInstance(getContext()).putBitmap(getUrl(), bitmap);
			}
			tempFile.delete();
			if (bitmap != null && scaleToFit) {
				Bitmap tb = DensityUtils.scaleBitmap(bitmap, width, height);
				if (tb != bitmap) {	// 适配屏幕后对象发生变更，则保存一份新的图片信息
					ImageCache.getInstance(getContext()).putBitmap(ImageCache.buildKey(getUrl(), width, height), tb);
				}
				// With scaleToFit the scaled bitmap is returned, not the decoded one.
				return tb;
			}
		}
		
		return bitmap;
	}

	@Override
	protected final void onCancelled() {
        super.onCancelled();
        // Setting the field makes the overridden isCancelled report true, which the base handler
        // checks before passing the result to onPostExecute.
        aborted = true;
    }

	@Override
	public final boolean isCancelled() {
		return aborted;
    }

    private void publishProgress(int progress) {
        // The caller must ensure handler is not null; both call sites check it first.
        Message mg = handler.obtainMessage(14, progress, 0, getUserInfo());
        handler.sendMessage(mg);
	}
	
}
