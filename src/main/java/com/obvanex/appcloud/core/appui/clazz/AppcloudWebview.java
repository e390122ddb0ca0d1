/*
 * WebView subclass that records when it has been destroyed and then ignores later
 * setWebChromeClient, reload and loadUrl calls. loadUrl skips URLs that are too short or name a
 * built-in layout and hides the hosting activity's loading bar instead. Other URLs are stored at
 * once as currentUrl, then posted to the view's queue, which appends them to a history list and
 * performs the real load. goBackTo uses that list to step back in the WebView's own history.
 * Touches go to the page first, and presses and wide horizontal swipes are also passed to the
 * activity's main layout, so the context must be an AppcloudActivity.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.LocalLayoutWrapper;
import com.obvanex.appcloud.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class AppcloudWebview extends WebView {

	private WebChromeClient webChromeClient = null;

	private boolean destroyed = false;
	/**
	 * Set synchronously in loadUrl before the posted load runs, so it reflects the last accepted
	 * URL even while that load is still pending.
	 */
	public String currentUrl = "";
	/**
	 * Created lazily inside the posted runnable, so it stays null until the first accepted load
	 * runs. Entries are appended without a duplicate check.
	 */
	private List<String> history;
	
	public AppcloudWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final String getCurrentUrl() {
		return this.currentUrl;
	}

	@Override
	public void setWebChromeClient(final WebChromeClient client) {
		// After destroy the client is neither stored nor passed on, so getChromeClient keeps
		// returning the previous client.
		if(!destroyed){
			this.webChromeClient = client;
			super.setWebChromeClient(client);
		}

	}

	public final WebChromeClient getChromeClient() {
		return this.webChromeClient;
	}

	@Override
	public void destroy() {
		this.destroyed = true;
		super.destroy();
	}

	@Override
	public void reload() {
		if(!destroyed){
			super.reload();
		}
	}

	public final boolean isDestroyed() {
		return this.destroyed;
	}

	@Override
	public void loadUrl(final String url) {
		if(!destroyed){
			// Null URLs, URLs under 4 characters and built-in layout names are never loaded. They
			// only hide the loading bar through the hosting activity.
			if (url != null && url.length() >= 4 && !LocalLayoutWrapper.isBuiltinLayout(url)) {
				currentUrl = url;
				// The history update and the actual load run later on the view's message queue,
				// not inside this call.
				post(new Runnable(){
					public void run() {
						Log.i("AppcloudWebview", "finally loadUrl:" + url);
						try{
							if(history==null){
								history = new ArrayList<String>();
							}
							history.add(url);
							// Calls WebView.loadUrl directly, bypassing this override's filtering
							// and re-posting.
							superLoadUrl(url);
						}catch(Exception e){
							e.printStackTrace();
						}						
					}
				});
			} else {
				AppcloudActivity ac = (AppcloudActivity) getContext();
				ac.mInterfaceList.loadingBarApi.hideLoadingBar();
			}
		}
	}
	
	public final boolean isInHistory(String url){
		// Returns false until at least one posted load has run.
		return history!=null?history.contains(url):false;
	}
	
	public final synchronized void goBackTo(String url){
		if(history!=null){
			// indexOf finds the first match, so if a URL repeats, the earliest entry decides how
			// far to go back.
			int i = history.indexOf(url);
			if(i>=0){
				// Number of entries after the match. For history [a, b, c, d] and url b, i = 1 and
				// al = 4 - 1 - 1 = 2, history is cut to [a], and the view steps back by 2.
				int al = history.size()-1-i;
				history = history.subList(0, i);
				// If the WebView cannot step back that far, the URL is loaded afresh instead.
				if(this.canGoBackOrForward(-al)){
					this.goBackOrForward(-al);
				}else{
					this.loadUrl(url);
				}
			}else{
				this.loadUrl(url);
			}
		}else{
			this.loadUrl(url);
		}		
	}

	private void superLoadUrl(final String url) {
		super.loadUrl(url);
	}

	private boolean touchStarted = false;// 按下时置为true；水平滑动超过阈值时置为false，
											// 此时抬起或取消事件也会分发给主布局。
	private float downX;
	private float downY;
	/**
	 * When false, presses and moves are not passed to the main layout. touchStarted then stays
	 * true from the press, so lifts and cancels are not passed either.
	 */
	private boolean interceptTouch = true;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean returnVal = false;
		if(!this.destroyed){
			// The page always receives the event first, and its result is what this method
			// returns, whether or not the event is also forwarded.
			returnVal = super.onTouchEvent(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStarted = true;
				if (interceptTouch) {/* 将触摸事件分发给主布局 */
					AppcloudActivity ac = (AppcloudActivity) getContext();
					ac.mLayout.onTouchEvent(event);
					// Raw screen coordinates are used so the swipe distance ignores the web page's
					// own scrolling.
					downX = event.getRawX();
					downY = event.getRawY();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!touchStarted) {
					AppcloudActivity ac = (AppcloudActivity) getContext();
					ac.mLayout.onTouchEvent(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// 水平滑动距离超过100dp且大于垂直距离时，将事件分发给主布局
				if (interceptTouch) {
					final float deltaX = Math.abs(event.getRawX() - downX);
					final float deltaY = Math.abs(event.getRawY() - downY);
					// For example, if dpToPx(100) is 300, a move of dx 350 and dy 50 is forwarded,
					// while dx 350 and dy 400 is not.
					if (deltaX > DensityUtils.dpToPx(100)
							&& deltaX > deltaY) {
						touchStarted = false;
						final AppcloudActivity ac = (AppcloudActivity) getContext();
						ac.mLayout.onTouchEvent(event);
					} else {
						// Falling back under the threshold restores touchStarted, so a later lift
						// is not forwarded.
						touchStarted = true;
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (!touchStarted) {
					AppcloudActivity ac = (AppcloudActivity) getContext();
					ac.mLayout.onTouchEvent(event);
				}
				break;
			}
		}
		return returnVal;
	}

	public final void setInterceptTouch(boolean interceptTouch) {
		this.interceptTouch = interceptTouch;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Requests a redraw on every measure pass, before the normal measurement runs.
		invalidate();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
