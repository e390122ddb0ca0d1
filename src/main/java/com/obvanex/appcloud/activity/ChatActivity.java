/*
 * Runs a chat screen against an HTTP chat server. On creation it reads the cached ChatInfo and
 * Links and calls refreshToken. A successful token response fills in the user id, service id,
 * token and URLs, restarts the push service and loads history in pages of 20 through
 * getMessageList. A broadcast receiver appends pushed messages to the same messages list that
 * ChatAdapter shows. Outgoing text, image and goods messages are appended with status 0 and
 * posted; the reply sets them to 1 or -1, and errno -1 refreshes the token and resends. The face
 * panel, the extra-actions panel and the soft keyboard are toggled so that at most one of them is
 * shown.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obvanex.appcloud.util.CacheManager;
import com.obvanex.appcloud.util.SmileyParser;
import com.obvanex.appcloud.util.StringHolder;
import com.obvanex.appcloud.util.TimeUtil;
import com.obvanex.appcloud.util.UiHelper;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.beans.ChatInfo;
import com.obvanex.appcloud.core.appui.beans.Links;
import com.obvanex.appcloud.core.appui.beans.MessageInfo;
import com.obvanex.appcloud.core.appui.clazz.ChatAdapter;
import com.obvanex.appcloud.core.appui.clazz.FaceCategoryPage;
import com.obvanex.appcloud.core.appui.clazz.FaceClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks for its own buttons and the resend and goods-send callbacks from ChatAdapter,
 * which renders the messages list owned here.
 */
public class ChatActivity extends AppcloudActivity implements View.OnClickListener, ChatAdapter.MessageActionListener {

	private static final String TAG = "ChatActivity";

	private ImageView ivBack;
	private ListView listview;
	/**
	 * Kept oldest first: older history pages are inserted at index 0, and new, pushed and resent
	 * messages are appended. Adapter positions passed to reSend index into this list.
	 */
	private List<MessageInfo> messages = new ArrayList<MessageInfo>();
	private EditText etInput;
	private ImageView ivSendFace, ivSendOther;
	private LinearLayout llFacePart, llOther;
	private FaceCategoryPage faceCategoryPage;
	private TextView tvSend;
	private ChatAdapter adapter;
	private ImageView ivTakePhoto, ivSelectPhoto;
	private InnerMessageReceiver mReceiver;

