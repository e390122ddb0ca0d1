/*
 * Holds app-wide values as public static fields that any code may read or reassign, and adds four
 * stateless helpers. The fields cover one shared activity reference, feature flags, link prefixes,
 * cache and action keys, and request path fragments. parseColor turns hex or comma-separated
 * decimal text into an ARGB int, and md5 hashes a string to lowercase hex. resolveRedirectUrl
 * issues a GET and reports the URL finally reached, and isNumeric tests for digits only. No field
 * is final, so a value set at runtime is seen by every later reader.
 */
package com.obvanex.appcloud.util;

import android.graphics.Color;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 整个应用程序需要用到的常用变量的统一命名和管理
 *
 */
public final class AppConstants {
	
	/**
	 * Shared by every caller; it stays null until some code assigns it, so readers must not assume
	 * it is set.
	 */
	public static AppcloudActivity activity;
	public static String configName = "config";
	public static boolean debugMode = false;//调试模式
	public static boolean autoRefresh = true;//是否自动更新
	public static String defaultTitle = ""; // 默认的标题
	public static int defaultCount = 0;
	public static String appName = "AppCloud";
	public static String jsPrefix = "javascript:"; // 执行js前缀
	public static String browserPrefix = "browser:"; // 外部浏览器打开前缀
	public static String externalPrefix = "external:"; // 外部浏览器打开前缀
	public static String internalPrefix = "internal:"; // 内部浏览器打开前缀
	public static String windowTarget = "window"; // window目标
	public static String blankTarget = "blank"; // _blank目标
	public static String selfTarget = "self"; // _self目标
	public static String nodeTarget = "node"; // node目标
	public static String autoTarget = "auto"; // auto目标
	/**
	 * Each prefix here is the matching target name above plus a colon, e.g. "window" and
	 * "window:", so the pairs must stay in step when one is renamed.
	 */
	public static String windowPrefix = "window:"; // window前缀
	public static String blankPrefix = "blank:"; // _blank前缀
	public static String selfPrefix = "self:"; // _self前缀
	public static String nodePrefix = "node:"; // _node前缀
	public static String autoPrefix = "auto:"; // auto前缀
	public static String mailtoPrefix = "mailto:"; //邮件
	public static String telPrefix = "tel:"; //电话
	public static String smsPrefix = "sms:"; //短信
	public static String singlePicKey = "single_pic"; // 单张图片URL参数key
	public static String cidParam = "cid="; // cid参数前缀
	public static String homeUrlKey = "home_url"; // home url 缓存key
	public static String picIndexKey = "pic_index"; // pic index 缓存key
	public static String localPrefix = "local:"; // local前缀
	public static String actionCloseAll = "action_close_all"; // 关闭所有
	public static String actionVideoClosed = "action_vedio_closed"; // 视频关闭
	public static String actionVideoCreate = "action_vedio_create"; // 视频创建
	public static String actionWhisperPlay = "action_whisper_play"; // 悄悄话播放
	public static String actionWhisperStop = "action_whisper_stop"; // 悄悄话停止
	
	public static int uriType0 = 0;
	public static int uriType1 = 1;
	public static int uriType2 = 2;
	public static int uriType3 = 3;
	public static int uriType4 = 4;
	public static int uriType5 = 5;
	public static int uriType6 = 6;
	public static int uriType7 = 7;
	public static int uriType8 = 8;
	public static int uriType9 = 9;
	public static int uriType10 = 10;
	public static int uriType11 = 11;
	public static int uriType12 = 12;
	public static int uriType13 = 13;
	public static int uriType14 = 14;
	public static int uriType15 = 15;
	public static int uriType16 = 16;
	public static String uriTypeKey = "uri_type";
	public static String uriDataKey = "uri_data";
	
	public static int kindZero = 0;
	public static int kindOne = 1;
	public static int kindTwo = 2;
	
	public static int styleZero = 0;
	public static int styleOne = 1;
	public static int styleTwo = 2;
	
	/**
	 * Ends in "appid=", so the id value is appended directly, e.g. appid 7 gives
	 * "app.cache.manifest?appid=7".
	 */
	public static String manifestUrlPath = "app.cache.manifest?appid=";
	
	public static String globalLayoutPath = "layout.global.json?appid="; // 全局框架json文件
	/**
	 * Ends in "?" with no key, unlike the global path, so the whole query string is appended after
	 * it.
	 */
	public static String nodeLayoutPath = "layout.node.json?"; // 节点框架json文件
	
	public static String confirmSuffix = "_CONFIRM"; // confirm对话框后缀
	public static String alertSuffix = "_ALERT"; // alert对话框后缀
	
	/**
	 * Starts with "&", so it only forms a valid query when appended to a URL that already has a
	 * "?".
	 */
	public static String singlePicParam = "&singlePic";//单张图片展示的参数
	
	public static int zeroCountA = 0;
	public static int zeroCountB = 0;
	
	public static float defaultScale = 1; // 默认比例
	
	public static String popupType = "popup"; // popup类型的弹窗
	public static String slideType = "slide"; // 滑动类型的弹窗
	
