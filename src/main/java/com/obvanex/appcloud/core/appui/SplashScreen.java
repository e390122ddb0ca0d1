/*
 * Covers the root layout with a full-screen splash image and a progress bar along the bottom, both
 * built by show. Progress is set directly or added in steps capped at 100. hide fills the bar,
 * removes the overlay and clears the window's full-screen flag.
 */
package com.obvanex.appcloud.core.appui;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.clazz.ActivityHelper;

public final class SplashScreen extends ActivityHelper {

	public static String splashName = "splash";

	public SplashScreen(AppcloudActivity act) {
		super(act);
	}

	private RelativeLayout container;
	View splashView;

	ProgressBar progressBar;

	public void show() {
		container = new RelativeLayout(activity);

		splashView = new View(activity);
		splashView.setBackgroundResource(R.drawable.splash);

		RelativeLayout.LayoutParams splashViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		container.addView(splashView, splashViewParams);

		LayoutInflater li = LayoutInflater.from(activity);
		LinearLayout pressBarLO = (LinearLayout) li.inflate(
				R.layout.seekbar_layout, null);

		progressBar = (ProgressBar) pressBarLO.findViewById(R.id.progress_bar);

		progressBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		RelativeLayout.LayoutParams pressBarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		pressBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		pressBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		container.addView(pressBarLO, pressBarParams);

		layout.rootLayout.addView(container, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public void setProgress(int progress) {
		// Calls made before show find progressBar null and are ignored.
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	public void addProgress(int progress) {
		if (progressBar != null) {
			int currentProgress = progressBar.getProgress();
			// The sum is capped at 100: current 80 plus 30 sets 100, while current 40 plus 30 sets
			// 70.
			if((currentProgress + progress) > 100){
				progressBar.setProgress(100);
			}else{
				progressBar.setProgress(currentProgress + progress);
			}
		}
	}

	public void hide() {
		// Filling the bar first means progress ends at 100 whatever step had been reached.
		setProgress(100);
		
		layout.rootLayout.removeView(container);
		container = null;

		// setFlags changes only the bits in the mask, and ~FLAG_FULLSCREEN has that bit clear, so
		// this clears full-screen mode and leaves every other flag alone.
		activity.getWindow().setFlags(~WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

}
