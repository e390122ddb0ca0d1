/*
 * One lyric line, with an inclusive start-to-end time range in milliseconds. containsTime() tests
 * whether a time falls in that range, and getDuration() gives end minus start.
 */
package com.obvanex.appcloud.core.appui.clazz.lyric;

import java.io.Serializable;

public class Sentence implements Serializable {

	private long startTime;
	private long endTime;
	private String text;

	public Sentence(String text, long startTime, long endTime) {
		super();
		this.text = text;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * The end defaults to 0 until Lyric sets it from the next sentence's start.
	 */
	public Sentence(String text, long startTime) {
		this(text, startTime, 0);
	}

	public final long getStartTime() {
		return startTime;
	}

	public final void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public final boolean containsTime(long time) {
		return time >= startTime && time <= endTime;
	}

	public final String getText() {
		return text;
	}

	public final long getDuration() {
		return endTime - startTime;
	}

	@Override
	public String toString() {
		return "{" + startTime + "(" + text + ")" + endTime + "}";
	}
}