	private AsyncHttpClient client;
	private ChatInfo chatInfo;
	private Links links;
	private View loadMore;
	/**
	 * Error text from a failed token response, shown when send is pressed before links exist.
	 */
	private String msg;
	/**
	 * Stays null until refreshToken succeeds; the send button and incoming-message avatar matching
	 * rely on it.
	 */
	public String userId;
	/**
	 * Service id from the token response, used as the peer in the history query and as uid2 when
	 * posting.
	 */
	private String cName;
	/**
	 * URI string of the chosen or captured picture, set in onActivityResult just before
	 * sendMessage("image") reads it.
	 */
	private String sendImageUrl;
	/**
	 * Starts true so scrolling cannot start a history load before the first token refresh has
	 * filled links and cName.
	 */
	private boolean isload = true;
	/**
	 * Paging cursor for history, empty on the first request; after each non-empty page it holds
	 * the id of that page's last item.
	 */
	private String maxMsgId = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		SmileyParser.init(this);
		// onCreate dereferences chatInfo right away, so the cache must already hold it when this
		// screen starts.
		chatInfo = (ChatInfo) CacheManager.getInstance(this).get("cache_key_chatinfo");
		// May be null until refreshToken builds it; the send button checks for null.
		links = (Links) CacheManager.getInstance(this).get("cache_key_links");
		Log.i(TAG, "----chatInfo = " + chatInfo.toString());
		client = new AsyncHttpClient();
		client.clearBasicAuth();
		initView();
	}
	private void initView() {
		// Header row shown while older history can still be loaded; it is removed once a short or
		// empty page arrives or a request fails.
		loadMore = getLayoutInflater().inflate(R.layout.chat_listview_header, null);
		listview = (ListView) this.findViewById(R.id.listview);
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Loads older history only when the first row sits exactly at the top edge, no
				// load is running, and the loading header is still attached. A removed header
				// therefore stops paging for good.
				if (firstVisibleItem == 0) {
					View firstVisibleItemView = listview.getChildAt(0);
					if (firstVisibleItemView != null
							&& firstVisibleItemView.getTop() == 0
							&& !isload) {
						if (listview.getHeaderViewsCount() > 0) {
							getMessageList();
						}
					}
				}
			}
		});
		
		listview.addHeaderView(loadMore);
		adapter = new ChatAdapter(this, messages);
		adapter.setUrlHandler(mSchemaProcesser);
		adapter.setListener(this);
		listview.setAdapter(adapter);
		etInput = (EditText) this.findViewById(R.id.et_input);
		etInput.requestFocus();
		etInput.setOnClickListener(this);
		
		ivSendFace = (ImageView) this.findViewById(R.id.iv_send_face);
		ivSendFace.setOnClickListener(this);
		ivSendOther = (ImageView) this.findViewById(R.id.iv_send_other);
		ivSendOther.setOnClickListener(this);
		llFacePart = (LinearLayout) this.findViewById(R.id.ll_face_part);
		llOther = (LinearLayout) this.findViewById(R.id.ll_other);
		
		ivTakePhoto = (ImageView) this.findViewById(R.id.iv_take_photo);
		ivTakePhoto.setOnClickListener(this);
		ivSelectPhoto = (ImageView) this.findViewById(R.id.iv_select_photo);
		ivSelectPhoto.setOnClickListener(this);

		faceCategoryPage = (FaceCategoryPage) this
				.findViewById(R.id.faceCategoryPage);
		
		tvSend = (TextView) this.findViewById(R.id.tv_send);
		tvSend.setOnClickListener(this);

		ivBack = (ImageView) this.findViewById(R.id.iv_back);
		ivBack.setOnClickListener(this);
		// The receiver registered here is unregistered in onDestroy.
		initReceiver();
		initFace();
		// 刷新token去获取数据
		refreshToken(null);
	}
	
	/**
	 * Written on a worker thread in initFace and read on the main thread only after handler
	 * message 0 arrives.
	 */
	private ArrayList<String> faceNameList;
	/**
	 * Created during field initialisation on the main thread, so handleMessage updates views
	 * safely on that thread; only what == 0 is handled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				faceCategoryPage.setFaces(faceNameList);
				faceCategoryPage.setOnFaceClickListener(new FaceClickListener() {
					
					@Override
					public void onClickFace(String name) {
						// The delete marker entry acts as a backspace key press in the input.
						if (name.equals("ic_keyboard_delete")) {
							etInput.onKeyDown(KeyEvent.KEYCODE_DEL,
									new KeyEvent(KeyEvent.ACTION_DOWN,
											KeyEvent.KEYCODE_DEL));
						} else {
							// Inserts the face text at the cursor, re-renders the whole input as
							// smiley spans, then moves the cursor past the insert. For example,
							// with the cursor at 3 and a 4-character name, the selection ends at
							// 7.
							int curPos=etInput.getSelectionStart();
							etInput.setText(SmileyParser.getInstance().toSmileySpannable(etInput.getText().insert(curPos, name)));
							etInput.setSelection(curPos+name.length());
						}
					}
				});
			}
		};
	};

	/**  
	 * 功能描述：获取表情列表
	 * <p>Function List:</p>
	 * <li>用线程获取数组列表，并加删除图片</li>         
	 */
	private void initFace() {

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				faceNameList =new ArrayList<String>();
				String[] faceNames = getResources().getStringArray(R.array.classic_smiley_texts);
				for (int i = 0; i < faceNames.length; i++) {
					// Puts a delete marker before every 23rd face after the first group. With 50
					// faces, markers go in before indexes 23 and 46 and one more at the end,
					// giving 53 entries.
					if (i / 23 > 0) {// 每隔23个一个删除图标
						if (i % 23 == 0) {
							faceNameList.add("ic_keyboard_delete");

						}
					}
					faceNameList.add(faceNames[i]);
				}
				faceNameList.add("ic_keyboard_delete");
				// Hands the finished list to the main-thread handler.
				handler.sendEmptyMessage(0);
			}
		}).start();
		
	}
	
	/**  
	 * 功能描述：注册一个广播接收消息
	 */
	private void initReceiver() {
		if (mReceiver == null) {
			mReceiver = new InnerMessageReceiver();
		}
		IntentFilter xlFilter = new IntentFilter();
		// Only senders holding the named permission can deliver to this receiver. Priority 200
		// orders it among receivers of an ordered broadcast, which is what lets abortBroadcast
		// stop later receivers.
		xlFilter.addAction("com.obvanex.appcloud.action.MESSAGE_ARRIVED");
		xlFilter.setPriority(200);
		registerReceiver(mReceiver, xlFilter, "com.obvanex.appcloud.permission.MESSAGE_ARRIVED", null);
	}
	
	/**  
	 * 功能描述：广播的接收者，用来接收推送的消息
	 */
	private class InnerMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			MessageInfo info = (MessageInfo) intent.getSerializableExtra("message");
			Log.i(TAG, "new message = " + info);
			if (info != null) {
				// A pushed message from the signed-in user gets that user's header image. Before
				// the token refresh, userId is null and nothing matches.
				if (info.getFrom().equals(userId)) {
					info.setAvatar(chatInfo.getUserHeader());
				}
				// Always-scroll transcript mode makes the list jump to the appended message.
				listview.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				messages.add(info);
				adapter.notifyDataSetChanged();
				// Taken by the open chat: the service's notification is not needed.
				abortBroadcast();
			}
		}

	}
	/**  
	 * 功能描述：更新token，然后获取聊天记录或发送给定的消息
	 */
	private void refreshToken(final MessageInfo info) {
		// The token request authenticates with the web view cookie. Later requests set the token
		// from this response as their cookie.
		client.addHeader("Cookie", chatInfo.getWebviewCookie());
		client.clearBasicAuth();
		client.get(chatInfo.getTokenUrl(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				Log.i(TAG, "----refreshToken onSuccess");
				try {
					// A success response needs status 1, data.cookies (the new token), msginfo
					// with userid, userheader and serviceid, and links with three URLs. A missing
					// key lands in the JSONException branch.
					JSONObject result = new JSONObject(new String(responseBody));
					if (result.getInt("status") == 1) {
						//刷新成功，获取token
						String newToken = result.getJSONObject("data").getString("cookies");
						JSONObject msginfo = result.getJSONObject("msginfo");
						
						//拿到自己的信息，并拼装到消息中
						chatInfo.setUserId(msginfo.getString("userid"));
						chatInfo.setUserHeader(msginfo.getString("userheader"));
						chatInfo.setServiceId(msginfo.getString("serviceid"));
						chatInfo.setToken(newToken);
						// ChatInfo and Links are written back to the cache so later reads get the
						// fresh token and URLs.
						CacheManager.getInstance(ChatActivity.this).put("cache_key_chatinfo", chatInfo);
						
						//拿到服务器推送过来的链接和获取消息
						JSONObject links = result.getJSONObject("links");
						if (ChatActivity.this.links == null) {
							ChatActivity.this.links = new Links();
						}
						ChatActivity.this.links.setSubUrl(links.getString("sub_url"));
						ChatActivity.this.links.setMsgUrl(links.getString("msg_url"));
						ChatActivity.this.links.setSendUrl(links.getString("send_url"));
						CacheManager.getInstance(ChatActivity.this).put("cache_key_links", ChatActivity.this.links);
						// The push service is stopped and then started again with the current user
						// id and subscribe URL.
						UiHelper.stopCometService(ChatActivity.this);
						// 启动推送服务
						Context context = ChatActivity.this;
						Intent intent = new Intent(context.getApplicationContext(), ICometService.class);
						intent.putExtra("uname", chatInfo.getUserId());
						intent.putExtra("suburl", ChatActivity.this.links.getSubUrl());
						context.startService(intent);
						adapter.setChatInfo(chatInfo);
						cName = chatInfo.getServiceId();
						userId = chatInfo.getUserId();
						// With an empty token nothing is loaded or posted. A pending message is
						// then left at status 0.
						if (!TextUtils.isEmpty(newToken)) {
							if (info == null) {
								//获取消息列表
								getMessageList();
							} else {
								postMessage(info);
							}
						} 
						
					} else {
						msg = result.getString("msg");
						Toast.makeText(ChatActivity.this, msg, Toast.LENGTH_SHORT).show();
						// Token failure hides the loading header and marks any pending message as
						// failed.
						tokenFailed(info);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					tokenFailed(info);
				}

			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				Log.i(TAG, "----refreshToken onFailure");
				tokenFailed(info);
			}
		});
	}
	/**  
	 * 功能描述：刷新token失败，收起加载控件，待发送的消息标为发送失败
	 */
	private void tokenFailed(MessageInfo info) {
		// A header count of 1 means loadMore is still the list's only header.
		if (listview.getHeaderViewsCount() == 1) {
			listview.removeHeaderView(loadMore);
		}
		if (info != null) {
			// Status -1 is the failed state that the send handlers also use.
			info.setStatus(-1);
			adapter.notifyDataSetChanged();
		}
	}
	/**  
	 * 功能描述：获取消息列表
	 */
	private void getMessageList() {
		// Set before the request so the scroll listener cannot start a second load while this one
		// runs.
		isload = true;
		// For example, the first call sends with=<service id>&size=20&max_msg_id= with an empty
		// cursor, and later calls pass the id saved from the previous page.
		String messageListUrl = links.getMsgUrl() + "?with=" + cName
				+ "&size=20&max_msg_id=" + maxMsgId;
		Log.i(TAG, "----messageList = " + messageListUrl);
		client.addHeader("Cookie", chatInfo.getToken());
		client.get(messageListUrl, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				super.onFailure(statusCode, headers, responseBody, error);
				// Clearing the flag on failure lets a later scroll to the top retry the load.
				isload = false;
				if (listview.getHeaderViewsCount() == 1) {
					listview.removeHeaderView(loadMore);
				}
				if (messages.isEmpty()) {
					addGoods();
				}
				Log.i(TAG, "----onFailure onFailure = " + (responseBody == null ? "" : new String(responseBody)));
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				try {
					Log.i(TAG, "----messageList onSuccess = " + new String(responseBody));
					JSONObject result = new JSONObject(new String(new String(
							responseBody)));
					// errno 0 carries a data array of messages; errno -1 means the token expired,
					// and refreshToken(null) gets a new token and then calls this method again.
					if (result.getInt("errno") == 0) {
						JSONArray array = result.getJSONArray("data");
						Gson gson = new Gson();
						List<MessageInfo> msgs = gson.fromJson(array.toString(),
								new TypeToken<List<MessageInfo>>() {
								}.getType());
						if (!msgs.isEmpty()) {
							listview.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
							// The cursor is read before the page is reversed, so it is the last
							// item in the server's order, which becomes the top row after the
							// reversal.
							maxMsgId = msgs.get(msgs.size() - 1).getId();
							// A full page of 20 keeps the header for further paging. A page of,
							// say, 7 removes it, which ends paging.
							if (msgs.size() >= 20) {
								loadMore.setVisibility(View.VISIBLE);
							} else {//每次加载数据少于20条，就移除掉下拉控件
								listview.removeHeaderView(loadMore);
							}
							// On a later page, reversed rows are inserted at the top, and the
							// selection moves to the count of inserted rows so the view stays near
							// the old top instead of jumping to row 0.
							if (messages.size() != 0) {//非第一次加载消息
								Collections.reverse(msgs);
								int topPos = msgs.size();// 停留在数据的头部位置
								messages.addAll(0, msgs);
								adapter.notifyDataSetChanged();
								listview.setSelection(topPos);
							} else {//第一次加载消息
								Collections.reverse(msgs);
								messages.addAll(msgs);
								addGoods();
							}
						} else {//加载的消息为空
							if (listview.getHeaderViewsCount() == 1) {
								listview.removeHeaderView(loadMore);
							}
							addGoods();
						}
					} else if (result.getInt("errno") == -1) {
						// 刷新token去获取数据
						refreshToken(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(listview.getHeaderViewsCount() == 1) {
						listview.removeHeaderView(loadMore);
					}
					if (messages.isEmpty()) {
						addGoods();
					}
				}
				super.onSuccess(statusCode, headers, responseBody);
				// Reached for every parsed or unparsable response, so the scroll listener is
				// released after this point.
				isload = false;
			}
		});
	}
	
	/**  
	 * 功能描述：更新数据并显示最后一条
	 */
	private void addGoods() {
		// Refreshes the list, then selects the last adapter row so the newest message is in view.
		adapter.notifyDataSetChanged();
		listview.setSelection(adapter.getCount() - 1);
	}
	
	/**  
	 * 功能描述：将消息添加到消息列表数据中，并发送数据
	 */
	private void sendMessage(String type) {
		MessageInfo info = null;
		// Only "data" and "image" are passed by this class; each builds a message with status 0
		// until the server answers.
		if (type.equals("data")) {
			info = new MessageInfo();
			info.setFrom(userId);
			info.setText(etInput.getText().toString());
			info.setCname(cName);
			info.setTime(TimeUtil.now());
			info.setType(type);
			info.setStatus(0);
		} else if (type.equals("image")) {
			info = new MessageInfo();
			info.setPhoto(sendImageUrl);
			info.setFrom(userId);
			info.setCname(cName);
			info.setType(type);
			info.setTime(TimeUtil.now());
			info.setStatus(0);
		}
		
		// Always-scroll mode shows the appended outgoing row.
		listview.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messages.add(info);
		adapter.notifyDataSetChanged();
		etInput.setText("");
		// 发送数据
		postMessage(info);
	}
	
	/**  
	 * 功能描述：点击重发时的回调执行发送
	 */
	@Override
	public void reSend(int lastposition, MessageInfo info) {
		Log.i(TAG, "resend = " + info.toString() + "--position = " + lastposition);
		reSendMessage(lastposition, info);
	}
	/**  
	 * 功能描述：重发消息
	 */
	private void reSendMessage(int position, MessageInfo info) {
		if (info != null) {
			// 先移除原来的那一条数据，再重新添加到集合末尾
			messages.remove(position);
			info.setStatus(0);
			messages.add(info);
			adapter.notifyDataSetChanged();
			// 重新发送消息
			postMessage(info);
		}
	}
	
	/**  
	 * 功能描述：发送产品信息
	 */
	@Override
	public void sendGoods(MessageInfo info) {
		// A new "url" message is built from the goods fields of the adapter's message, so the
		// original row is left unchanged.
		MessageInfo msgInfo;
		msgInfo = new MessageInfo();
		msgInfo.setCname(cName);
		msgInfo.setFrom(userId);
		msgInfo.setType("url");
		msgInfo.setTime(TimeUtil.now());
		msgInfo.setGoodsTitle(info.getGoodsTitle());
		msgInfo.setGoodsPrice(info.getGoodsPrice());
		msgInfo.setGoodsImg(info.getGoodsImg());
		msgInfo.setStatus(0);
		msgInfo.setHref(info.getHref());

		messages.add(msgInfo);
		adapter.notifyDataSetChanged();
		listview.setSelection(adapter.getCount() - 1);
		
		postMessage(msgInfo);
		
	}
	/**  
	 * 功能描述：提交消息信息
	 */
	private void postMessage(final MessageInfo info) {
		Log.i(TAG, "postMessage = " + info.toString());
		// Every field is sent whatever the type; fields a type never sets stay unset on the
		// message.
		RequestParams params = new RequestParams();
		params.put("uid2", info.getCname());
		params.put("text", info.getText());
		params.put("type", info.getType());
		params.put("photo", info.getPhoto());
		params.put("goodsTitle", info.getGoodsTitle());
		params.put("goodsPrice", info.getGoodsPrice());
		params.put("goodsImg", info.getGoodsImg());
		params.put("href", info.getHref());
		// The cookie now carries the token from the last refresh.
		client.addHeader("Cookie", chatInfo.getToken());
		client.post(links.getSendUrl(), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				Log.i(TAG, "success = " + new String(responseBody) + "---size = " + messages.size());
				// The message is found again at reply time because history pages or resends may
				// have shifted its index since the post.
				int lastposition = messages.indexOf(info);
				try {
					JSONObject result = new JSONObject(new String(responseBody));
					// errno 0 marks it sent (1) and copies the server time and id when data is
					// present. errno -1 refreshes the token and reposts the same object. errno 3
					// shows the too-long notice and leaves the status as it is. Any other value
					// marks it failed.
					if (result.getInt("errno") == 0) {
						messages.get(lastposition).setStatus(1);
						
						if(!result.isNull("data")){
							JSONObject data=result.getJSONObject("data");
							messages.get(lastposition)
							.setTime(data.getString("time"));
							messages.get(lastposition)
							.setId(data.getString("id"));
						}
						adapter.notifyDataSetChanged();
					} else if (result.getInt("errno") == -1) {
						// 刷新token后重新发送消息
						refreshToken(info);
					} else if (result.getInt("errno") == 3) {
						Toast.makeText(mContext, R.string.content_too_long, Toast.LENGTH_SHORT).show();
					} else {
						messages.get(lastposition).setStatus(-1);
						adapter.notifyDataSetChanged();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					messages.get(lastposition).setStatus(-1);
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				error.printStackTrace();
				Log.d("FAIL", "FAIL " + error);
				// A transport failure marks the message failed, so its row can offer a resend.
				int lastposition = messages.indexOf(info);
				messages.get(lastposition).setStatus(-1);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**  
	 * 功能描述：触屏在非输入框位置隐藏软键盘与表情操作页
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Checked only on finger down; the event is always passed on to super afterwards.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			Log.i(TAG, "dispatchTouchEvent1 ");
			if (isShouldHideInput(v, event)) {
				UiHelper.hideKeyboard(this);
				hideBottomView();
				Log.i(TAG, "dispatchTouchEvent2 ");
			}
		}
		return super.dispatchTouchEvent(event);
	}
	
	/**  
	 * 功能描述：是否应该隐藏
	 * @param v     
	 * @param event
	 * @return 是否应该隐藏
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		// Hides input only when an EditText has focus and the touch is at or above its top edge in
		// the window. For example, with the input top at 1500 px, a touch at y 800 hides it and a
		// touch at y 1600 does not.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int top = leftTop[1];
			if (event.getY() <= top) {

				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**  
	 * 功能描述：隐藏底部表情部分视图
	 */
	private void hideBottomView() {
		// Closes both bottom panels and restores the emoji icon, which shows the keyboard icon
		// while the face panel is open.
		llFacePart.setVisibility(View.GONE);
		llOther.setVisibility(View.GONE);
		ivSendFace.setImageResource(R.drawable.ic_send_emoji);
	}
	
	/**  
	 * 功能描述：处理各按钮的点击
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:// 返回
			this.finish();
			break;
		case R.id.et_input:
			hideBottomView();
			setListToBottom();
			break;
		case R.id.iv_send_face:
			
			// Three cases. If the other panel is open, the panels are swapped at once. If neither
			// panel is open, the keyboard is hidden and the face panel appears after 200 ms. If
			// the face panel is already open, it is closed and the keyboard is shown.
			if (llFacePart.getVisibility() == View.GONE) {// 表情框隐藏
				if (llOther.getVisibility() == View.VISIBLE) {// 其他按钮框显示
					llOther.setVisibility(View.GONE);
					llFacePart.setVisibility(View.VISIBLE);// 显示表情框
					ivSendFace.setImageResource(R.drawable.ic_keyboard);
					setListToBottom();
				} else {// 表情框和其他按钮框都隐藏
					UiHelper.hideKeyboard(this);
					ivSendFace.setImageResource(R.drawable.ic_keyboard);
					llFacePart.postDelayed(new Runnable() {

						@Override
						public void run() {
							llFacePart.setVisibility(View.VISIBLE);
							setListToBottom();
						}
					}, 200);
				}
			} else {// 表情框已显示
				llFacePart.setVisibility(View.GONE);
				ivSendFace.setImageResource(R.drawable.ic_send_emoji);
				UiHelper.showKeyboard(etInput, this);
				setListToBottom();
			}
			break;
		case R.id.iv_send_other:
			
			// Same three cases as the face button, applied to the extra-actions panel; only the
			// face panel changes the face icon.
			if (llOther.getVisibility() == View.GONE) {// 其他按钮框隐藏
				if (llFacePart.getVisibility() == View.VISIBLE) {// 表情框显示
					llFacePart.setVisibility(View.GONE);
					ivSendFace.setImageResource(R.drawable.ic_send_emoji);
					llOther.setVisibility(View.VISIBLE);// 显示其他按钮框
					setListToBottom();
				} else {// 表情框和其他按钮框都隐藏
					UiHelper.hideKeyboard(this);
					llOther.postDelayed(new Runnable() {

						@Override
						public void run() {
							llOther.setVisibility(View.VISIBLE);
							setListToBottom();
						}
					}, 200);
				}
			} else {// 其他按钮框已显示
				llOther.setVisibility(View.GONE);
				UiHelper.showKeyboard(etInput, this);
				setListToBottom();
			}

			break;
		case R.id.tv_send:// 发送
			// A null links means no token refresh has succeeded yet, so the stored error text is
			// shown instead of sending. Sending also needs non-blank input and a known userId.
			if (links == null) {
				if (!TextUtils.isEmpty(msg)) {
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				if (etInput.getText().toString().trim().length() > 0
						&& !TextUtils.isEmpty(userId)) {
					sendMessage("data");
				}
			}
			break;
		case R.id.iv_take_photo:// 照相机
			takePhoto();
			break;
		case R.id.iv_select_photo:// 文件夹
			selectPhoto();
			break;
			
		default:
			break;
		}
	}
	
	/**  
	 * 功能描述：设置listview的选中项
	 */
	private void setListToBottom() {
		// The 200 ms delay matches the panel delays, so the selection runs after panel and
		// keyboard changes have been posted.
		listview.postDelayed(new Runnable() {

			@Override
			public void run() {
				listview.setSelection(adapter.getCount() - 1);
			}
		}, 200);
	}
	
	
	/**  
	 * 功能描述：显示发送按钮并隐藏其他按钮的动画
	 */
	@SuppressWarnings("unused")
	private void showSendAction() {
		// Animates the send text in and the extra-actions button out; the button is made invisible
		// when its hide animation ends.
		tvSend.setVisibility(View.VISIBLE);
		Animation animationShow = AnimationUtils.loadAnimation(this,
				R.anim.chat_action_anim_show);
		tvSend.setAnimation(animationShow);
		animationShow.startNow();

		Animation animationHide = AnimationUtils.loadAnimation(this,
				R.anim.chat_action_anim_hide);
		ivSendOther.setAnimation(animationHide);
		animationHide.startNow();
		animationHide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ivSendOther.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**  
	 * 功能描述：显示其他按钮并隐藏发送按钮的动画
	 */
	@SuppressWarnings("unused")
	private void hideSendAction() {
		// Reverses showSendAction: the extra-actions button animates in and the send text is
		// removed from layout when the show animation ends.
		ivSendOther.setVisibility(View.VISIBLE);
		Animation animationShow = AnimationUtils.loadAnimation(this,
				R.anim.chat_action_anim_show);
		ivSendOther.setAnimation(animationShow);
		animationShow.startNow();

		Animation animationHide = AnimationUtils.loadAnimation(this,
				R.anim.chat_action_anim_hide);
		tvSend.setAnimation(animationHide);
		animationHide.startNow();
		animationShow.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tvSend.setVisibility(View.GONE);
			}
		});
	}
	
	/**  
	 * 功能描述：表情框或其他按钮框打开时，按下返回键将其关闭
	 * <p>Function List:</p>
	 * <li>不关闭当前activity</li>         
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// With a panel open, Back only closes the panels; super is skipped, so the activity stays
		// open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (llFacePart.getVisibility() == View.VISIBLE || llOther.getVisibility() == View.VISIBLE) {
				llFacePart.setVisibility(View.GONE);
				llOther.setVisibility(View.GONE);
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**  
	 * 功能描述：拍照
	 */
	private void takePhoto() {
		String status = Environment.getExternalStorageState();
		
		// The photo goes into a folder on external storage, so storage must be mounted.
		if (status.equals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
			String sdCard = Environment.getExternalStorageDirectory().toString();
			File dir = new File( sdCard+"/vkda/photo");//sd卡目录
			if ( !dir.exists()) 
					dir.mkdirs();
			// File names use the current milliseconds, for example IMG_<millis>.jpg, so each
			// capture gets a new file.
			File photo = new File(dir,String.format("IMG_%d.jpg",System.currentTimeMillis()));
			// The target path is kept in StringHolder.value; onActivityResult reads it back for
			// request code 100.
			StringHolder.value=photo.getAbsolutePath();
			Intent intent;
			try {
				intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
				// If no app handles the capture intent, the exception is caught and the same
				// no-storage toast is shown.
				startActivityForResult(intent, 100);
			} catch (Exception e) {
				Toast.makeText(this, "没有存储设备", Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(this, "没有存储设备", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**  
	 * 功能描述：从媒体库中选择图片
	 */
	private void selectPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		// Request code 101 tells onActivityResult that the result holds a picked image URI.
		startActivityForResult(intent, 101);
	}
	
	/**  
	 * 功能描述：拍照或选择图片成功后发送图片
	 * @param requestCode
	 * @param resultCode
	 * @param data     
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled capture or pick sends nothing.
		switch (resultCode) {
		case Activity.RESULT_OK: {
			switch (requestCode) {
			case 100:
				File photo = new File(StringHolder.value);
				// A capture returns no URI here, so the saved file path is turned into a file URI
				// string.
				sendImageUrl = Uri.fromFile(photo).toString();
				sendMessage("image");
				break;
			case 101:
				if (data != null) {
					// A pick returns the chosen item's URI in the result data.
					sendImageUrl = data.getDataString();
					sendMessage("image");
				}
				break;
			default:
				break;
			}
		}

		}

	}

	@Override
	protected void onDestroy() {
		// Releases the receiver registered in initReceiver during initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
