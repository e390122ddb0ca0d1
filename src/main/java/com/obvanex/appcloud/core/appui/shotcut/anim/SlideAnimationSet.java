/*
 * Moves a single view between its position in an AbsoluteLayout and the shared target point from
 * ShotcutLayoutHelper, over 500 ms. IN starts the view at the target and ends it at its own place;
 * OUT runs the reverse. The view's layout params must be AbsoluteLayout.LayoutParams, or the cast
 * fails.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;

import com.obvanex.appcloud.core.appui.shotcut.controler.ShotcutLayoutHelper;

public final class SlideAnimationSet extends AbstractInOutAnimationSet {

	/**
	 * Static finals are already set when the class loads, so the setup hooks can use them even
	 * though they run inside the super constructor.
	 */
	private static final int targetX = ShotcutLayoutHelper.TARGET_X;
	private static final int targetY = ShotcutLayoutHelper.TARGET_Y;

	public SlideAnimationSet(Direction direction, View view) {
		super(direction, 500, new View[] { view });
	}

	@Override
	protected void setupIn(View[] views) {

		AbsoluteLayout.LayoutParams v_lps = (AbsoluteLayout.LayoutParams) views[0]
				.getLayoutParams();
		// Translation offsets are relative to the view's own position. Example: with the view at x
		// = 200 and the target at 40, it starts at -160, drawn at the target, and slides to 0, its
		// real place.
		Animation trAnim = new TranslateAnimation(
				targetX - v_lps.x,
				0.0f,
				targetY - v_lps.y,
				0.0f);

		addAnimation(trAnim);

	}

	@Override
	protected void setupOut(View[] views) {

		AbsoluteLayout.LayoutParams v_lps = (AbsoluteLayout.LayoutParams) views[0]
				.getLayoutParams();
		// The mirror of IN: the view ends offset by target minus position, so it sits at the
		// target until its owner hides it.
		Animation trAnim = new TranslateAnimation(
				0.0f,
				targetX - v_lps.x,
				0.0f,
				targetY - v_lps.y);

		addAnimation(trAnim);
	}

}
