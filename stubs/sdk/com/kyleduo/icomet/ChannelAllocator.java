/*
 * Replacement for the iComet client library's ChannelAllocator.
 */
package com.kyleduo.icomet;

public interface ChannelAllocator {

	Channel allocate();
}
