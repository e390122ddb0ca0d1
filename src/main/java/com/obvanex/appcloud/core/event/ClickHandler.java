/*
 * setClickListener appends rather than replaces, so a listener set twice runs twice per click.
 */
package com.obvanex.appcloud.core.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs every listener set on it, in the order they were set.
 */
public final class ClickHandler {

	public interface ClickListener {
		void onClick();
	}

	private final List<ClickListener> listeners = new ArrayList<ClickListener>();

	public void setClickListener(ClickListener listener) {
		listeners.add(listener);
	}

	public void click() {
		// The live list is walked, so a listener must not set another listener during click.
		for (ClickListener listener : listeners) {
			listener.onClick();
		}
	}
}
