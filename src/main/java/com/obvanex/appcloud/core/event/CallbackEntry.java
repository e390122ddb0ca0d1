package com.obvanex.appcloud.core.event;

/**
 * A script to run in an opening window.
 */
public final class CallbackEntry {

	public String action;
}
