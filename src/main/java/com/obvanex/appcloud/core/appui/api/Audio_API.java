/*
 * Lets page scripts drive background audio under the "audio" interface. One AudioPanel, created in
 * the constructor, plays and displays the audio. Nearly every method forwards to it, or to the
 * shared PlayListManager, inside runOnUiThread. The constructor also registers a call-state
 * listener that pauses on ringing or an active call and resumes when the line goes idle. It adds
 * an activity listener that stops playback when it fires for the main window. onDestroy
 * unregisters the call listener and nulls audioPanel. After that the null-checked getters return
 * false, -1, null or STATE_NONE.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.core.appui.AudioPanel;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.core.event.CallbackQueue;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.PlayListManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class Audio_API extends ApiBase {
	public static String TAG = Audio_API.class.getSimpleName();
	public static String INTERFACE_NAME = "audio";

	public Audio_API(AppcloudActivity activity) {
		super(activity);
		audioPanel = new AudioPanel(activity);
		// 监听通话事件
		telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// This registration outlives the object unless onDestroy passes the same listener with
		// LISTEN_NONE.
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		activity.mBrowserDiv.activityListener.addListener(new CallbackQueue.ActivityListener() {

			@Override
			public void onEvent(AppcloudActivity ac) {
				if (ac instanceof AppMain) {
					// 仅主窗口才有权停止音频的播放
					stop();
				}
			}
		});

	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	TelephonyManager telephonyManager;
	/**
	 * The listener is kept in a final field because unregistering needs the very instance that was
	 * registered.
	 */
	final CallStateListener callStateListener = new CallStateListener();
	// 电话状态监听事件
	final class CallStateListener extends PhoneStateListener {
		@Override
		public final void onCallStateChanged(int state, String incomingNumber) {
			// Only the main window reacts to call states, so another page's Audio_API never pauses
			// or resumes the player whose state AudioPlayer keeps in static fields.
			if (mActivity instanceof AppMain) {
				switch (state) {
				// 无来电
				case TelephonyManager.CALL_STATE_IDLE:
					Log.i(TAG, "CALL_STATE_IDLE");
					if (mActivity instanceof AppMain) {
						// Playback resumes only when that shared state is playing or
						// whisper-paused; any other state is left as it is after the call ends.
						if (AudioPlayer.currentState == AudioPlayer.STATE_PLAYING || AudioPlayer.currentState == AudioPlayer.STATE_WHISPER_PAUSED) {
							play();
						}
					}
					break;
				// 来电响铃
				case TelephonyManager.CALL_STATE_RINGING:
					Log.i(TAG, "CALL_STATE_RINGING");
					forePause();
					break;
				// 接通
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.i(TAG, "CALL_STATE_OFFHOOK");
					// Off-hook pauses too, so an outgoing call, which goes from idle straight to
					// off-hook without ringing, also pauses playback.
					forePause();
					break;
				default:
					break;
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

	/**
	 * 处理音频视图
	 */
	AudioPanel audioPanel;

	// 设置播放总时长
	public void setDuration(final int duration) {
		// These display-only calls (duration, expand, pucker, status, song info) are dropped, not
		// queued, until the panel reports its attributes were set once.
		if (audioPanel.isAttributeSetOnce()) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					audioPanel.setDuration(duration);
				}
			});
		}
	}

	// 放大 显示界面主要view 同时显示歌词
	public void expand() {
		if (audioPanel.isAttributeSetOnce()) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					audioPanel.expand();
				}
			});
		}
	}

	// 缩小 只显示sizebar 值显示歌词
	public void pucker() {
		if (audioPanel.isAttributeSetOnce()) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					audioPanel.pucker();
				}
			});
		}
	}

	// 设置sizebar左边播放暂停按钮图标 状态
	public void setStatus(final int status) {
		if (audioPanel.isAttributeSetOnce()) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					audioPanel.setStatus(status);
				}
			});
		}
	}

	public void setSongInfo(final String song_name, final String singer, final String album, final String cover_url, final String LRC) {
		if (audioPanel.isAttributeSetOnce()) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					audioPanel.setSongInfo(song_name, singer, album, cover_url, LRC);
				}
			});
		}
	}

	@Override
	public void setStyle(final JSONObject style) {
		// A null style is ignored, so nothing is posted to the UI thread.
		if (style != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					audioPanel.setStyle(style);
				}
			});
		}
	}

	public void setStyle(String arg) {
		setStyle(JsonUtils.parseObject(arg));
	}

	// 直接从播放列表里移除指定url所指定的bgm
	public void removePlaylist(String json) {
		// When toJSONArray yields null, nothing is posted and the playlist is unchanged.
		final JSONArray pl = JsonUtils.toJSONArray(json);
		if (pl != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					PlayListManager.removeItems(pl, true);
				}
			});
		}
	}

	// 向播放列表里添加一个bgm
	public void addPlaylist(String json) {
		final JSONArray pl = JsonUtils.toJSONArray(json);
		// After onDestroy audioPanel is null, so this check turns the call into a no-op even
		// though the work goes to PlayListManager and not to the panel.
		if (pl != null && audioPanel != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					PlayListManager.getInstance().addToPlaylist(pl);
				}
			});
		}
	}

	public void playPos(final int pos) {
		if (audioPanel != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					audioPanel.playPos(pos);
				}
			});
		}
	}

	// 下载资源 加入下载队列
	public void download(String json) {
		final JSONArray pl = JsonUtils.toJSONArray(json);
		if (pl != null && audioPanel != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					audioPanel.download(pl);
				}
			});
		}
	}

	// 自动播放list中的第一首
	public void setPlaylistAuto(final JSONArray list) {
		// Passing false for manualPlay is the auto-play case; setPlaylist passes true, so the list
		// loads without starting.
		loadPlaylist(list, false);
	}

	// 设置播放列表（不自动播放）
	public void setPlaylist(final JSONArray list) {
		loadPlaylist(list, true);
	}

	/**
	 * All four playlist overloads end here. The String forms convert first, so a null array from
	 * either path posts nothing.
	 */
	private void loadPlaylist(final JSONArray list, final boolean manualPlay) {
		if (list != null && audioPanel != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					audioPanel.setPlaylist(list, manualPlay);
				}
			});
		}
	}

	// 自动播放list中的第一首
	public void setPlaylistAuto(String json) {
		loadPlaylist(json, false);
	}

	// 设置播放列表（不自动播放）
	public void setPlaylist(String json) {
		loadPlaylist(json, true);
	}

	private void loadPlaylist(String json, boolean manualPlay) {
		loadPlaylist(JsonUtils.toJSONArray(json), manualPlay);
	}

	public void clearPlaylist() {
		if (audioPanel != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					PlayListManager.getInstance().clearList(true);
				}
			});
		}
	}

	// 播放
	public void play() {
		if (audioPanel != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					audioPanel.play();
				}
			});
		}
	}

	// 前台暂停
	public void forePause() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				audioPanel.forePause();
			}
		});

	}

	// 暂停
	public void pause() {

		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				audioPanel.pause();
			}
		});

	}

	// 停止播放
	public void stop() {
		if (audioPanel != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					audioPanel.stop();
				}
			});
		}
	}

	// 重新播放
	public void restart() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				audioPanel.restart();
			}
		});
	}

	// 播放列表下一首歌
	public void next() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				audioPanel.next();
			}
		});
	}

	public boolean isAttributeSetOnce() {
		if (audioPanel == null) {
			return false;
		} else {
			return audioPanel.isAttributeSetOnce();
		}
	}

	public boolean isShowing(){
		if (audioPanel == null) {
			return false;
		} else {
			return audioPanel.isShowing();
		}
	}
	
	// 播放列表的长度
	public int getPlaylistSize() {
		// Reads straight from the PlayListManager singleton, so unlike the panel-backed getters it
		// still answers after onDestroy.
		return PlayListManager.getInstance().getPlaylist().size();
	}

	@Override
	public void onDestroy(AppcloudActivity ac) {
		super.onDestroy(ac);
		// The call listener is removed before the panel is released, so no call event can reach
		// the panel while it is torn down.
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		if (audioPanel != null)
			audioPanel.onDestroy(ac);
		// Nulling the field is what makes the null-checked methods fall back to their defaults
		// from now on.
		audioPanel = null;
	}

	public boolean isPlaying() {
		if (audioPanel == null) {
			return false;
		} else {
			return audioPanel.isPlaying();
		}
	}
	/**
	 * -1 means there is no panel to ask.
	 */
	public int getPlayPosition() {
		if (audioPanel == null) {
			return -1;
		} else {
			return audioPanel.getPlayPosition();
		}
	}
	
	public PlayItem getCurrentItem(){
		if (audioPanel == null) {
			return null;
		} else {
			return audioPanel.getCurrentItem();
		}
	}
	
	public int getCurrentId(){
		if (audioPanel == null) {
			return -1;
		} else {
			return audioPanel.getCurrentId();
		}
	}
	
	public int getPlayState(){
		if(audioPanel == null){
			return AudioPlayer.STATE_NONE;
		}else{
			return audioPanel.getPlayState();
		}
	}

	/**
	 * Whisper audio bypasses the panel and uses the activity's voice interface; stopWhisper pauses
	 * that interface rather than stopping it.
	 */
	public void playWhisper(String url, String key) {
		Log.i("whisper", "call playWhisper:" + url);
		mActivity.mInterfaceList.voiceApi.play(url, key);
	}

	public void stopWhisper() {
		Log.i("whisper", "call stopWhisper:");
		mActivity.mInterfaceList.voiceApi.pause();
	}
	
	// 监听viewpager当前的页面
	public void onViewPagerSwitchPos(final int pos){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				audioPanel.onViewPagerSwitchPos(pos);
			}
		});
	}
	
	// 音频开始播放时如果隐藏重新显示
	public void reDisplay(){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				audioPanel.reDisplay();
			}
		});
	}
}
