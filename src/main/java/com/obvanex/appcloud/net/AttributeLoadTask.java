/*
 * Runs as a NetCallbacks task whose readContent wraps the body in a UIAttribute named by the
 * request URL and writes it to UiAttributeCache on the worker thread. Results go to an
 * OnLoadListener rather than to the base DownloadCallback, which is passed as null.
 */
package com.obvanex.appcloud.net;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.beans.UIAttribute;
import com.obvanex.appcloud.util.FileUtil;
import com.obvanex.appcloud.util.UiAttributeCache;

import java.io.InputStream;

/**
 * Fetches a layout document and keeps it in UiAttributeCache, where NodeLoader looks first.
 */
public final class AttributeLoadTask extends NetCallbacks {

	public interface OnLoadListener {
		void onLoaded(UIAttribute uiAttribute, int statusCode);
	}

	/**
	 * Reported when the task is cancelled; no HTTP status has this value.
	 */
	public static final int STATUS_CANCELED = -1;

	private final AppcloudActivity activity;
	private final OnLoadListener listener;

	public AttributeLoadTask(AppcloudActivity activity, OnLoadListener listener) {
		super(activity, null, null);
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	protected Object readContent(InputStream is) {
		UIAttribute uiAttribute = new UIAttribute();
		// The URL is the name, so the cache entry is found again by the same URL.
		uiAttribute.setName(getUrl());
		uiAttribute.setValue(FileUtil.readStreamToString(is));
		UiAttributeCache.getInstance(activity).writeAttribute(uiAttribute);
		return uiAttribute;
	}

	/**
	 * The document with status 200, or null with the status the server answered.
	 */
	@Override
	protected void onPostExecute(Object result) {
		// statusCode is still 0 when no request was answered, for example with no network.
		listener.onLoaded((UIAttribute) result, result == null ? statusCode : 200);
	}

	@Override
	protected void onCancelled() {
		listener.onLoaded(null, STATUS_CANCELED);
	}
}
