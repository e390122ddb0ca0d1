/*
 * Replacement for the iComet client library's IConnCallback: the connection's life.
 */
package com.kyleduo.icomet;

public interface IConnCallback {

	void onFail(String msg);

	void onSuccess();

	void onDisconnect();

	void onStop();

	/**
	 * Called before each new try; true gives up.
	 */
	boolean onReconnect(int retryTimes);

	void onReconnectSuccess(int retryTimes);
}
