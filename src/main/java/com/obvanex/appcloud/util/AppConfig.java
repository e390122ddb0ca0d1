/*
 * Loads key=value settings from an assets file into a Hashtable once and builds the app's URLs
 * from them. The first getInstance call creates the single instance: the constructor reads the
 * file, and then rootKey is set to what UrlParser.extractDomain returns for root_path. Later calls
 * ignore their context. getEntryUrl prefers a non-empty URL given to setOverrideUrl over the
 * configured home page.
 */
package com.obvanex.appcloud.util;

import android.content.Context;

import com.obvanex.appcloud.core.dialog.TipApi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/***
 * 应用程序配置
 * 
 * 
 */
@SuppressWarnings("rawtypes")
public final class AppConfig {
	private static AppConfig instance;
	private Hashtable<String, String> config;
	private String rootKey = null; //根路径的域名，用于判断url是否属于本程序
	
	private String overrideUrl = null;
	
	private AppConfig(Context context) {
		loadConfig(context);
	}
	
	public final static AppConfig getInstance(Context context) {
		if (instance == null) {
			instance = new AppConfig(context);
			// rootKey is set only after the constructor returns, so root_path has already been
			// loaded.
			instance.rootKey = UrlParser.extractDomain(instance.getRootPath());	
		}
		return instance;
	}
	
	public final String getRootKey()
	{
		return rootKey;
	}
	
	public final void setOverrideUrl(String theUrl)
	{
		overrideUrl = theUrl;
	}
	/***
	 * 加载配置
	 * 
	 * @param context
	 */
	private void loadConfig(Context context) {
		// 加载assets中的配置文件
		InputStream inputStream = null;
		config = new Hashtable<String, String>();
		try {
			inputStream = context.getAssets().open(AppConstants.configName);
			//支持配置文件的key与value之间(或key与等号之间，或等号与value之间)有空格
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String str = null;
			while((str=reader.readLine())!=null){
				// The limit of 2 keeps any later '=' in the value, so "a = b=c" gives name "a" and
				// value "b=c". Lines without '=' give one element and are skipped.
				String[] theArray = str.split("=", 2);
				if (theArray != null && theArray.length >= 2) {
						String theName = theArray[0];
						theName = theName.trim();
						String value = theArray[1];
						value = value.trim();
						
						//过滤掉空名称或空值
						if(theName.length() > 0 && value.length() > 0) {
							if (config.contains(theName)) {
								config.remove(theName);
							}
							
							// A key that appears again later in the file ends up with its last
							// value, because put overwrites.
							config.put(theName, value);
						}
					}
			}
		
			
		} catch (Exception e) { 
			e.printStackTrace();
			
			// Entries read before the failure stay in config, and a tip is shown for 5000 ms.
			TipApi api = new TipApi(context);
			api.showTipWithDuration("没有找到配置文件:" + AppConstants.configName, 5000);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/***
	 * 获取程序配置url
	 */
	public final String getAppUrl() {
		// A missing key makes get return null, and string concatenation then inserts the text
		// "null".
		String appUrl = config.get("root_path") + AppConstants.globalLayoutPath + getAppId();
		return appUrl;
	}

	/***
	 * 获取跟目录路径
	 */
	public final String getRootPath() {
		return config.get("root_path");
	}

	/***
	 * 获取appId
	 */
	public final String getAppId() {
		return config.get("app_id");
	}
	
	
	/**
	 * 如果设置覆盖的URL，则使用覆盖的URL.
	 */
	public final String getEntryUrl() {
		String entryUrl = "" ;
		
		// An empty override counts as unset.
		if(overrideUrl != null && overrideUrl.length() > 0) {
			entryUrl = overrideUrl;
		} else {
			entryUrl = config.get("root_path") + config.get("home_page") + "?appid=" + getAppId();
		}
		
		
		
		return entryUrl;
	} 
	
	public final Hashtable<String, String> getConfig() {
		return this.config;
	}
}
