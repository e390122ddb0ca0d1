/*
 * Gathers device and app facts into static fields and builds the user-agent string the app sends
 * with its web requests. init runs once per process: it reads the telephony IDs, sizes the bitmap
 * pool from the memory class, sets up DensityUtils, then builds the agent from a WebView's default
 * agent. DensityUtils.init must come before setUserAgent, because the agent embeds its screen
 * width, height and dpi. getSpecialInfo and getUniqueId read the static fields that init fills.
 */
package com.obvanex.appcloud.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvanex.appcloud.app_appdiy3839.WacoApplication;
import com.obvanex.appcloud.core.appui.api.LocalPreference_API;

import java.io.File;
import java.lang.reflect.Field;

public final class AppInfo {

	public static String imsi;
	public static String simSerial;
	public static String imei;
	
	//Global user-agent.
	public static String userAgent = "unKnown";
	
	private static boolean initialized = false;
	
	static int bitmapPoolSize = 4 * 1024 * 1024; // 4 MB

	public synchronized static void init(Context ctx) {
		if(!initialized) {
			readTelephonyIds(ctx);
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			// The pool gets one and a half eighths of the per-app memory class. For example, a
			// memory class of 64 gives 64*1024*1024/8 = 8388608 in integer arithmetic, then
			// 8388608*1.5 = 12582912 bytes (12 MB).
			bitmapPoolSize = (int) (am.getMemoryClass() * 1024 * 1024 / 8 * 1.5f);
			DensityUtils.init(ctx);
			// The WebView is built only to read the platform's default agent string. Android
			// requires WebView to be created on the main thread, so init must be called from
			// there.
			WebView wv = new WebView(ctx);  
			WebSettings ws=wv.getSettings();
			String uastr = ws.getUserAgentString();
			setUserAgent(ctx, uastr);
			
			// The flag is set only after every step has finished, so if a step throws, a later
			// call runs init again from the start.
			initialized = true;
		}
	}

	/**
	 * Android needs the phone-state permission for these getters; without it they throw
	 * SecurityException.
	 */
	public static void readTelephonyIds(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		imsi = tm.getSubscriberId();
		simSerial =  tm.getSimSerialNumber();
		imei =  tm.getDeviceId();
	}
	
