/*
 * A two-level bitmap cache: an LruCache sized by pixel bytes in front of PNG files in the images
 * folder. getBitmap looks in memory first and promotes a disk hit into memory, and putBitmap
 * writes both levels. Keys are free text, usually made by buildKey, and each is hashed with md5
 * for its file name. The disk folder is a static field set when the singleton is made, and static
 * getFilePath relies on it.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps kept in memory, up to AppInfo.bitmapPoolSize bytes, and as files in CacheDirs' images
 * folder, named by the md5 of their key.
 */
public final class ImageCache {

	private static ImageCache instance;
	private static String diskDir;

	private final Context context;
	private final LruCache<String, Bitmap> memory;

	private ImageCache(Context context) {
		this.context = context;
		diskDir = CacheDirs.getCacheDir(context, CacheDirs.imagesDir);
		memory = new LruCache<String, Bitmap>(AppInfo.bitmapPoolSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts pixel bytes, so the pool size is a byte budget: a 100x100 ARGB_8888
				// bitmap counts 40000.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCache(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The key of a copy scaled to w x h.
	 */
	public static String buildKey(String url, int w, int h) {
		return url + "#" + w + "x" + h;
	}

	/**
	 * The file that holds the url's bitmap, or null when none was stored or getInstance has not run.
	 */
	public static String getFilePath(String url) {
		if (diskDir == null || url == null) {
			return null;
		}
		File file = new File(diskDir, AppConstants.md5(url));
		return file.exists() ? file.getAbsolutePath() : null;
	}

	public boolean contains(String key) {
		// getFilePath is called with the key here, matching putBitmap, which also names files by
		// the key's md5.
		return key != null && (memory.get(key) != null || getFilePath(key) != null);
	}

	/**
	 * From memory, else from disk; null for a null key or a miss.
	 */
	public Bitmap getBitmap(String key) {
		if (key == null) {
			return null;
		}
		Bitmap bitmap = memory.get(key);
		if (bitmap == null) {
			String path = getFilePath(key);
			bitmap = path == null ? null : BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				memory.put(key, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * A null key or bitmap is ignored. The images folder is made again if a version update removed it.
	 */
	public void putBitmap(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		memory.put(key, bitmap);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(CacheDirs.getCacheDir(context, CacheDirs.imagesDir), AppConstants.md5(key)));
			// PNG is lossless, so the quality value has no effect and the file decodes back to the
			// same pixels.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
