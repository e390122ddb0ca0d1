/*
 * Tests push delivery from boot to notification. The boot receiver schedules a repeating alarm
 * whose PendingIntent carries PushService.ACTION. The first test reuses that intent to start
 * PushService directly, waits for the service to stop itself, then checks the notifications it
 * posted, where each tap leads, and the alarm that replaces the first one. The second test feeds
 * intents to PushGeTuiReceiver: action 10001 carries a JSON payload whose redirectype chooses how
 * the column URL opens, and action 10002 carries a client id that goes into the user agent.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.BootBroadcastReceiver;
import com.obvanex.appcloud.activity.PushGeTuiReceiver;
import com.obvanex.appcloud.activity.PushService;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.server.AppServer;
import com.obvanex.appcloud.util.AppInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Push notifications: the polling service against the server stand-in, and the GeTui receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void bootSetsTheAlarmAndEachPollNotifiesTheNewEntriesByTheirRedirectType() throws Exception {
		AppServer server = Harness.server();
		Application app = RuntimeEnvironment.getApplication();
		new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm set at boot repeats every hour, 3600 × 1000 ms.
		assertEquals(3600 * 1000L, alarm.interval);
		// The intent saved in the alarm's PendingIntent starts the service just as the alarm
		// firing would.
		Intent poll = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(PushService.ACTION, poll.getAction());

		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The poll finishes off the main thread, so the test waits for both the service's own stop
		// and all four notifications.
		final ServiceController<PushService> first = Robolectric.buildService(PushService.class, poll).create().startCommand(0, 1);
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(first.get()).isStoppedBySelf() && shadowOf(manager).size() == 4;
			}
		});
		// Each tap intent is keyed by its data URI, or else by its home_url extra. String.valueOf
		// turns a missing extra into "null", which is the key for the entry that opens AppMain
		// without a URL.
		Map<String, Intent> taps = new HashMap<String, Intent>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			taps.put(tap.getDataString() != null ? tap.getDataString() : String.valueOf(tap.getStringExtra("home_url")), tap);
		}
		assertEquals(AppMain.class.getName(), taps.get("null").getComponent().getClassName());
		// The redirect type sets how each tap opens: discover opens with no target, article opens
		// with target blank, and shortcut opens as ACTION_VIEW on its own URL.
		assertNull(taps.get("http://127.0.0.1:8731/discover.html").getStringExtra("target"));
		assertEquals("blank", taps.get("http://127.0.0.1:8731/article.html").getStringExtra("target"));
		assertEquals(Intent.ACTION_VIEW, taps.get("http://127.0.0.1:8731/shortcut.html").getAction());
		// After the poll, the hourly alarm is replaced by a half-hour one, 1800 × 1000 ms.
		assertEquals(1800 * 1000L, shadowOf(alarms).getNextScheduledAlarm().interval);

		// A second poll with start id 2 must post nothing new, so the count stays at four.
		final ServiceController<PushService> second = Robolectric.buildService(PushService.class, poll).create().startCommand(0, 2);
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(second.get()).isStoppedBySelf();
			}
		});
		assertEquals(4, shadowOf(manager).size());
		// The later request carries a ts parameter in form encoding, with a space as + and a colon
		// as %3A.
		assertTrue(server.requests.contains("notification?appid=3839&ts=2026-12-04+09%3A00%3A00"));
	}

	@Test
	public void aGeTuiPayloadOpensItsColumnAndAClientIdGoesIntoTheUserAgent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PushGeTuiReceiver receiver = new PushGeTuiReceiver();
		Intent message = new Intent().putExtra("action", 10001)
				.putExtra("payload", "{\"columnurl\":\"http://127.0.0.1:8731/discover.html\",\"redirectype\":1}".getBytes("UTF-8"));
		receiver.onReceive(app, message);
		// redirectype 1 starts AppMain with the column URL in the home_url extra.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(AppMain.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8731/discover.html", opened.getStringExtra("home_url"));
		// putExtra replaces the payload on the same intent. redirectype 3 opens the URL as the
		// intent's data instead.
		receiver.onReceive(app, message.putExtra("payload", "{\"columnurl\":\"http://127.0.0.1:8731/article.html\",\"redirectype\":3}".getBytes("UTF-8")));
		assertEquals("http://127.0.0.1:8731/article.html", shadowOf(app).getNextStartedActivity().getDataString());

		// AppInfo.init builds the user agent first, so the client id has something to be appended
		// to. The result must still begin with the WebView's default agent.
		AppInfo.init(app);
		receiver.onReceive(app, new Intent().putExtra("action", 10002).putExtra("clientid", "cid-42"));
		assertTrue(AppInfo.userAgent.contains("GetuiID:cid-42"));
		assertTrue(AppInfo.userAgent.startsWith(new WebView(app).getSettings().getUserAgentString()));
	}
}
