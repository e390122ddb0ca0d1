package com.obvanex.appcloud.core.event;

/**
 * The window found no network.
 */
public final class NetworkEvent extends ActivityEvent {
}
