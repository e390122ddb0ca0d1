/*
 * A plain serializable holder with one getter and one setter per field. It checks nothing, so any
 * field can be null until it is set.
 */
package com.obvanex.appcloud.core.appui.beans;

import java.io.Serializable;

/**
 * The customer-service chat's session: where to get a token, the page's cookie and what the token
 * answer brings.
 */
public class ChatInfo implements Serializable {

	/**
	 * Fixed, so a serialized instance still reads back as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Set before the token is fetched, together with the page's cookie.
	 */
	private String tokenUrl;
	private String webviewCookie;
	/**
	 * Stays null until the token answer is stored.
	 */
	private String token;
	private String userId;
	private String userHeader;
	private String serviceId;

	public String getTokenUrl() {
		return tokenUrl;
	}

	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	public String getWebviewCookie() {
		return webviewCookie;
	}

	public void setWebviewCookie(String webviewCookie) {
		this.webviewCookie = webviewCookie;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserHeader() {
		return userHeader;
	}

	public void setUserHeader(String userHeader) {
		this.userHeader = userHeader;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
}
