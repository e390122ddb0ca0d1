/*
 * Maps installed share-capable activities onto a caller's list of social targets by position. Each
 * resolved activity is matched by localized label and package name; messaging apps fall back to
 * slot 7.
 */
package com.obvanex.appcloud.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.obvanex.appcloud.core.appui.api.UmengShare_API;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ShareTargetUtil {

	public static List<ResolveInfo> queryShareTargets(Activity activity,Intent i, List<UmengShare_API.SNS> snses) {
		// Pre-filling with nulls lets set(target, ri) place each match at its SNS index. Slots
		// without a match stay null.
		List<ResolveInfo> resInfo = new ArrayList<ResolveInfo>();
		for(int n = 0; n < snses.size(); n++) {
			resInfo.add(null);
		}
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(i, PackageManager.GET_RESOLVED_FILTER);
		for (ResolveInfo ri : list) {
			// Activities without a resolved filter are skipped.
			if(ri.filter == null) {
				continue;
			}
			String appName = ri.loadLabel(pm).toString();
			int target = matchShareTarget(ri.activityInfo.packageName, appName, snses);
			if(target >= 0) {
				// A later match for the same slot replaces an earlier one.
				resInfo.set(target, ri);
			}
		}	
		return resInfo;
	}

	private static int matchShareTarget(String packageName, String appName,List<UmengShare_API.SNS> snses) {
		String lan = Locale.getDefault().getLanguage().toLowerCase();
		// Chinese labels are used when the default language code contains "cn", "zh" or "tw";
		// otherwise English labels are used.
		boolean zh = lan.contains("cn") || lan.contains("zh") || lan.contains("tw");
		int target = -1;
		for(int n = 0; n < snses.size(); n++) {
			String xName = null;
			if(zh) {
				xName = snses.get(n).actLabel;
			} else {
				xName = snses.get(n).actLabelEn;
			}
			// The label matches when it is equal ignoring case or when either contains the other.
			// For example, "Mail" matches "Mail Pro". The package must also appear in that
			// target's packages.
			boolean b = (appName.equalsIgnoreCase(xName) || appName.toLowerCase().contains(xName.toLowerCase()) || xName.toLowerCase().contains(appName.toLowerCase()));
			if(b) {
				// check package name
				String[] packages = snses.get(n).packages;
				boolean contains = false;
				for (String pkg : packages) {
					if (pkg.equalsIgnoreCase(packageName)) {
						contains = true;
						break;
					}
				}
				if (contains) {
					target = n;
					break;
				}
			}
		}
		// messaging apps fall back to slot 7
		if((target == -1) && (packageName.toLowerCase().contains("mms") || appName.toLowerCase().contains("messag"))) {
			// Because index 7 is set without a size check, the snses list is expected to have at
			// least eight entries.
			target = 7;
		}
		return target;
	}

}
