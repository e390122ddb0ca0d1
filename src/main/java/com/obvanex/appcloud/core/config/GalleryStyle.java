/*
 * A plain mutable holder: every field is public and the constructor sets nothing, so only visible
 * and scaleType start as something other than null, 0 or false.
 */
package com.obvanex.appcloud.core.config;

import com.obvanex.appcloud.activity.AppcloudActivity;

import org.json.JSONArray;

/**
 * The gallery's style, as the layout's "gallery" object sets it (one field a key) and the three
 * gallery views read it. Keys a later style leaves out keep their values.
 */
public final class GalleryStyle {

	public boolean singleton;
	public int identifier;
	public boolean visible = true;
	/**
	 * Shows the picture gallery's page dots.
	 */
	public boolean visibleNav;
	public int column;
	/**
	 * 1 grid, 2 picture, 3 cover flow.
	 */
	public int style;
	public int selection;
	/**
	 * 1 over the page, 2 below it.
	 */
	public int layout;
	public int imageWidth;
	public int imageHeight;
	public boolean enableMultiTouch;
	public int autoPlayPeriod;
	/**
	 * Null until a style supplies an array.
	 */
	public JSONArray content;
	/**
	 * "FILL", "CENTER_CROP", or anything else for fit-centre.
	 */
	public String scaleType = "";
	public boolean singlePic;
	public String onSelectedJsFunName;

	/**
	 * The activity is not kept, and the only defaults are the field initialisers.
	 */
	public GalleryStyle(AppcloudActivity activity) {
	}
}
