/*
 * Holds an optional listener and passes it the index of the item that failed. With no listener,
 * notifyNetError does nothing.
 */
package com.obvanex.appcloud.core.appui.clazz;

/**
 * Tells its listener which gallery item failed to load for want of the network.
 */
public final class NetErrorHelper {

	public interface OnNetErrorListener {
		void onNetError(int curIndex);
	}

	private final OnNetErrorListener listener;

	/**
	 * A helper that tells nobody, for the single-picture mode.
	 */
	public NetErrorHelper() {
		this(null);
	}

	public NetErrorHelper(OnNetErrorListener listener) {
		this.listener = listener;
	}

	/**
	 * The item at curIndex could not load.
	 */
	public void notifyNetError(int curIndex) {
		// A null listener makes the call do nothing rather than fail.
		if (listener != null) {
			listener.onNetError(curIndex);
		}
	}
}
