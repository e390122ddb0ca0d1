/*
 * Lets page scripts configure a comment bar under the "comment" interface. setAttribute creates
 * the bar on first use, adds it to the layout's COMMENT area and applies the config on the UI
 * thread. onGotNewStyle detaches and drops it, so the next setAttribute builds a fresh bar.
 */
package com.obvanex.appcloud.core.appui.api;

import android.view.ViewGroup;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.CommentBar;
import com.obvanex.appcloud.core.layout.LayoutPosition;

import org.json.JSONObject;

/**
 * 后台设置程序评论栏
 */
public class CommentAPI extends ApiBase{
	public CommentBar mCommentPanel;
	private static final String INTERFACE_NAME = "comment";
	private static final String TAG = CommentAPI.class.getSimpleName();
	
	public CommentAPI(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public void setAttribute(final JSONObject config) {
		if (mCommentPanel == null) {
			mCommentPanel = new CommentBar(mActivity);
			mLayout.addToArea(LayoutPosition.COMMENT,
					-1, mCommentPanel);
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				 mCommentPanel.applyConfig(config);
			}
		});
	}
	
	@Override
	public void onGotNewStyle() {
		if (mCommentPanel != null) {
			ViewGroup vp = (ViewGroup) mCommentPanel.getParent();
			if (vp != null)
				vp.removeView(mCommentPanel);
		}
		// The field is nulled even when the bar had no parent, so a later setAttribute always
		// recreates and re-adds it.
		mCommentPanel = null;
	}
	
}
