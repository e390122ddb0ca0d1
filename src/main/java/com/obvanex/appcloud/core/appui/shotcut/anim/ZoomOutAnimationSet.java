/*
 * Out-only set that doubles a view's size about its centre while fading it to transparent, over
 * 600 ms.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public final class ZoomOutAnimationSet extends AbstractInOutAnimationSet {

	public ZoomOutAnimationSet() {
		super(Direction.OUT, 600, null);
	}

	/**
	 * Never called, because the constructor always passes Direction.OUT.
	 */
	@Override
	protected void setupIn(final View[] views) {
	}

	@Override
	protected void setupOut(final View[] views) {
		addAnimation(new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f));
		addAnimation(new AlphaAnimation(1.0f, 0.0f));
	}
}
