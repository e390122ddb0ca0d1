/*
 * Stand-in for the Domob ad SDK's DomobAdEventListener.
 */
package cn.domob.android.ads;

import android.content.Context;

public interface DomobAdEventListener {

	Context onDomobAdRequiresCurrentContext();

	void onDomobAdReturned(DomobAdView adView);

	void onDomobAdOverlayPresented(DomobAdView adView);

	void onDomobAdOverlayDismissed(DomobAdView adView);

	void onDomobAdClicked(DomobAdView adView);

	void onDomobAdFailed(DomobAdView adView, DomobAdManager.ErrorCode code);

	void onDomobLeaveApplication(DomobAdView adView);
}
