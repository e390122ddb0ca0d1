/*
 * Replacement for the iComet client library's ICometConf: where and how to subscribe.
 */
package com.kyleduo.icomet;

public class ICometConf {

	public String host;
	public ChannelAllocator channelAllocator;
	public ICometCallback iCometCallback;
	public IConnCallback iConnCallback;
}
