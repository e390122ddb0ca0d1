/*
 * Adds no behaviour to ActivityEvent; its static list holds one CallbackEntry for the whole
 * process, and getInstance returns it.
 */
package com.obvanex.appcloud.core.event;

import java.util.Collections;
import java.util.List;

/**
 * Each window's instance is the event its page container fires when the window is destroyed.
 * The shared entry remembers the window that opened a child window, the script event to run
 * there when the child returns, and the data it returned.
 */
public final class CallbackQueue extends ActivityEvent {

	public interface ActivityListener extends ActivityEvent.Listener {
	}

	/**
	 * The scripts to run in the opening windows: the one shared entry.
	 */
	public static List<CallbackEntry> ActivityListener = Collections.singletonList(new CallbackEntry());

	public static CallbackEntry getInstance() {
		return ActivityListener.get(0);
	}
}
