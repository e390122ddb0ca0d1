/*
 * A plain mutable holder whose public fields start null; CallbackQueue.getInstance hands out the
 * one shared instance.
 */
package com.obvanex.appcloud.core.event;

import com.obvanex.appcloud.activity.AppcloudActivity;

/**
 * What a window's opener runs when the window returns: the opener, its event (or a script the
 * window put in its place) and the data the window returned.
 */
public final class CallbackEntry {

	public AppcloudActivity activity;
	public String eventName;
	public String returnData;
}
