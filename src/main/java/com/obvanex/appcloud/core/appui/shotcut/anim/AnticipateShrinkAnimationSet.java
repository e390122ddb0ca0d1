/*
 * Out-only animation that scales a view from full size to nothing about its centre while fading it
 * out, over 600 ms. Its anticipate interpolator makes the view grow slightly before it shrinks. It
 * passes null views, which setupOut never reads.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.ScaleAnimation;

public final class AnticipateShrinkAnimationSet extends AbstractInOutAnimationSet {

	public AnticipateShrinkAnimationSet() {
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
		addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f));
		addAnimation(new AlphaAnimation(1.0f, 0.0f));
		setInterpolator(new AnticipateInterpolator(2));
	}
}
