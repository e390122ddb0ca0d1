/*
 * Turns the page's request into a list of PlayListItem and starts VideoPlayerActivity with that
 * list under play_list and the start index under play_id.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.VideoPlayerActivity;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays videos: {"list":[{"title","image","url"}…],"index":n} starts the video player at item n.
 */
public class Video_API extends ApiBase {
	public static final String INTERFACE_NAME = "video";

	public Video_API(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public void play(String json) {
		JSONObject request = JsonUtils.parseObject(json);
		JSONArray list = JsonUtils.getJSONArray(request, "list");
		ArrayList<PlayListItem> items = new ArrayList<PlayListItem>();
		// A missing list leaves the loop empty. A missing title becomes empty, and a missing image
		// or url becomes null.
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = JsonUtils.getJSONObject(list, i);
			items.add(new PlayListItem(JsonUtils.getString(item, "title", ""), JsonUtils.getString(item, "image", null),
					JsonUtils.getString(item, "url", null)));
		}
		// Without any items the player is not started.
		if (items.isEmpty()) {
			return;
		}
		Intent intent = new Intent(mActivity, VideoPlayerActivity.class);
		intent.putParcelableArrayListExtra("play_list", items);
		// The index defaults to 0, which is the first video.
		intent.putExtra("play_id", JsonUtils.getInt(request, "index", 0));
		mActivity.startActivity(intent);
	}
}
