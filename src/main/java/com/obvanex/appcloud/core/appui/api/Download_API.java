/*
 * Binds DownloadMgrService for the activity's lifetime and, when the layout asks for it, shows a
 * DownloaderView that receives the service's updates through its handler. Binding completes
 * asynchronously, so setAttribute only records viewWanted, and the connection callback shows the
 * view once the service arrives. A new style or onDestroy releases the view and detaches the
 * handler. onDestroy also unbinds.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.core.appui.beans.Downloadable;
import com.obvanex.appcloud.core.appui.clazz.DownloaderView;

import org.json.JSONObject;

/**
 * The download manager: the service that downloads, and its list when the layout sends a
 * downloaderview object.
 */
public class Download_API extends ApiBase {
	public static final String INTERFACE_NAME = "downloader";

	private DownloadMgrService service;
	private DownloaderView view;
	private boolean viewWanted;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// A setAttribute that arrived before binding finished is honoured here through
			// viewWanted.
			service = ((DownloadMgrService.DldMgrBinder) binder).getService();
			if (viewWanted) {
				showView();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public Download_API(AppcloudActivity ctx) {
		super(ctx);
		ctx.bindService(new Intent(ctx, DownloadMgrService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * Shows the download list, once the service is bound.
	 */
	public void setAttribute(JSONObject attribute) {
		viewWanted = true;
		// The view == null check keeps a repeated setAttribute from creating a second view.
		// Without a service, the connection callback shows the view later.
		if (service != null && view == null) {
			showView();
		}
	}

	private void showView() {
		view = new DownloaderView(mActivity, service);
		// The service sends its updates to the view's handler, so this must come after the view
		// exists and be undone when the view goes.
		service.setExternalHandler(view.getHandler());
		view.show();
	}

	/**
	 * Turns the list's delete mode on or off.
	 */
	public void delete() {
		if (view != null) {
			// The view is changed on the UI thread.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.exitDeleteMode();
				}
			});
		}
	}

	public void download(Downloadable item, boolean showTips) {
		// Requests made before binding, or after a disconnect, are dropped.
		if (service != null) {
			service.download(item, showTips);
		}
	}

	@Override
	public void onGotNewStyle() {
		viewWanted = false;
		if (view != null) {
			// The view is released and the service's handler cleared, so no updates go to a view
			// that is gone.
			view.release();
			view = null;
			service.setExternalHandler(null);
		}
	}

	@Override
	public void onDestroy(AppcloudActivity ctx) {
		// onGotNewStyle is reused to drop the view before the service is unbound.
		onGotNewStyle();
		mActivity.unbindService(connection);
		super.onDestroy(ctx);
	}
}
