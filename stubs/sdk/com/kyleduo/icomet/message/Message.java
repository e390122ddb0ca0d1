/*
 * Replacement for the iComet client library's Message: one line of the stream. Type "data" carries
 * content; "noop" and "next_seq" keep the stream alive; anything else is an error.
 */
package com.kyleduo.icomet.message;

public class Message {

	public String type;
	public String cname;
	public String seq;
	public String content;

	/**
	 * The content of a data message when it is a JSON object of these fields.
	 */
	public static class Content {
		public String time;
		public String from;
		public String text;
		public String id;

		@Override
		public String toString() {
			return from + "@" + time + ": " + text;
		}
	}

	@Override
	public String toString() {
		return type + " " + cname + "#" + seq + " " + content;
	}
}
