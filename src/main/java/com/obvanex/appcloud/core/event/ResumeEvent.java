package com.obvanex.appcloud.core.event;

/**
 * The window was resumed.
 */
public final class ResumeEvent extends ActivityEvent {
}