	public static String uiItemKey = "ui_item_key";
	
	public static String returnDataKey = "return_data"; // 返回数据的key
	
	public static String callbackName = "onCallback"; // 回调名
	
	
	/**
	 * 将一个十六进制颜色格散式字符串格式化成Integer颜色
	 * 
	 * @param colorString
	 * @return
	 */
	public static int parseColor(String colorString) {
		// Null or empty input returns -2. Accepted forms are an optional "0x" or "0X", then an
		// optional "#", before either three comma-separated decimals or hex digits.
		if (colorString != null && colorString.length() != 0) {
			if ((colorString.startsWith("0x")) || (colorString.startsWith("0X"))) {
				colorString = colorString.substring(2);
			}
			if (colorString.startsWith("#")) {
				colorString = colorString.substring(1);
			}
			// Exactly three parts, e.g. "255,128,0", give the opaque Color.rgb(255,128,0). A
			// non-numeric part makes parseInt throw NumberFormatException, which is not caught
			// here. Any other part count falls through to the hex loop.
			if (colorString.contains(",")) {
				String[] iArr = colorString.split(",");
				if (iArr.length == 3) {
					return Color.rgb(Integer.parseInt(iArr[0]), Integer.parseInt(iArr[1]),
							Integer.parseInt(iArr[2]));
				}
			}
			// Only six-digit input is forced opaque, so "80FF0000" keeps its 0x80 alpha while
			// "F00" becomes 0x00000F00 with zero alpha.
			int i = 0;
			int l = colorString.length();
			int jj = 0;
			while (jj < l) {
				// Each hex digit is weighted by 16^position from the right, e.g. "FF0000" gives
				// 0xFF0000, made opaque below. Eight digits fill the alpha byte. A non-hex
				// character adds digit -1 times its weight.
				i += Character.digit(colorString.charAt(l - 1 - jj), 16) * (1 << jj * 4);
				jj++;
			}
			if (l == 6) {
				i |= 0xFF000000;	// six digits carry no alpha, so the colour is opaque
			}
			return i;
		}
		return -2;
	}
	
	//生成Md5
	public static String md5(String src) {
		// Null is hashed the same as the empty string, so md5(null) equals md5("").
		if (null == src) {
			src = "";
		}
		MessageDigest messageDigest = null;
		StringBuffer md5StrBuff = new StringBuffer("");
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input is hashed in that
			// encoding.
			messageDigest.update(src.getBytes());
			byte[] byteArray = messageDigest.digest();
			for (int i = 0; i < byteArray.length; i++) {
				// Java bytes are signed, so -1 becomes 255. Values under 16 get a leading zero,
				// e.g. 10 gives "0a", which keeps every byte at two characters and the whole
				// result at 32.
				int tmp = byteArray[i];
				if (tmp < 0) {
					tmp = tmp + 256;
				}
				if (tmp < 16) {
					md5StrBuff.append("0");
				}
				md5StrBuff.append(Integer.toHexString(tmp));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// If MD5 is unavailable the buffer stays empty and "" is returned.
		return md5StrBuff.toString();
	}
	
	/**
	 * 解析URL，获取302跳转链接
	 * @param url
	 * @return
	 */
	public static String resolveRedirectUrl(String url)
	{
		// Sets a process-wide property on every call, turning off HTTP keep-alive for all later
		// connections in the app, not only this one.
		System.setProperty("http.keepAlive","false");
		String result = "";
		// Null, text under four characters after trimming, and RTSP links are returned unchanged
		// without any request.
		if (null == url || url.trim().length() < 4 || url.startsWith("rtsp://") || url.startsWith("RTSP://")) {
			result = url;
		} else {
			URL uri = null;
			try {
				uri = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return result;	// "", as for a failed request
			}
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) uri.openConnection();
				// Only connecting is limited to 5000 ms; reading the response uses the
				// connection's default read timeout.
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			int code = 0;
			try {
				// getResponseCode sends the request. HttpURLConnection follows redirects by
				// default, so conn.getURL() afterwards holds the address finally reached, e.g.
				// after a 302 to another path on the same protocol.
				code = conn.getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Only a final 200 yields a URL. Any other status, or code 0 after a failed request,
			// leaves result as "".
			if (code == HttpURLConnection.HTTP_OK) {
				result = conn.getURL().toString();
			}
			conn.disconnect();
		}
		
		return result;
	}
	
	//判断输入内容是否为数字
	public static boolean isNumeric(String string) {
		boolean result = false;
		// A null string throws NullPointerException here, and an empty one is not numeric.
		int length = string.length(); //取字符串的长度
		if (length == 0) {
			return result;
		}
       for (int i=0;i<length;i++){
             // Character.isDigit also accepts non-ASCII Unicode digits, while a sign or decimal
             // point fails, e.g. "-5" and "1.5" both give false. Length is unbounded, so a true
             // result need not fit an int.
             if(!Character.isDigit(string.charAt(i))){  //循环判断字符是否为数字
            	 return result;
             }
       }
       result = true;
		return true;
	}
	
}
