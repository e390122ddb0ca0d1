package com.obvanex.appcloud.core.event;

/**
 * The window is being destroyed.
 */
public final class DestroyEvent extends ActivityEvent {
}
