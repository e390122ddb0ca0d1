/*
 * Creates one instance of every script-facing module for an activity and fans events out to them.
 * The constructor builds each module with the same activity and appends it to a list, so the order
 * of creation is also the order in which later broadcasts reach the modules. Typed public fields
 * give the rest of the app direct access to a particular module. The list drives the loops:
 * exposing modules to a WebView, announcing new style data, forwarding lifecycle and
 * activity-result callbacks, and routing text commands of the form name.op(params) to one module.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.alipay.AliPayAPI;
import com.obvanex.appcloud.core.appui.api.ADViewAPI;
import com.obvanex.appcloud.core.appui.api.Activity_API;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.api.Camera_API;
import com.obvanex.appcloud.core.appui.api.CommentAPI;
import com.obvanex.appcloud.core.appui.api.Dialog_API;
import com.obvanex.appcloud.core.appui.api.Download_API;
import com.obvanex.appcloud.core.appui.api.EBook_API;
import com.obvanex.appcloud.core.appui.api.FooterPanelAPI;
import com.obvanex.appcloud.core.appui.api.Gallery_API;
import com.obvanex.appcloud.core.appui.api.HeadPic_API;
import com.obvanex.appcloud.core.appui.api.HeaderPanelAPI;
import com.obvanex.appcloud.core.appui.api.LoadingBar_API;
import com.obvanex.appcloud.core.appui.api.LocalPreference_API;
import com.obvanex.appcloud.core.appui.api.MenuPanelAPI;
import com.obvanex.appcloud.core.appui.api.MsgApi;
import com.obvanex.appcloud.core.appui.api.PlayListAPI;
import com.obvanex.appcloud.core.appui.api.PlayerPageAPI;
import com.obvanex.appcloud.core.appui.api.PopupWindow_API;
import com.obvanex.appcloud.core.appui.api.SharePanelAPI;
import com.obvanex.appcloud.core.appui.api.ShotcutAPI;
import com.obvanex.appcloud.core.appui.api.SideMenuAPI;
import com.obvanex.appcloud.core.appui.api.Splash_API;
import com.obvanex.appcloud.core.appui.api.Total_API;
import com.obvanex.appcloud.core.appui.api.UI_API;
import com.obvanex.appcloud.core.appui.api.UmengShare_API;
import com.obvanex.appcloud.core.appui.api.User_API;
import com.obvanex.appcloud.core.appui.api.Util_API;
import com.obvanex.appcloud.core.appui.api.Video_API;
import com.obvanex.appcloud.core.appui.api.Voice_API;
import com.obvanex.appcloud.core.appui.api.Webview_API;
import com.obvanex.appcloud.core.appui.api.WeixinAPI;

import java.util.ArrayList;
import java.util.HashMap;

public final class ApiManager {
	/**
	 * Every module created in the constructor, in creation order; each loop below walks it front
	 * to back.
	 */
	private final ArrayList<JsApi> apis = new ArrayList<JsApi>();
	private final HashMap<String, JsApi> apisByName = new HashMap<String, JsApi>();
	
	public UI_API uiApi; 
	public Util_API utilApi; 
	public Webview_API webviewApi; 
	public Gallery_API galleryApi; 
	public Video_API videoApi; 
	public Camera_API cameraApi; 
	public EBook_API ebookApi; 
	public PopupWindow_API popupWindowApi;
	public Activity_API activityApi;
	public Dialog_API dialogApi;
	public Splash_API splashApi;
	public LoadingBar_API loadingBarApi;
	public MenuPanelAPI menuPanelApi;
	public FooterPanelAPI footerPanelApi;
	public HeaderPanelAPI headerPanelApi;
	public SharePanelAPI sharePanelApi;
	public SideMenuAPI sideMenuApi;
	public LocalPreference_API localPreferenceApi;
	public ADViewAPI adViewApi;
	public Voice_API voiceApi;
	public PlayerPageAPI playerPageApi;
	public PlayListAPI playListApi;
	public CommentAPI commentApi;
	public UmengShare_API umengShareApi;
	public Download_API downloadApi;
	public User_API userApi;
	public HeadPic_API headPicApi;
	public Total_API totalApi;
	public AliPayAPI aliPayApi;
	public Audio_API audioApi;
	public ShotcutAPI shotcutApi;
	public WeixinAPI weixinApi;
	public MsgApi msgApi;
	
	public final AppcloudActivity activity;
	
	
	/**
	 * All modules are created eagerly here, so every typed field is non-null once construction
	 * returns and every broadcast reaches every module.
	 */
	public ApiManager(AppcloudActivity activity) {
		this.activity = activity;
		
		uiApi = new UI_API(this.activity); apis.add(uiApi);
		utilApi = new Util_API(this.activity); apis.add(utilApi);
		webviewApi = new Webview_API(this.activity); apis.add(webviewApi);
		galleryApi = new Gallery_API(this.activity); apis.add(galleryApi);
		videoApi = new Video_API(this.activity); apis.add(videoApi);
		cameraApi = new Camera_API(this.activity); apis.add(cameraApi);
		ebookApi = new EBook_API(this.activity); apis.add(ebookApi);
		popupWindowApi = new PopupWindow_API(this.activity); apis.add(popupWindowApi);
		activityApi = new Activity_API(this.activity); apis.add(activityApi);
		dialogApi = new Dialog_API(this.activity); apis.add(dialogApi);
		splashApi = new Splash_API(this.activity); apis.add(splashApi);
		loadingBarApi = new LoadingBar_API(this.activity); apis.add(loadingBarApi);
		menuPanelApi = new MenuPanelAPI(this.activity); apis.add(menuPanelApi);
		footerPanelApi = new FooterPanelAPI(this.activity); apis.add(footerPanelApi);
		headerPanelApi = new HeaderPanelAPI(this.activity); apis.add(headerPanelApi);
		sharePanelApi = new SharePanelAPI(this.activity); apis.add(sharePanelApi);
		sideMenuApi = new SideMenuAPI(this.activity); apis.add(sideMenuApi);
		localPreferenceApi = new LocalPreference_API(this.activity); apis.add(localPreferenceApi);
		adViewApi = new ADViewAPI(this.activity); apis.add(adViewApi);
		voiceApi = new Voice_API(this.activity); apis.add(voiceApi);
		playerPageApi = new PlayerPageAPI(this.activity); apis.add(playerPageApi);
		playListApi = new PlayListAPI(this.activity); apis.add(playListApi);
		commentApi = new CommentAPI(this.activity); apis.add(commentApi);
		umengShareApi = new UmengShare_API(this.activity); apis.add(umengShareApi);
		downloadApi = new Download_API(this.activity); apis.add(downloadApi);
		userApi = new User_API(this.activity); apis.add(userApi);
		headPicApi = new HeadPic_API(this.activity); apis.add(headPicApi);
		totalApi = new Total_API(this.activity); apis.add(totalApi);
		aliPayApi = new AliPayAPI(this.activity); apis.add(aliPayApi);
		audioApi = new Audio_API(this.activity); apis.add(audioApi);
		shotcutApi = new ShotcutAPI(this.activity); apis.add(shotcutApi);
		weixinApi = new WeixinAPI(this.activity); apis.add(weixinApi);
		msgApi = new MsgApi(this.activity); apis.add(msgApi);
    }
	
	/**
	 * Only modules whose isJsApi returns true are exposed, each under its getInterfaceName as a
	 * global object in page scripts. A WebView makes these objects visible to scripts from the
	 * next page load, so this should run before the page is loaded.
	 */
	public final void addJsInterfaces(WebView webview) {
		for(int i = 0; i < apis.size(); i++) {
			if(apis.get(i).isJsApi()) {
				webview.addJavascriptInterface(apis.get(i), apis.get(i).getInterfaceName());
				Log.i("js", "add jsObj " + apis.get(i) + " " + apis.get(i).getInterfaceName());
			}
		}
	}
	
	/**
	 * Lets every module re-read style data, including modules that are not exposed to scripts.
	 */
	public final void notifyNewStyle() {
		for(int i = 0; i < apis.size(); i++) {
			apis.get(i).onGotNewStyle();
		}
	}
	
	public final void dispatchOpt(String opt) {
		// opt has the form apiName.optName(params)
		int dotPos = opt.indexOf(".");
		int leftPos = opt.indexOf("(");
		int rightPos = opt.lastIndexOf(")");
		// All three markers must be present, otherwise the command is ignored without logging. The
		// first '.' ends the module name, the first '(' ends the operation name and the last ')'
		// ends the parameter, so a parameter may itself contain parentheses.
		if(dotPos < 0 || leftPos < 0 || rightPos < 0) return;
		
		String api_name = null;
		String opt_name = null;
		String opt_param = null;
		 
		// Example: "ui.show(abc)" gives dotPos 2, leftPos 7 and rightPos 11, so the module is
		// "ui", the operation is "show" and the parameter is "abc"; "ui.show()" leaves the
		// parameter null. If ')' comes before '(', neither branch runs and the parameter stays
		// null. If the first '.' lies after '(', substring throws and the command is dropped.
		try {
			api_name = opt.substring(0, dotPos);
			opt_name = opt.substring(dotPos + 1, leftPos);
			if(rightPos - leftPos == 1) {
				opt_param = null;
			}else if(rightPos - leftPos > 1){
				opt_param = opt.substring(leftPos + 1, rightPos);
			}
		} catch(Exception ex) {
			return;
		}
		
		// An empty module or operation name, as in ".show()", ends the dispatch without logging.
		if(api_name == null 
		 || api_name.length() == 0 
		 || opt_name == null
		 || opt_name.length() == 0){
			return;
		}

		JsApi api = null;
		try{
			// Matching ignores case and the first module with that interface name wins; modules
			// not exposed to scripts are searched too.
			for(int i = 0; i < apis.size(); i++) {
				if(apis.get(i).getInterfaceName().equalsIgnoreCase(api_name)) {
					api = apis.get(i);
					break;
				}
			}
			
			// When no module matched, api is still null and this call throws; the catch turns
			// that, and any exception from receiveOpt, into a log line. The boolean returned by
			// receiveOpt is not used.
			api.receiveOpt(opt_name, opt_param);
		}catch(Exception ex) {
			Log.i("ClientUiControl", "receive opt did not get api by apiName:" + api_name);
		}
	}
	
	public final void destroy(AppcloudActivity activity) {
		// The lifecycle broadcasts catch nothing, so a module that throws stops the modules after
		// it from being notified.
		for(int i = 0; i < apis.size(); i++) {
			apis.get(i).onDestroy(activity);
		}
	}
	public final void pause(AppcloudActivity activity) {
		for(int i = 0; i < apis.size(); i++) {
			apis.get(i).onPause(activity);
		}
	}
	public final void stop(AppcloudActivity activity) {
		for(int i = 0; i < apis.size(); i++) {
			apis.get(i).onStop(activity);
		}
	}
	public final void resume(AppcloudActivity activity) {
		for(int i = 0; i < apis.size(); i++) {
			apis.get(i).onResume(activity);
		}
	}

	/**
	 * Every module sees every result, so each must check requestCode to pick out its own.
	 */
	public final void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		for(int i = 0; i < apis.size(); i++) {
			apis.get(i).onActivityResult(requestCode, resultCode, data);
	    }
	}
}
