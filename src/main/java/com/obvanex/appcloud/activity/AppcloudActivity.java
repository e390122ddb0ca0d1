/*
 * Hosts the app's web pages. onCreate builds the layout and page container, then creates the
 * SchemaProcesser, ApiManager and NodeLoader, which the web clients and subclasses reach through
 * public fields. It then registers the audio receivers and calls init, which subclasses override
 * to change the launch flow. Lifecycle callbacks are forwarded to ApiManager (pause, stop,
 * results) and to the page container's listeners (resume, destroy). A "restore" flag written when
 * state is saved tells onCreate to restore renderer state.
 */
package com.obvanex.appcloud.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;

import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.clazz.ApiManager;
import com.obvanex.appcloud.core.event.CallbackQueue;
import com.obvanex.appcloud.core.layout.LayoutPosition;
import com.obvanex.appcloud.core.layout.PageContainer;
import com.obvanex.appcloud.multimedia.AudioControlReceiver;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.AppInfo;
import com.obvanex.appcloud.util.LayoutStyleManager;
import com.obvanex.appcloud.util.ListenerHolder;
import com.obvanex.appcloud.util.NodeLoader;
import com.obvanex.appcloud.util.SchemaProcesser;

public class AppcloudActivity extends BaseActivity {
	public PageContainer mBrowserDiv;
	public ApiManager mInterfaceList;
	public NodeLoader mNodeProcesser;
	public LayoutPosition mLayout;
	public SchemaProcesser mSchemaProcesser;
	AudioControlReceiver mAudioControlReceiver;
	AudioControlReceiver mAudioCtrlByPhoneStateReceiver;
	public AppcloudActivity mContext = this;
	/**
	 * Volatile, so a read from another thread sees the true written at the end of onDestroy.
	 */
	public volatile boolean mActDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean restore = false;
		// Only a bundle saved by onSaveInstanceState carries "restore" as true, and a fresh launch
		// passes null, which leaves restore false.
		if (savedInstanceState != null && savedInstanceState.containsKey("restore") && savedInstanceState.getBoolean("restore")) {
			restore = true;
		}
		AppInfo.init(this);
		mLayout = new LayoutPosition(this);
		setContentView(mLayout);
		AppConstants.activity = this;
		mBrowserDiv = mLayout.pageContainer;
		// This must run before any CookieSyncManager.getInstance call, such as those in onResume,
		// onPause and AppWebClient.onPageFinished.
		CookieSyncManager.createInstance(this);
		mSchemaProcesser = new SchemaProcesser(this);
		mInterfaceList = new ApiManager(this);
		mNodeProcesser = new NodeLoader(this);
		registerAudioCtrlReceiver();
		// Renderer state is restored only for activities other than AppMain, and only after
		// NodeLoader exists.
		if (restore && !(this instanceof AppMain)) {
			mNodeProcesser.renderer.restoreState(savedInstanceState);
		}
		init();

	}

	private void dealWithSpecialIntent() {
		// A missing singlePicKey extra gives false, and a missing picIndexKey extra gives -1.
		mInterfaceList.galleryApi.setViewSinglePicFlag(getIntent().getBooleanExtra(AppConstants.singlePicKey, false));
		mInterfaceList.galleryApi.setViewPicIndex(getIntent().getIntExtra(AppConstants.picIndexKey, -1));
	}

	/** oncreate 的启动流程 **/
	protected void init() {
		dealWithSpecialIntent();
		String homeUrl = getIntent().getStringExtra(AppConstants.homeUrlKey);
		mLayout.pageContainer.loadUrl(homeUrl);
	}

	private void registerAudioCtrlReceiver() {
		mAudioControlReceiver = new AudioControlReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioPlayer.audioControlAction);
		filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		filter.addAction(AppConstants.actionVideoClosed);
		filter.addAction(AppConstants.actionVideoCreate);
		filter.addAction(AppConstants.actionWhisperPlay);
		filter.addAction(AppConstants.actionWhisperStop);
		registerReceiver(mAudioControlReceiver, filter);

		// This is a separate receiver instance that listens only for PHONE_STATE, registered with
		// the largest possible priority so it is ordered ahead of other receivers of that
		// broadcast.
		mAudioCtrlByPhoneStateReceiver = new AudioControlReceiver(this);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("android.intent.action.PHONE_STATE");
		filter2.setPriority(Integer.MAX_VALUE);
		registerReceiver(mAudioCtrlByPhoneStateReceiver, filter2);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on every resume so the static reference points at whichever activity is in
		// front.
		AppConstants.activity = this;
		CookieSyncManager.getInstance().stopSync();
		mBrowserDiv.resumeListener.fire(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().sync();
		mInterfaceList.pause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mInterfaceList.stop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each receiver is unregistered and its field cleared, so a later pass skips it.
		if (mAudioControlReceiver != null) {
			unregisterReceiver(mAudioControlReceiver);
			mAudioControlReceiver = null;
		}
		if (mAudioCtrlByPhoneStateReceiver != null) {
			unregisterReceiver(mAudioCtrlByPhoneStateReceiver);
			mAudioCtrlByPhoneStateReceiver = null;
		}
		mBrowserDiv.destroyListener.fire(this);
		mBrowserDiv.activityListener.fire(this);

		ListenerHolder.setListener(null);
		mLayout = null;
		mBrowserDiv = null;
		// Set last, after the listeners have fired and the layout references are cleared.
		mActDestroyed = true;
		ListenerHolder.setListener(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu and back keys are always consumed and return true, while other keys get the
		// default handling.
		boolean isHandled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:// 加载webapp的menu
				mInterfaceList.menuPanelApi.showPopup();
				break;
			case KeyEvent.KEYCODE_BACK:// 加载webapp的goback
				mInterfaceList.webviewApi.goBack();
				break;
			default:
				isHandled = super.onKeyDown(keyCode, event);
				break;
		}
		return isHandled;
	}

	/** 返回钮由回退改为回到窗口 **/
	public boolean onBackToWindow(int keyCode) {
		mInterfaceList.webviewApi.goBackToWindow();
		return true;
	}

	public void setReturnData(String data) {
		// The data is left in the CallbackQueue singleton for whatever reads it after this
		// activity finishes.
		CallbackQueue.getInstance().returnData = data;
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		// Every request started through this overload uses the push-left animation, while the
		// four-argument form below takes animations chosen by the caller.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public void startActivityForResult(Intent intent, int requestCode, int inAnim,
			int outAnim) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(inAnim, outAnim);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mInterfaceList.dispatchActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back to decide whether to restore renderer state.
		outState.putBoolean("restore", true);
		LayoutStyleManager.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void displayMemory() {
		ActivityManager actMgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		actMgr.getMemoryInfo(info);
	}
}
