/*
 * Shows or hides the layout's loading bar from a JSON config with enable and visible flags; each
 * flag keeps its previous value when missing, and the bar is shown only when both are true. show
 * does nothing while disabled. show and hide switch only between GONE and VISIBLE, so a bar left
 * INVISIBLE is untouched by both.
 */
package com.obvanex.appcloud.core.appui;

import android.view.View;
import android.widget.ProgressBar;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.ActivityHelper;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONObject;

/**
 * 加载进度条
 *
 */
public final class LoadingBarPanel extends ActivityHelper {
	public static String loadingKey = "loadingbar";
	private boolean enabled = true;
	private boolean visible = false;
	private ProgressBar progressBar;

	public LoadingBarPanel(AppcloudActivity actcloud) {
		super(actcloud);
		progressBar = layout.loadingBar;
	}
	
	public final void applyConfig(String jsonCompCfg) {
		// An unparsable config keeps both flags and just applies them again.
		JSONObject jconfig = JsonUtils.parseObject(jsonCompCfg);
		if (jconfig != null) {
			enabled = JsonUtils.opt(jconfig,
					"enable", enabled);
			visible = JsonUtils.opt(jconfig,
					"visible", visible);
		}

		if (visible && enabled) {
			show();	
		} else {
			hide();
		}
	}

	public final void show() {
		if (enabled) {
			if (progressBar.getVisibility() == View.GONE)
				progressBar.setVisibility(View.VISIBLE);
		}
	}

	public final void hide() {
		if (progressBar.getVisibility() == View.VISIBLE)
			progressBar.setVisibility(View.GONE);
	}
}
