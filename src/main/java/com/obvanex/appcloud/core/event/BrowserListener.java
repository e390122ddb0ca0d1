/*
 * Holds at most one StringCallback; setCallback replaces it, and fire does nothing while none is
 * set.
 */
package com.obvanex.appcloud.core.event;

/**
 * A page-load event that hands its URL to a callback set for the next one.
 */
public final class BrowserListener {

	public interface StringCallback {
		void onCallback(String message);
	}

	private StringCallback callback;

	public void setCallback(StringCallback callback) {
		this.callback = callback;
	}

	public void clearCallback() {
		callback = null;
	}

	public void fire(String url) {
		// The callback stays set after firing, until clearCallback is called.
		if (callback != null) {
			callback.onCallback(url);
		}
	}
}
