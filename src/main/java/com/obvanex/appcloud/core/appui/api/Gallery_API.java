/*
 * Holds the gallery manager and the state of the single-picture mode: whether it is on, the
 * picture index and the cid. Whoever opens the window reads that state through the getters.
 * getViewPicPraiseNum answers "0" until a style has created the manager.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.GalleryManager;

/**
 * The layout's gallery, and the single-picture mode a window is opened in.
 */
public class Gallery_API extends ApiBase {
	public static final String INTERFACE_NAME = "gallery";

	/** Made on the first style: the APIs are built before the window's ApiManager is set. */
	public GalleryManager mGalleryManager;
	private boolean viewSinglePicFlag;
	/**
	 * Stays -1 until an index is set.
	 */
	private int viewPicIndex = -1;
	private int viewPicCid;

	public Gallery_API(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public void setStyle(String json) {
		if (mGalleryManager == null) {
			mGalleryManager = new GalleryManager(mActivity);
		}
		// Every style, the first included, reconfigures the same manager.
		mGalleryManager.configure(json);
	}

	public void setViewSinglePicFlag(boolean flag) {
		viewSinglePicFlag = flag;
	}

	public boolean isViewSinglePicFlag() {
		return viewSinglePicFlag;
	}

	public void setViewPicIndex(int index) {
		viewPicIndex = index;
	}

	public int getViewPicIndex() {
		return viewPicIndex;
	}

	public void setViewPicCid(int cid) {
		viewPicCid = cid;
	}

	public int getViewPicCid() {
		return viewPicCid;
	}

	public String getViewPicPraiseNum() {
		return mGalleryManager == null ? "0" : mGalleryManager.getPraiseNum();
	}
}
