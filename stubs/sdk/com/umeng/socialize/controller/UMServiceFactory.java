/*
 * Stand-in for Umeng social's UMServiceFactory. Sign-in is not rebuilt: the user centre says that
 * the user is not signed in.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.widget.Toast;

public final class UMServiceFactory {

	private UMServiceFactory() {
	}

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new UMSocialService() {
			@Override
			public void openUserCenter(Context context, int platforms) {
				Toast.makeText(context, "用户未登录", Toast.LENGTH_SHORT).show();
			}
		};
	}
}
