/*
 * Posts chat-message notifications that open ChatActivity with the sender. A single lazily created
 * instance reuses one Notification object. notifyId is never assigned, so it stays 0, and each new
 * message replaces the previous notification.
 */
package com.obvanex.appcloud.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obvanex.appcloud.activity.ChatActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.beans.MessageInfo;

public final class NotificationHelper {
	public static NotificationHelper instance;

	private NotificationManager manager;
	private Notification notification;
	private Context context;
	private int notifyId;

	public static NotificationHelper getInstance(Context context) {
		if (instance == null) {
			// Only the first caller's context is kept. Later contexts are ignored.
			instance = new NotificationHelper(context);
		}
		return instance;
	}

	private NotificationHelper(Context context) {
		this.context = context;
		if (manager == null) {
			manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	public final void showMessage(MessageInfo info) {
		if (notification == null) {
			notification = new Notification();
			notification.when = System.currentTimeMillis();

			notification.icon = R.drawable.icon;
			// FLAG_AUTO_CANCEL removes the notification when it is tapped. DEFAULT_ALL adds the
			// default sound, vibration and lights.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			notification.defaults = Notification.DEFAULT_ALL;
		}

		Intent it = new Intent(context, ChatActivity.class);
		it.putExtra("with", info.getFrom());
		// FLAG_CANCEL_CURRENT replaces the earlier PendingIntent with the same request code, so
		// the "with" extra always names the latest sender.
		PendingIntent pit = PendingIntent.getActivity(context, notifyId, it, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), info.getText(), pit);

		manager.notify(notifyId, notification);
	}

	public final void cancelAll() {
		manager.cancelAll();
	}
}
