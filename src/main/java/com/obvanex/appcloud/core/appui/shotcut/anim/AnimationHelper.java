/*
 * Starts a slide animation on each AnimatedImageButton child of a menu, moving it toward or away
 * from the shared target point. IN uses an overshoot interpolator, so a button passes its spot and
 * settles back. OUT uses an anticipate interpolator, so a button pulls back before leaving.
 * Children of other types are not animated.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.obvanex.appcloud.core.appui.shotcut.view.AnimatedImageButton;

public final class AnimationHelper {

	public static void animateChildren(ViewGroup menu, AbstractInOutAnimationSet.Direction direction) {
		switch (direction) {
		case IN:
			final int childCount = menu.getChildCount();
			for (int i = 0; i < childCount; i++) {
				if (menu.getChildAt(i) instanceof AnimatedImageButton) {
					AnimatedImageButton child = (AnimatedImageButton) menu
							.getChildAt(i);

					SlideAnimationSet anim = new SlideAnimationSet(
							AbstractInOutAnimationSet.Direction.IN, child);
					// Because the set shares its interpolator, this overshoot (tension 2) applies
					// to the set's translate child.
					anim.setInterpolator(new OvershootInterpolator(2));
					// The button stores this set, and when an OUT set ends, the button reads its
					// direction to hide itself.
					child.startAnimation(anim);
				}
			}
			break;
		case OUT:
			animateChildrenOut(menu);
			break;
		}
	}

	private static void animateChildrenOut(ViewGroup menu) {
		final int childCount = menu.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (menu.getChildAt(i) instanceof AnimatedImageButton) {
				AnimatedImageButton child = (AnimatedImageButton) menu
						.getChildAt(i);

				SlideAnimationSet anim = new SlideAnimationSet(AbstractInOutAnimationSet.Direction.OUT,
						child);
				anim.setInterpolator(new AnticipateInterpolator(2));
				child.startAnimation(anim);
			}
		}
	}
}
