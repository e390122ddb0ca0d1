/*
 * Binds VoiceService when created and forwards play and pause to it. Calls made before the binding
 * completes, or after a disconnect, do nothing. The binding is released in onDestroy, before the
 * base class cleans up.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.multimedia.VoiceService;

/**
 * Voice messages, played by VoiceService; the music pauses while one plays.
 */
public class Voice_API extends ApiBase {
	public static final String INTERFACE_NAME = "voice";

	private VoiceService service;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Binding is asynchronous, so service stays null until this callback runs.
			service = ((VoiceService.VoiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public Voice_API(AppcloudActivity ctx) {
		super(ctx);
		ctx.bindService(new Intent(ctx, VoiceService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * The key names the message for the page; the service needs only the url.
	 */
	public void play(String url, String key) {
		if (service != null) {
			service.play(url);
		}
	}

	public void pause() {
		// Like play, this is ignored while the service is unbound.
		if (service != null) {
			service.pause();
		}
	}

	@Override
	public void onDestroy(AppcloudActivity ctx) {
		// Pairs with the bindService call in the constructor.
		mActivity.unbindService(connection);
		super.onDestroy(ctx);
	}
}
