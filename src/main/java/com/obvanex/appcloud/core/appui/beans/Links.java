/*
 * Serializable holder for three URL strings named sub, msg and send. Each has a plain getter and
 * setter with no checks, so any of them may be null.
 */
package com.obvanex.appcloud.core.appui.beans;

import java.io.Serializable;

public class Links implements Serializable {

	/**
	 * Fixed serial version, so serialized instances keep matching while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private String subUrl;
	private String msgUrl;
	private String sendUrl;

	public String getSubUrl() {
		return subUrl;
	}

	public void setSubUrl(String subUrl) {
		this.subUrl = subUrl;
	}

	public String getMsgUrl() {
		return msgUrl;
	}

	public void setMsgUrl(String msgUrl) {
		this.msgUrl = msgUrl;
	}

	public String getSendUrl() {
		return sendUrl;
	}

	public void setSendUrl(String sendUrl) {
		this.sendUrl = sendUrl;
	}
}
