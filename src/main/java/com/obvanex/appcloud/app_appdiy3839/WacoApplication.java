/*
 * Keeps the process-wide Application object in a static field for getContext and sets up the
 * ImageLoader singleton once when the process starts. Images then load with lowered thread
 * priority, one cached size per image in memory, disk file names built by MD5 hashing, a 50 MB
 * disk cache and newest-first task order.
 */
package com.obvanex.appcloud.app_appdiy3839;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class WacoApplication extends Application {

	private static WacoApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// 初始化universal image loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs().build();
		// 50 * 1024 * 1024 gives a disk cache of 52,428,800 bytes.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext() {
		return instance;
	}
}
