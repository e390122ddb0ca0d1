/*
 * A plain serializable holder with one getter and one setter per field and no checks. Besides its
 * text, a message can carry a sender id and name, a time and a type, a photo, a goods card with
 * title, price and image, and a link. showTime is a flag kept with the message and starts false.
 * Any field other than status and showTime can be null.
 */
package com.obvanex.appcloud.core.appui.beans;

import java.io.Serializable;

/**
 * A chat message. Gson maps the chat server's JSON onto the field names. Status: 0 sending, 1 sent,
 * -1 failed; rows from the history carry none, so it starts at 1.
 */
public class MessageInfo implements Serializable {

	/**
	 * Fixed, so a serialized message still reads back as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String from;
	private String cname;
	private String text;
	private String time;
	private String type;
	private int status = 1;
	/**
	 * Set through setAvatar. No getter for it is shown.
	 */
	private String avatar;
	private String photo;
	private String goodsTitle;
	private String goodsPrice;
	private String goodsImg;
	private String href;
	private boolean showTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Expected to be 0, 1 or -1 as described above, though the setter does not enforce this.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getGoodsTitle() {
		return goodsTitle;
	}

	public void setGoodsTitle(String goodsTitle) {
		this.goodsTitle = goodsTitle;
	}

	public String getGoodsPrice() {
		return goodsPrice;
	}

	public void setGoodsPrice(String goodsPrice) {
		this.goodsPrice = goodsPrice;
	}

	public String getGoodsImg() {
		return goodsImg;
	}

	public void setGoodsImg(String goodsImg) {
		this.goodsImg = goodsImg;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public boolean isShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}
}
