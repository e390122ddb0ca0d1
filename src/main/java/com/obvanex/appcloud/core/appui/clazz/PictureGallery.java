/*
 * Shows the images listed in the style's content array as a horizontal gallery, with optional
 * timed auto-play, a dot indicator strip, pinch and double-tap zoom, and tap-to-open links. The
 * constructor applies the style, attaches listeners, builds a main-thread Handler, and uses
 * reflection to reach the superclass's private fling runnable so auto-play can fling by an exact
 * pixel distance. A Timer thread sends fling messages to that Handler, which also updates dots,
 * starts frame animations and records load progress. Item selection posts those messages, updates
 * header labels and can call a page JavaScript function. Touches go through onTouchEvent to a
 * GestureDetector, then onScroll chooses between panning a zoomed image and scrolling the gallery.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.UrlParser;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.config.GalleryStyle;
import com.obvanex.appcloud.core.layout.ElementView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PictureGallery extends Gallery {

	/**
	 * Self reference, used inside the anonymous listener, handler and timer classes.
	 */
	private PictureGallery			mPictureGallery;

	/** 自动播放定时器对象 **/
	private Timer					mAutoPlayTimer;
	private TimerTask				mAutoPlayTimerTask;

	/** 适配器对象 **/
	private PictureGalleryAdapter	mGalleryAdapter;

	/** 主控制器对象 **/
	private AppcloudActivity		mActivity;

	/** 当前播放方向 **/
	private int						mPlayDirect;

	/**
	 * Auto-play directions carried in msg.arg1 of MSG_WHAT_FLY: BACK flings toward earlier items,
	 * FRONT toward later ones.
	 */
	private final int				AUTO_BACK					= 1;
	private final int				AUTO_FRONT					= 2;
	/**
	 * Message codes handled by the switch in initAutoPlayGallery; MSG_WHAT_SELECT is sent on
	 * selection but has no case there.
	 */
	public static final int			MSG_WHAT_FLY				= 10;
	public static final int			MSG_WHAT_DOT				= 11;
	public static final int			MSG_WHAT_SELECT				= 12;
	public static final int			MSG_WHAT_ANIM				= 13;
	public static final int			MSG_WHAT_PROGRESS			= 14;

	/**
	 * Static, so every instance shares and replaces the same dot strip.
	 */
	private static LinearLayout		layout						= null;

	private ImageView[]				mDots;

	private int						styleContentLength			= 0;
	// 是否是自动播放状态
	public static boolean			isPlaying					= false;

	/** 点位置标志 **/
	private int						mDotPosition				= 0;

	/** 前一个点的位置 **/
	private int						mPreDotPosition				= 0;

	/** 自动播放消息handler **/
	private Handler					mHandler;

	private static final String		TAG							= "PictureGallery";

	/**
	 * Key code recorded by onScroll during a long drag over a zoom image and replayed on
	 * ACTION_UP; KEY_INVALID means none pending.
	 */
	int								kEvent						= KEY_INVALID;
	public static final int			KEY_INVALID					= -1;
	/**
	 * Reused buffer for the current image matrix in onScroll.
	 */
	float[]							matrixValues				= new float[9];

	/** 图片缩放对象 **/
	private ZoomImageView			mZoomImageView;
	/** 是否支持图片缩放 **/
	private boolean					mZoomEnabled				= false;

	/** 保存照片加载完成的百分比 **/
	private Map<Object, Integer>	mMapLoadPercent				= null;

	/** 反射gallery的fling */
	private Method					mFlingMethod;
	/**
	 * Instance of the superclass's fling runnable; stays null when the reflective lookup fails.
	 */
	private Object					mFlingObj;

	/** 组件style */
	public GalleryStyle				mStyle;
	/** 断网提示控制器 **/
	private PictureNetTipController	mPicNetHelper;
	/** 图片遮罩显示帮助类 **/
	private PicMaskingController	mPicMaskingHelper;

	public PictureGallery(Context context, GalleryStyle style) {
		super(context);
		mStyle = style;
		mPictureGallery = this;
		// The context must be an AppcloudActivity, otherwise this cast throws.
		mActivity = (AppcloudActivity) context;
		setStaticTransformationsEnabled(true);

		// 保存照片加载完成的百分比

		mMapLoadPercent = new HashMap<Object, Integer>(getStyleContentLength());

		mGalleryAdapter = new PictureGalleryAdapter(mActivity);
		setAdapter(mGalleryAdapter);

		mZoomEnabled = false;

		mGestureDetector = new GestureDetector(mActivity, new TapListener());
		initGalleryStyle();

		// Must run after initGalleryStyle, because that is where mZoomEnabled can become true and
		// addListener only attaches the pinch listener when it is true.
		addListener();

		// 初始化自动播放的Handler
		initAutoPlayGallery();

		// 初始化fling
		try {
			// Looks up the private field on Gallery itself (the direct superclass) and its
			// int-argument method, so fling(int) can move by a given pixel count. On failure the
			// exception is logged and construction continues.
			Field f1 = this.getClass().getSuperclass()
					.getDeclaredField("mFlingRunnable");
			mFlingMethod = f1.getType().getMethod("startUsingDistance",
					new Class[] { int.class });
			f1.setAccessible(true);
			mFlingMethod.setAccessible(true);
			mFlingObj = f1.get(this);

		} catch (Exception e) {
			Log.v(TAG, e.getMessage());
		}

		mPicNetHelper = new PictureNetTipController(mActivity, mPictureGallery);
		// The masking controller exists only for a visible gallery; all later uses check it for
		// null.
		if (mStyle.visible) {
			mPicMaskingHelper = new PicMaskingController(mActivity);
		}
	}

	private GestureDetector	mGestureDetector;

	/**
	 * Over a zoom image, a horizontal drag longer than a quarter of the item width arms a key
	 * replay. With width 720 the limit is 180, so a 200 px drag to the right records
	 * KEYCODE_DPAD_LEFT. If the image is larger than the item, the drag pans it until an edge is
	 * reached and then scrolls the gallery. Always returns false.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		View currentView = selectedImageView();
		if (currentView != null) {
			if (currentView instanceof ZoomImageView) {
				float distance = calXdistance(e1, e2);
				float kDistance = mGalleryAdapter.getItemWidth() / 4.0F;
				if (isScrollingLeft(e1, e2) && distance > kDistance) {
					kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
				} else if (!isScrollingLeft(e1, e2) && distance > kDistance) {
					kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
				}
				mZoomImageView = (ZoomImageView) currentView;
				mZoomImageView.getImageMatrix().getValues(matrixValues);
				float currentWidth = mZoomImageView.getScale()
						* mZoomImageView.getImageWidth();
				float currentHeight = mZoomImageView.getScale()
						* mZoomImageView.getImageHeight();
				if ((int) currentWidth > mGalleryAdapter.getItemWidth()
						|| (int) currentHeight > mGalleryAdapter
								.getItemHeight()) {
					// The matrix X translation is the image's left offset, so scaledWidth is its
					// right edge: width 1440 at offset -720 gives 720, flush with a 720 px item.
					float matrixTransX = matrixValues[Matrix.MTRANS_X];
					float scaledWidth = currentWidth + matrixTransX;
					Rect rect = new Rect();
					mZoomImageView.getGlobalVisibleRect(rect);

					// GestureDetector reports distanceX as previous minus current X, so positive
					// means the finger moved left. Here the gallery scrolls once the image's right
					// edge is inside the item.
					if (distanceX > 0) {
						// 手指往左移动 手指的坐标变大
						if (rect.left > 0
								|| scaledWidth < mGalleryAdapter.getItemWidth()) {
							callSuperScroll(e1, e2, distanceX, distanceY);
						} else {
							((ZoomImageView) currentView).translateBy(-distanceX,
									-distanceY);
						}
					} else if (distanceX < 0) {
						// 手指往右移动 手指的坐标变小
						if (rect.right < mGalleryAdapter.getItemWidth()
								|| matrixTransX > 0) {
							callSuperScroll(e1, e2, distanceX, distanceY);
						} else {
							((ZoomImageView) currentView).translateBy(-distanceX,
									-distanceY);
						}
					}
					// Returning here skips the plain gallery scroll below, so a zoomed image is
					// never panned and scrolled twice in one event.
					return false;
				}
			}
		}

		callSuperScroll(e1, e2, distanceX, distanceY);
		return false;
	}

	/**
	 * Any exception thrown by Gallery.onScroll is swallowed.
	 */
	private void callSuperScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		try {
			super.onScroll(e1, e2, distanceX, distanceY);
		} catch (Exception e) {
		}
	}

	private float calXdistance(MotionEvent e1, MotionEvent e2) {
		return Math.abs(e2.getX() - e1.getX());
	}

	/**
	 * 添加缩放事件
	 */
	private void addListener() {
		if (mZoomEnabled)
			setOnTouchListener(new OnTouchListener() {
				float	startDistance;// 两个手指触动之间距离
				float	startScale;// 图片开始的缩放级别

				@Override
				public final boolean onTouch(View v, MotionEvent event) {
					View currentView = getSelectedView().findViewById(
							R.id.imageview);
					if (currentView != null) {
						if (currentView instanceof ZoomImageView) {
							mZoomImageView = (ZoomImageView) currentView;
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								startDistance = 0;
								startScale = mZoomImageView.getScale();
							}
							if (event.getAction() == MotionEvent.ACTION_MOVE
									&& event.getPointerCount() == 2) {
								float x = event.getX(0) - event.getX(1);
								float y = event.getY(0) - event.getY(1);
								float currentDistance = (float) Math.sqrt(x * x
										+ y * y);// 移动后两个手指间距离
								if (startDistance == 0) {
									// 第一次，开始的距离就是当前两个手指间距离
									startDistance = currentDistance;
								} else {// 缩放比例系数=当前两个手指间距离/开始时两个手指间距离
									float scale = currentDistance
											/ startDistance;// 新的缩放比例系数
									mZoomImageView.zoomAt(startScale * scale,
											event.getX(1) + x, event.getY(1)
													+ y);
								}
							}
						}
					}
					return false;
				}
			});
		// 焦点改变时的监听
		setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public final void onItemSelected(AdapterView<?> parent, final View selectedView,
					int position, long id) {

				mHandler.sendEmptyMessage(MSG_WHAT_ANIM);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						setHeaderChild();
					}
				}, 500);
				if (mActivity.mInterfaceList.galleryApi.isViewSinglePicFlag()) {
					setHeaderChild();
				}
				if (mStyle.visibleNav) {
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_WHAT_DOT;
					msg.arg1 = position;
					mHandler.sendMessage(msg);
				}
				Message message = mHandler.obtainMessage();
				message.what = MSG_WHAT_SELECT;
				mHandler.sendMessage(message);

				if (mPicMaskingHelper != null) {
					mHandler.post(new Runnable() {
						public void run() {
							mPicMaskingHelper
									.sendData((JSONObject) selectedView
											.getTag());
						}
					});

				}
				JSONObject json = (JSONObject) mPictureGallery
						.getSelectedView().getTag();
				// Passes infos.cid from the selected item's tag JSON, defaulting to "0", to the
				// configured function name.
				if (json != null
						&& UrlParser.isNonEmpty(mStyle.onSelectedJsFunName)) {
					JSONObject joInfo;
					joInfo = JsonUtils.getJSONObject(json, "infos");
					String cId = JsonUtils.getString(joInfo, "cid", "0");
					mActivity.mSchemaProcesser.dispatchHref("javascript:"
							+ mStyle.onSelectedJsFunName + "(" + toScriptArgument(cId) + ")", null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private static String toScriptArgument(String value) {
		if (value != null && value.matches("-?\\d+")) {
			return value;
		}
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	// 当前显示view状态下，子child
	private void setHeaderChild() {
		RelativeLayout topView = (RelativeLayout) mActivity
				.findViewById(R.id.top);
		ElementView topLeftElm = null;
		ElementView topFourthElm = null;
		try {
			topLeftElm = (ElementView) topView.findViewById(3);
			topFourthElm = (ElementView) topView
					.findViewById(2);
		} catch (Exception e) {
		}
		if (topLeftElm != null) {
			topLeftElm.setLabelText(getViewPicTitle());
			topLeftElm.requestLayout();
		}
		if (topFourthElm != null) {
			topFourthElm.setLabelText(mActivity.mInterfaceList.galleryApi
					.getViewPicPraiseNum());
		}
	}

	/**
	 * 获取图库的图片数
	 */
	public int getTotalCount() {
		if (mGalleryAdapter.data != null) {
			return mGalleryAdapter.data.length();
		}
		return -1;
	}

	/**
	 * 显示当前图片在图库第几张图和总数
	 */
	public String getViewPicTitle() {
		int currentPosition = mPictureGallery.getRealSelectedItemPosition();
		String targetValue = currentPosition >= 0 ? Integer
				.toString(currentPosition + 1) : "未知";
		targetValue += '/'
				+ (getTotalCount() > 0 ? Integer.toString(getTotalCount())
						: "未知");
		return targetValue;
	}

	/**
	 * 获取配置属性数组的长度
	 */
	public int getStyleContentLength() {
		int res = 0;
		if (mStyle.content != null) {
			res = mStyle.content.length();
			styleContentLength = res;
		}
		return res;
	}

	/**
	 * 显示功能：高亮标签图
	 */
	public LinearLayout showGalleryViewPage() {
		if (mStyle.visibleNav) {
			getStyleContentLength();
			LayoutInflater inflaterP = LayoutInflater.from(mActivity);
			if (layout == null) {
				layout = (LinearLayout) inflaterP.inflate(R.layout.gallerypager,
						null);
			} else {
				layout.removeAllViews();
				layout = null;
				layout = (LinearLayout) inflaterP.inflate(R.layout.gallerypager,
						null);
			}
			LinearLayout gallery_lin = (LinearLayout) layout
					.findViewById(R.id.gallery_lin);
			if (styleContentLength > 0) {
				if (gallery_lin.getChildCount() == 0) {	// the strip is inflated afresh on each call
					mDots = new ImageView[styleContentLength];
					for (int i = 0; i < styleContentLength; i++) {

						LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);

						mParams.setMargins(10, 0, 10, 0);

						if (mDots[i] == null) {
							mDots[i] = new ImageView(mActivity);
							mDots[i].setLayoutParams(mParams);
						}

						mDots[i].setBackgroundResource(R.drawable.small_point);

						// 将小点添加到线性布局里面
						gallery_lin.addView(mDots[i],
								new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
					}
					// Highlights dot 0, matching mPreDotPosition's initial value so the first
					// selection message unhighlights correctly.
					mDots[0].setBackgroundResource(R.drawable.big_point);
				}
				return layout;
			} else {
				layout.removeAllViews();
				layout = null;
				return null;
			}
		}
		return null;

	}

	/**
	 * 根据Style里组件属性配置gallery组件
	 */
	public void initGalleryStyle() {
		mPictureGallery
				.setVisibility(mStyle.visible ? View.VISIBLE : View.GONE);

		setSelection(mStyle.selection);

		if (mStyle.imageHeight <= 0) {
			mStyle.imageHeight = mActivity.mLayout.contentView.getMeasuredHeight();
		}
		if (mStyle.imageWidth <= 0) {
			mStyle.imageWidth = mActivity.mLayout.contentView.getMeasuredWidth();
		}

		int width = mStyle.imageWidth;// 处理宽
		int height = mStyle.imageHeight;// 处理高

		mGalleryAdapter.setItemSize(width, height);

		// 设置缩放类型。
		ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
		if (mStyle.scaleType.equalsIgnoreCase("FILL")) {
			scaleType = ImageView.ScaleType.FIT_XY;
		} else if (mStyle.scaleType.equalsIgnoreCase("CENTER_CROP")) {
			scaleType = ImageView.ScaleType.CENTER_CROP;
		}
		mGalleryAdapter.setScaleType(scaleType);

		// 设置数据源
		mGalleryAdapter.setData(mStyle.content);

		// 是否支持图片操作MATRIX
		if (mStyle.enableMultiTouch) {
			mZoomEnabled = mStyle.enableMultiTouch;
			mGalleryAdapter.setScaleType(ImageView.ScaleType.MATRIX);
		}

		// Auto-play starts only for a visible gallery with a positive period, no running timer,
		// and outside single-picture mode; otherwise everything is stopped.
		if (mStyle.visible && mStyle.autoPlayPeriod > 0
				&& mAutoPlayTimer == null
				&& !mActivity.mInterfaceList.galleryApi.isViewSinglePicFlag()) {
			startAutoPlay(mStyle.autoPlayPeriod);
		} else {
			stop();
		}

		// Spacing of 5 dp, converted to pixels with the screen density.
		setSpacing((int) (5f * DensityUtils.density));
		setBackgroundColor(Color.TRANSPARENT);
		// 不要设置边缘渐变
		mPictureGallery.setFadingEdgeLength(0);
		// 每个图片显示是否居中

		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		setLayoutParams(mLayoutParams);
	}

	/**
	 * 开始viewgallery自动播放。
	 * 
	 */
	private void startAutoPlay(int autoPlayInterval) {
		mPictureGallery.setAnimationDuration(1000);
		stop();
		setIsAutoPlaying(true);
		mAutoPlayTimer = new Timer();
		mAutoPlayTimerTask = new TimerTask() {
			final int	itemCount	= mPictureGallery.getCount() - 1;

			@Override
			public final void run() {
				if (mPictureGallery.getSelectedItemPosition() == 0) {
					mPlayDirect = AUTO_FRONT;
				}
				if (itemCount == mPictureGallery.getSelectedItemPosition()) {
					mPlayDirect = AUTO_BACK;
				}
				Message msg = mHandler.obtainMessage();
				msg.what = PictureGallery.MSG_WHAT_FLY;
				msg.arg1 = mPlayDirect;
				// The task runs on the Timer thread, so it only posts a message and the Handler
				// does the fling on the main thread.
				mHandler.sendMessage(msg);
			}
		};
		mAutoPlayTimer.schedule(mAutoPlayTimerTask, autoPlayInterval,
				autoPlayInterval);
	}

	/**
	 * 停止viewgallery 自动 播放。
	 */
	private void stopAutoPlay() {
		stop();
		if (mStyle.enableMultiTouch) {

		}
	}

	/**
	 * 停止定时器相关对象和加载图片任务
	 */
	public void stop() {

		setIsAutoPlaying(false);

		if (mAutoPlayTimer != null) {
			mAutoPlayTimer.cancel();
			mAutoPlayTimer = null;
		}

		if (mAutoPlayTimerTask != null) {
			mAutoPlayTimerTask.cancel();
			mAutoPlayTimerTask = null;
		}

		if (mGalleryAdapter != null) {
			// 先终止图片加载线程
			mGalleryAdapter.cancelAllTasks();
		}

		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * 设置是否是自动播放状态
	 * 
	 * @param playing
	 */
	public void setIsAutoPlaying(boolean playing) {
		PictureGallery.isPlaying = playing;
	}

	public boolean getisPlaying() {
		return PictureGallery.isPlaying;
	}

	/**
	 * 初始化自动播放的Handler
	 */
	private void initAutoPlayGallery() {

		mPlayDirect = AUTO_FRONT;

		mHandler = new Handler() {

			@Override
			public final void handleMessage(final Message msg) {
				switch (msg.what) {
				// 接收输出的消息
				case MSG_WHAT_FLY:
					// A negative distance flings toward later items. The fling happens only once
					// the adapter reports the image as loaded, so auto-play waits on slow images.
					int distance = -mStyle.imageWidth;
					if (msg.arg1 == AUTO_FRONT) {
						distance = -mStyle.imageWidth;
					}
					if (msg.arg1 == AUTO_BACK) {
						distance = mStyle.imageWidth;
					}
					if (mGalleryAdapter.isImageLoaded())
						mPictureGallery.fling(distance);
					break;
				// 显示自动播放进度
				case MSG_WHAT_DOT:
					// Maps an adapter position onto a dot, e.g. 5 dots and position 7 give dot 2,
					// then moves the highlight from the previous dot.
					int position = msg.arg1;
					mDotPosition = position % styleContentLength;
					if (mDotPosition > styleContentLength) {
						mDotPosition = 0;
					}
					mDots[mDotPosition].setBackgroundResource(R.drawable.big_point);
					if (mDotPosition != mPreDotPosition) {
						mDots[mPreDotPosition].setBackgroundResource(R.drawable.small_point);
					}
					mPreDotPosition = mDotPosition;
					break;
				case MSG_WHAT_ANIM:
					// 如果图片是帧动画的话，添加动画
					ImageView imageV = (ImageView) mPictureGallery
							.getSelectedView()
							.findViewById(R.id.imageview);
					Object des = imageV.getDrawable();
					if (des instanceof AnimationDrawable) {
						((AnimationDrawable) des).start();
					}
					break;
				// Stores the load percentage under the item's tag and redraws the selected item
				// when that tag is the selected view's tag.
				case MSG_WHAT_PROGRESS:
					Object tag = msg.obj;
					int todo = msg.arg1;
					mMapLoadPercent.put(tag, todo);
					if (mPictureGallery.getSelectedView().getTag()
							.equals(tag)) {
						mGalleryAdapter.refreshSelectedItem();

					}

				default:
					break;
				}
			}

		};
	}

	/**
	 * 开始预览
	 */
	public void preview() {
		if (mAutoPlayTimer == null && mAutoPlayTimerTask == null
				&& mStyle.autoPlayPeriod > 0
				&& mPictureGallery.getVisibility() == View.VISIBLE) {

			startAutoPlay(mStyle.autoPlayPeriod);
		} else {
			stopAutoPlay();
		}
	}

	/**
	 * 停止预览
	 */
	public void pausePreview() {
		// Stops only when both the timer and its task exist.
		if (mAutoPlayTimer != null && mAutoPlayTimerTask != null) {
			stopAutoPlay();
		}
	}

	/**
	 * 控制菜单显示或者隐藏
	 */
	public void changeContextMenuDisplay() {
		// Header and footer switch together; if only one is visible, the menu counts as visible
		// and both get hidden.
		setContextMenuVisbility(!isContextMenuVisble());
	}

	/**
	 * 控制菜单显示或者隐藏
	 */
	public void setContextMenuVisbility(boolean visble) {
		if (visble) {
			mActivity.mLayout.headerView.setVisibility(View.VISIBLE);
			mActivity.mLayout.footerView.setVisibility(View.VISIBLE);
		} else {
			mActivity.mLayout.headerView.setVisibility(View.GONE);
			mActivity.mLayout.footerView.setVisibility(View.GONE);
		}
	}

	/**
	 * 判断菜单是否显示
	 */
	private boolean isContextMenuVisble() {
		return mActivity.mLayout.headerView.getVisibility() == View.VISIBLE
				|| mActivity.mLayout.footerView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Replaces the inertial fling with a single-item step through onKeyDown. A rightward fling on
	 * item 0 opens the side menu, and a leftward fling closes it when it is open. Always consumes
	 * the event.
	 */
	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {

		if (isScrollingLeft(e1, e2)) {
			if (mPictureGallery.getSelectedItemPosition() == 0
					&& !mActivity.mInterfaceList.sideMenuApi.isSlideMenuOut()) {
				mActivity.mInterfaceList.sideMenuApi.showOrHideSidebar();
			} else {
				onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			}
		} else {
			if (mActivity.mInterfaceList.sideMenuApi.isSlideMenuOut()) {
				mActivity.mInterfaceList.sideMenuApi.showOrHideSidebar();
			} else {
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
		}
		return true;
	}

	/**
	 * Despite the name, true when the finger ended to the right of where it started.
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}

	/**
	 * 返回Gallery组件实际选中位置。
	 */

	public int getRealSelectedItemPosition() {
		PictureGalleryAdapter adapter = (PictureGalleryAdapter) getAdapter();
		int count = adapter.getCount();
		if (count == 0)
			return -1;

		return super.getSelectedItemPosition() % count;

	}

	@Override
	public int getSelectedItemPosition() {
		return super.getSelectedItemPosition();
	}

	/**
	 * Runs the superclass fling runnable for a pixel distance; any reflection failure, including a
	 * failed lookup, is only logged and nothing moves.
	 */
	public void fling(int distance) {
		try {
			mFlingMethod.invoke(mFlingObj, distance);
		} catch (Exception e) {
			Log.e(TAG, "mFlingMethod error");
		}
	}

	/**
	 * 去除断网提示
	 */
	public void removeNetError() {
		mPicNetHelper.hideNetTip();
	}

	/**
	 * 显示断网提示
	 */
	public void showNetError() {
		mPicNetHelper.showNetTip();
	}

	/**
	 * 是否显示断网情况
	 */
	public boolean isNetErrorShowing() {
		return mPicNetHelper.isNetTipShown();
	}

	/**
	 * 获取主Handler
	 */
	@Override
	public Handler getHandler() {
		return mHandler;
	}

	public Map<Object, Integer> getMapLoadPercent() {
		return mMapLoadPercent;
	}

	/**
	 * The selected item's image view, or null while no item is selected.
	 */
	private View selectedImageView() {
		View selected = getSelectedView();
		return selected == null ? null : selected.findViewById(R.id.imageview);
	}

	/**
	 * The gesture detector sees every event first, for taps. On ACTION_UP a pending key is
	 * replayed, then a zoomed image is snapped so no gap shows. With item height 1000, image
	 * height 1500 and offset -700, the bottom edge sits at 800, so the image moves 200 down. An
	 * offset of 50 moves it 50 up.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector != null)
			mGestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			View imageView = selectedImageView();
			if (imageView instanceof ZoomImageView) {
				if (kEvent != KEY_INVALID) {
					PictureGallery.this.onKeyDown(kEvent, null);
					kEvent = -1;
				}

				mZoomImageView = (ZoomImageView) imageView;
				float currentWidth = mZoomImageView.getScale()
						* mZoomImageView.getImageWidth();
				float currentHeight = mZoomImageView.getScale()
						* mZoomImageView.getImageHeight();
				if (((int) currentWidth) > mGalleryAdapter.getItemWidth()
						|| ((int) currentHeight) > mGalleryAdapter
								.getItemHeight()) {
					float[] values = new float[9];
					mZoomImageView.getImageMatrix().getValues(values);
					// 缩放后图片的实际宽高
					float translateY = values[Matrix.MTRANS_Y];
					float scaledHeight = currentHeight + translateY;
					if (translateY < 0
							&& scaledHeight < mGalleryAdapter
									.getItemHeight()) {
						mZoomImageView.offsetVertically(mGalleryAdapter
								.getItemHeight() - scaledHeight);
					}
					if (translateY > 0
							&& scaledHeight > mGalleryAdapter
									.getItemHeight()) {
						mZoomImageView.offsetVertically(-translateY);
					}

					float translateX = values[Matrix.MTRANS_X];
					float scaledWidth = currentWidth + translateX;
					if (translateX < 0
							&& scaledWidth < mGalleryAdapter.getItemWidth()) {
						mZoomImageView.offsetHorizontally(mGalleryAdapter.getItemWidth()
								- scaledWidth);
					}
					if (translateX > 0
							&& scaledWidth > mGalleryAdapter.getItemWidth()) {
						mZoomImageView.offsetHorizontally(-translateX);
					}
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Hides the network tip, removes the masking and forgets load percentages; it does not stop
	 * auto-play.
	 */
	public void clear() {
		removeNetError();
		if (mPicMaskingHelper != null) {
			mPicMaskingHelper.removeMaskingFragment();
		}
		if (mMapLoadPercent != null)
			mMapLoadPercent.clear();
	}

	/**
	 * Fires only for a confirmed single tap, not the first tap of a double tap. In zoom mode it
	 * toggles the masking and the header and footer. It then opens the item's href with its target
	 * unless the href is blank or the literal text "null".
	 */
	private final class TapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (mZoomEnabled) {
				// 显示和隐藏遮罩
				if (mPicMaskingHelper != null) {
					mHandler.post(new Runnable() {
						public void run() {
							mPicMaskingHelper
									.refreshMasking((JSONObject) mPictureGallery
											.getSelectedView().getTag());
						}
					});

				}
				// 单击显示或隐藏浮动菜单
				changeContextMenuDisplay();
			}
			// 单击响应图片点击事件
			JSONObject data = (JSONObject) mPictureGallery
					.getSelectedView().getTag();
			if (data != null) {
				String href = JsonUtils.getString(data, "href", null);
				String target = JsonUtils.getString(data, "target", null);
				if (href != null && href.trim().length() > 0
						&& !href.trim().equalsIgnoreCase("null")) {
					mActivity.mSchemaProcesser.dispatchHref(href, target);
				}
			}

			return true;
		}

		/**
		 * Toggles between minimum and maximum scale; outside zoom mode it returns false so the tap
		 * is not consumed.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (!mZoomEnabled)
				return false;
			// 如果支持图片缩放
			View imageView = selectedImageView();
			if (imageView instanceof ZoomImageView) {
				ZoomImageView zoomImageView = (ZoomImageView) imageView;
				if (zoomImageView.getScale() > zoomImageView.getMinScale()) {
					zoomImageView.zoomTo(zoomImageView.getMinScale());
				} else {
					zoomImageView.zoomTo(zoomImageView.getMaxScale());
				}
			}
			return true;
		}

	}
}
