/*
 * Exercises the chat activity end to end against local HTTP servers, with the test playing the
 * service side through plain HttpURLConnection calls. A page opens the chat through msgApi.kefu
 * with a token URL. The helpers then build the started ChatActivity, reach the ChatAdapter under
 * the list's header wrapper, and poll its rows for count and send status. The service side fetches
 * its own token cookie and posts or reads messages with it. That lets a test check what the app
 * sent against the server's history.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.obvanex.appcloud.activity.ChatActivity;
import com.obvanex.appcloud.activity.ICometService;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.beans.ChatInfo;
import com.obvanex.appcloud.core.appui.beans.MessageInfo;
import com.obvanex.appcloud.core.appui.clazz.ChatAdapter;
import com.obvanex.appcloud.core.dialog.ConfirmDialog;
import com.obvanex.appcloud.server.AppServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The customer-service chat against the server stand-in, with its service side played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Root of the server on port 8731, used by the tests that never stop it; the sending test runs
	 * its own on 8732 so it can stop and restart it.
	 */
	private static final String ROOT = "http://127.0.0.1:8731/";

	@Test
	public void openingTheChatStartsTheStreamAndLoadsTheHistoryPageByPage() throws Exception {
		Harness.server();
		String kefu = token(ROOT, "kefu");
		// 25 messages are five more than the first load holds, leaving 5 for the second load.
		for (int i = 1; i <= 25; i++) {
			send(ROOT, kefu, "history", "hello " + i);
		}
		final ChatActivity chat = open(Harness.launch(), ROOT, "history").get();
		final ChatAdapter adapter = adapter(chat);
		// The first load holds the newest 20, from message 25 back to 25 - 20 + 1 = 6, so row 0 is
		// "hello 6" and row 19 is "hello 25".
		waitForCount(adapter, 20);
		assertEquals("hello 6", adapter.getMessage(0).getText());
		assertEquals("hello 25", adapter.getMessage(19).getText());
		// The chat started the stream service with the user name and the subscribe URL under the
		// same root.
		Intent stream = Harness.startedService(ICometService.class);
		assertEquals("history", stream.getStringExtra("uname"));
		assertEquals(ROOT + "chat/sub", stream.getStringExtra("suburl"));

		// Selecting row 0 and laying the window out brings the top of the list into view, which
		// makes the chat load the older page.
		ListView list = (ListView) chat.findViewById(R.id.listview);
		list.setSelection(0);
		layout(chat);
		waitForCount(adapter, 25);
		assertEquals("hello 1", adapter.getMessage(0).getText());
		// The 5 older messages go before the first page, moving "hello 6" from row 0 to row 5.
		// With nothing older left, the loader header is removed.
		assertEquals("hello 6", adapter.getMessage(5).getText());
		assertEquals(0, list.getHeaderViewsCount());
	}

	@Test
	public void sendsTextSmileysPhotosAndGoodsAndResendsAFailedMessageWithARenewedToken() throws Exception {
		// A private server on 8732, so stopping it later leaves the other tests' server alone.
		AppServer own = new AppServer(new File(AppServer.WWW), 8732).start();
		String root = "http://127.0.0.1:8732/";
		ChatActivity chat = open(Harness.launch(), root, "sender").get();
		ChatAdapter adapter = adapter(chat);
		waitForHistory(chat);
		EditText input = (EditText) chat.findViewById(R.id.et_input);

		final ChatActivity window = chat;
		final ViewGroup pager = (ViewGroup) chat.findViewById(R.id.faceViewPager);
		chat.findViewById(R.id.iv_send_face).performClick();
		// Laying out on every poll lets the face pager create its pages; it has no children until
		// it is measured.
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				layout(window);
				return pager.getChildCount() > 0;
			}
		});
		GridView faces = (GridView) pager.getChildAt(0);
		// Clicking the first face inserts exactly one image span into the input; " hi" is then
		// appended after it.
		faces.performItemClick(null, 0, 0);
		assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
		input.append(" hi");
		chat.findViewById(R.id.tv_send).performClick();
		// Status 1 marks a row that was sent and -1 one that failed, as the later waits on the
		// same rows show.
		waitForStatus(adapter, 0, 1);
		String sent = adapter.getMessage(0).getText();
		assertTrue(sent.endsWith(" hi"));

		chat.findViewById(R.id.iv_select_photo).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The picked image comes back to the chat as a content URI through its own activity
		// result.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		waitForStatus(adapter, 1, 1);
		MessageInfo goods = new MessageInfo();
		goods.setGoodsTitle("Tea");
		goods.setHref("goods.html");
		chat.sendGoods(goods);
		waitForStatus(adapter, 2, 1);
		assertEquals("url", adapter.getMessage(2).getType());
		String kefu = token(root, "kefu");
		// The service side reads the history as kefu, newest first: the goods message is at 0, the
		// photo at 1 and the face text at 2.
		JSONObject history = new JSONObject(get(root + "chat/messages?with=sender&size=20&max_msg_id=", kefu));
		assertEquals(3, history.getJSONArray("data").length());
		assertEquals(sent, history.getJSONArray("data").getJSONObject(2).getString("text"));
		assertEquals(adapter.getMessage(1).getPhoto(), history.getJSONArray("data").getJSONObject(1).getString("photo"));
		assertEquals("Tea", history.getJSONArray("data").getJSONObject(0).getString("goodsTitle"));

		// With the server stopped, sending "again" cannot reach it, so the row ends at status -1
		// with its resend icon shown.
		own.stop();
		input.setText("again");
		chat.findViewById(R.id.tv_send).performClick();
		waitForStatus(adapter, 3, -1);
		// The row view is built straight from the adapter with a null convert view, so the resend
		// icon can be inspected.
		View row = adapter.getView(3, null, (ListView) chat.findViewById(R.id.listview));
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_resend).getVisibility());

		own = new AppServer(new File(AppServer.WWW), 8732).start();
		try {
			// The new server knows no token, and one that cannot be renewed leaves the message failed.
			ChatInfo info = ReflectionHelpers.getField(chat, "chatInfo");
			String tokenUrl = info.getTokenUrl();
			// Nothing listens on port 8739, so the token cannot be renewed and the resend leaves
			// status -1; the real token URL is put back afterwards.
			info.setTokenUrl("http://127.0.0.1:8739/chat/token");
			// Resending asks for confirmation first; the dialog's right button confirms it.
			row.findViewById(R.id.iv_resend).performClick();
			((ConfirmDialog) ShadowDialog.getLatestDialog()).getRightButton().performClick();
			waitForStatus(adapter, 3, -1);
			info.setTokenUrl(tokenUrl);
			row.findViewById(R.id.iv_resend).performClick();
			((ConfirmDialog) ShadowDialog.getLatestDialog()).getRightButton().performClick();
			waitForStatus(adapter, 3, 1);
			// The successful resend first renewed the token at the restarted server, as that
			// server's request log shows.
			assertTrue(own.requests.contains("chat/token?user=sender"));
			kefu = token(root, "kefu");
			history = new JSONObject(get(root + "chat/messages?with=sender&size=20&max_msg_id=", kefu));
			assertEquals("again", history.getJSONArray("data").getJSONObject(0).getString("text"));
		} finally {
			own.stop();
		}
	}

	@Test
	public void aPushedMessageReachesTheOpenChatOrElseANotification() throws Exception {
		AppMain main = Harness.launch();
		ActivityController<ChatActivity> controller = open(main, ROOT, "receiver");
		final ChatAdapter adapter = adapter(controller.get());
		waitForHistory(controller.get());
		Intent stream = Harness.startedService(ICometService.class);
		// The service is built from the intent the chat started and given a start command, so it
		// subscribes to the stream as the receiver.
		ServiceController<ICometService> service = Robolectric.buildService(ICometService.class, stream).create().startCommand(0, 1);
		String kefu = token(ROOT, "kefu");
		// The pause gives the stream time to subscribe before the first message is pushed.
		Thread.sleep(500);
		try {
			send(ROOT, kefu, "receiver", "welcome");
			waitForCount(adapter, 1);
			assertEquals("welcome", adapter.getMessage(0).getText());
			final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			// A message delivered to an open chat goes into the list and raises no notification.
			assertEquals(0, shadowOf(manager).size());

			// Once the chat is destroyed, the next push has no list to go to and becomes a
			// notification carrying its text.
			controller.pause().stop().destroy();
			send(ROOT, kefu, "receiver", "are you there?");
			Harness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return shadowOf(manager).size() == 1;
				}
			});
			Notification shown = shadowOf(manager).getAllNotifications().get(0);
			assertEquals("are you there?", shadowOf(shown).getContentText());

			// msgexit stops the stream service.
			main.mInterfaceList.msgApi.msgexit();
			assertEquals(ICometService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		} finally {
			service.destroy();
		}
	}

	/** Opens the chat as a page does, with the token URL of root's server. */
	private static ActivityController<ChatActivity> open(AppMain main, String root, String user) throws Exception {
		// kefu starts the chat activity with the token URL; setup then takes that activity through
		// create, start and resume.
		main.mInterfaceList.msgApi.kefu("{\"gettoken\":\"" + root + "chat/token?user=" + user + "\"}");
		return Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static ChatAdapter adapter(ChatActivity chat) {
		// The list carries a header for loading history, so its adapter is a HeaderViewListAdapter
		// wrapped around the ChatAdapter.
		return (ChatAdapter) ((HeaderViewListAdapter) ((ListView) chat.findViewById(R.id.listview)).getAdapter()).getWrappedAdapter();
	}

	/**
	 * Robolectric does not lay views out by itself; measuring the decor view at exactly 320 by 470
	 * and laying it out gives the list and pager real sizes.
	 */
	private static void layout(ChatActivity chat) {
		View root = chat.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 470);
	}

	private static void waitForCount(final ChatAdapter adapter, final int count) throws Exception {
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Compares with at least, not exactly, so the wait still passes if more rows
				// arrive meanwhile.
				return adapter.getCount() >= count;
			}
		});
	}

	/** Waits until the whole, short history is loaded: the loader above the list is gone. */
	private static void waitForHistory(final ChatActivity chat) throws Exception {
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) chat.findViewById(R.id.listview)).getHeaderViewsCount() == 0;
			}
		});
	}

	private static void waitForStatus(final ChatAdapter adapter, final int position, final int status) throws Exception {
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The count check comes first, so getMessage is never asked for a row that does
				// not exist yet.
				return adapter.getCount() > position && adapter.getMessage(position).getStatus() == status;
			}
		});
	}

	private static String token(String root, String user) throws Exception {
		// The token is the data.cookies value of the token answer, sent later as the Cookie
		// header.
		return new JSONObject(get(root + "chat/token?user=" + user, null)).getJSONObject("data").getString("cookies");
	}

	/** Sends as the given token's user, as the service side's own client does. */
	private static void send(String root, String token, String to, String text) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(root + "chat/send").openConnection();
		connection.setRequestProperty("Cookie", token);
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		// A form body with uid2 as the receiver and the text URL-encoded as UTF-8.
		out.write(("uid2=" + to + "&text=" + URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8"));
		out.close();
		// errno 0 marks a send the server accepted.
		assertEquals(0, new JSONObject(read(connection.getInputStream())).getInt("errno"));
	}

	private static String get(String url, String token) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (token != null) {
			connection.setRequestProperty("Cookie", token);
		}
		return read(connection.getInputStream());
	}

	private static String read(InputStream in) {
		// The \A delimiter matches only at the start of input, so next returns the whole stream;
		// an empty stream gives "".
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}
}
