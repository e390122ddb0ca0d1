/*
 * Runs one of two LayoutStyleManager queries on AsyncTask's background thread and passes the
 * result to the Callback on the main thread.
 */
package com.obvanex.appcloud.util;

import android.os.AsyncTask;

public final class BackgroundTask extends AsyncTask<Object, Integer, Object> {

	public static interface Callback {
		public void onResult(Object obj);
	}
	
	private int taskType = 0;
	private LayoutStyleManager source = null;
	private Callback callback;
	private volatile boolean cancelled = false;
	
	public BackgroundTask(int type, LayoutStyleManager source, Callback callback) {
		taskType = type;
		this.source = source;
		this.callback = callback;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		// Type 0 selects the global items; every other value selects the node items.
		if(taskType == 0) {
			return source.getGlobalLayoutItems();
		} else {
			return source.getNodeLayoutItems();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// Once onCancelled has set the flag, the callback receives null instead of the result.
		if(cancelled) {
			result = null;
		}
		callback.onResult(result);
	}

	@Override
	protected void onCancelled() {
		cancelled = true;
		super.onCancelled();
	}

}
