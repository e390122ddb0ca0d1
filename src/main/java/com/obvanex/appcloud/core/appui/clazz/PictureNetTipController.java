/*
 * Shows and hides a network-state tip fragment in the layout's tip container, above a picture
 * gallery. The fragment is built on the first show and reused after that. Its refresh callback
 * reloads the gallery adapter's selected item and then hides the tip. Its connect callback opens
 * the system Wi-Fi settings with a slide transition.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.fragment.NetworkStateFragment;
import com.obvanex.appcloud.core.layout.LayoutPosition;

public final class PictureNetTipController {

	private static final String FRAGMENT_TAG_PIC_NET_TIP = "fragment_tag_pic_net_tip";

	private AppcloudActivity activity;
	private PictureGallery gallery;
	private Fragment netTipFragment;

	public PictureNetTipController(AppcloudActivity activity, PictureGallery gallery) {
		this.activity = activity;
		this.gallery = gallery;
	}

	/**
	 * Builds the fragment only once, so repeated calls show the same instance under the same tag.
	 */
	public final void showNetTip() {
		if (netTipFragment == null)
			netTipFragment = new NetworkStateFragment(new NetworkStateFragment.NetworkListener() {

				@Override
				public void refresh() {
					// Runs the refresh and the hide through the gallery's message queue on its UI
					// thread, instead of inside the fragment's callback.
					gallery.post(new Runnable() {
						public final void run() {
							((PictureGalleryAdapter) gallery.getAdapter()).refreshSelectedItem();
							hideNetTip();
						}
					});

				}

				@Override
				public void setNetConnect() {
					activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}

			});

		activity.mLayout.showFragment(LayoutPosition.tipContainer, netTipFragment, FRAGMENT_TAG_PIC_NET_TIP);
	}

	public final void hideNetTip() {
		// Before the first showNetTip() there is no fragment, so nothing is removed.
		if (netTipFragment != null)
			activity.mLayout.removeFragment(netTipFragment, FRAGMENT_TAG_PIC_NET_TIP);
	}

	public final boolean isNetTipShown() {
		return activity.mLayout.isFragmentShown(netTipFragment, FRAGMENT_TAG_PIC_NET_TIP);
	}

}
