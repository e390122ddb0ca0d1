/*
 * Replacement for the iComet client library's Channel: the channel a client subscribes to.
 */
package com.kyleduo.icomet;

public class Channel {

	public String cname;
	public int seq;
	public String token;
}
