/*
 * Base for animation sets that run in one direction, in or out. The constructor calls setupIn or
 * setupOut according to the direction, then sets one duration for the whole set. Views receiving
 * the set read getDirection when the animation ends to decide whether to hide themselves.
 */
package com.obvanex.appcloud.core.appui.shotcut.anim;

import android.view.View;
import android.view.animation.AnimationSet;

public abstract class AbstractInOutAnimationSet extends AnimationSet {

	public static enum Direction {
		IN, OUT
	};

	private final Direction direction;

	public AbstractInOutAnimationSet(Direction direction, long duration,
			final View[] views) {
		// true makes every child animation share this set's interpolator, so an interpolator set
		// on the set governs all of its children.
		super(true);

		this.direction = direction;

		// The subclass hooks run inside this super constructor, before any subclass instance
		// fields are initialized. So the hooks may use only their arguments and static values.
		switch (direction) {
		case IN:
			setupIn(views);
			break;
		case OUT:
			setupOut(views);
			break;
		}

		// A duration set on an AnimationSet is pushed down to every child added during setup.
		setDuration(duration);
	}

	public final Direction getDirection() {
		return direction;
	}

	protected abstract void setupIn(final View[] views);

	protected abstract void setupOut(final View[] views);
}
