/*
 * Plain serializable bean for one end-page button, with a getter and a setter for each field.
 */
package com.obvanex.appcloud.ebook;

import java.io.Serializable;

/**
 * A button of the reader's end page: its link, its text and whether it shows (1).
 */
public class PageEndAttibute implements Serializable {

	/**
	 * Fixed, so serialized copies stay readable after the class is rebuilt, as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String url;
	private String text;
	private int showState;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getShowState() {
		return showState;
	}

	public void setShowState(int showState) {
		this.showState = showState;
	}
}
