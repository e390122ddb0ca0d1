/*
 * A listener list that fire walks in insertion order; setListener empties it first, addListener
 * appends, and duplicates are kept.
 */
package com.obvanex.appcloud.core.event;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An event of a window that its listeners hear, in the order they were added.
 */
public class ActivityEvent {

	public interface Listener {
		void onEvent(AppcloudActivity activity);
	}

	private final List<Listener> listeners = new ArrayList<Listener>();

	/**
	 * Replaces every listener with this one.
	 */
	public final void setListener(Listener listener) {
		listeners.clear();
		listeners.add(listener);
	}

	public final void addListener(Listener listener) {
		listeners.add(listener);
	}

	public final void fire(AppcloudActivity activity) {
		// Iterates over a copy, so a listener that adds or replaces listeners during fire leaves
		// this loop intact; the change applies from the next fire.
		for (Listener listener : new ArrayList<Listener>(listeners)) {
			listener.onEvent(activity);
		}
	}
}
