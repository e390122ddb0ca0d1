/*
 * Chrome client for one page. It ends the page's pull-to-refresh when loading reaches 100, copies
 * titles to the activity, logs console messages and grows the app cache quota. For fullscreen
 * video it lifts the VideoView out of the offered frame, makes it the activity's content in
 * landscape and starts it. Exiting by back press, completion or error notifies the callback and
 * restores portrait and the activity layout.
 */
package com.obvanex.appcloud.core.layout;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.obvanex.appcloud.app_appdiy3839.R;

public final class VideoWebChromeClient extends WebChromeClient {
	private final PageContainer container;
	private final PullToRefreshWebView webView;
	private VideoView fullscreenVideo;
	CustomViewCallback customViewCallback = null;
	VideoWebChromeClient(final PageContainer container, final PullToRefreshWebView webView) {
		this.container = container;
		this.webView = webView;
	}

	@Override
	public final void onProgressChanged(final WebView view, final int progress) {
		if (progress == 100) {
			webView.onRefreshComplete();
		}

		super.onProgressChanged(view, progress);
	}

	public final boolean isVideoShowing() {
		return fullscreenVideo != null;
	}

	@Override
	public final void onHideCustomView() {
		super.onHideCustomView();
	}

	/**
	 * 退出全屏播放视频。
	 */
	public final void exitFullscreenVideo() {
		if (fullscreenVideo != null) {
			// The web view is told the custom view is gone before the layout is restored; clearing
			// both fields afterwards makes a repeat call do nothing.
			customViewCallback.onCustomViewHidden();
			final ViewGroup contentView = (ViewGroup) container.activity.findViewById(android.R.id.content);
			for (int i = 0; i < contentView.getChildCount(); i++) {
				if (contentView.getChildAt(i) == fullscreenVideo) {
					contentView.removeView(fullscreenVideo);
				}
			}
			((Activity) fullscreenVideo.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			container.activity.setContentView(container.activity.mLayout);
			fullscreenVideo = null;
			customViewCallback = null;
		}
	}

	@Override
	public final void onShowCustomView(final View view, final CustomViewCallback callback) {
		super.onShowCustomView(view, callback);

		// Only a FrameLayout whose focused child is a VideoView is taken over; any other view gets
		// just the default handling.
		if (!(view instanceof FrameLayout)) {
			return;
		}

		final FrameLayout frame = (FrameLayout) view;
		if (frame.getFocusedChild() instanceof VideoView) {
			// Closes a video that is already showing, so its callback is notified before the
			// fields are overwritten.
			if (fullscreenVideo != null)
				exitFullscreenVideo();

			customViewCallback = callback;
			fullscreenVideo = (VideoView) frame.getFocusedChild();
			frame.removeView(fullscreenVideo); // 从原容器中取出视频控件
			((Activity) view.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			container.activity.setContentView(fullscreenVideo);
			fullscreenVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public final void onCompletion(final MediaPlayer mp) {
					exitFullscreenVideo();
				}
			});
			fullscreenVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public final boolean onError(final MediaPlayer mp, final int what, final int extra) {
					exitFullscreenVideo();
					// Returning false makes the media player also call the completion listener,
					// whose second exit does nothing because fullscreenVideo is already null.
					return false;
				}
			});
			fullscreenVideo.start();
		}
	}

	@Override
	public final void onReceivedTitle(final WebView view, final String receivedTitle) {
		String title = view.getTitle();
		if (title == null)
			title = "";
		container.activity.setTitle(title);
		/*在加载外部url后，设置标题为外部url页面返回的标题*/
		if (container.activity.mNodeProcesser.nodeName != null&&
				container.activity.mNodeProcesser.nodeName.equalsIgnoreCase(container.activity.getString(R.string.external_link_node))) {
			// Only on the external-link node does the UI title get the received title; otherwise
			// the activity title comes from the view's own title.
			container.activity.mInterfaceList.uiApi.setTitle(receivedTitle);
		}
		super.onReceivedTitle(view, receivedTitle);
	}

	@Override
	public final void onReachedMaxAppCacheSize(final long requiredStorage, final long quota, final WebStorage.QuotaUpdater quotaUpdater) {
		super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
		// For example, a requirement of 5 MB sets the quota to 10 MB.
		quotaUpdater.updateQuota(requiredStorage * 2);
	}

	@Override
	public final boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
		Log.w("webConsole", consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());

		return true;
	}
}