	/**
	 * A null uastr leaves userAgent unchanged. Otherwise this appends " name/vName.vCode
	 * (lang-country;screen;///UID_installation-id) appname/<name>
	 * (Id:..,Appversion:..,Date:..,Channel:..,GetuiID:..)".
	 */
	public static void setUserAgent(Context ctx, String uastr) {
		if (uastr != null) {
			userAgent = uastr;
			
			String platform_name = getMetaString(ctx, "platform_name");
			String platform_versionName = getMetaString(ctx, "platform_versionName");
			// The platform_versionCode meta-data must be present as an integer, because the cast
			// unboxes it directly.
			int platform_versionCode = ((Integer) getMetaData(ctx, "platform_versionCode")).intValue();
			String language = ctx.getResources().getConfiguration().locale.getLanguage();
			String country = ctx.getResources().getConfiguration().locale.getCountry();
			String displayXY = DensityUtils.screenWidth + "*" + DensityUtils.screenHeight + "*" + DensityUtils.densityDpi;
			
			// The SIM serial, IMSI and IMEI are not sent to the servers pages come from: their
			// positions stay empty, so the slash-separated positions stay fixed, and the uid is the
			// installation ID's.
			String simS = "";
			String imsiS = "";
			String imeiS = "";
			String uid = "UID_" + InstallationId.getInstallationId(ctx);
			// With the three positions empty this yields, for example, "///UID_" followed by the
			// installation ID.
			String deviceId = simS+"/"+imsiS+"/"+imeiS+"/"+uid; // sim序列号/imsi/imei/uid
			
			String appName = AppConfig.getInstance(ctx).getConfig().get("app_name");
			if (appName == null){
				appName = "";
			}
			// For versionName "2.1" and versionCode 15 this gives "2.1.15". If either is
			// unreadable its part is empty, for example ".15".
			String appVersion = getVersionName(ctx)+"."+getVersionCode(ctx);
			if (appVersion == null){
				appVersion = "";
			}
			Object appId = AppConfig.getInstance(ctx).getAppId();
			if (appId == null){
				appId = "";
			}
			
			File apk = null;
			long lastModified = 0;
			try {
				PackageManager pm = ctx.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
				// Below API 9 the APK file's modification time stands in for the update time;
				// otherwise PackageInfo.lastUpdateTime is read by reflection. Any caught failure,
				// and any negative value, leaves 0.
				if (Build.VERSION.SDK_INT < 9){
					apk = new File(pi.applicationInfo.publicSourceDir);
					lastModified = apk.lastModified();
				}else{
					Field f = pi.getClass().getField("lastUpdateTime");
					lastModified = (Long)f.get(pi);
				}
				if(lastModified < 0){
					lastModified = 0;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			// "kk" is the 01–24 hour field. A value of 0 formats as the epoch in the device's time
			// zone.
			CharSequence curTime = DateFormat.format("yyyy-MM-dd kk:mm:ss", lastModified);
			
			String channelId = AppConfig.getInstance(ctx).getConfig().get("channel_id");
			if (channelId == null){
				channelId = "";
			}
			userAgent+=" "+platform_name+"/"+platform_versionName+"."+platform_versionCode+" ("+language+"-"+country+";"+displayXY+";"+deviceId+")" +
					" "+"appname/"+appName+" (Id:"+appId+ ",Appversion:"+appVersion+",Date:"+curTime+",Channel:"+channelId+",GetuiID:"+AppConstants.defaultTitle+")";
		}
	}
	
	/**
	 * Reads SPECIALKEY from the private preferences file "localpreferece_<package>", using "" when
	 * it is absent, and appends it to the current userAgent after " SpecialInfo:".
	 */
	public static String getSpecialInfo() {
		String tag = LocalPreference_API.SPECIALKEY;
		String fKey = "localpreferece" + "_"
				+ WacoApplication.getContext().getPackageName();
		// 读取数据
		String sKey = WacoApplication.getContext()
				.getSharedPreferences(fKey, Context.MODE_PRIVATE)
				.getString(tag, "");
		Log.i("useragent_waco", "USERAGENT:"+userAgent
				+ "SpecialInfo:" + sKey);
		return userAgent+" " + "SpecialInfo:" + sKey;
	}

	/**
	 * Uses the first usable ID in this order: IMSI, IMEI, SIM serial, installation ID. The length
	 * checks 5 and 6 equal the lengths of the "IMEI_" and "ICCID_" prefixes, so any non-empty
	 * value keeps its step. With all three null, "IMEI_" (5) falls through to "ICCID_" (6), which
	 * falls through to "UID_…". readTelephonyIds must have run first.
	 */
	public static String getUniqueId() {
		String uid = imsi;
		if(uid == null || uid.length() == 0) {
			uid = "IMEI_" + (imei == null ? "" : imei);
			if(uid == null || uid.length() <= 5) {
				uid = "ICCID_" + (simSerial == null ? "" : simSerial);
				if(uid == null || uid.length() <= 6) {
					uid = "UID_" + InstallationId.getInstallationId(WacoApplication.getContext());
				}
			}
		}
		return uid;
	}
	
	/**
	 * Returns null when the package is not found.
	 */
	private static Object getMetaData(Context ctx, String key) {
		Object str = null;
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			str = ai.metaData.get(key);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return str;
	}

	public static String getMetaString(Context ctx, String key) {
		return (String) getMetaData(ctx, key);
	}

	/**
	 * Returns "" when versionName is null or empty, or when the lookup throws.
	 */
	private static String getVersionName(Context ctx) {
		String version = "";
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			version = pi.versionName;
			if (version == null || version.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.v("VersionInfo", "Exception", e);
		}
		return version;
	}
	
	private static String getVersionCode(Context ctx) {
		String versionCode = "";
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			versionCode = String.valueOf(pi.versionCode);
			if (versionCode == null || versionCode.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.v("VersionInfo", "Exception", e);
		}
		return versionCode;
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals("mounted");
	}

	/**
	 * Any exception gives false, including the null that getActiveNetworkInfo returns when no
	 * network is active.
	 */
	public static boolean isWifi(Context ctx) {
		boolean ret = false;
		try {
			ConnectivityManager cmgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            ret = (cmgr.getActiveNetworkInfo().getTypeName().toLowerCase().equals("wifi"));			
		} catch (Exception e) {
		}
		return ret;
	}
}
