/*
 * Builds a centred vertical layout in code: a message and two buttons over a dark translucent
 * background. Retry calls the listener's refresh and the second button calls its setNetConnect;
 * the fragment itself does nothing more.
 */
package com.obvanex.appcloud.core.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tip shown when a picture cannot load for want of the network: retry, or open the network
 * settings.
 */
public class NetworkStateFragment extends Fragment {

	public interface NetworkListener {
		void refresh();

		void setNetConnect();
	}

	private final NetworkListener listener;

	public NetworkStateFragment(NetworkListener listener) {
		// Both buttons call the listener without a null check, so it must be non-null.
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout tip = new LinearLayout(getActivity());
		tip.setOrientation(LinearLayout.VERTICAL);
		tip.setGravity(Gravity.CENTER);
		// 0xcc000000 is black at about 80% opacity.
		tip.setBackgroundColor(0xcc000000);
		TextView text = new TextView(getActivity());
		text.setText("网络不给力，图片加载失败");
		text.setTextColor(Color.WHITE);
		tip.addView(text);
		Button retry = new Button(getActivity());
		retry.setText("重试");
		// Each click only calls through to the listener; the fragment does not remove itself.
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.refresh();
			}
		});
		tip.addView(retry);
		Button settings = new Button(getActivity());
		settings.setText("设置网络");
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.setNetConnect();
			}
		});
		tip.addView(settings);
		return tip;
	}
}
