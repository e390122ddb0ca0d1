/*
 * Shows the start splash screen and updates its progress until it is stopped. initStartAnim
 * creates the screen on the calling thread and posts show to the UI thread. The progress calls are
 * posted only while a screen exists, and they recheck it on the UI thread. stopStartAnim hides the
 * screen and clears the reference on the UI thread.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.SplashScreen;

public class Splash_API extends ApiBase {
	public static final String INTERFACE_NAME = "splash";
	public static final String TAG = Splash_API.class.getSimpleName();

	SplashScreen splashView;


	public Splash_API(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public void initStartAnim() {
        // Each call creates a new screen and replaces the reference without hiding any earlier
        // one. The posted show reads the field when it runs.
        splashView=new SplashScreen(mActivity);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splashView!=null){
                    splashView.show();
                }
            }
        });
	}

    public void setProgress(final int progress) {
        // Skips posting when there is no screen, and the runnable checks the field again.
        if (splashView != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (splashView != null) {	// stopStartAnim may have run first
                        splashView.setProgress(progress);
                    }
                }
            });
        }
    }

    public void addProgress(final int progress){
        // Uses the same two checks as setProgress.
        if (splashView!=null){
            mActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    if (splashView != null) {
                        splashView.addProgress(progress);
                    }
                }
            });
        }
    }

	public void stopStartAnim() {

		if (splashView != null) {
            mActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // Cleared on the UI thread after hide, so later progress calls are skipped; a
                    // second stop posted before this one ran finds it cleared.
                    if (splashView != null) {
                        splashView.hide();
                        splashView = null;
                    }
                }
            });
		}
	}
}
