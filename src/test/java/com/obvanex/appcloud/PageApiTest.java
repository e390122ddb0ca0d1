/*
 * Robolectric tests that call the page-facing API objects in an activity's mInterfaceList straight
 * from Java and check the views, dialogs, toasts, alarms, broadcasts and page loads they cause.
 * Each test starts the main window with Harness.launch, and opens a second AppcloudActivity
 * through window() when it needs one. Effects that reach the page show up as the URL last loaded
 * into a window, so a callback named onYes is seen as a load of "javascript:onYes()". Work that
 * finishes later is awaited by polling a Callable through Harness.waitFor, never by reading the
 * view at once.
 */
package com.obvanex.appcloud;

import static com.obvanex.appcloud.ShellTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.api.Splash_API;
import com.obvanex.appcloud.core.appui.api.UI_API;
import com.obvanex.appcloud.core.appui.api.Webview_API;
import com.obvanex.appcloud.core.layout.ElementView;
import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.util.AppConstants;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What a page gets from the APIs registered on its web view.
 */
@RunWith(RobolectricTestRunner.class)
public class PageApiTest {

	/**
	 * Every page URL is built from this root, so the exact string comparisons done by loaded()
	 * match what the shell loads.
	 */
	private static final String ROOT = "http://127.0.0.1:8731/";
	private static final String HOME = ROOT + "index.html?appid=3839";
	private static final String ARTICLE = ROOT + "article.html?appid=3839";

