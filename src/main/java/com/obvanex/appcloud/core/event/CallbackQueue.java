package com.obvanex.appcloud.core.event;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Each window's instance is the event its page container fires when the window is destroyed.
 * The shared instance remembers the window that opened a child window, the script event to run
 * there when the child returns, and the data it returned.
 */
public final class CallbackQueue extends ActivityEvent {

	public interface ActivityListener extends ActivityEvent.Listener {
	}

	/**
	 * The scripts to run in the opening windows, the newest last.
	 */
	public static List<CallbackEntry> ActivityListener = new ArrayList<CallbackEntry>();

	private static final CallbackQueue instance = new CallbackQueue();

	public AppcloudActivity activity;
	public String eventName;
	public String returnData;

	public static CallbackQueue getInstance() {
		return instance;
	}
}
