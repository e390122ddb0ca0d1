/*
 * Resolves a URL off the UI thread and hands the result to a Player on the UI thread. With no
 * network, onPreExecute cancels the task and delivers null at once. Otherwise doInBackground
 * passes the URL through AppConstants.resolveRedirectUrl, and onPostExecute delivers the result.
 * Input that is null or shorter than four non-blank characters delivers null.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.os.AsyncTask;

import com.obvanex.appcloud.net.NetworkUtil;

/***
 * 内容任务
 * 
 * 
 */
@SuppressWarnings("rawtypes")
public final class ContentTask extends AsyncTask {
	private String url;
	private Player player;	//负责播放
	private Context context;

	@Override
	protected final Object doInBackground(Object[] params) {
		// The task must be executed with String arguments, and only the first one is used.
		String[] theParams = (String[]) params;
		String newUrl = null;
		url = theParams[0];
		if (url != null && url.trim().length() >= 4) {
			url = AppConstants.resolveRedirectUrl(theParams[0]);
			
			newUrl = url;
		}
		return newUrl;
	}

	@Override
	protected final void onPostExecute(Object result) {
		deliver((String) result);
	}

	/***
	 * 构造函数
	 * 
	 * @param context
	 * @param player
	 */
	public ContentTask(Context context, Player player) {
		this.player = player;
		this.context = context;
	}

	@Override
	protected final void onPreExecute() {
		// 如果没有网络
		if (!NetworkUtil.isNetworkAvailable(context)) {
			cancel(true);
			// A task cancelled this way does not reach onPostExecute, so null is delivered here
			// for the player to handle.
			deliver(null);
		} else {
			super.onPreExecute();
		}
	}

	private void deliver(String url) {
		player.play(url);
	}

	/***
	 * 播放器
	 * 
	 */
	public interface Player {
		void play(String url);
	}
}
