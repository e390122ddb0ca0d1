/*
 * Keeps a comet push connection open and turns each message it receives into an ordered broadcast.
 * onStartCommand reads "uname" and "suburl", builds a configuration with connection, channel and
 * message callbacks, and connects on a background AsyncTask. Arriving messages are parsed with
 * Gson into MessageInfo, passed to mHanlder and broadcast with the MESSAGE_ARRIVED action. The
 * service's own receiver for that action shows a notification. The client lives in a static field
 * shared with stopService and onDestroy, which both stop it and set it to null; the next
 * onStartCommand fetches it again.
 */
package com.obvanex.appcloud.activity;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.kyleduo.icomet.Channel;
import com.kyleduo.icomet.ChannelAllocator;
import com.kyleduo.icomet.ICometCallback;
import com.kyleduo.icomet.ICometClient;
import com.kyleduo.icomet.ICometConf;
import com.kyleduo.icomet.IConnCallback;
import com.kyleduo.icomet.message.Message.Content;
import com.obvanex.appcloud.util.NotificationHelper;
import com.obvanex.appcloud.core.appui.beans.MessageInfo;

import java.lang.reflect.Field;

public class ICometService extends Service {

	private static final String TAG = "ICometService";
	private static final int WHAT_MESSAGE = 0;
	/**
	 * The message codes count up from WHAT_MESSAGE: 0, 1, 2, 3.
	 */
	private static final int WHAT_CONNCTED = WHAT_MESSAGE + 1;
	private static final int WHAT_DISCONNECTED = WHAT_CONNCTED + 1;
	private static final int WHAT_DATAERROR = WHAT_DISCONNECTED + 1;

	/**
	 * Static so that the static stopService can reach it without a service instance.
	 */
	private static ICometClient mClient;
	/**
	 * Set from the start intent and read later by MyChannelAllocator as the channel name.
	 */
	private String uname;
	
	public ICometService() {
		init();
	}

	private void log(String str) {
		Log.d(TAG, "--------------" + str);
	}

	private void init() {
		mClient = ICometClient.getInstance();
		try {
			// 通过反射修改重连间隔
			Field f = mClient.getClass().getDeclaredField("DELAY");
			if (f != null) {
				f.setAccessible(true);
				try {
					f.set(mClient, new int[] { 3, 5, 10 });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Below the open chat's receiver: shows the messages that no chat window took.
	 */
	private BroadcastReceiver mNotifier = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NotificationHelper.getInstance(getApplicationContext()).showMessage((MessageInfo) intent.getSerializableExtra("message"));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Listens for the same action that mHanlder broadcasts. Because the receiver requires the
		// permission, only broadcasters holding it can reach it.
		registerReceiver(mNotifier, new IntentFilter("com.obvanex.appcloud.action.MESSAGE_ARRIVED"),
				"com.obvanex.appcloud.permission.MESSAGE_ARRIVED", null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	class MyConnCallback implements IConnCallback {

		@Override
		public void onDisconnect() {
			log("disconnect");
		}

		@Override
		public void onFail(String msg) {
			log("onFail = " + msg);
		}

		@Override
		public boolean onReconnect(int retryTimes) {
			log("reconnect, times: " + retryTimes);
			return false;
		}

		@Override
		public void onReconnectSuccess(int retryTimes) {
			log("reconnect success, times: " + retryTimes);
			// After a reconnect, and after the first successful connect below, comet() must be
			// called again to resume receiving messages.
			if (mClient != null)
				mClient.comet();
		}

		@Override
		public void onStop() {
			log("stop");
		}

		@Override
		public void onSuccess() {
			log("success");
			if (mClient != null)
				mClient.comet();
		}

	}

	class MyChannelAllocator implements ChannelAllocator {
		@Override
		public Channel allocate() {
			Channel channel = new Channel();
			log("uname: " + uname);
			// The channel is named after the user, starting at sequence 0 with an empty token.
			channel.cname = uname;
			channel.seq = 0;
			channel.token = "";
			return channel;
		}
	}

	class MyCometCallback implements ICometCallback {
		@Override
		public void onDataMsgArrived(Content msg) {
			log("onDataMsgArrived = " + msg.toString());
		}

		@Override
		public void onErrorMsgArrived(
				com.kyleduo.icomet.message.Message msg) {
			log("onErrorMsgArrived = " + msg.toString());
		}

		@Override
		public void onMsgArrived(com.kyleduo.icomet.message.Message msg) {
			// Gson returns null for null or empty content, and such messages are skipped.
			MessageInfo info = new Gson().fromJson(msg.content,
					MessageInfo.class);
			if (info != null) {
				// The callback is handed to mHanlder, so the broadcast is sent from the handler's
				// thread rather than the client's.
				Message m = mHanlder.obtainMessage();
				m.what = WHAT_MESSAGE;
				m.obj = info;
				mHanlder.sendMessage(m);
			}
			log("onMsgArrived = " + msg.toString());
		}

		@Override
		public void onMsgFormatError() {
			log("onMsgFormatError");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		uname = intent.getStringExtra("uname");
		String url = intent.getStringExtra("suburl");
		// Needed after stopService or onDestroy has set the client to null.
		if (mClient == null) {
			init();
		}
		ICometConf conf = new ICometConf();
		conf.host = url;
		conf.iConnCallback = new MyConnCallback();
		conf.iCometCallback = new MyCometCallback();
		conf.channelAllocator = new MyChannelAllocator();
		// Connecting runs on a background thread, which keeps network work off the main thread.
		SubTask task = new SubTask(conf);
		task.execute();
		// If this service is killed, it is restarted with the last intent.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Stops the comet client and releases it.
	 */
	public static void stopService() {
		if (mClient != null) {
			mClient.stopComet();
			mClient.stopConnect();
			mClient = null;
		}
	}

	class SubTask extends AsyncTask<Void, Void, Void> {

		ICometConf conf;

		public SubTask(ICometConf c) {
			this.conf = c;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A local copy, so a concurrent stopService that nulls the field cannot break the
			// calls below.
			ICometClient client = mClient;
			if (client == null) {	// the service was stopped before this task ran
				return null;
			}
			// prepare must come before connect, because it installs the configuration that connect
			// uses.
			client.prepare(conf);
			client.connect();
			return null;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		unregisterReceiver(mNotifier);
		// release the notifications before we quit this service
		NotificationManager nm = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notification id 0 and every notification the helper shows.
		nm.cancel(0);
		NotificationHelper.getInstance(this).cancelAll();

		if (mClient != null) {
			mClient.stopComet();
			mClient.stopConnect();
			mClient = null;
		}
	}

	private Handler mHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			log("handle message, what=" + msg.what);
			switch (msg.what) {
			case WHAT_MESSAGE:
				MessageInfo info = (MessageInfo) msg.obj;
				Intent intent = new Intent("com.obvanex.appcloud.action.MESSAGE_ARRIVED");
				Bundle bundle = new Bundle();
				bundle.putSerializable("message", info);
				intent.putExtras(bundle);
				// Sent as an ordered broadcast, so receivers get it one at a time in priority
				// order.
				sendOrderedBroadcast(intent, null);
				break;
			case WHAT_DISCONNECTED:
				break;
			case WHAT_CONNCTED:
				break;
			case WHAT_DATAERROR:
				break;
			default:
				break;
			}
		}
	};
}
