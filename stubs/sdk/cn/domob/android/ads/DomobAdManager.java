/*
 * Stand-in for the Domob ad SDK's DomobAdManager (ads are not rebuilt).
 */
package cn.domob.android.ads;

public final class DomobAdManager {

	public enum ErrorCode {
		INTERNAL_ERROR
	}

	private DomobAdManager() {
	}
}
