/*
 * Gates page tracking on a statistics flag. initStatistics reads use_statistics from the app's
 * manifest meta-data into a static int, and trackPage returns at once while that int is zero.
 * handleJsAction maps three fixed script hrefs to page names and passes them to trackPage.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;

/**
 * 统计工具类
 *
 */
public final class StatsHelper {
	/**
	 * Zero means disabled; the value stays zero until initStatistics reads a non-zero one.
	 */
	private static int statisticsEnabled = 0;
	
	public static void trackPage(String href) {
		if (statisticsEnabled == 0) {
			return;
		}
		if (href != null && !href.equals("index") && !href.equals("musicdetails") && !href.equals("musiccontent")
				&& !href.equals("music") && !href.equals("videodetails") && !href.equals("videocontent")
				&& !href.equals("video") && !href.equals("albumlist") && !href.equals("albumcontent") && !href.equals("albums")
				&& !href.equals("newsgallery") && !href.equals("newsdetails") && !href.equals("newscontent")
				&& !href.equals("news\t") && !href.equals("performcontent") && !href.equals("perform\t")
				&& !href.equals("about\t") && !href.equals("photo") && !href.equals("link") && !href.equals("copyright")
				&& !href.equals("setting") && !href.equals("account") && !href.equals("fanswall") && !href.equals("praise_ajax")
				&& !href.equals("commentpub_ajax") && !href.equals("favorites_ajax") && !href.equals("binding")
				&& !href.equals("ranking") && !href.equals("favorites") && !href.equals("showform") && !href.equals("help_form")
				&& !href.equals("more") && !href.equals("slink") && !href.equals("recom") && !href.equals("favorite_op")
				&& !href.equals("shareto_ajax") && !href.equals("exit")) {
			href.equals("launch");
		}
		new HashMap<String, String>();
	}

	/**
	 * 初始化统计系统.
	 * @param ctx
	 */
	public static void initStatistics(Context ctx) {
		int enable = 0;
		try {
		    ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle metaData = applicationInfo.metaData;
		    // getInt gives 0 when the key is absent. A missing meta-data bundle throws here
		    // instead, and the catch leaves enable at 0, so any failure turns statistics off.
		    enable = metaData.getInt("use_statistics");
		} catch (Exception e) {
		    e.printStackTrace();
		}
		statisticsEnabled = enable;
	}
	
	public static void handleJsAction(String href) {
		// Only exact, case-sensitive matches count. A null href throws NullPointerException, and
		// any other href is ignored.
		if (href.equals("javascript:share()")) {
            trackPage("shareto_ajax");
        } else if (href.equals("javascript:collect()")) {
            trackPage("favorites_ajax");
        } else if (href.equals("javascript:comment()")) {
            trackPage("commentpub_ajax");
        }
	}
}
