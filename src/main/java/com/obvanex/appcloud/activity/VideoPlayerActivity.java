/*
 * Plays a list of videos, local or remote, on one MediaPlayer taken from MvPlayerController, with
 * a seek bar, previous/next buttons, a thumbnail gallery and a panel of recommended items shown
 * when a video ends. Once the surface exists, playVideo resets the controller and shows a wait
 * dialog. Handler message 10 then reaches realPlay, which either prepares a local URI directly or
 * resolves a remote URL through ContentTask. onPrepared starts playback and a 500 ms timer that
 * drives the seek bar through mHandler. Timeouts, errors and auto-advance are delayed messages on
 * the same handler, and most of them are ignored while mIsPause is set.
 */
package com.obvanex.appcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.ContentTask;
import com.obvanex.appcloud.util.AppInfo;
import com.obvanex.appcloud.util.StatsHelper;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.dialog.TipApi;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.multimedia.MvPlayerController;
import com.obvanex.appcloud.net.AsyncImageLoader;
import com.obvanex.appcloud.net.NetCallbacks;
import com.obvanex.appcloud.net.NetworkUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

	private String mCurrentUrl = "";
	private Boolean playError = false;
	private ProgressDialog mWaitDialog;
	private MediaPlayer mPlayer;
	/**
	 * Fallback video size, kept whenever the player reports a width or height of zero or less.
	 */
	private int mVideoWidth = 320;
	private int mVideoHeight = 240;
	private SurfaceView mVideoView = null;
	private ImageButton mButtonPrev = null;
	private ImageButton mButtonNext = null;
	private ImageButton mButtonPlayOrPause = null;
	private SeekBar mSeekBar = null;
	/**
	 * Holds -1 until a video is prepared, then that video's duration in milliseconds, which is
	 * also the seek bar maximum.
	 */
	private int mDurationTime = -1;
	/**
	 * Desired play state toggled by the play/pause button; it decides whether that button calls
	 * start or pause on the controller.
	 */
	private boolean mPlayState = false;
	private boolean isVideoViewExist = false;
	/**
	 * Remote URL resolution in flight; it is cancelled on stop, on dialog dismiss and before a new
	 * resolution starts, so that a stale result cannot set a data source.
	 */
	private ContentTask mUrlObtainTask;
	/** 视频播放的时间轴 */
	private Timer mSeekBarTimer = null;
	/** 控制面板的计时器 */
	private Timer mControlPanelTimer = null;
	/** 用户拖动视频播放进度条的标记 */
	private boolean isDragBar = false;
	/** 控制面板 */
	private RelativeLayout mControlPanel = null;
	private Handler mHandler = null;

	private final int UPDATE_BAR = 2;
	private final int HIDDEN_CONTROLPANEL = 3;
	private TextView mVideoTitle;
	private List<PlayListItem> mPlayList = null;

	private GalleryAdapter mAdapter;

	private Gallery mPlayListPics;
	private SurfaceHolder mHolder;
	private Context mCtx;
	/**
	 * Index into mPlayList of the item being played; the prev, next and replay paths wrap it
	 * around the list ends.
	 */
	private int mCurrentPlayId = 0;

	/**
	 * While true, the prepared, slow-speed, timeout, error and hide-panel handler cases do
	 * nothing; playVideo clears it, and stopPlay and the timeout case set it.
	 */
	private boolean mIsPause = false;
	private boolean isPlaying;//是否正在播放
	private boolean isPlayLocal;
	/**
	 * A value of -1 means start from the beginning; any other value is a position in milliseconds
	 * that onPrepared seeks to once and then clears.
	 */
	private int mCurrentPos;//当前播放位置

	/** 播放完已完成的Panel */
	private TableLayout mCompletePanel;
	private ImageButton mBtnReplay, mBtnFavorite, mFavoriteBtn;
	View.OnClickListener mFavoriteListener;
	View.OnClickListener mCancelFavoriteListener;

	//构建是否从网络上下载播放完成后可以播放的标识
	private boolean mCanPlay = false;

	/**
	 * Sets up a full-screen, screen-on window, reads the playlist and start index from the intent,
	 * and wires the shared player's callbacks to this activity. Playback itself waits for
	 * surfaceCreated.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.mv_play);
		mCtx = this;

		{
			Intent intent = new Intent(AppConstants.actionVideoCreate);
			mCtx.sendBroadcast(intent);
			// Mobile-data warning, shown for 3 seconds only when a network is up but it is not
			// Wi-Fi.
			if (NetworkUtil.isNetworkAvailable(this) && !AppInfo.isWifi(this)) {
				final String msg = getString(R.string.wifi_tip);
				TipApi tip = new TipApi(this);
				tip.showTipWithDuration(msg, 3000);
			}

		}

		// play_list may be missing, in which case mPlayList is null; the adapter treats that as
		// empty and playVideo returns early.
		Intent intent = getIntent();
		mPlayList = intent.getParcelableArrayListExtra("play_list");
		mCurrentPlayId = intent.getIntExtra("play_id", 0);

		// The player instance belongs to MvPlayerController, so the listeners registered here
		// replace any that were set before on the same player.
		mPlayer = MvPlayerController.getPlayer();
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnSeekCompleteListener(this);
		mPlayer.setOnVideoSizeChangedListener(this);
		mVideoTitle = (TextView) this.findViewById(R.id.IDT_INFO);
		mSeekBar = (SeekBar) this.findViewById(R.id.IDS_PLAY_PROGRESS);
		mButtonPrev = (ImageButton) this.findViewById(R.id.IDB_PRE_MV);
		mButtonNext = (ImageButton) this.findViewById(R.id.IDB_NEXT_MV);
		mButtonPlayOrPause = (ImageButton) findViewById(R.id.IDB_PLAY_PAUSE_MV);
		mPlayListPics = (Gallery) this.findViewById(R.id.IDS_BOTTOM);
		mAdapter = new GalleryAdapter(this, mPlayList);
		mPlayListPics.setAdapter(mAdapter);

		mControlPanel = (RelativeLayout) this.findViewById(R.id.IDL_CONTROL_PANEL);
		mCompletePanel = (TableLayout) this.findViewById(R.id.IDP_COMPLETE_PANEL);
		mBtnReplay = (ImageButton) this.findViewById(R.id.IDB_REPLAY);
		mBtnFavorite = (ImageButton) this.findViewById(R.id.IDB_FAVORITE_1);
		mBtnFavorite.setVisibility(View.GONE);
		mFavoriteBtn = (ImageButton) this.findViewById(R.id.IDI_FAVORITE);
		mFavoriteBtn.setVisibility(View.GONE);
		isPlaying = false;
		// Must run before any sendMessage call, because every delayed action goes through
		// mHandler; it also registers the handler with the controller.
		initHandler();
		mPlayListPics.setSelection(mCurrentPlayId);
		mCurrentPos = -1;//未知当前播放点
	}

	/**
	 * 停止播放
	 */
	private void stopPlay() {
		// Setting mIsPause first makes any timeout, error or prepared message that is still queued
		// a no-op after the activity pauses.
		mIsPause = true;
		mPlayState = false;
		// Saves the position so that the next onPrepared can seek back to it; if the player cannot
		// report one, playback restarts at 0.
		try {
			mCurrentPos = mPlayer.getCurrentPosition();
		} catch (Exception e) {
			mCurrentPos = 0;
		}
		MvPlayerController.pause();
		mPlayer.stop();
		if (mUrlObtainTask != null) {
			mUrlObtainTask.cancel(true);
			mUrlObtainTask = null;
		}

		switchState(false);
	}

	@Override
	protected void onStart() {
		//判断当前资源是否可以进行播放，不能则退出Activity
		if (mPlayer != null && MvPlayerController.isReady()) {
			// Listeners are attached only on this branch, so if the controller is not ready the
			// buttons and seek bar stay inert.
			mVideoView = (SurfaceView) this.findViewById(R.id.IDV_VIDEO);
			if (mVideoView != null) {
				mHolder = mVideoView.getHolder();//得到控制Surface变化的holder对象
				mHolder.addCallback(this);
				mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//设置Surface不维护 自己的缓冲区，而是等待屏幕的渲染引擎将内容推送到用户面前
				Log.v("play start", "xxx play restart");
				addListener();
			}
			super.onStart();
		} else {
			//错误提示
			TipApi tip = new TipApi(this);
			tip.showTipWithImage(getString(R.string.play_time_out), R.drawable.net_not_cool, 2000);
			mPlayState = false;

			super.onStart();
			// A player that exists but is not ready keeps the activity open with only the tip
			// shown; only a missing player closes it.
			if (mPlayer == null) {
				finish();
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		/* 方向改变 */
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 切换按钮图标
	 */
	private void switchState(boolean playOrPasue) {

		if (playOrPasue) {
			mButtonPlayOrPause.setImageResource(R.drawable.pause_btn);
		} else {
			mButtonPlayOrPause.setImageResource(R.drawable.play_btn);
		}
	}

	/**
	 * Toggles play and pause. After an error, or before any video has been prepared, it restarts
	 * the current item through playVideo instead, because pausing or starting an unprepared player
	 * would be meaningless.
	 */
	private void playOrStopAction() {
		if (NetworkUtil.isNetworkAvailable(mCtx)) {
			mPlayState = !mPlayState;
			if (playError || !mCanPlay) {
				playVideo(mCurrentPlayId);
			} else {
				if (mPlayState) {//播放
					MvPlayerController.start();
				} else {
					MvPlayerController.pause();
				}
				switchState(mPlayState);
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mWaitDialog != null && mWaitDialog.isShowing()) {
						hideDialog();
						switchState(false);
						showControlPanel();
						mPlayState = false;
					}
					TipApi tip = new TipApi(VideoPlayerActivity.this);
					tip.showTipWithImage(getString(R.string.play_net_err), R.drawable.err_datasource_net, 1000);
				}
			});
		}
		// Cleared on every path, so a failed restart is not retried on the next press unless
		// onError sets the flag again.
		playError = false;

	}

	/**
	 * 隐藏等待对话框
	 */
	private void hideDialog() {
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.setCancelable(true);
			mWaitDialog.dismiss();
		}
	}

	/** 设置播放推荐的视频 */
	private void showCompletePanel() {
		// Fills up to four recommendation slots with the items that follow the current one in the
		// list.
		int size = mPlayList.size();
		RelativeLayout[] recommendViews = {
				(RelativeLayout) findViewById(R.id.ID_RECOMMEND_1),
				(RelativeLayout) findViewById(R.id.ID_RECOMMEND_2),
				(RelativeLayout) findViewById(R.id.ID_RECOMMEND_3),
				(RelativeLayout) findViewById(R.id.ID_RECOMMEND_4) };
		int rpSize = recommendViews.length;
		for (int i = 0, j = 0; j < size && i < rpSize; ++j, ++i) {
			// Wraps with a modulo. With 6 items and current index 4 the slots get 5, 0, 1, 2. With
			// 2 items the loop stops at j < 2, giving 1, then 0, which is the current item itself.
			int pid = (mCurrentPlayId + j + 1) % size;
			PlayListItem item = mPlayList.get(pid);
			Bitmap bmp = getCompleteBmp(item.getThumbnailUrl());
			ImageView img = (ImageView) recommendViews[i]
					.findViewById(R.id.IDV_IMG);
			if (bmp != null) {
				img.setImageBitmap(bmp);
			} else {
				img.setImageResource(R.drawable.video_default_load);
			}
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setTag(item);
			img.setClickable(true);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is the PlayListItem itself, so indexOf finds its position even after
					// other slots have been reused.
					int i = mPlayList.indexOf(v.getTag());
					mCurrentPlayId = i;
					mPlayListPics.setSelection(mCurrentPlayId);
					mAdapter.notifyDataSetChanged();
					playVideo(i);
				}
			});
			TextView tv = (TextView) recommendViews[i]
					.findViewById(R.id.TEXT_1);
			tv.setTextSize(16);
			tv.setText(clipString(item.getTitle().trim(), 7));
		}
		mCompletePanel.setVisibility(View.VISIBLE);
	}

	/** 超过显示长度时，截取并添加"..." */
	private String clipString(String in, int len) {
		// For example, ("abcdefghij", 7) gives "abcdefg..."; strings of 7 characters or fewer come
		// back unchanged.
		String out = in.length() > len ? in.substring(0, len) + "..." : in;
		return out;
	}

	/** 播放列表缩略图 */
	private Bitmap getCompleteBmp(String url) {
		// Tries the image cache first.
		Bitmap bmp = ImageCache.getInstance(mContext).getBitmap(url);
		// A URL with no "//" that is numeric is read as a MediaStore video id, and its micro
		// thumbnail replaces any cached bitmap.
		if (-1 == url.indexOf("//") && AppConstants.isNumeric(url))
			bmp = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver()
					, Long.valueOf(url), MediaStore.Video.Thumbnails.MICRO_KIND, null);
		// Scales to 74 x 42 dp for the recommendation slots; returns null if nothing was found, so
		// the caller can fall back to the default image.
		return null == bmp ? null
				: Bitmap.createScaledBitmap(bmp, DensityUtils.dpToPx(74)
				, DensityUtils.dpToPx(42), true);
	}

	/** 增加事件监听器 */
	private void addListener() {
		// Wires every control; onStart calls it only after mVideoView has been found, because the
		// touch listener below needs that view.
		mButtonPlayOrPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playOrStopAction();
			}
		});
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				// Seeks only when the drag ends; isDragBar stops the timer from overwriting the
				// thumb while the user is dragging.
				MvPlayerController.seekTo(sb.getProgress());
				isDragBar = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb) {
				isDragBar = true;
			}

			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
			}
		});

		mVideoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Panel toggling works only while a video is playing. ACTION_DOWN is consumed so
				// that the following events of the gesture come to this view.
				if (isPlaying) {
					if (event.getAction() == MotionEvent.ACTION_UP) {

					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (isControlPanelShowing()) {
							hiddenControlPanel(0);
						} else {
							showControlPanel();
						}
						return true;
					} else {
						return false;
					}
				}
				return false;
			}
		});

		mPlayListPics.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && isPlaying) {
				} else if (event.getAction() == MotionEvent.ACTION_DOWN && isPlaying) {
					if (isControlPanelShowing()) {
						hiddenControlPanel(0);
					} else {
						showControlPanel();
					}
				}
				// Always returns false so that the gallery still scrolls and handles item clicks
				// after the panel has been toggled.
				return false;
			}

		});

		mPlayListPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Stopping the seek timer here means updateSeekBar creates a fresh timer on the
				// next onPrepared.
				if (mSeekBarTimer != null) {
					mSeekBarTimer.cancel();
					mSeekBarTimer = null;
					isPlaying = false;
				}
				mCurrentPlayId = position;

				mCurrentPos = -1;
				((ImageView) view).setBackgroundColor(0xffa0d137);
				mAdapter.notifyDataSetChanged();
				playVideo(position);
			}
		});
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (!isPlayLocal) {
					int length = mSeekBar.getMax(); //获取进度条长度
					// Scales the buffer percentage to the seek bar range, for example a max of
					// 200000 ms at 37 % gives 74000.
					int newNum = Math.round((float) length * percent / 100.0f); //获取比例缓冲长度
					mSeekBar.setSecondaryProgress(newNum); //设置缓冲进度
				}
			}
		});

		mButtonPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSeekBarTimer != null) {
					mSeekBarTimer.cancel();
					mSeekBarTimer = null;
					isPlaying = false;
				}
				// Going back from index 0 wraps to the last item, because the decrement below
				// turns size into size - 1.
				if (mCurrentPlayId == 0) {
					mCurrentPlayId = mPlayList.size();
				}
				--mCurrentPlayId;

				mCurrentPos = -1;
				mPlayListPics.setSelection(mCurrentPlayId);
				mAdapter.notifyDataSetChanged();
				playVideo(mCurrentPlayId);
			}
		});
		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSeekBarTimer != null) {
					mSeekBarTimer.cancel();
					mSeekBarTimer = null;
					isPlaying = false;
				}
				// Going forward from the last item wraps to 0 through the -1 set here.
				if (mCurrentPlayId == mPlayList.size() - 1) {
					mCurrentPlayId = -1;
				}
				++mCurrentPlayId;

				mPlayListPics.setSelection(mCurrentPlayId);
				mCurrentPos = -1;
				mAdapter.notifyDataSetChanged();
				playVideo(mCurrentPlayId);
			}
		});

		mBtnReplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//重新播放
				mCurrentPos = -1;
				playVideo(mCurrentPlayId);
			}
		});
	}

	private boolean isControlPanelShowing() {
		if (mControlPanel.getVisibility() == RelativeLayout.VISIBLE)
			return true;
		else
			return false;
	}

	private void playVideo(int currentId) {
		// Drops any pending auto-advance so that a manual choice is not followed by a jump 5 s
		// later.
		mHandler.removeMessages(HANDER_I_REPLAY);
		playError = false;
		mCanPlay = false;
		if (null == mPlayList)
			return;

		int playLen = mPlayList.size();
		// Out-of-range indexes are ignored silently, so callers that wrap must keep the value
		// between 0 and size - 1.
		if (currentId < 0 || playLen <= currentId)
			return;

		if (NetworkUtil.isNetworkAvailable(mCtx)) {
			showDialog();
			mCurrentPlayId = currentId;
			mIsPause = false;
			// Only resets the shared player; the actual data source is set later in realPlay when
			// handler message 10 arrives.
			MvPlayerController.reset();
			StatsHelper.trackPage(null);
		} else {
			// With no network, the dialog is not shown and the current index is left unchanged;
			// only the no-network tip is shown.
			sendMessage(HANDER_I_UNNET, 0);
		}
	}

	/** 显示等待对话框 */
	public void showDialog() {
		// Only one dialog exists at a time. The dismiss listener sets the field back to null so
		// that the next call builds a new one.
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing, whether by the user or by hideDialog, abandons any URL
					// resolution still in flight.
					if (mUrlObtainTask != null && !mUrlObtainTask.isCancelled()) {
						mUrlObtainTask.cancel(true);
						mUrlObtainTask = null;
					}
					dialog.cancel();
					mWaitDialog = null;
					// mCanPlay is true only after onPrepared, so a dismiss before that resets the
					// button and marks playback as paused.
					if (!mCanPlay) {
						switchState(false);
						mIsPause = true;
					}
				}
			});
			mWaitDialog.setMessage(getResources().getString(R.string.connection_net));
			mWaitDialog.show();
		}
	}

	/**
	 * Shows the playlist as a horizontal strip of thumbnails, highlighting the current item.
	 */
	class GalleryAdapter extends BaseAdapter {
		private PlayListItem entity = null;
		private Bitmap newBmp = null;

		/**
		 * This stores into the activity's mCtx and mList. A null list counts as empty.
		 */
		public GalleryAdapter(Context cx, List<PlayListItem> list) {
			// Writes the activity's mCtx and mList rather than fields of its own, so the adapter
			// always reads the activity's list.
			mCtx = cx;
			mList = list;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			Bitmap b = null;
			// Reuses the recycled view when the gallery offers one.
			if (convertView == null) {
				imageView = new ImageView(mCtx);
			} else {
				imageView = (ImageView) convertView;
			}
			entity = mList.get(position);
			String url = entity.getThumbnailUrl();
			imageView.setTag(entity);
			imageView.setPadding(2, 2, 2, 2);

			// Highlights the current item; other items get a white background.
			// notifyDataSetChanged redraws these colours when the index changes.
			if (position == mCurrentPlayId) {
				imageView.setBackgroundColor(0xffa0d137);
			} else {
				imageView.setBackgroundColor(0xffffffff);
			}

			AsyncImageLoader task = null;
			Boolean isFetchOthers = true;

			// Only network thumbnails (URLs containing "//") are looked up or downloaded; other
			// items keep the default image.
			if (-1 != url.indexOf("//")) {
				b = ImageCache.getInstance(mContext).getBitmap(url);
				if (b == null) {
					task = new AsyncImageLoader(mContext, entity,
							isFetchOthers, mImgW, mImgH, true, new NetCallbacks.DownloadCallback() {

								@Override
								public void onComplete(Object args, Object tag) {
									if (args != null) {
										Bitmap bitmap = (Bitmap) args;
										// Finds the target view by its entity tag, so a download
										// that finishes after the view was recycled for another
										// item updates nothing.
										ImageView img = (ImageView) mPlayListPics
												.findViewWithTag(tag);
										if (img != null) {
											img.setLayoutParams(new Gallery.LayoutParams(
													mImgW, mImgH));
											img.setImageBitmap(bitmap);
										}
									}
								}
							});
				}
			}
			// On a cache hit, stores a copy scaled to gallery size under a size-specific key,
			// writing on a background thread so getView does not block.
			if (b != null) {
				newBmp = DensityUtils.scaleBitmap(b, mImgW, mImgH);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						String newKey = ImageCache.buildKey(entity.getThumbnailUrl(), mImgW, mImgH);
						ImageCache.getInstance(mContext).putBitmap(newKey, newBmp);
						Log.v("VideoPlayActivity put bitmap", "put bitmap");
					}
				});
				t.start();

				imageView.setImageBitmap(newBmp);
			} else {
				imageView.setImageResource(R.drawable.video_default_load);
			}

			imageView.setLayoutParams(new Gallery.LayoutParams(mImgW, mImgH));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// The download starts only after the view has been tagged and sized, so the callback
			// can find it.
			if (task != null) {
				task.execute(new String[]{entity.getThumbnailUrl()});
			}
			return imageView;
		}
	}

	/** 播放 */
	private void realPlay() {
		// Runs from handler message 10. It clears the completion panel, shows the title, then
		// chooses the source type by the URL.
		mCompletePanel.setVisibility(View.INVISIBLE);
		showControlPanel();
		PlayListItem item = mPlayList.get(mCurrentPlayId);
		mVideoTitle.setText(item.getTitle());
		mCurrentUrl = item.getVideoUrl();
		// URLs containing "://" need resolving through ContentTask; anything else goes straight to
		// the player as a URI.
		if (-1 != mCurrentUrl.indexOf("://")) {
			playMVUrl(mCurrentUrl);
		} else {
			try {
				mPlayer.setDataSource(this, Uri.parse(mCurrentUrl));
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setScreenOnWhilePlaying(true);
				mPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void playMVUrl(String url) {
		Log.v("MVPlayActivity", "play url:" + url);
		// URLs that are null or shorter than 4 characters after trimming fail at once with the
		// play-error message.
		if (url == null || url.trim().length() < 4) {
			sendMessage(HANDER_I_PLAYERROR, 0);
			return;
		}
		if (mUrlObtainTask != null) {
			mUrlObtainTask.cancel(true);
			mUrlObtainTask = null;
		}
		// Runs the resolution in the background; play receives the resolved address.
		mUrlObtainTask = new ContentTask(this
				, new ContentTask.Player() {

			@Override
			public void play(String psUrl) {
				try {
					Log.v("MVPlayActivity", "real url:" + psUrl);
					if (psUrl.equals("") || psUrl == null) {
						sendMessage(HANDER_I_PLAYERROR, 0);
						return;
					}
					Uri finalUrl = Uri.parse(psUrl.trim());
					// Resolution succeeded, so the fallback error scheduled below is removed and
					// replaced by a 30 s preparation timeout.
					mHandler.removeMessages(HANDER_I_PLAYERROR);
					sendMessage(HANDER_I_TIMEOUT, PLAYER_TIMEOUT);
					mPlayer.setDataSource(VideoPlayerActivity.this, finalUrl);
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.prepareAsync();
				} catch (Exception e) {
					e.printStackTrace();
					sendMessage(HANDER_I_PLAYERROR, 0);
				}
			}
		});
		mUrlObtainTask.execute(url);
		// Fallback: if resolution never calls play within 30 s, the error path runs and schedules
		// a move to the next item.
		sendMessage(HANDER_I_PLAYERROR, PLAYER_TIMEOUT);
	}

	private void sendMessage(int what, int delay) {
		// All delayed actions go through this method; a delay of 0 still queues the message rather
		// than running it inline, so timer threads can call it safely.
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		mHandler.sendMessageDelayed(msg, delay);
	}

	/** 波动条 */
	private void updateSeekBar() {
		// The null check keeps a single timer. Callers cancel it and set it to null when they
		// switch items, so the next prepare starts a new one.
		if (mSeekBarTimer == null) {
			mSeekBarTimer = new Timer();
			TimerTask myTask = new TimerTask() {
				@Override
				public void run() {
					if (!isDragBar) {
						sendMessage(UPDATE_BAR, 0);
					}
				}
			};
			// Fires at once and then every 500 ms on the timer thread; the handler does the actual
			// UI update.
			mSeekBarTimer.schedule(myTask, 0, 500);
		}
	}

	/** 隐藏控制面板 */
	private void hiddenControlPanel(final int delay) {
		// An already hidden panel gets no timer.
		if (mControlPanel.getVisibility() == RelativeLayout.INVISIBLE)
			return;
		// The hide is delayed through a Timer so that showControlPanel can cancel it by cancelling
		// mControlPanelTimer.
		mControlPanelTimer = new Timer();
		TimerTask myTask = new TimerTask() {
			@Override
			public void run() {
				sendMessage(HIDDEN_CONTROLPANEL, 0);
			}
		};
		mControlPanelTimer.schedule(myTask, delay);
	}

	/** 显示控制面板 */
	private void showControlPanel() {
		// Posted to the handler so that it is safe to call from callbacks that may not be on the
		// main thread.
		if (mControlPanel.getVisibility() != RelativeLayout.VISIBLE) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					AlphaAnimation animation = (AlphaAnimation) mControlPanel.getAnimation();
					// Does not restart a fade-in that has already begun.
					if (animation == null || !animation.hasStarted()) {
						AlphaAnimation mAnimation = new AlphaAnimation(0.0f, 1.0f);
						mAnimation.setDuration(500);
						mControlPanel.setAnimation(mAnimation);
					}
					mControlPanel.setVisibility(RelativeLayout.VISIBLE);
				}
			});
		}
		// Cancels any pending hide, so showing the panel wins over a hide scheduled earlier.
		if (mControlPanelTimer != null) {
			mControlPanelTimer.cancel();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the close broadcast before finishing; the event is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//生命周期统计——视频关闭动作
			Intent intent = new Intent(AppConstants.actionVideoClosed);
			mCtx.sendBroadcast(intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	//----------优化返回键菜单。

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu key up is swallowed, returning false without passing it on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.v("keymenu", "mv play keymenu is click...................");
			return false;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears all queued timeouts, errors and auto-advances first, so none of them runs against
		// a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		if (mSeekBarTimer != null) {
			mSeekBarTimer.cancel();
			mSeekBarTimer = null;
			isPlaying = false;
		}
		if (mPlayer != null) {
			mPlayer = null;
		}

		// Stops the shared controller and detaches this handler so that it no longer delivers
		// messages here.
		MvPlayerController.stop();//在视频关闭/完成等动作时，置当前播放控制器空闲状态
		MvPlayerController.setHandler(null);
		hideDialog();
		Log.v("play Activity", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Stops on every pause and records the position; when the surface is created again,
		// surfaceCreated calls playVideo and onPrepared seeks back.
		stopPlay();
		Log.v("play Activity", "onPause");
		super.onPause();
	}

	private void initHandler() {
		// Dispatches every delayed action on the main thread. Codes 2 and 3 are UI ticks, 10 and
		// 11 are handled as prepared and slow-speed events, and 12 to 15 are timeout, error,
		// replay and no-network.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_BAR: { //用户拖动视频进度条

					// Reads the position only while isPlaying is true, so no reads happen between
					// items or after an error.
					if (mPlayer != null && isPlaying) {
						mSeekBar.setProgress(mPlayer.getCurrentPosition());
					}
					break;
				}
				case HIDDEN_CONTROLPANEL: { //隐藏控制面板message处理
					// The 2 s fade-out is skipped while paused, so the controls stay on screen.
					if (!mIsPause) {
						Animation animation = new AlphaAnimation(1.0f, 0.0f);
						animation.setDuration(2000);
						mControlPanel.setAnimation(animation);
						mControlPanel.setVisibility(RelativeLayout.INVISIBLE);
					}

					break;
				}
				// Removing message 11 keeps a slow-speed warning from appearing after preparation
				// has finished.
				case 10: // 播放器准备完成
					if (!mIsPause) {
						Log.v("handler", "MVPlayer.PREPARED");
						mHandler.removeMessages(11);
						realPlay();
					}
					break;
				case 11: // 网速过慢
					// Warns only if playback is still wanted and the controller is not ready.
					if (mIsPause == false && !MvPlayerController.isReady() && !isPlayLocal) {
						Log.v("handler", "MVPlayer.SPEED_LOW");
						hideDialog();
						TipApi tip = new TipApi(VideoPlayerActivity.this);
						tip.showTipWithDuration(getString(R.string.play_reset_err), 2000);
						mPlayState = false;
						showControlPanel();
						switchState(false);
					}
					break;
				case HANDER_I_TIMEOUT:
					// The tip appears only if the wait dialog is still up, but mIsPause is set
					// either way, so a later prepared or error message for this attempt is
					// ignored.
					if (!mIsPause) {
						if (mWaitDialog != null && mWaitDialog.isShowing()) {
							hideDialog();
							switchState(false);
							if (NetworkUtil.isNetworkAvailable(mCtx)) {
								TipApi tip = new TipApi(VideoPlayerActivity.this);
								tip.showTipWithImage(getString(R.string.play_time_out), R.drawable.net_not_cool, 1000);
							} else {
								TipApi tip = new TipApi(VideoPlayerActivity.this);
								tip.showTipWithImage(getString(R.string.play_net_err), R.drawable.err_datasource_net, 1000);
							}
							showControlPanel();
							mPlayState = false;
						}

						mIsPause = true;
					}
					break;
				case HANDER_I_PLAYERROR:
					if (!mIsPause) {
						if (mWaitDialog != null && mWaitDialog.isShowing()) {
							hideDialog();
							switchState(false);
							TipApi tip = new TipApi(VideoPlayerActivity.this);
							tip.showTipWithImage(getString(R.string.data_error), R.drawable.err_datasource_net, 1000);
							showControlPanel();
							mPlayState = false;
						}

						// After an error, it moves on to the next item 5 s later unless playVideo
						// or onDestroy removes the message first.
						VideoPlayerActivity.this.sendMessage(HANDER_I_REPLAY, 5000);
					}
					break;
				case HANDER_I_REPLAY://播放下一首
					if (mSeekBarTimer != null) {
						mSeekBarTimer.cancel();
						mSeekBarTimer = null;
						isPlaying = false;
					}
					// Advances with a wrap from the last item to 0 and clears the saved position,
					// the same as the next button.
					if (mCurrentPlayId == mPlayList.size() - 1) {
						mCurrentPlayId = -1;
					}
					++mCurrentPlayId;

					mPlayListPics.setSelection(mCurrentPlayId);
					mCurrentPos = -1;
					mAdapter.notifyDataSetChanged();
					playVideo(mCurrentPlayId);
					break;
				case HANDER_I_UNNET:
					// Runs even while paused, because playVideo sends it whenever no network is
					// present.
					if (mWaitDialog != null && mWaitDialog.isShowing()) {
						hideDialog();
						switchState(false);
						showControlPanel();
						mPlayState = false;
					}
					TipApi tip = new TipApi(VideoPlayerActivity.this);
					tip.showTipWithImage(getString(R.string.play_net_err), R.drawable.err_datasource_net, 1000);
					break;
				default:
					break;
				}
			}
		};
		// Registers the handler with the controller.
		MvPlayerController.setHandler(mHandler);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		Log.v("surface size changed", "xxx width:" + width + "  height:" + height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("surface size changed", "xxx create:");
		// Only the surface callbacks read or write this flag.
		isVideoViewExist = true;//显示视频窗口
		mPlayer.setDisplay(holder);
		// Playback starts here rather than in onCreate, because the player needs a display before
		// it can show video.
		playVideo(mCurrentPlayId);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("surfaceDestroyed", "xxx destroy:");
		isVideoViewExist = false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
		// 视频尺寸变化时的回调
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		// 完成在视频中的指针重新定位的回调
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		// 准备MediaPlayer,MediaPlayer在播放之前应该调用这个方法把一些播放前的异步工作完成
		resetDisplayState();
		// resetDisplayState runs first so that the seek bar range and flags are set before
		// playback and the timer begin.
		mPlayer.start();
		// Resumes a position saved by stopPlay; the value is cleared so that a later prepare
		// starts from 0.
		if (-1 != mCurrentPos) {
			MvPlayerController.seekTo(mCurrentPos);
			mCurrentPos = -1;
		}
		updateSeekBar();//时间轴
	}

	/** 重设显示控件状态 */
	private void resetDisplayState() {
		// Preparation finished in time, so the 30 s timeout for this attempt is removed.
		if (mHandler.hasMessages(HANDER_I_TIMEOUT)) {
			mHandler.removeMessages(HANDER_I_TIMEOUT);
		}
		hideDialog();
		isPlaying = true;
		mCanPlay = true;
		mPlayState = true;
		// The controls fade out 1 s after playback starts.
		hiddenControlPanel(1000);//控制面板
		// Duration in milliseconds becomes the seek bar range, matching the seekTo and
		// getCurrentPosition units used elsewhere.
		mDurationTime = mPlayer.getDuration();
		mSeekBar.setMax(mDurationTime);
		mSeekBar.setProgress(0);
		// Local files are fully available, so their buffer bar is full from the start.
		if (isPlayLocal) {
			mSeekBar.setSecondaryProgress(mDurationTime);
		} else {
			mSeekBar.setSecondaryProgress(0);
		}

		mButtonPlayOrPause.setImageResource(R.drawable.pause_btn);
		int videoWidth = mPlayer.getVideoWidth();
		int videoHeight = mPlayer.getVideoHeight();
		mVideoWidth = videoWidth <= 0 ? mVideoWidth : videoWidth;
		mVideoHeight = videoHeight <= 0 ? mVideoHeight : videoHeight;
		// Ratios of the AppConstants reference sizes to the video size; the checks below use them
		// to fit the view.
		float w_rate = (float) AppConstants.zeroCountB / mVideoWidth;
		float h_rate = (float) AppConstants.zeroCountA / mVideoHeight;
		// 以下代码使视频铺满背景
		ViewGroup.LayoutParams layoutParams = mVideoView.getLayoutParams();
		// Defaults to filling the screen. Of the two branches below, only the first that holds
		// applies, keeping the other dimension at screen size.
		layoutParams.width = DensityUtils.screenWidth;
		layoutParams.height = DensityUtils.screenHeight;
		// Adding 0.5 before the int cast rounds to the nearest pixel, for example 426.7 becomes
		// 427.
		if (mVideoHeight * w_rate > DensityUtils.screenHeight) {
			layoutParams.height = DensityUtils.screenHeight;
			layoutParams.width = (int) (mVideoWidth * h_rate + 0.5f);
		} else if (mVideoWidth * h_rate > DensityUtils.screenWidth) {
			layoutParams.width = DensityUtils.screenWidth;
			layoutParams.height = (int) (mVideoHeight * w_rate + 0.5f);
		}
		mVideoView.setLayoutParams(layoutParams);
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {

		return false;
	}

	@Override
	public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
		Log.v("play Activity", "onError");
		hideDialog();
		playError = true;
		isPlaying = false; //用户手动停止等错误对应的标志
		showControlPanel();
		switchState(false);
		if (mHandler.hasMessages(HANDER_I_TIMEOUT)) {
			mHandler.removeMessages(HANDER_I_TIMEOUT);
		}
		if (mIsPause == false) {
			if (isPlayLocal) {
				TipApi tip = new TipApi(VideoPlayerActivity.this);
				tip.showTipWithDuration(getString(R.string.local_data_err), 2000);
			} else {
				TipApi tip = new TipApi(VideoPlayerActivity.this);
				tip.showTipWithImage(getString(R.string.data_error), R.drawable.err_datasource_net, 2000);
			}
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
		// mediaPlayer播放完成触发回调
		mButtonPlayOrPause.setImageResource(R.drawable.play_btn);
		// Resets the shared player so that the next item can set a new data source.
		mPlayer.reset();
		isPlaying = false;//用户手动停止等错误对应的标志
		showCompletePanel();
		// Auto-advances 5 s after the recommendation panel appears; a tap on a recommendation or
		// on replay cancels this through playVideo.
		sendMessage(HANDER_I_REPLAY, 5000);
	}

	/**
	 * These values are kept apart from the 2, 3, 10 and 11 used by the handler switch, so each
	 * case stays distinct. PLAYER_TIMEOUT is in milliseconds.
	 */
	private static final int HANDER_I_TIMEOUT = 12,
			HANDER_I_PLAYERROR = 13,
			HANDER_I_UNNET = 14,
			HANDER_I_REPLAY = 15,
			PLAYER_TIMEOUT = 30000;

	//播放器控制相关的
	private List<PlayListItem> mList;
	/**
	 * Gallery thumbnail size, 54 x 36 dp, used both for layout and for the scaled cache entries.
	 */
	private int mImgW = DensityUtils.dpToPx(54), mImgH = DensityUtils.dpToPx(36);

}
