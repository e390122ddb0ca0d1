package com.obvanex.appcloud.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class AppIconLoader {
	
	/**
	 * Returns null when pkg is not installed or has no such drawable; the exception is printed,
	 * not thrown.
	 */
	private static Drawable loadPackageDrawable(Context ctx, String pkg, String iconName) {
		Drawable icon = null;
		try {
			final PackageManager pm = ctx.getPackageManager();
			final Resources res = pm.getResourcesForApplication(pkg);
			icon = res.getDrawable(res.getIdentifier(iconName, "drawable", pkg));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		return icon;
	}
	
	/**
	 * Looks up iconName among this app's own drawable resources.
	 */
	public static Drawable loadDrawable(Context ctx, String iconName) {
		return loadPackageDrawable(ctx, ctx.getPackageName(), iconName);
	}
	
}
