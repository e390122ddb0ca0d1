/*
 * Absolute layout holding the shortcut buttons, which also controls the visibility of its
 * RelativeLayout parent around an animation. startAnimation takes the parent, makes it visible and
 * stores the animation. When an in/out set ends, both the parent and this layout become GONE for
 * OUT and VISIBLE otherwise. The layout must be a direct child of a RelativeLayout, or the cast in
 * startAnimation fails.
 */
package com.obvanex.appcloud.core.appui.shotcut.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.core.appui.shotcut.anim.AbstractInOutAnimationSet;

public final class AnimatingLayout extends AbsoluteLayout {
	private Animation currentAnimation;
	/**
	 * Assigned only in startAnimation, so onAnimationEnd depends on startAnimation having been
	 * called on this view first.
	 */
	private RelativeLayout parentLayout;

	public AnimatingLayout(Context context) {
		super(context);
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();

		// Any AnimationSet makes the layout visible at the start, but the end handler acts only on
		// AbstractInOutAnimationSet.
		if (currentAnimation instanceof AnimationSet) {
			setVisibility(VISIBLE);

		}
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();

		if (currentAnimation instanceof AbstractInOutAnimationSet) {
			if (((AbstractInOutAnimationSet) currentAnimation).getDirection() == AbstractInOutAnimationSet.Direction.OUT) {
				parentLayout.setVisibility(View.GONE);
				setVisibility(View.GONE);
			} else {
				parentLayout.setVisibility(View.VISIBLE);
				setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void startAnimation(Animation animation) {
		super.startAnimation(animation);

		// grab the parent
		parentLayout = (RelativeLayout) getParent();
		parentLayout.setVisibility(VISIBLE);

		currentAnimation = animation;

		// redraw the whole view tree for the animation.
		getRootView().postInvalidate();
	}

}
