/*
 * Reports itself as focused at all times and ignores focus changes, skipping Button's own
 * focus-change handling.
 */
package com.obvanex.appcloud.core.appui;

import android.content.Context;
import android.graphics.Rect;
import android.widget.Button;

/**
 * 始终处于获得焦点状态的按钮
 *
 */
public final class NoFocusButton extends Button {
	public NoFocusButton(Context context) {
		super(context);
	}

	@Override
	protected final void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		return;
	}

	@Override
	public final boolean isFocused() {
		return true;
	}
}
