/*
 * Stand-in for Umeng social's UMSocialService: only the user centre is used.
 */
package com.umeng.socialize.controller;

import android.content.Context;

public interface UMSocialService {

	void openUserCenter(Context context, int platforms);
}
