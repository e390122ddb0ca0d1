/*
 * Shared setup for the tests. It starts the local web server once, wires bindService to real
 * service binders, launches the main activity and blocks until its web view has loaded a URL.
 * waitFor is the common pump: it moves the main looper's clock ahead in 20 ms steps and also
 * sleeps, so background threads can progress, until a condition holds or 20 s pass. Other helpers
 * read the last loaded URL, lay a window out at a fixed size, pick out started services and replay
 * sent broadcasts to one window's receivers.
 */
package com.obvanex.appcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.core.appui.shotcut.controler.FloatService;
import com.obvanex.appcloud.multimedia.VoiceService;
import com.obvanex.appcloud.server.AppServer;

import java.io.File;
import java.time.Duration;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as Android would, against the server stand-in: the services a window binds answer
 * with their real binders, and the main looper is driven until a condition holds.
 */
public final class Harness {

	/**
	 * Static, so one server serves every test in the JVM; it is only touched inside the
	 * synchronized server().
	 */
	private static AppServer server;

	private Harness() {
	}

	/** The server stand-in, started once for all tests. */
	public static synchronized AppServer server() throws IOException {
		if (server == null) {
			// The field is assigned only after start() returns, so if starting throws, server
			// stays null and the next call tries again.
			server = new AppServer(new File(AppServer.WWW), AppServer.DEFAULT_PORT).start();
		}
		return server;
	}

	/** Lets bindService reach the real services, and unbindService not disconnect, as the platform does. */
	public static void bindServices() {
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		// Each bind sets up a fresh service instance, so this must run before the activity binds,
		// as launchController does.
		bind(VoiceService.class);
		bind(DownloadMgrService.class);
		bind(FloatService.class);
	}

	static <T extends Service> T bind(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, type);
		// setupService takes the service through create, so onBind below is answered by a created
		// service.
		T service = Robolectric.setupService(type);
		// Any bindService with an equal intent now gets this binder; the service object itself is
		// returned for tests that need to call it directly.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		return service;
	}

	/** The next service of this type the app started; the others started before it are passed over. */
	public static Intent startedService(Class<? extends Service> type) {
		// getNextStartedService consumes each intent, so intents that do not match are dropped for
		// good, and a later call starts after the matched one; the loop ends when the queue is
		// empty.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (started.getComponent().getClassName().equals(type.getName())) {
				return started;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " started");
	}

	/** Launches the app and waits until its home page is loaded. */
	public static AppMain launch() throws Exception {
		return launchController().get();
	}

	public static ActivityController<AppMain> launchController() throws Exception {
		// The server must be up and the binders registered before setup, because the activity
		// binds services and loads its home page while it is being created and resumed.
		server();
		bindServices();
		ActivityController<AppMain> controller = Robolectric.buildActivity(AppMain.class).setup();
		final AppMain main = controller.get();
		// Waits for the first URL the web view loads, whatever it is.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loadedUrl(main) != null;
			}
		});
		return controller;
	}

	/** The URL the window's page last loaded, or null. */
	public static String loadedUrl(AppcloudActivity activity) {
		// currentWebView is null until the browser area creates its first page; that case gives
		// null here instead of a NullPointerException.
		return activity.mBrowserDiv.currentWebView == null ? null
				: shadowOf((WebView) activity.mBrowserDiv.currentWebView.getWebView()).getLastLoadedUrl();
	}

	/**
	 * Hands the window's receivers the broadcasts the app sent with this action, as the platform
	 * does: with the window that registered them as their context (Robolectric hands its base).
	 */
	public static void deliver(AppcloudActivity window, String action) {
		// Both lists are copied, so a receiver that sends or registers while it handles onReceive
		// cannot disturb the loops.
		for (Intent sent : new java.util.ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
			if (action.equals(sent.getAction())) {
				for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : new java.util.ArrayList<org.robolectric.shadows.ShadowApplication.Wrapper>(
						shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())) {
					// Receivers that other windows registered are skipped, so replaying for one
					// window does not reach another.
					if (receiver.intentFilter.hasAction(action) && receiver.context == window.getBaseContext()) {
						// Sent broadcasts are never removed, so every call delivers each matching
						// one again; callers that poll with this deliver repeatedly.
						receiver.broadcastReceiver.onReceive(window, sent);
					}
				}
			}
		}
	}

	/** Lays the window out at the size of Robolectric's screen. */
	public static void layout(AppcloudActivity activity) {
		View root = activity.mLayout;
		// Both dimensions are EXACTLY, so the root gets 320 by 470 pixels whatever its layout
		// params say.
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 470);
	}

	/** Drives the main looper until the condition holds, for 20 s at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline runs on the wall clock, while the looper keeps its own clock.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// idleFor moves the looper's clock ahead and runs the messages due in that span, so
			// posted delays elapse; the sleep gives real threads, such as the server and the
			// downloads, time to work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
