/*
 * Shows a downloaded ebook one page at a time and saves where the reader stopped. onCreate reads
 * the book and purchase extras, builds two screen-sized off-screen page bitmaps and a BookPager
 * restored from SharedPreferences, then starts a background download whose result comes back to
 * mHandler on the main thread. Touches on the page widget turn pages: the current page is drawn
 * into one canvas and the next or previous page into the other, and the widget animates between
 * them. Taps in the middle third open a popup menu for the catalogue, text size, line spacing and
 * day/night mode. Whenever a chapter's play order is above mChargeNum and mBuy is 0, the activity
 * returns mCallback as its result and finishes.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.dialog.TipApi;
import com.obvanex.appcloud.ebook.BookOcfParser;
import com.obvanex.appcloud.ebook.PageEndAttibute;
import com.obvanex.appcloud.ebook.PageWidget;
import com.obvanex.appcloud.ebook.BookPager;
import com.obvanex.appcloud.net.BookDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class EbookReaderActivity extends BaseActivity implements GestureDetector.OnGestureListener{

	/**
	 * Kept so the anonymous listeners and the handler can reach the activity as a Context.
	 */
	private Context mContext = this;
	
	/**
	 * Name of the preferences file for display settings shared by every book; progress goes in a
	 * per-book file named by mBookName.
	 */
	private static String SETTING = "read_book_setting";
	private Thread mLoadThread = null;
	private PageWidget mPageWidget;
	private BookPager mPagefactory;
	private Bitmap mCurPageBitmap, mNextPageBitmap;
	private Canvas mCurPageCanvas, mNextPageCanvas;
	private String mBookUrl = "";
	private String mBookTitle = "";
	private Handler mHandler = null;
	GestureDetector mGestureDetector;
	private RelativeLayout mPageNext;
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * MD5 of the book URL; used both as the per-book preferences file name and as the downloaded
	 * file name joined to mPathEbook.
	 */
	private String mBookName = "";
	private ProgressDialog mWaitDialog = null;
	private String mPathEbook = "";
	/**
	 * 1 turns on the end-of-book page reached by a left fling on the last page, and also makes the
	 * pager lockProgress.
	 */
	private int mShowEndPage;
	private PageEndAttibute mDownLoadBtnAttri = null;
	private PageEndAttibute mBookLinkBtnAttri = null;
	BookOcfParser mBookOcfParser = null;
	/**
	 * mBuy 0 means not bought; chapters whose play order is above mChargeNum are then refused.
	 */
	private int mBuy = 0;
	private int mChargeNum = 0;
	/**
	 * Returned in the result Intent whenever the reader closes because a chapter needs buying.
	 */
	private String mCallback = "";
	private int mPlayOrder = 0;
	private BookDownloader mDownloader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initScreen must run before setContentView because requestWindowFeature is only allowed
		// before content is set; it also fills mWidth and mHeight, which setSize uses below.
		super.onCreate(savedInstanceState);
		initScreen();
		setContentView(R.layout.read);
		
		mRootView = findViewById(R.id.container);
		// The activity itself is the listener, so taps reach onSingleTapUp and swipes reach
		// onFling.
		mGestureDetector = new GestureDetector(this);
		mPageWidget = (PageWidget)this.findViewById(R.id.read_view);
		mPageNext = (RelativeLayout)this.findViewById(R.id.read_next);
		mPageWidget.setSize(mWidth, mHeight);
		
		Intent oIntent = getIntent();
		mBookUrl = oIntent.getStringExtra("bookUrl");
		mBookName = AppConstants.md5(mBookUrl);
		mBookTitle = oIntent.getStringExtra("bookTitle");
		// Both button attributes are read later by initEndPage, which assumes they are present.
		mDownLoadBtnAttri = (PageEndAttibute)oIntent.getExtras().get("client_download_button");
		mBookLinkBtnAttri = (PageEndAttibute)oIntent.getExtras().get("book_link_button");
		mShowEndPage = oIntent.getIntExtra("show_footer_page", 0);
		this.mBuy = oIntent.getIntExtra("has_buy", 0);
		this.mChargeNum  = oIntent.getIntExtra("chargesfirstnum", 0);
		this.mCallback = oIntent.getStringExtra("callback");
		
		// initBookSettings creates mPagefactory, which registerMenuListeners and initPageNext both
		// read, so it must come first.
		initBookSettings();
		registerMenuListeners();
		showWaitDialog();
		initPageNext();
		
		this.addViewSizeChangedListener();
		
		// The handler has to exist before the thread starts, because DownloadBookThread passes
		// mHandler to the downloader.
		initHandler();
		
		mLoadThread = new Thread(new DownloadBookThread());
		mLoadThread.start();
	}
	
	/**
	 * On API 11 and above, any layout change compares the display size with the stored size; when
	 * it differs (for example after rotation), both page bitmaps and canvases are rebuilt at the
	 * new size, the pager and widget are resized, and the page is redrawn.
	 */
	private void addViewSizeChangedListener() {
		if(Build.VERSION.SDK_INT >= 11) {
			this.mPageWidget.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				
				@Override
				public void onLayoutChange(View v, int left, int top, int right,
						int bottom, int oldLeft, int oldTop, int oldRight,
						int oldBottom) {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					if(mWidth != dm.widthPixels || mHeight != dm.heightPixels){
						mWidth = dm.widthPixels;
						mHeight = dm.heightPixels;
						Bitmap bmpBg = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
						mPagefactory.setBackground(bmpBg);

						mCurPageBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
						ImageCache.getInstance(mContext).putBitmap("book_bitmap_cur", mCurPageBitmap);
						
						mNextPageBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
						ImageCache.getInstance(mContext).putBitmap("book_bitmap_next", mNextPageBitmap);

						mCurPageCanvas = new Canvas(mCurPageBitmap);
						mNextPageCanvas = new Canvas(mNextPageBitmap);

						mPagefactory.setPageSize(mWidth, mHeight);
						mPageWidget.setSize(mWidth, mHeight);

						// The pager is rewound before nextPage, so the page drawn after a resize
						// comes from the rewound position rather than the old one.
						mPagefactory.rewindToStart(); 
						
						try {
							mPagefactory.nextPage();
							mPagefactory.drawPage(mNextPageCanvas);
							syncDisplay();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	private View mRootView;
	private PopupWindow mPopWindow = null;
	private View mBookContextMenu = null;
	private View mBookSettings = null;
	private View mViewEmpty = null;
	
	ImageView mIvCatalogue, mIvSettings, mIvMode;
	ImageView mBtnBack;
	ImageView mBtnIncreaseTextSize, mBtnDecreaseTextSize;
	TextView mTextViewTitle;
	RadioGroup mRadioGroupLineSpace;
	
	private void registerMenuListeners(){
		
		mBookContextMenu = getLayoutInflater().inflate(R.layout.layout_book_context_menu, null);
		// Full-screen and focusable; the empty background drawable together with outside-touchable
		// lets taps outside the content dismiss it.
		mPopWindow = new PopupWindow(mBookContextMenu, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        
        mBookSettings = mBookContextMenu.findViewById(R.id.layout_settings);
        mViewEmpty = mBookContextMenu.findViewById(R.id.view_empty);
		
		mBookSettings = mBookContextMenu.findViewById(R.id.layout_settings);
        mViewEmpty = mBookContextMenu.findViewById(R.id.view_empty);
        mIvCatalogue = (ImageView)mBookContextMenu.findViewById(R.id.iv_menu_catalogue);
        mIvSettings = (ImageView)mBookContextMenu.findViewById(R.id.iv_menu_setting);
        mIvMode = (ImageView)mBookContextMenu.findViewById(R.id.iv_menu_mode);
        
        mBtnBack = (ImageView)mBookContextMenu.findViewById(R.id.btn_back);
        mBtnIncreaseTextSize = (ImageView)mBookSettings.findViewById(R.id.btn_increase_textsize);
        mBtnDecreaseTextSize = (ImageView)mBookSettings.findViewById(R.id.btn_decrease_textsize);
        mRadioGroupLineSpace = (RadioGroup)mBookSettings.findViewById(R.id.rg_linespace);
        mTextViewTitle = (TextView)mBookContextMenu.findViewById(R.id.tv_title);
		
        mTextViewTitle.setText(mBookTitle);
        ((RadioButton)mRadioGroupLineSpace.getChildAt(1)).setChecked(true);
		
		hideAllMenuView();
		
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}

		});
        
        mIvCatalogue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The current page is redrawn before leaving for the catalogue so the widget is
				// not left mid-animation.
				syncDisplay();
				mPopWindow.dismiss();
				showBookCatalogue();
			}
		});
        
        mIvSettings.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View paramView) {
                syncDisplay();
                // The selected state of the settings icon is what records whether the settings
                // panel is open.
                if(mIvSettings.isSelected()){
                	hideSetingsView();
                }else{
                	showSettingsView();
                }
            }
        });
        
        mIvMode.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View paramView) {
                syncDisplay();
                hideSetingsView();
                changeDayOrNightModel();
                
                setModeIconDisplay();
            }
        });
		
		this.mViewEmpty.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View paramView) {
                mPopWindow.dismiss();
            }
        });
		
		mBtnIncreaseTextSize.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				changeTextSize(true);
			}
		});
		
		mBtnDecreaseTextSize.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				changeTextSize(false);
			}
		});
		
		// Maps the saved index 0..2 to a button, e.g. a saved lineSpacingLevel of 2 checks
		// rb_line_large. The listener is attached afterwards, so this initial check does not
		// trigger a re-render.
		mRadioGroupLineSpace.check(new int[] { R.id.rb_line_small, R.id.rb_line_medium, R.id.rb_line_large }[mPagefactory.getLineSpacingIndex()]);
	    mRadioGroupLineSpace.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){  
	        @Override 
	        public void onCheckedChanged(RadioGroup group, int checkedId) { 
	        	int idx = -1;
		        switch(checkedId){
		        case R.id.rb_line_small:
		        	idx = 0;
		        	break;
		        case R.id.rb_line_medium:
		        	idx = 1;
		        	break;
		        case R.id.rb_line_large:
		        	idx = 2;
		        	break;
		        }
		        
		        // renderPage re-lays out and redraws with the new spacing straight away.
		        mPagefactory.setLineSpacingIndex(idx);
		        mPagefactory.renderPage(mPageWidget);
	        }  
	    }); 
		
	}
	
	
	
	/**
	 * Puts the current page into both bitmap slots of the widget so no page-turn shows another
	 * page, then asks for a redraw.
	 */
	public void syncDisplay() {
		mPagefactory.drawPage(mCurPageCanvas);
		mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		mPageWidget.postInvalidate();
	}
	
	/**
	 * Slides the end-of-book page in and hides the page widget at the same time.
	 */
	public void startAnimationIn(){
		mPageNext.clearAnimation();    
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);  
		mPageNext.startAnimation(anim);   
		mPageNext.setVisibility(View.VISIBLE);
		mPageWidget.setVisibility(View.GONE);
	}
	
	/**
	 * The slide-out animation starts at once. The end page is hidden after 200 ms and the page
	 * widget shown after 300 ms. TimerTask runs on the Timer's thread, so each visibility change
	 * is posted back with runOnUiThread.
	 */
	public void startAnimationOut(){
		mPageNext.clearAnimation();
		TimerTask timerTaskDisableView = new TimerTask(){
			@Override
			public void run(){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						mPageNext.setVisibility(View.GONE);
					}
				});
			}
		};
		
		TimerTask timerTask = new TimerTask(){
			@Override
			public void run(){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						mPageWidget.setVisibility(View.VISIBLE);
					}
				});
			}
		};
		
		Timer timer = new Timer();
		timer.schedule(timerTaskDisableView , 200);
		timer.schedule(timerTask , 300);
		
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_right_out);  
		mPageNext.startAnimation(anim);  
	}

	/**
	 * Sets up a full-screen window with no title and records the display size in pixels as the
	 * page size.
	 */
	private void initScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
	}
	
	/**
	 * 当Activity处于暂停状态时，会执行onPause方法，呈现给用户的Activity进入失焦状态，可在此方法重记录阅读进度
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Reading progress is stored per book: buffer offset, chapter index and, when a parser
		// exists, that chapter's play order. initBookSettings reads these keys back.
		SharedPreferences bookRead = mContext.getSharedPreferences(mBookName, MODE_PRIVATE);
		SharedPreferences.Editor ed = bookRead.edit();
		ed.putInt("bufBegin", mPagefactory.getReadPosition());
		ed.putInt("chapter", mPagefactory.getChapterIndex());
		
		if(mBookOcfParser != null)
			ed.putInt("playOrder", mBookOcfParser.getPlayOrder(mPagefactory.getChapterIndex()));
		
		ed.commit();
		
		// Display settings are saved to the shared file, so the next book opens with the same
		// mode, spacing and text size.
		SharedPreferences aboutSet = mContext.getSharedPreferences(SETTING,
				MODE_PRIVATE);
		SharedPreferences.Editor edTheme = aboutSet.edit();
		edTheme.putBoolean("readModeDay", mPagefactory.isDayMode());
		edTheme.putInt("lineSpacingLevel", mPagefactory.getLineSpacingIndex());
		edTheme.putInt("textSize", mPagefactory.getTextSize());
		edTheme.commit();
	}

	@Override
	protected void onDestroy() {
		// The parser is kept while the reader only leaves the screen, and released here.
		if (mBookOcfParser != null) {
			mBookOcfParser = null;
		}
		
		if(mDownloader != null){
			mDownloader = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * 显示等待框
	 */
	private void showWaitDialog() {
		try {
			// Only one dialog at a time; the dismiss listener clears the field so a later call can
			// create a new one.
			if(mWaitDialog == null) {
				mWaitDialog = new ProgressDialog(this);
				mWaitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface iDialog) {
						mWaitDialog = null;
					}
				});
				mWaitDialog.setMessage(getResources()
						.getString(R.string.connection_net));
				mWaitDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void hideWaitDialog() {
		try {
			if (null != mWaitDialog && mWaitDialog.isShowing()) {
				mWaitDialog.setCancelable(true);
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置阅读结束页面的上下高度
	 */
	private void initPageNext() {
		// The end page fills its parent, with the pager's side margin left and right and half the
		// top margin above and below, e.g. marginTop 40 gives 20 and 20.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		int marginTop = mPagefactory.getMarginTop();
		int marginX = mPagefactory.getMarginX();
		params.setMargins(marginX, marginTop/2, marginX, marginTop/2);
		mPageNext.setLayoutParams(params);
		
		// Touches on the end page go to the gesture detector, so a left-to-right fling there can
		// close it in onFling.
		mPageNext.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}
	
	private void initBookSettings(){
		// RGB_565 page bitmaps the size of the screen; the canvases below draw into them, and both
		// are also stored in ImageCache under fixed keys.
		mCurPageBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		ImageCache.getInstance(mContext).putBitmap("book_bitmap_cur", mCurPageBitmap);
		
		mNextPageBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		ImageCache.getInstance(mContext).putBitmap("book_bitmap_next", mNextPageBitmap);

		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageCanvas = new Canvas(mNextPageBitmap);

		mPagefactory = new BookPager(this, mWidth, mHeight);
		
		SharedPreferences bookRead = mContext.getSharedPreferences(mBookName, MODE_PRIVATE);
		int chapter = bookRead.getInt("chapter", 0);
		int position = bookRead.getInt("bufBegin", 0);
		mPlayOrder = bookRead.getInt("playOrder", 0);
		// Example: mChargeNum 5, saved playOrder 7, mBuy 0 gives chapter 0. With mChargeNum 0 and
		// mBuy 0 the reader sets its result and finishes; finish does not return, so the rest of
		// this method still runs.
		if (mPlayOrder > mChargeNum && mChargeNum != 0 && mBuy == 0) {
			chapter = 0;
		} else if (mChargeNum == 0 && mBuy == 0) {
			Intent intent = new Intent();
			intent.putExtra("callback", mCallback);
			this.setResult(Activity.RESULT_OK, intent);
			if (mWaitDialog != null && mWaitDialog.isShowing())
				mWaitDialog.dismiss();
			this.finish();
		}
		mPagefactory.setReadPosition(position);
		mPagefactory.setChapterIndex(chapter);
		
		SharedPreferences aboutSet = mContext.getSharedPreferences(SETTING, MODE_PRIVATE);
		boolean readModeDay = aboutSet.getBoolean("readModeDay", true);
		int lineSpacingLevel = aboutSet.getInt("lineSpacingLevel", 1);
		// Defaults when nothing is saved: day mode, medium spacing (index 1), and 18 dp converted
		// to pixels.
		int textSize = aboutSet.getInt("textSize", DensityUtils.dpToPx(18));
		
		mPagefactory.setDayMode(readModeDay);
		mPagefactory.setLineSpacingIndex(lineSpacingLevel);
		mPagefactory.setTextSize(textSize);
		
		Bitmap bme = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg);
		mPagefactory.setBackground(bme);
		
		if (mShowEndPage == 1) {
			mPagefactory.lockProgress();
		}
		
		// Both slots start on the current page bitmap until a turn supplies a next page.
		mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		// On ACTION_DOWN in the middle third, the event goes only to the gesture detector (a
		// single tap opens the menu). On the sides, the current page is drawn into the current
		// canvas, the pager moves back or forward by the side of the corner, and the new page is
		// drawn into the next canvas for the turn animation.
		mPageWidget.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				boolean ret = false;
				if (v == mPageWidget) {
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						if(judgePointInCentral(e)){
							mFirstDownIsCenter = true;
							return mGestureDetector.onTouchEvent(e);
						}else{
							mPageWidget.stopAnimation();
							mPageWidget.setCorner(e.getX(), e.getY());
							mPagefactory.drawPage(mCurPageCanvas);
							
							if (mPageWidget.isCornerLeft()) {

								try {
									mPagefactory.prevPage();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								// On the first page there is nothing earlier to show, so the
								// widget only plays its animation and the touch is not consumed.
								if (mPagefactory.isFirstPage()){
									mPageWidget.startAnimation(1200);
									return ret;
								}
								mPagefactory.drawPage(mNextPageCanvas);

							} else {
								try {
									mPagefactory.nextPage();
									// Turning forward into a chapter whose play order is above
									// mChargeNum, when not bought, returns mCallback to the caller
									// and closes the reader.
									if (mBookOcfParser != null
											&& mBookOcfParser
													.getPlayOrder(mPagefactory
															.getChapterIndex()) > mChargeNum
											&& mBuy == 0) {
										Intent intent = new Intent();
										intent.putExtra("callback", mCallback);
										EbookReaderActivity.this.setResult(Activity.RESULT_OK, intent);
										if (mWaitDialog != null && mWaitDialog.isShowing())
											mWaitDialog.dismiss();
										EbookReaderActivity.this.finish();
									}
								} catch (IOException e1) {
									e1.printStackTrace();
								}

								// On the last page with no end page the touch ends here. With the
								// end page on, the gesture detector also receives the event so a
								// left fling can open it.
								if (mPagefactory.isLastPage() && mShowEndPage != 1) {
									mPageWidget.startAnimation(1000);
									return ret;
								}else if(mPagefactory.isLastPage()){
									mPageWidget.startAnimation(1000);
									return mGestureDetector.onTouchEvent(e);
								}

								mPagefactory.drawPage(mNextPageCanvas);
							}
							mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
						}
					} else if (e.getAction() == MotionEvent.ACTION_MOVE && mPagefactory.isLastPage()) {
						return mGestureDetector.onTouchEvent(e);
					} else if (e.getAction() == MotionEvent.ACTION_MOVE && mFirstDownIsCenter){
						mGestureDetector.onTouchEvent(e);
						return true;
					} else if (e.getAction() == MotionEvent.ACTION_UP){
						// The centre flag is cleared on lift; the event still falls through to the
						// widget and detector below.
						mFirstDownIsCenter = false;
					}
					
					mPageWidget.handleTouch(e);
					ret = mGestureDetector.onTouchEvent(e);
				}
				return ret;
			}
		});
	}
	
	private boolean judgePointInCentral(MotionEvent e){
		// True for the middle third of the width, e.g. width 1080 accepts x between 360 and 720.
		return 0.33333334f * mWidth < e.getX() && 0.6666667f * mWidth > e.getX();
	}
	
	/**
	 * 填充阅读底端页面的View
	 */
	private void initEndPage() {
		// Fills the end-of-book page: title, current time and the two optional buttons.
		TextView bookNameTextView = (TextView) findViewById(R.id.book_name);
		TextView timeTextView = (TextView) findViewById(R.id.current_time);

		bookNameTextView.setText(mBookTitle);
		Calendar cal = Calendar.getInstance();
		int min = cal.get(Calendar.MINUTE);
		// Calendar.HOUR is 0..11. AM hours get a leading zero and PM hours have 12 added, giving a
		// 24-hour clock: 9:05 AM shows "09:05" and 3:07 PM shows "15:07".
		int hour = cal.get(Calendar.HOUR);
		String hourStr, minStr;
		if (cal.get(Calendar.AM_PM) == Calendar.AM)
			if (hour < 10)
				hourStr = "0" + hour;
			else
				hourStr = hour + "";
		else {
			hour += 12;
			hourStr = hour + "";
		}

		if (min < 10)
			minStr = "0" + min;
		else
			minStr = min + "";

		timeTextView.setText(hourStr + ":" + minStr);
		
		Button skipBtn = (Button) findViewById(R.id.read_skip);
		// A show state of 1 makes the button visible; any other value hides it.
		if(mBookLinkBtnAttri.getShowState() == 1){
			skipBtn.setVisibility(View.VISIBLE);
		}else{
			skipBtn.setVisibility(View.GONE);
		}
		skipBtn.setText(mBookLinkBtnAttri.getText());
		skipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or empty URL shows a short tip instead of opening anything.
				if(mBookLinkBtnAttri.getUrl() != null && !mBookLinkBtnAttri.getUrl().equals("")){
					startNewActivity(mBookLinkBtnAttri.getUrl());
				}else{
					new TipApi(mContext).showTipWithDuration("地址为空", 2000);
				}
			}
		});
		
		Button downloadBtn = (Button) findViewById(R.id.read_download);
		if(this.mDownLoadBtnAttri.getShowState() == 1){
			downloadBtn.setVisibility(View.VISIBLE);
		}else{
			downloadBtn.setVisibility(View.GONE);
		}
		downloadBtn.setText(this.mDownLoadBtnAttri.getText());
		downloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDownLoadBtnAttri.getUrl() != null && !mDownLoadBtnAttri.getUrl().equals("")){
					download(mDownLoadBtnAttri.getUrl());
				}else{
					new TipApi(mContext).showTipWithDuration("地址为空", 2000);
				}
			}
		});

		Button back = (Button) findViewById(R.id.read_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * 跳转下载页面
	 */
	public void download(String uri) {
		// Hands the URL to whatever app handles ACTION_VIEW; an empty, null or unparsable URL does
		// nothing.
		if(uri == null || uri.length() <= 0)
			return;
		Intent intent = new Intent();

		intent.setAction("android.intent.action.VIEW");
		Uri content_url = null;
		try{
			content_url = Uri.parse(uri);
		}catch (Exception e){}
		if(content_url == null)
			return;
		intent.setData(content_url);
		mContext.startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);

	}
	
	/**
	 * 启动Activity
	 */
	public void startNewActivity(String url) {
		// Opens the URL inside AppcloudActivity, passed under AppConstants.homeUrlKey.
		Intent intent = new Intent();
		intent.setClass(mContext, AppcloudActivity.class);
		intent.putExtra(AppConstants.homeUrlKey, url);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
	
	class DownloadBookThread implements Runnable {
		@Override
		public void run() {
			mDownloader = new BookDownloader(mContext);
			mPathEbook = mDownloader.getEbookPath();
			mDownloader.download(mBookUrl, mBookName, mHandler);
		}
	}
	
	private void initHandler() {
		// Created in onCreate, so messages from the download thread are handled on the main
		// thread.
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// -1 means the download failed: a tip is shown and the reader closes.
				case -1:
					new TipApi(mContext).showTipWithDuration("电子书下载失败，请稍后重试!", 2000);
					finish();
					break;
				case 1:
					hideWaitDialog();
					// Message 1 carries a parsed book in obj, or null, in which case the plain
					// file at mPathEbook/mBookName is loaded by title.
					mBookOcfParser = (BookOcfParser) msg.obj;
					try {
						if(mBookOcfParser != null) {
							mPagefactory.setBookParser(mBookOcfParser);
						} else {
							mPagefactory.loadFile(mPathEbook + File.separator + mBookName, mBookTitle);
						}
						// Draws the first page into the current bitmap, which the widget is
						// already showing.
						mPagefactory.drawPage(mCurPageCanvas);
						mPageWidget.postInvalidate();
					} catch (IOException e) {
						new TipApi(mContext).showTipWithDuration("电子书打开失败，请稍后重试!", 2000);
						finish();
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void showBookCatalogue() {
		Intent intent = new Intent();
		intent.setClass(mContext, BookCatalogueActivity.class);
		intent.putExtra("book", mBookOcfParser);
		intent.putExtra("index", mPagefactory.getChapterIndex());
		intent.putExtra("has_buy", this.mBuy);
		intent.putExtra("chargesfirstnum", this.mChargeNum);
		// Request code 3 is the one onActivityResult matches for the catalogue's answer.
		this.startActivityForResult(intent, 3);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			onBack();
			break;
		// The menu key opens the popup menu, or closes it if it is already showing.
		case KeyEvent.KEYCODE_MENU:
			if(this.mPopWindow.isShowing()) {
				mPopWindow.dismiss();
			} else {
				showContextView();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void onBack(){
		hideWaitDialog();
		this.finish();
	}
	
	public void changeTextSize(boolean larger){
		mPagefactory.adjustTextSize(larger);
		mPagefactory.renderPage(mPageWidget);
	}
	
	public void changeDayOrNightModel(){
		mPagefactory.toggleDayMode();
		mPagefactory.renderPage(mPageWidget);
	}

	/**
	 * Returning true means the detector result for a centre ACTION_DOWN is true, so the view keeps
	 * getting the rest of that gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * Set when a touch begins in the centre band and cleared on ACTION_UP; while set, moves are
	 * kept from the page widget.
	 */
	private boolean mFirstDownIsCenter = false;
	
	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Only a tap in the middle third opens the menu; side taps are handled as page turns by
		// the touch listener.
		if(judgePointInCentral(e)){
			showContextView();
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean ret = false;
		// A right swipe closes the end page if it is showing. A left swipe on the last page, with
		// the page widget visible and the end page on, fills the end page and slides it in.
		if(e2.getX() > e1.getX()){ // 从左往右滑动
			if(mPageNext.getVisibility() == View.VISIBLE){
				this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						startAnimationOut();
					}
				});
				ret = true;
			}
		}else{ // 从右往左滑动
			if(mPagefactory != null && mPagefactory.isLastPage() && mPageWidget.getVisibility() == View.VISIBLE && mShowEndPage == 1){
				initEndPage();
				if (mShowEndPage == 1)
					startAnimationIn();
				ret = true;
			}
		}
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles the catalogue's answer: the chosen index and the book, which replaces the
		// current parser. A chapter above mChargeNum that is not bought closes the reader with
		// mCallback. Otherwise a different, non-negative index is loaded from its start and drawn.
		if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {
			int index = data.getIntExtra("index", 0);
			mBookOcfParser = (BookOcfParser)data.getSerializableExtra("book");
			int mOldIndex = mPagefactory.getChapterIndex();
			if (mBookOcfParser != null && mBookOcfParser.getPlayOrder(index) > mChargeNum && mBuy == 0) {
				Intent intent = new Intent();
				intent.putExtra("callback", mCallback);
				EbookReaderActivity.this.setResult(Activity.RESULT_OK, intent);
				if ( mWaitDialog != null && mWaitDialog.isShowing())
					mWaitDialog.dismiss();
				EbookReaderActivity.this.finish();
			}
			if (mOldIndex != index && index >= 0) {
				try {
					mPagefactory.loadChapter(index, BookPager.FROM_START);
					mPagefactory.renderPage(mPageWidget);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
    
    private void setModeIconDisplay(){
    	// The icon's drawable level follows the current mode; the two levels come from integer
    	// resources.
    	mIvMode.setImageLevel(
                mPagefactory.isDayMode() ? 
                        mContext.getResources().getInteger(R.integer.level_read_mode_day)
                        :mContext.getResources().getInteger(R.integer.level_read_mode_night));
    }
	
	private void hideAllMenuView(){
		mPopWindow.dismiss();
	}
	
	private void showContextView(){
		// The settings panel is closed first, so the menu always opens with only its main row.
		hideSetingsView();
		mPopWindow.update();
		mPopWindow.showAtLocation(mRootView, Gravity.CENTER, 0, 0);  
	}
	
	private void showSettingsView(){
		mBookSettings.setVisibility(View.VISIBLE);
		mIvSettings.setSelected(true);
	}
	
	private void hideSetingsView(){
		mBookSettings.setVisibility(View.GONE);
		mIvSettings.setSelected(false);
	}
	
}
