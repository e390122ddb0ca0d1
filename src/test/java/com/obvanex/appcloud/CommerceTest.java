/*
 * Checks the payment, share, region and update APIs that a page calls in the main window. Each
 * test drives the Android side through Robolectric: activities are built from the intents the APIs
 * start and their results are handed back. The scripts the page then loads, or the toasts and
 * dialogs shown, are compared with fixed text. The update test serves its own version.json and
 * package from a temporary directory on port 8733. It points root_path there and puts the old
 * value back afterwards.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvanex.appcloud.activity.DownloadDialog;
import com.obvanex.appcloud.activity.UmengShareBoardCustomActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.app_appdiy3839.wxapi.WXPayEntryActivity;
import com.obvanex.appcloud.core.appui.api.UmengShare_API;
import com.obvanex.appcloud.core.appui.clazz.region.RegionSelectActivity;
import com.obvanex.appcloud.server.AppServer;
import com.obvanex.appcloud.util.AppConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Payments, sharing, the region picker and the app update, through the pages' APIs.
 */
@RunWith(RobolectricTestRunner.class)
public class CommerceTest {

	@Test
	public void anAlipayLinkPaysOnAWorkerAndThePageHearsTheUnpaidAnswer() throws Exception {
		AppMain main = Harness.launch();
		// The link goes through the schema dispatcher as a page's href would; orderinfo is
		// percent-encoded inside the JSON.
		main.mSchemaProcesser.dispatchHref("internal:alipay.pay({\"orderinfo\":\"total_fee%3D0.01\",\"callback\":\"app.onPay\"})", "");
		// Matches a prefix because the answer object holds more than the status code.
		Harness.waitFor(startsWith(main, "javascript:app.onPay({\"statusCode\":\"6001\""));
		assertEquals("用户中途取消", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weChatPayAnswersThePageCallbackOrShowsTheFailure() throws Exception {
		AppMain main = Harness.launch();
		// Order fields shared by both payments; only the first payment adds a callback.
		String order = "\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"";
		main.mInterfaceList.weixinApi.wxpay("{" + order + ",\"callback\":\"onWx\"}");
		// Creating the pay entry activity from the started intent produces the payment answer;
		// here its cancel code -2 reaches the page's callback.
		Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(main).getNextStartedActivity()).create();
		Harness.waitFor(ShellTest.loaded(main, "javascript:onWx({\"errCode\":\"-2\",\"errStr\":\"用户取消\"})"));

		// Without a callback, the failure shows as a toast instead of a script.
		main.mInterfaceList.weixinApi.wxpay("{" + order + "}");
		Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(main).getNextStartedActivity()).create();
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theShareBoardSendsToAnInstalledTargetAsksToInstallAMissingOneAndCallsBack() throws Exception {
		// A Weibo share activity registered with an image SEND filter makes that target count as
		// installed; WeChat is not registered, so it is missing.
		ComponentName weibo = new ComponentName("com.sina.weibo", "com.sina.weibo.ShareActivity");
		ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(weibo);
		info.nonLocalizedLabel = "Weibo";
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("image/*");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(weibo, send);

		AppMain main = Harness.launch();
		final UmengShare_API share = main.mInterfaceList.umengShareApi;
		share.setContent("{\"title\":\"Tea\",\"message\":\"Green tea\",\"url\":\"http://127.0.0.1:8731/article.html\","
				+ "\"img_url\":\"http://127.0.0.1:8731/images/pic1.png\",\"callback_fun\":\"onShared\"}");
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				PopupWindow board = ReflectionHelpers.getField(share, "mPopupWindow");
				return board != null && board.isShowing();
			}
		});
		GridView targets = (GridView) ((PopupWindow) ReflectionHelpers.getField(share, "mPopupWindow")).getContentView();
		// The board offers 8 targets whether or not they are installed.
		assertEquals(8, targets.getAdapter().getCount());
		targets.performItemClick(null, UmengShare_API.CHOICE_SHARE_WEIXIN, 0);
		// A missing target only toasts an install prompt and starts nothing.
		assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
		targets.performItemClick(null, UmengShare_API.CHOICE_SHARE_SINAWEIBO, 0);
		Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(weibo, sent.getComponent());
		// The shared text is the title between # marks, then the message, two spaces, the link
		// label and the URL; the image goes as the stream extra.
		assertEquals("#Tea#Green tea  查看链接:http://127.0.0.1:8731/article.html", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
		// A successful share result makes the page run the callback with 1.
		shadowOf(main).receiveResult(sent, Activity.RESULT_OK, null);
		Harness.waitFor(ShellTest.loaded(main, "javascript:onShared(1)"));

		// The second content has no callback_fun, so its result must leave the last loaded URL as
		// the earlier onShared(1).
		share.setContent("{\"title\":\"Tea\",\"img_url\":\"http://127.0.0.1:8731/images/pic1.png\"}");
		share.onActivityResult(UmengShare_API.CHOICE_SHARE_MORE, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:onShared(1)", Harness.loadedUrl(main));
	}

	@Test
	public void theShareBoardScreenReturnsTheChosenTarget() {
		Activity board = Robolectric.buildActivity(UmengShareBoardCustomActivity.class,
				new Intent().putExtra("weixin_id", "wx1")).setup().get();
		// With weixin_id given, the friends button returns choice 1; a board built with no extras
		// returns 3 for Weibo and finishes.
		board.findViewById(R.id.share_friends).performClick();
		assertEquals(1, shadowOf(board).getResultIntent().getIntExtra("choice", -1));
		board = Robolectric.buildActivity(UmengShareBoardCustomActivity.class).setup().get();
		board.findViewById(R.id.share_sinaweibo).performClick();
		assertEquals(3, shadowOf(board).getResultIntent().getIntExtra("choice", -1));
		assertTrue(board.isFinishing());
	}

	@Test
	public void theRegionPickerReturnsACompleteChoiceToThePage() throws Exception {
		AppMain main = Harness.launch();
		main.mInterfaceList.utilApi.selectRegion("onRegion");
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		RegionSelectActivity picker = Robolectric.buildActivity(RegionSelectActivity.class, pick).setup().get();
		// Pressing OK before every level is chosen only toasts and keeps the picker open.
		picker.findViewById(R.id.btn_ok).performClick();
		assertEquals("请选择完整信息", ShadowToast.getTextOfLatestToast());
		assertTrue(!picker.isFinishing());

		// Province 1 with county 1 is a full choice without touching the city spinner, giving 北京市,
		// 北京市 and 东城区.
		select(picker, R.id.province_spinner, 1);
		select(picker, R.id.county_spinner, 1);
		picker.findViewById(R.id.btn_ok).performClick();
		// The picker's result code and intent are handed to the main window as if the picker had
		// returned.
		shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Harness.waitFor(ShellTest.loaded(main, "javascript:onRegion({\"province\":\"北京市\",\"city\":\"北京市\",\"district\":\"东城区\",\"status\":1})"));

		picker = Robolectric.buildActivity(RegionSelectActivity.class, pick).setup().get();
		// Province 3 needs the county as well: province and city alone keep the picker open until
		// a county is chosen.
		select(picker, R.id.province_spinner, 3);
		select(picker, R.id.city_spinner, 1);
		picker.findViewById(R.id.btn_ok).performClick();
		assertTrue(!picker.isFinishing());
		select(picker, R.id.county_spinner, 1);
		picker.findViewById(R.id.btn_ok).performClick();
		shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Harness.waitFor(ShellTest.loaded(main, "javascript:onRegion({\"province\":\"广东省\",\"city\":\"广州市\",\"district\":\"越秀区\",\"status\":1})"));
	}

	@Test
	public void aForcedUpdateShowsTheNewVersionAndDownloadsItForInstallation() throws Exception {
		File www = Files.createTempDirectory("update").toFile();
		// The feature text is percent-encoded UTF-8, and the dialog shows it decoded, as the
		// assertion on the update message checks.
		Files.write(new File(www, "version.json").toPath(), ("{\"versioncode\": 2, \"version\": \"2.0\", \"updatetime\": \"2026-12-10\", "
				+ "\"appsize\": \"9B\", \"feature\": \"%E6%96%B0%E7%89%88\", \"upgrademode\": 1, \"appfilename\": \"appcloud.apk\", "
				+ "\"appdownloadurl\": \"http://127.0.0.1:8733/appcloud.apk\", \"homeurl\": \"\"}").getBytes("UTF-8"));
		// The package body is the 9 bytes of "APK BYTES", the size checked later on the saved
		// file.
		Files.write(new File(www, "appcloud.apk").toPath(), "APK BYTES".getBytes("UTF-8"));
		AppServer update = new AppServer(www, 8733).start();
		AppMain main = Harness.launch();
		Map<String, String> config = AppConfig.getInstance(main).getConfig();
		// put returns the previous root_path, which the finally block restores even when an
		// assertion fails.
		String root = config.put("root_path", "http://127.0.0.1:8733/");
		try {
			main.mInterfaceList.utilApi.checkVersion(new Handler());
			Harness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_versioncode) != null;
				}
			});
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("2.0", text(dialog, R.id.tv_versioncode));
			assertEquals("2026-12-10", text(dialog, R.id.tv_updatetime));
			assertEquals("9B", text(dialog, R.id.tv_filesize));
			assertEquals("新版", text(dialog, R.id.tv_updatemsg));
			dialog.findViewById(R.id.btn_update).performClick();

			Intent download = shadowOf(main).getNextStartedActivity();
			// The file name is version, ".", versioncode, "_" and appfilename: "2.0" + "." + 2 +
			// "_" + "appcloud.apk". The later versioncode 3 gives 2.0.3_appcloud.apk.
			assertEquals("2.0.2_appcloud.apk", download.getStringExtra("fileName"));
			final DownloadDialog progress = Robolectric.buildActivity(DownloadDialog.class, download).setup().get();
			Harness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return progress.isFinishing();
				}
			});
			// When the download finishes, the progress screen closes and starts the installer on
			// the saved file.
			Intent install = shadowOf(progress).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(9, new File(install.getData().getPath()).length());

			// Checking again at the same versioncode offers the file already downloaded; its
			// confirm button starts the installer on the same URI.
			main.mInterfaceList.utilApi.checkVersion(new Handler());
			Harness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure) != null;
				}
			});
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
			assertEquals(install.getData(), shadowOf(main).getNextStartedActivity().getData());

			// Raising versioncode to 3 and upgrademode to 0 makes the update optional, so the
			// cancel button shows, and the new versioncode names a new file.
			Files.write(new File(www, "version.json").toPath(), new String(Files.readAllBytes(new File(www, "version.json").toPath()), "UTF-8")
					.replace("\"versioncode\": 2", "\"versioncode\": 3").replace("\"upgrademode\": 1", "\"upgrademode\": 0").getBytes("UTF-8"));
			final AppMain window = main;
			main.mInterfaceList.utilApi.checkVersion(new Handler());
			Harness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel) != null;
				}
			});
			assertEquals(android.view.View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).getVisibility());
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_update).performClick();
			Harness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Started activities are drained in order until one points at the new file,
					// since other starts may come before it.
					for (Intent started; (started = shadowOf(window).getNextStartedActivity()) != null;) {
						if (started.getData() != null && started.getData().getPath().endsWith("2.0.3_appcloud.apk")) {
							return true;
						}
					}
					return false;
				}
			});
		} finally {
			config.put("root_path", root);
			update.stop();
		}
	}

	private static void select(Activity activity, int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		// Idling the main looper lets the selection reach the spinner's listener, which refills
		// the dependent spinners.
		ShadowLooper.idleMainLooper();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static Callable<Boolean> startsWith(final AppMain main, final String script) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String url = Harness.loadedUrl(main);
				// Matches a prefix of the last loaded URL, which is null until the page has loaded
				// something.
				return url != null && url.startsWith(script);
			}
		};
	}
}