	/**
	 * Wrapping the text in square brackets matches only a whole label as StartApp.texts renders
	 * it, so a short label cannot match inside a longer one.
	 */
	private static Callable<Boolean> headerShows(final AppcloudActivity activity, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return StartApp.texts(activity.findViewById(R.id.top)).contains("[" + text + "]");
			}
		};
	}

	/**
	 * Opens a window the way the shell does, with the URL in the homeUrlKey extra. setup() runs
	 * the whole create-to-resume sequence, and the method returns only once that URL has loaded,
	 * so callers can use the window's APIs at once.
	 */
	private static AppcloudActivity window(AppMain main, String url) throws Exception {
		AppcloudActivity window = Robolectric.buildActivity(AppcloudActivity.class,
				new Intent(main, AppcloudActivity.class).putExtra(AppConstants.homeUrlKey, url)).setup().get();
		Harness.waitFor(loaded(window, url));
		return window;
	}

	@Test
	public void layoutApiChangesTheHeaderAndTheBackground() throws Exception {
		AppMain main = Harness.launch();
		UI_API layout = main.mInterfaceList.uiApi;
		// The title change reaches the header asynchronously, so the header is polled rather than
		// read straight after the call.
		layout.setTitle("新标题");
		Harness.waitFor(headerShows(main, "新标题"));
		// A button given a colour, a border without colours and a local icon the app does not have.
		layout.setButton("{\"context\":1,\"viewId\":1,\"text\":\"后退\",\"bgColor\":\"0xff123456\",\"border\":[1,4],\"icon\":\"local:no_such_icon\"}");
		Harness.waitFor(headerShows(main, "后退"));
		// A bgColor written as 0xAARRGGBB becomes exactly that ARGB int on the button's
		// ColorDrawable. The icon that cannot be found must not stop the button from being drawn
		// with its text.
		assertEquals(0xff123456, ((ColorDrawable) element(main.findViewById(R.id.top), "后退").getBackground()).getColor());
		// getButton takes a selector under gps and a props list, and returns only the requested
		// properties as JSON. The button at viewId 3 already carries the label from the global
		// layout.
		assertEquals("{\"text\":\"首页\"}", layout.getButton("{\"gps\":{\"context\":1,\"viewId\":3},\"props\":[\"text\"]}"));
		layout.setBackground("{\"mask\":\"0xff112233\"}");
		assertEquals(0xff112233, ((ColorDrawable) main.mLayout.backgroundView.getBackground()).getColor());
		// The mask accepts the #RRGGBB form as well, and a six-digit colour comes back fully
		// opaque: #445566 gives 0xff445566.
		layout.setBackground("{\"mask\":\"#445566\"}");
		assertEquals(0xff445566, ((ColorDrawable) main.mLayout.backgroundView.getBackground()).getColor());
		// The background image is fetched from the server, so the drawable turns into a
		// BitmapDrawable only later and is polled for.
		layout.setBackground("{\"bgimage\":\"" + ROOT + "images/bg.png\"}");
		final View background = main.mLayout.backgroundView;
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return background.getBackground() instanceof BitmapDrawable;
			}
		});
		// goBackToMain is observed as the next activity started from the main window.
		layout.goBackToMain();
		assertEquals(AppMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void setDialogShowsTheTipOrTheExitDialog() throws Exception {
		AppMain main = Harness.launch();
		// The alert type shows its message as a toast instead of a dialog.
		main.mInterfaceList.uiApi.setDialog("{\"type\":\"" + AppConstants.alertSuffix + "\",\"message\":\"已保存\"}");
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		// The confirm type gives no message, and the exit dialog shows the warn_message string.
		main.mInterfaceList.uiApi.setDialog("{\"type\":\"" + AppConstants.confirmSuffix + "\"}");
		assertEquals(main.getString(R.string.warn_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void dialogButtonsRunThePageScripts() throws Exception {
		AppMain main = Harness.launch();
		// The third argument names the page function that the dialog's txt_left button runs.
		main.mInterfaceList.dialogApi.confirm("询问", "确定删除吗？", "onYes");
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定删除吗？", ((TextView) confirm.findViewById(R.id.txt_content)).getText().toString());
		confirm.findViewById(R.id.txt_left).performClick();
		// The callback runs in the opener's page as a no-argument javascript: call.
		Harness.waitFor(loaded(main, "javascript:onYes()"));
		// alert takes the message before the title, as the two assertions below show.
		main.mInterfaceList.dialogApi.alert("内容", "标题", "onOk", "onCancel");
		android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("标题", shadowOf(alert).getTitle());
		assertEquals("内容", shadowOf(alert).getMessage());
	}

	@Test
	public void localStorageKeepsValuesAcrossWindowsAndPushMessageSetsTheAlarm() throws Exception {
		AppMain main = Harness.launch();
		// The values are written through the main window's API and read back through another
		// window's API, which shows the storage is shared across windows.
		main.mInterfaceList.localPreferenceApi.putInt("count", 3);
		main.mInterfaceList.localPreferenceApi.putString("name", "张三");
		main.mInterfaceList.localPreferenceApi.putSpecial("vip", "1");
		AppcloudActivity other = window(main, ROOT + "discover.html?appid=3839");
		assertEquals(3, other.mInterfaceList.localPreferenceApi.getInt("count", 0));
		assertEquals("张三", other.mInterfaceList.localPreferenceApi.getString("name", null));
		assertTrue(other.mInterfaceList.localPreferenceApi.getSpecial().contains("vip"));
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// Turning push_message off and then on must leave a polling alarm scheduled.
		main.mInterfaceList.localPreferenceApi.putBoolean("push_message", false);
		main.mInterfaceList.localPreferenceApi.putBoolean("push_message", true);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void webviewApiControlsThePage() throws Exception {
		AppMain main = Harness.launch();
		AppcloudActivity window = window(main, ROOT + "discover.html?appid=3839");
		Webview_API webview = window.mInterfaceList.webviewApi;
		PullToRefreshWebView page = window.mBrowserDiv.currentWebView;
		// Views have no size until laid out. Giving the page 320 by 400 pixels lets the pull
		// distance be measured against its height.
		page.layout(0, 0, 320, 400);
		// The down event at y 10 and the move to y 200 on the same x make a 190-pixel downward
		// drag. Both events go through onInterceptTouchEvent, as a parent view would send them.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		MotionEvent pull = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 200, 0);
		page.onInterceptTouchEvent(down);
		page.onInterceptTouchEvent(pull);
		assertTrue(page.isPulling());
		// Starting a pull runs the page's onPullDown function.
		Harness.waitFor(loaded(window, "javascript:onPullDown()"));
		webview.onRefreshComplete();
		assertFalse(page.isPulling());
		// Once pull-to-refresh is off, the same gesture no longer starts a pull.
		webview.disablePullToRefresh();
		page.onInterceptTouchEvent(down);
		page.onInterceptTouchEvent(pull);
		assertFalse(page.isPulling());
		WebView web = (WebView) page.getWebView();
		webview.refresh();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// The shadow reports history, so goBack has a page to return to and calls the web view's
		// goBack.
		shadowOf(web).setCanGoBack(true);
		webview.goBack();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		// With scroll-to-finish on and no history, a swipe from x 10 to x 300 that moves only 10
		// pixels vertically is mostly horizontal and finishes the window.
		webview.setEnableScrollToFinish(true);
		long now = SystemClock.uptimeMillis();
		shadowOf(web).setCanGoBack(false);
		window.mLayout.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
		window.mLayout.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, 110, 0));
		assertTrue(window.isFinishing());
		// exitApp sends the close-all action with the package name appended. Every broadcast is
		// scanned because other broadcasts may have been sent before it.
		webview.exitApp();
		boolean closeAll = false;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			closeAll |= (AppConstants.actionCloseAll + main.getPackageName()).equals(sent.getAction());
		}
		assertTrue(closeAll);
	}

	@Test
	public void popupWindowShowsAPageAndHandsScriptsBack() throws Exception {
		AppMain main = Harness.launch();
		// The popup's content view is a WebView that loads the URL it was given.
		main.mInterfaceList.popupWindowApi.show(ROOT + "discover.html?appid=3839");
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(ROOT + "discover.html?appid=3839", shadowOf((WebView) popup.getContentView()).getLastLoadedUrl());
		// setData runs its script in the opener's page and leaves the popup open. setReturn closes
		// the popup and then runs its script in the opener.
		main.mInterfaceList.popupWindowApi.setData("onData('x')");
		Harness.waitFor(loaded(main, "javascript:onData('x')"));
		main.mInterfaceList.popupWindowApi.setReturn("onPicked('y')");
		assertFalse(popup.isShowing());
		Harness.waitFor(loaded(main, "javascript:onPicked('y')"));
	}

	@Test
	public void priceBarShowsTheTotalAndItsButtonRunsTheCallback() throws Exception {
		AppMain main = Harness.launch();
		// The total string 12.345 is shown with two decimals as 12.34. num sets the count in the
		// button label, and callback names the function the button runs.
		main.mInterfaceList.totalApi.getTotalInfo("{\"total\":\"12.345\",\"num\":2,\"callback\":\"onPay\",\"visible\":true}");
		assertEquals("￥12.34", ((TextView) main.findViewById(R.id.price)).getText().toString());
		Button count = (Button) main.findViewById(R.id.count);
		assertEquals("结算(2)", count.getText().toString());
		count.performClick();
		Harness.waitFor(loaded(main, "javascript:onPay()"));
		// Hiding removes the price bar from the view tree, so the id lookup finds nothing rather
		// than a hidden view.
		main.mInterfaceList.totalApi.hideTotalInfo();
		assertEquals(null, main.findViewById(R.id.price));
	}

	@Test
	public void commentBarSendsTheTextAndTipsWhenItIsEmpty() throws Exception {
		AppMain main = Harness.launch();
		AppcloudActivity article = window(main, ARTICLE);
		// The article's comment bar is built only after its layout arrives, so the send button is
		// polled for before use.
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return article.findViewById(R.id.comment_send) != null;
			}
		});
		EditText input = (EditText) article.findViewById(R.id.comment_input);
		input.setText("好文章");
		article.findViewById(R.id.comment_send).performClick();
		// The typed text is passed to onComment as one single-quoted argument.
		Harness.waitFor(loaded(article, "javascript:onComment('好文章')"));
		// Text made only of whitespace counts as empty and gives a toast.
		input.setText(" ");
		article.findViewById(R.id.comment_send).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareBarLaysItsItemsInPagesWithAnIndicatorAndATapOpensItsLink() throws Exception {
		AppMain main = Harness.launch();
		final AppcloudActivity article = window(main, ARTICLE);
		// The share bar marks its pages with RadioButtons whose ids start at 100. Having 101 but
		// not 102 means exactly two pages, and the first page is checked.
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return article.findViewById(101) instanceof RadioButton;
			}
		});
		assertEquals(null, article.findViewById(102));
		assertTrue(((RadioButton) article.findViewById(100)).isChecked());
		// The item's click handler is called directly. Its link leads to the home page, which then
		// loads into the article window.
		element(article.mLayout, "短信").clickHandler.click();
		Harness.waitFor(loaded(article, HOME));
	}

	/**
	 * Depth-first search for the ElementView whose label equals text, taking the first match in
	 * child order. An ElementView that does not match ends that branch with null without looking
	 * at its children. The loop condition stops at once for leaves that are not ViewGroups.
	 */
	private static ElementView element(View view, String text) {
		if (view instanceof ElementView) {
			return text.equals(((ElementView) view).label.getText().toString()) ? (ElementView) view : null;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ElementView found = element(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void adsBarShowsAtTheTopUntilHidden() throws Exception {
		AppMain main = Harness.launch();
		final AppcloudActivity article = window(main, ARTICLE);
		// The ad view is added as the first child of the header once it has been created, so it is
		// polled for.
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return article.mLayout.headerView.getChildAt(0) instanceof cn.domob.android.ads.DomobAdView;
			}
		});
		View ad = article.mLayout.headerView.getChildAt(0);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// Hiding sets GONE on the same view and does not remove it, so the reference taken above
		// stays valid.
		article.mInterfaceList.adViewApi.hideAdsView();
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void loadingBarShowsWhileAPageLoadsAndTheSplashLeaves() throws Exception {
		AppMain main = Harness.launch();
		// A single child in the root layout means the splash has already left after launch.
		assertEquals(1, main.mLayout.rootLayout.getChildCount());
		main.mInterfaceList.loadingBarApi.showLoadingBar();
		assertEquals(View.VISIBLE, main.mLayout.loadingBar.getVisibility());
		WebView web = (WebView) main.mBrowserDiv.currentWebView.getWebView();
		// A finished page load, sent straight to the web view's client, hides the loading bar.
		shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
		assertEquals(View.GONE, main.mLayout.loadingBar.getVisibility());
		// Stops and progress asked from another thread before the window's thread runs any of them.
		final Splash_API splash = main.mInterfaceList.splashApi;
		splash.initStartAnim();
		// Joining the worker before idling the main looper makes sure all three calls are queued
		// before the window's thread runs any of them.
		Thread worker = new Thread() {
			@Override
			public void run() {
				splash.stopStartAnim();
				splash.setProgress(100);
				splash.stopStartAnim();
			}
		};
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		// After the queued work runs, the root layout is back to one child: a repeated stop and a
		// progress update leave no splash behind.
		assertEquals(1, main.mLayout.rootLayout.getChildCount());
	}
}
