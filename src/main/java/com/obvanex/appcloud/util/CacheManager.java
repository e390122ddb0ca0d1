/*
 * Keeps a process-wide map in front of per-key files: put writes both, and get reads the map,
 * falling back to the file once per key.
 */
package com.obvanex.appcloud.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects between screens by key and keeps them in CacheDirs' data folder, so that they
 * outlive the process.
 */
public final class CacheManager {

	private static CacheManager instance;

	private final Context context;
	private final Map<String, Object> objects = new HashMap<String, Object>();

	private CacheManager(Context context) {
		this.context = context;
	}

	public static synchronized CacheManager getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton holds no Activity.
			instance = new CacheManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The object must be Serializable to be kept on disk.
	 */
	public synchronized void put(String key, Object value) {
		objects.put(key, value);
		FileUtil.writeObjectToFile(value, CacheDirs.getCacheDir(context, CacheDirs.dataDir), key);
	}

	/**
	 * What was put under the key, in this process or an earlier one; null when nothing was.
	 */
	public synchronized Object get(String key) {
		if (!objects.containsKey(key)) {
			// A miss is stored as null under the key, so later gets in this process skip the disk.
			objects.put(key, FileUtil.readObjectFromFile(CacheDirs.getCacheDir(context, CacheDirs.dataDir), key));
		}
		return objects.get(key);
	}
}
