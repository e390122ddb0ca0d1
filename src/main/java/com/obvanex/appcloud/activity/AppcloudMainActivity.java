/*
 * Launch activity that goes fullscreen, shows a splash and waits for two background checks to
 * report through mHandler before loading content with NodeLoader. After that, it opens the
 * intent's home URL in one of two ways. It opens it at once as a window, or it waits up to 30
 * seconds on a background thread for the footer or side-menu columns and then selects the matching
 * column or opens a window. onDestroy ends the whole process.
 */
package com.obvanex.appcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.obvanex.appcloud.core.appui.clazz.SideMenuGridAdpater;
import com.obvanex.appcloud.core.event.TaskRunner;
import com.obvanex.appcloud.core.layout.FooterPanel;
import com.obvanex.appcloud.net.NetworkUtil;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.StatsHelper;
import com.obvanex.appcloud.util.VersionChecker;

/** 主页面的activity **/
public class AppcloudMainActivity extends AppcloudActivity {
	protected AppcloudMainActivity context = this;
	private volatile boolean mVersionChecked = false;
	private volatile boolean mCacheUpdated = false;

	public static final int MSG_VERSION_CHECK_OK = 0;
	public static final int MSG_CACHE_UPDATE_OK = 1;

	private boolean checkContinue() {
		if (mVersionChecked && mCacheUpdated) {// 版本检查和差异更新事件都走完
			return true;
		}
		return false;
	}

	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the window is already fullscreen when the parent sets its
		// content view.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

	}

	/**
	 * Replaces the parent's init, so no home URL is loaded here; loading waits for both check
	 * messages.
	 */
	protected void init() {
		StatsHelper.initStatistics(this);
		StatsHelper.trackPage("launch");
		mInterfaceList.splashApi.initStartAnim();
		mInterfaceList.splashApi.setProgress(5);
		new VersionChecker().checkVersion(mContext, mHandler);
		mInterfaceList.utilApi.checkVersion(mHandler);
		dealWithNetState();
	}

	/**
	 * prepareDisplay runs on whichever check message arrives second, in either order. Because the
	 * flags are never cleared, it runs again on any later message.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VERSION_CHECK_OK: // 版本检查完成
				mVersionChecked = true;
				if (checkContinue()) {
					prepareDisplay();
				}
				break;
			case MSG_CACHE_UPDATE_OK: // 差异检查完成
				mCacheUpdated = true;
				if (checkContinue()) {
					prepareDisplay();
				}
				break;
			default:
				break;
			}
		}
	};

	private void prepareDisplay() {
		mInterfaceList.splashApi.setProgress(85);
		mNodeProcesser.load();
		// A launch from the recent-apps history skips the intent's URL, so an old home URL is not
		// opened again; onNewIntent still handles new intents.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			Log.i("AppcloudAndroidActivity", "app start not from history");
			dealWithIntent();
		}
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		dealWithIntent();
	}

	/** 处理intent中带来的自定义url **/
	private void dealWithIntent() {
		// 自定义的启动地址
		String homeUrl = getIntent().getStringExtra(AppConstants.homeUrlKey);

		if (homeUrl == null || homeUrl.trim().length() <= 0) {
		} else {
			String target = getIntent().getStringExtra("target");

			if(target != null && target.equals(AppConstants.windowTarget))
			{
				mContext.mSchemaProcesser.dispatchHref(homeUrl, target);
			} else
			{
				waitForColumnInit();
			}
		}
	}

	private void waitForColumnInit() {
		// 加载之前等待栏目初始化完成，最多等待30秒
		new Thread(new Runnable() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				while ((System.currentTimeMillis() - startTime) < 30000
						&& !mInterfaceList.footerPanelApi.hasContentInited() && !mInterfaceList.sideMenuApi.isInited()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Once the 30-second limit has passed, the URL is dropped without being opened.
				if ((System.currentTimeMillis() - startTime) > 30000) {
				} else {
					final String url = getIntent().getStringExtra(AppConstants.homeUrlKey);
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							openUrlAuto(url);
						}
					});
				}
			}
		}).start();
	}

	private void openUrlAuto(String url) {
		int matchId =-1;
		if (mInterfaceList.footerPanelApi.hasContentInited()){
			matchId = mInterfaceList.footerPanelApi.hasColumn(url);
		}
		// When both are ready, the side menu's answer wins, for the match and also for the current
		// id.
		if (mInterfaceList.sideMenuApi.isInited()){
			matchId = mInterfaceList.sideMenuApi.hasColumn(url);
		}
		if (matchId != -1) {// 匹配到栏目，且和当前栏目不是同一个，就跳转并刷新
			int curId = -1;
			if (mInterfaceList.footerPanelApi.hasContentInited()){
				curId = FooterPanel.selectedId;
			}
			if (mInterfaceList.sideMenuApi.isInited()){
				curId = SideMenuGridAdpater.selectedId;
			}
			// A match on the column already selected does nothing. A match on another column
			// switches to it and then reloads through the loading indicator's post.
			if (matchId != curId) {
				mSchemaProcesser.dispatchHref(url, AppConstants.blankTarget);
				mBrowserDiv.loadingIndicator.post(new TaskRunner.Task() {
					@Override
					public void run() {
						mBrowserDiv.reloadCurrent();
					}
				});
			}

		} else {// 未匹配到栏目，就打开窗口
			mSchemaProcesser.dispatchHref(url, AppConstants.windowTarget);
		}
	}

	/** 判断全局网络状态 **/
	private void dealWithNetState() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			mBrowserDiv.networkListener.fire(this);
		}
	}

	@Override
	public void onDestroy() {
		StatsHelper.trackPage("exit");
		super.onDestroy();
		// Ends the process after the exit page is tracked and the parent's cleanup has run.
		System.exit(0);
	}
}
