/*
 * Keeps one FloatView overlay alive for the life of the service. onStartCommand builds it once
 * from the JSON array in the "data" extra. Bound clients reach the service through LocalBinder and
 * call sendCommand with 0, 1 or 2, which the Handler turns into show, hide or remove on the thread
 * whose looper it was created with. onDestroy tears the overlay down.
 */
package com.obvanex.appcloud.core.appui.shotcut.controler;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONArray;

public class FloatService extends Service {
	private FloatView view;
	private int state = 0;
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					show();
					break;
				case 1:
					hide();
					break;
				case 2:
					remove();
					break;
				default:
					break;
					
			}
		}
	};
	
	/**
	 * Queues the code instead of acting directly, so any thread can drive the overlay; codes other
	 * than 0 to 2 reach the empty default case and are dropped.
	 */
	public final void sendCommand(int msg) {
		handler.sendEmptyMessage(msg);
	}
	
	public final IBinder binder = new LocalBinder();
	
	public final class LocalBinder extends Binder {
		public final FloatService getService() {
			return FloatService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("FloatService", "onBind");
		return binder;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("FloatService", "onStartCommand");
		if(intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// Only the first start that carries a "data" extra builds the view; later starts never
		// rebuild it, even after remove.
		if(view == null) {
			if(intent.hasExtra("data")) {
				String dataStr = intent.getStringExtra("data");
				JSONArray data = JsonUtils.toJSONArray(dataStr);
				view = new FloatView(this);
				view.init(data);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("FloatService", "onUnbind");
		return super.onUnbind(intent);
	}



	@Override
	public void onDestroy() {
		if(view != null) {
			view.destroy();
		}
		Log.i("FloatService", "onDestroy");
		super.onDestroy();
	}
	
	public final void remove() {
		if(view != null) {
			view.destroy();
			Log.i("FloatService", "remove");
		}
	}
	
	public final void show() {
		if(view != null) {
			view.addViews();
			Log.i("FloatService", "show");
		}
	}
	
	public final void hide() {
		if(view != null) {
			view.removeViews();
			Log.i("FloatService", "hide");
		}
	}
}
