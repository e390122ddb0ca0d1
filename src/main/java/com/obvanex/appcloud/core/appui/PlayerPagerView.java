/*
 * Builds a three-page swipe view (playlist, a web view loaded from the current play item's URL,
 * and lyrics) and places it in the layout's player area. Page changes update three selector
 * indicators, the top bar title and the audio interface. Play-state changes start or stop a
 * one-second timer that feeds the audio position to the lyric view, and release stops it.
 */
package com.obvanex.appcloud.core.appui;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.clazz.ActivityHelper;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.appui.clazz.ViewListPagerAdapter;
import com.obvanex.appcloud.core.appui.clazz.lyric.LyricView;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.core.layout.ElementView;
import com.obvanex.appcloud.core.layout.LayoutPosition;
import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.multimedia.AudioPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class PlayerPagerView extends ActivityHelper {

	private ViewPager viewPager;

	private View playlistView;
	private PullToRefreshWebView webContainer;
	LyricView lyricView;

	private ArrayList<View> pageViews = new ArrayList();
	private ArrayList<View> selectorViews = new ArrayList();

	/**
	 * Stays -1 until the pager reports a selected page; togglePage and updateTitle do nothing
	 * while it is negative.
	 */
	private int currentPage = -1;

	private PlayItem currentItem;
	private Timer timer;
	private TimerTask timerTask;

	public PlayerPagerView(AppcloudActivity act) {
		super(act);

		LayoutInflater lif = LayoutInflater.from(act);

		pagerContainer = (FrameLayout) lif.inflate(R.layout.viewpager, null);
		viewPager = (ViewPager) pagerContainer.findViewById(R.id.viewpager);
		playlistView = act.mInterfaceList.playListApi.getPlaylistView();

		webContainer = new PullToRefreshWebView(act, 1, null);
		lyricView = (LyricView) lif.inflate(R.layout.lyric_view, null);

		webContainer.setBackgroundColor(Color.TRANSPARENT);
		webContainer.setBackgroundResource(R.drawable.player_bg_main);

		webContainer.setPullEnabled(false);

		// This order fixes the page indexes used everywhere else: 0 playlist, 1 web player, 2
		// lyrics. selectorViews must hold one indicator per page in the same order, since
		// onPageSelected indexes it by position.
		pageViews.add(playlistView);
		pageViews.add(webContainer);
		pageViews.add(lyricView);

		View sel1, sel2, sel3;

		sel1 = pagerContainer.findViewById(R.id.selector1);
		sel2 = pagerContainer.findViewById(R.id.selector2);
		sel3 = pagerContainer.findViewById(R.id.selector3);

		selectorViews.add(sel1);
		selectorViews.add(sel2);
		selectorViews.add(sel3);

		ViewListPagerAdapter adapter = new ViewListPagerAdapter(pageViews);

		viewPager.setAdapter(adapter);

		viewPager.setOnPageChangeListener(new PageChangeListener());
		viewPager.setCurrentItem(1);

		if (this.pagerContainer != null) {
			act.mLayout.removeFromArea(LayoutPosition.PLAYER, this.pagerContainer);
		}

		act.mLayout.addToArea(LayoutPosition.PLAYER, -1, this.pagerContainer);

		PlayItem item = act.mInterfaceList.audioApi.getCurrentItem();

		lyricView.setPlayItem(item);

		if (item != null) {
			currentItem = item;

			((AppcloudWebview) webContainer.getWebView()).loadUrl(currentItem.buildUrl());

			updateTitle(currentPage);
		}

		// Applies the current play state at once, so a view created while audio is already playing
		// starts its lyric timer.
		onPlayStateChanged(act.mInterfaceList.audioApi.getPlayState());
	}

	public void setPage(int page) {
		viewPager.setCurrentItem(page);
	}

	public void togglePage() {
		if (currentPage == -1) {
			return;
		}

		// Switches between playlist and player: from page 0 it goes to 1, and from page 1 or 2 it
		// goes back to 0.
		if (currentPage == 0) {
			setPage(1);
		} else {
			setPage(0);
		}
	}

	private void updateTitle(int pos) {
		if (pos < 0) {
			return;
		}

		RelativeLayout topBar = (RelativeLayout) activity.findViewById(R.id.top);

		ElementView titleView = null;
		try {
			// The title element is looked up by the fixed id 3 in the top bar; any exception, such
			// as a missing top bar or a view of another type, leaves titleView null and the title
			// unchanged.
			titleView = (ElementView) topBar.findViewById(3);
		} catch (Exception e) {

		}

		if (titleView != null) {
			String title = null;

			switch (pos) {
			case 0:
				title = "播放列表";
				break; // playlist
			case 1:
				// Page 1 shows the playing item's own title, falling back to a fixed label when no
				// item is set.
				title = currentItem == null ? "播放器" : currentItem.getTitle();
				break; // player
			case 2:
				title = "歌词";
				break; // lyric
			}

			titleView.setLabelText(title);
			titleView.requestLayout();
		}

	}

	public void setPlayItem(PlayItem item) {
		currentItem = item;

		lyricView.setPlayItem(item);
		updateTitle(currentPage);

		((AppcloudWebview) webContainer.getWebView())
				.loadUrl(currentItem.buildUrl());
	}

	private FrameLayout pagerContainer;

	public void onLyricDownloaded(File f, PlayItem item) {
		PlayItem curreallyItem = activity.mInterfaceList.audioApi.getCurrentItem();

		// Lyrics downloaded for an item that is no longer the one playing are dropped, so a slow
		// download cannot replace the current song's lyrics.
		if (curreallyItem != null && item.equals(curreallyItem)) {
			lyricView.lyric.loadFile(f);
		}
	}

	public void onPlayStateChanged(int state) {
		if (state == AudioPlayer.STATE_NONE) {
			stopTimers();
		} else if (state == AudioPlayer.STATE_PAUSED
				|| state == AudioPlayer.STATE_STOPPED
				|| state == AudioPlayer.STATE_WHISPER_PAUSED) {
			stopTimers();
		} else if (state == AudioPlayer.STATE_PLAYING) {
			// Every branch cancels the old timer first, so at most one position timer runs; states
			// not listed leave the timer as it is.
			stopTimers();

			timer = new Timer();
			timerTask = new TimerTask() {
				public void run() {
					int playPostion = activity.mInterfaceList.audioApi
							.getPlayPosition();

					// A position of zero is passed on as 100; any other position goes to the lyric
					// view unchanged.
					if (playPostion == 0) {
						playPostion = 100;
					}

					lyricView.updateForTime(playPostion);
					// postInvalidate is needed because the task runs on the Timer's background
					// thread, not the UI thread.
					lyricView.postInvalidate();
				}
			};
			timer.schedule(timerTask, 1000, 1000);
		}
	}

	public void release() {
		stopTimers();

		viewPager = null;
		webContainer = null;

		if (lyricView != null) {
			lyricView.cancelScrollTimers();
			lyricView = null;
		}
	}

	private void stopTimers() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	public final class PageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageSelected(int position) {
			currentPage = position;

			for (int i = 0; i < selectorViews.size(); ++i) {
				selectorViews.get(i).setPressed(false);
			}

			selectorViews.get(position).setPressed(true);
			updateTitle(position);

			activity.mInterfaceList.audioApi.onViewPagerSwitchPos(position);
		}

	}

}
