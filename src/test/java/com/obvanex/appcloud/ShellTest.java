/*
 * Tests the shell around pages: start-up requests and caches, the offline dialog, per-node layouts
 * and the menu key, link dispatch by prefix and target, child windows that hand data back,
 * back-key exit, and restoring a recreated window. The helpers build Callables for
 * Harness.waitFor. loaded is package-visible because the other test classes reuse it. Server
 * traffic is checked as path-and-query strings in Harness.server().requests.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.beans.UIAttribute;
import com.obvanex.appcloud.core.layout.PopupMenuLayout;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.AppInfo;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.UiAttributeCache;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shell's jobs: start, node layouts, links, child windows, back and state.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	private static final String ROOT = "http://127.0.0.1:8731/";
	private static final String HOME = ROOT + "index.html?appid=3839";
	private static final String DISCOVER = ROOT + "discover.html?appid=3839";

	private static String header(Activity activity) {
		return StartApp.texts(activity.findViewById(R.id.top));
	}

	/**
	 * The whole URL is compared, so a javascript: call counts as loaded only when its argument
	 * text matches exactly.
	 */
	static Callable<Boolean> loaded(final AppcloudActivity activity, final String url) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return url.equals(Harness.loadedUrl(activity));
			}
		};
	}

	private static Callable<Boolean> headerShows(final Activity activity, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return header(activity).contains("[" + text + "]");
			}
		};
	}

	@Test
	public void launchShowsHomePageWithItsLayoutAndApis() throws Exception {
		// A SIM without IMSI or IMEI: its serial is the uid the server is told, and the agent pages
		// get carries none of the phone's identifiers.
		// AppInfo.init reads them once a process, so they are read again here.
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8986001");
		AppInfo.readTelephonyIds(app);
		AppMain main = Harness.launch();
		List<String> asked = Harness.server().requests;
		// With no IMSI, the preindex request sends ICCID_ followed by the SIM serial in the IMSI
		// field.
		assertTrue(asked.contains("preindex?appid=3839&IMSI=ICCID_8986001&versioncode=1"));
		// The agent is rebuilt from a plain base; it must carry the UID_ marker but not the
		// serial.
		AppInfo.setUserAgent(main, "ua");
		assertTrue(AppInfo.userAgent.contains(";///UID_"));
		assertFalse(AppInfo.userAgent.contains("8986001"));
		assertTrue(asked.contains("layout.global.json?appid=3839"));
		assertEquals(HOME, Harness.loadedUrl(main));
		Harness.waitFor(headerShows(main, "首页"));
		// The global layout is cached under its full URL, and a version file is written in the
		// cache dir.
		assertNotNull(UiAttributeCache.getInstance(main).readAttribute(ROOT + "layout.global.json?appid=3839"));
		assertTrue(new File(CacheDirs.getCacheDir(main, ""), "version").exists());
		WebView page = (WebView) main.mBrowserDiv.currentWebView.getWebView();
		// The page's JavaScript bridge is registered under the name webview.
		assertNotNull(shadowOf(page).getJavascriptInterface("webview"));
	}

	@Test
	public void withoutNetworkTheNoNetworkDialogShows() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline. The services are bound by hand
		// because Harness.launch is not used here.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Harness.bindServices();
		Robolectric.buildActivity(AppMain.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_net), shadowOf(dialog).getTitle());
	}

	@Test
	public void nodeLayoutsBuildTheirBarsAndTheMenuKeyTogglesTheMenu() throws Exception {
		AppMain main = Harness.launch();
		// The blank target loads into the main window's own page. The node layout is then asked
		// for by the page's file name.
		main.mSchemaProcesser.dispatchHref(DISCOVER, AppConstants.blankTarget);
		Harness.waitFor(loaded(main, DISCOVER));
		Harness.waitFor(headerShows(main, "发现"));
		assertTrue(Harness.server().requests.contains("layout.node.json?appid=3839&node=discover.html"));
		// A reload redraws the node from the server, though its layout is cached, and ends its loading bar.
		main.mSchemaProcesser.dispatchHref("internal:layout.setTitle(你好)", null);
		Harness.waitFor(headerShows(main, "你好"));
		// After the reload, the title set above must be replaced by the node's own title.
		main.mNodeProcesser.reload();
		Harness.waitFor(headerShows(main, "发现"));
		assertEquals(View.GONE, main.mLayout.loadingBar.getVisibility());
		// The menu key toggles the popup. The first press builds and shows it with its two items,
		// and the second press hides it.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main_menu(main) != null && main_menu(main).popupWindow.isShowing();
			}
		});
		assertEquals("[刷新][首页]", StartApp.texts(main_menu(main).menuTable));
		main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !main_menu(main).popupWindow.isShowing();
			}
		});
	}

	/**
	 * Reads the private mToolbarPanel field of ToolPanelAPI by reflection. It stays null until the
	 * menu is first built, which is why the poll checks for null. Any reflection failure is
	 * rethrown as an AssertionError so the test fails with its cause.
	 */
	private static PopupMenuLayout main_menu(AppMain main) {
		try {
			java.lang.reflect.Field panel = com.obvanex.appcloud.core.appui.api.ToolPanelAPI.class.getDeclaredField("mToolbarPanel");
			panel.setAccessible(true);
			return (PopupMenuLayout) panel.get(main.mInterfaceList.menuPanelApi);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void linksGoWhereTheirPrefixAndTargetSay() throws Exception {
		AppMain main = Harness.launch();
		// A javascript: link loads into the page, and an internal: link calls the named API method
		// with the text in parentheses as its argument.
		main.mSchemaProcesser.dispatchHref("javascript:f()", null);
		Harness.waitFor(loaded(main, "javascript:f()"));
		main.mSchemaProcesser.dispatchHref("internal:layout.setTitle(你好)", null);
		Harness.waitFor(headerShows(main, "你好"));
		// With nothing able to handle tel:, the link gives a toast that names the URL.
		main.mSchemaProcesser.dispatchHref("tel:10086", null);
		assertEquals("您的手机无法处理:tel:10086", ShadowToast.getTextOfLatestToast());
		Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086"));
		// Registering a ResolveInfo makes the dial intent resolvable, so the same link now starts
		// an activity.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(dial, new ResolveInfo());
		main.mSchemaProcesser.dispatchHref("tel:10086", null);
		assertEquals("tel:10086", shadowOf(main).getNextStartedActivity().getDataString());
		// The window target opens an AppcloudActivity with the URL in homeUrlKey. The auto target
		// used on the home URL starts AppMain.
		main.mSchemaProcesser.dispatchHref(DISCOVER, AppConstants.windowTarget);
		Intent window = shadowOf(main).getNextStartedActivity();
		assertEquals(AppcloudActivity.class.getName(), window.getComponent().getClassName());
		assertEquals(DISCOVER, window.getStringExtra(AppConstants.homeUrlKey));
		main.mSchemaProcesser.dispatchHref(HOME, AppConstants.autoTarget);
		assertEquals(AppMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A link clicked in a page: blank: opens it in the main window's page container.
		((WebView) main.mBrowserDiv.currentWebView.getWebView()).getWebViewClient()
				.shouldOverrideUrlLoading(null, "blank:" + DISCOVER);
		Harness.waitFor(loaded(main, DISCOVER));
		// A window opened on an off-domain link takes the external-link node's layout.
		AppcloudActivity external = Robolectric.buildActivity(AppcloudActivity.class,
				new Intent(main, AppcloudActivity.class).putExtra(AppConstants.homeUrlKey, "http://www.example.com/a.html")).setup().get();
		Harness.waitFor(headerShows(external, "外部链接"));
		// An off-domain window asks for the layout of the node named external_link.
		assertTrue(Harness.server().requests.contains("layout.node.json?&appid=3839&node=external_link"));
		// An https link to the app's own host takes its own node's layout.
		AppcloudActivity secure = Robolectric.buildActivity(AppcloudActivity.class,
				new Intent(main, AppcloudActivity.class).putExtra(AppConstants.homeUrlKey, "https://127.0.0.1:8731/discover.html?appid=3839")).setup().get();
		Harness.waitFor(headerShows(secure, "发现"));
	}

	@Test
	public void aChildWindowReturnsItsDataToTheOpenersCallback() throws Exception {
		AppMain main = Harness.launch();
		// open takes JSON with the target href and the name of the opener's callback. The child is
		// started for a result.
		main.mInterfaceList.activityApi.open("{\"href\":\"" + DISCOVER + "\",\"onCallback\":\"onReturn\"}");
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		AppcloudActivity child = Robolectric.buildActivity(AppcloudActivity.class, opened).setup().get();
		Harness.waitFor(loaded(child, DISCOVER));
		// setReturn finishes the child. The result sent below has null data, yet the script
		// carries the child's string as a double-quoted argument.
		child.mInterfaceList.activityApi.setReturn("来自发现");
		assertTrue(child.isFinishing());
		main.onActivityResult(1, Activity.RESULT_OK, null);
		Harness.waitFor(loaded(main, "javascript:onReturn(\"来自发现\")"));
	}

	@Test
	public void aWindowWithoutHistoryGoesBackAndItsOpenerRunsTheScriptInPlaceOfOnAppear() throws Exception {
		AppMain main = Harness.launch();
		// The window prefix opens the URL in a child started for a result. A child that closes
		// with a cancelled result and no script makes the opener run onAppear.
		main.mSchemaProcesser.handleHref(AppConstants.windowPrefix + DISCOVER);
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		Robolectric.buildActivity(AppcloudActivity.class, opened).setup().get().finish();
		shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		Harness.waitFor(loaded(main, "javascript:onAppear()"));

		main.mSchemaProcesser.handleHref(AppConstants.windowPrefix + DISCOVER);
		opened = shadowOf(main).getNextStartedActivityForResult().intent;
		AppcloudActivity child = Robolectric.buildActivity(AppcloudActivity.class, opened).setup().get();
		Harness.waitFor(loaded(child, DISCOVER));
		// goBack given a script finishes a child with no history. The opener then runs that script
		// instead of onAppear.
		child.mInterfaceList.webviewApi.goBack("javascript:refreshList()");
		assertTrue(child.isFinishing());
		shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		Harness.waitFor(loaded(main, "javascript:refreshList()"));
	}

	@Test
	public void backAtTheFirstPageTipsThenClosesEveryWindow() throws Exception {
		AppMain main = Harness.launch();
		// The first back press at the first page sends no close-all broadcast. The second one
		// does.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(hasCloseAll());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(hasCloseAll());
	}

	private static boolean hasCloseAll() {
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// The action counts only with this app's package name appended.
			if ((AppConstants.actionCloseAll + RuntimeEnvironment.getApplication().getPackageName()).equals(sent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aRecreatedWindowRestoresItsLayout() throws Exception {
		AppMain main = Harness.launch();
		Intent intent = new Intent(main, AppcloudActivity.class).putExtra(AppConstants.homeUrlKey, DISCOVER);
		ActivityController<AppcloudActivity> first = Robolectric.buildActivity(AppcloudActivity.class, intent).setup();
		Bundle state = new Bundle();
		// The bundle holds what the first window saved.
		first.saveInstanceState(state);
		// The process is gone: the global layout it had applied is lost.
		UIAttribute empty = new UIAttribute();
		empty.setValue("{}");
		// Applying an empty attribute clears the renderer's global layout. The restored window's
		// back header must then come from the saved state alone.
		main.mNodeProcesser.renderer.applyAttribute(empty);
		AppcloudActivity again = Robolectric.buildActivity(AppcloudActivity.class, intent).setup(state).get();
		Harness.waitFor(headerShows(again, "返回"));
	}
}
