/*
 * Only setupIn adds animations, a scale and a fade built when the set is set up for its IN
 * direction; setupOut leaves the set empty.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * In-only set, the mate of AnticipateShrinkAnimationSet: over 600 ms the view grows from nothing
 * about its center and fades in, overshooting a little at the end.
 */
public final class InAnimation extends AbstractInOutAnimationSet {

	public InAnimation() {
		super(Direction.IN, 600, null);
	}

	@Override
	protected void setupIn(final View[] views) {
		addAnimation(new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f));
		addAnimation(new AlphaAnimation(0.0f, 1.0f));
		// Tension 2 lets the scale run a little past full size before it settles.
		setInterpolator(new OvershootInterpolator(2));
	}

	@Override
	protected void setupOut(final View[] views) {
	}
}
