/*
 * Creates one 320x50 ad view and places it at the top or bottom of the shared layout. Each
 * applyConfig merges id, visibility and location into the fields, so keys a config leaves out keep
 * their earlier values. The view is built or moved only once an id is known and visibility is on.
 * currentLocation records where the view was last added, which lets a later config move it rather
 * than add it twice.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.util.Log;
import android.view.View;

import cn.domob.android.ads.DomobAdEventListener;
import cn.domob.android.ads.DomobAdManager;
import cn.domob.android.ads.DomobAdView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.ActivityHelper;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONObject;

/**
 * Domob广告控件的管理器，用于根据配置信息可视化地显示控件。
 * 
 * 
 */
public final class DomobAdController extends ActivityHelper {

	private DomobAdView adView;
	private String adId = null;
	private boolean visible = true;
	private String location = "bottom";
	/**
	 * Null until the view has first been added to an area; after that it holds the location the
	 * view sits in.
	 */
	private String currentLocation = null;

	public DomobAdController(AppcloudActivity activity) {
		super(activity);
	}

	/**
	 * 将广告的配置信息传递给控制器，并更新对应的广告控件。
	 */
	public final void applyConfig(JSONObject config) {
		markFinished();

		adId = JsonUtils.getString(config, "id", adId);
		visible = JsonUtils.getBoolean(config, "visible", visible);
		location = JsonUtils.getString(config, "location", location);

		// With no id, or with visibility off, nothing is created or changed here; an ad that
		// already exists is hidden only through hide().
		if (adId == null || !visible)
			return;

		/** 第一次执行时需要创建广告对象 */
		if (adView == null) {
			/** 广告尺寸为320x50 */
			adView = new DomobAdView(activity, adId, "320x50");
			adView.setGravity(17);// 设置对齐方式
			adView.setAdEventListener(new DomobAdEventListener() {
				@Override
				public Context onDomobAdRequiresCurrentContext() {
					return activity;
				}

				@Override
				public void onDomobAdReturned(DomobAdView adView) {
					Log.i("AdsView", "onDomobAdReturned");
				}

				@Override
				public void onDomobAdOverlayPresented(DomobAdView view) {
					Log.i("AdsView", "overlayPresented");
				}

				@Override
				public void onDomobAdOverlayDismissed(DomobAdView view) {
					Log.i("AdsView", "Overrided be dismissed");
				}

				@Override
				public void onDomobAdClicked(DomobAdView view) {
					Log.i("AdsView", "onDomobAdClicked");
				}

				@Override
				public void onDomobAdFailed(DomobAdView view, DomobAdManager.ErrorCode code) {
					Log.i("AdsView", "onDomobAdFailed");
				}

				@Override
				public void onDomobLeaveApplication(DomobAdView view) {
					Log.i("AdsView", "onDomobLeaveApplication");
				}
			});
		}

		adView.setVisibility(visible ? View.VISIBLE : View.GONE);

		// A changed location takes the view out of its old area before it is added again; the
		// locations are compared ignoring case.
		if (currentLocation != null && !currentLocation.equalsIgnoreCase(location)) {
			if (currentLocation.equalsIgnoreCase("top"))
				layout.removeFromArea(LayoutPosition.top, adView);
			else
				layout.removeFromArea(LayoutPosition.bottom, adView);
		} else if (currentLocation != null)
			/** 位置未做改变时，广告对象不需要重新布局 */
			return;

		// Any value other than top, in any case, goes to the bottom area. For example, "Top" is
		// inserted first in the top area and "left" is added to the bottom.
		if (location.equalsIgnoreCase("top"))
			layout.addToArea(LayoutPosition.top, 0, adView);
		else
			layout.addToArea(LayoutPosition.bottom, -1, adView);

		currentLocation = location;
	}

	/**
	 * 通知控制器隐藏广告控件。
	 */
	public final void hide() {
		if (adView != null)
			adView.setVisibility(View.GONE);
	}
}
