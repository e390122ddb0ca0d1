/*
 * Builds a translucent TextView band in onCreateView and fills it from the last setData object.
 * setData before the view exists only stores the data; onCreateView then shows it.
 */
package com.obvanex.appcloud.core.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONObject;

/**
 * A band over the gallery that shows the selected picture's praise number (infos.praise_num).
 */
public abstract class MaskingFragment extends Fragment {

	protected final AppcloudActivity activity;
	private TextView band;
	private JSONObject data;

	protected MaskingFragment(AppcloudActivity activity) {
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		band = new TextView(activity);
		band.setBackgroundColor(0x99000000);
		band.setTextColor(Color.WHITE);
		// The padding is in raw pixels, not dp.
		band.setPadding(16, 8, 16, 8);
		show();
		return band;
	}

	public void setData(JSONObject data) {
		this.data = data;
		show();
	}

	private void show() {
		if (band != null) {
			// Reads infos.praise_num through JsonUtils, passing "0" as the fallback.
			band.setText("赞 " + JsonUtils.getString(JsonUtils.getJSONObject(data, "infos"), "praise_num", "0"));
		}
	}
}
