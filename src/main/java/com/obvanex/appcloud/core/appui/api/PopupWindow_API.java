/*
 * Exposes a popup panel to page scripts under the name "popwindow". The constructor creates one
 * PopupPanel per instance and reads the page container from the activity layout. show, showHtml,
 * close and setReturn check the panel on the calling thread and post the panel call to the UI
 * thread. setData runs directly. onDestroy releases the panel.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.dialog.PopupPanel;
import com.obvanex.appcloud.core.layout.PageContainer;

public class PopupWindow_API extends ApiBase {

	public static String TAG = PopupWindow_API.class.getSimpleName();
	public static String INTERFACE_NAME = "popwindow";
	public String MODULE = "popwindow";
	
	PopupPanel popupPanel = null;
	PageContainer layoutHost;

	public PopupWindow_API(AppcloudActivity activity) {
		super(activity); 
		// At this point the field initializer has just set popupPanel to null, so a panel is
		// always created here.
		if( popupPanel == null){
			popupPanel = new PopupPanel(activity);
		}
		layoutHost = activity.mLayout.pageContainer;
		
	}
	
	public void show(final String content){
		Log.i("js", "popupWindow,show:"+ getCtx());
		if(popupPanel!=null){
			// The null check happens on the calling thread; only the panel call is posted to the
			// UI thread.
			getCtx().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					popupPanel.show(content);
				}
			});			
		}
	}
	public void showHtml(final String content){
		if(popupPanel!=null){
			getCtx().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					popupPanel.showHtml(content);
				}
			});
			
		}
	}
	
	public void close(){
		if(popupPanel!=null){
			getCtx().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					popupPanel.close();
				}
			});
		}
	}
	
	
	public void setReturn( final String content ){
		if(popupPanel!=null){
			getCtx().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					popupPanel.setReturn(content);
				}
			});
		}
	}

	/**
	 * Unlike the other panel calls, this one is not posted and runs on the caller's thread.
	 */
	public void setData(String content){
		if(popupPanel!=null){
			popupPanel.setData(content);
		}
	}
	
	@Override
	public void onDestroy(AppcloudActivity ctx){
		super.onDestroy(ctx);
		if(popupPanel!=null){
			popupPanel.release();
		}
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
}
