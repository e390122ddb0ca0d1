/*
 * Provides the shared base for script-facing APIs. The constructor caches the activity, its
 * layout, the page container and the schema processor so that subclasses can reach them.
 * receiveOpt turns a command name into a reflective call on the concrete subclass. The lifecycle
 * and style hooks are empty, so a subclass overrides only what it needs. getInterfaceName stays
 * abstract and is what isCorrespondingAPI matches commands against.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;

import com.obvanex.appcloud.util.SchemaProcesser;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.PageContainer;
import com.obvanex.appcloud.core.layout.LayoutPosition;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: ApiBase
 * @Description: js Api的抽象基类。简化api实现。
 * @Pattern:Template
 */
public abstract class ApiBase implements JsApi {
	public String TAG = "Base_API";
	protected AppcloudActivity mActivity;
	protected LayoutPosition mLayout;
	protected PageContainer mBrowserDiv;
	protected SchemaProcesser mSchemaProcessing;

	public void onStop(AppcloudActivity ctx) {
	}

	@Override
	public void onGotNewStyle() {
	}

	/**
	 * ctx.mLayout must already be set before any API is built, because its pageContainer is read
	 * here.
	 */
	public ApiBase(AppcloudActivity ctx) {
		this.mActivity = ctx;
		this.mLayout = ctx.mLayout;
		mBrowserDiv = mLayout.pageContainer;
		mSchemaProcessing = this.mActivity.mSchemaProcesser;
	}

	@Override
	public void onDestroy(AppcloudActivity ctx) {
	}

	@Override
	public boolean receiveOpt(String command, String params) {
		/**
		 * 如果参数为null，就使用无参数的方法，否则使用一个String参数的方法
		 */
		if (params == null) {
			// With null params, only a public no-argument method of exactly that name is tried.
			// getMethod throws instead of returning null, so a missing method lands in the catch
			// and yields false without trying the String overload.
			try {
				Method method = this.getClass().getMethod(command);
				if (method != null) {
					method.invoke(this);
					return true;
				}
			} catch (Exception e) {
				Log.i(TAG, String.valueOf(e.getMessage()));
				return false;
			}
		}

		try {
			// Non-null params select a public method taking exactly one String; for example,
			// command goBack with a script calls goBack(String). Public methods taking boolean or
			// int parameters cannot be reached through this path.
			Method method = this.getClass().getMethod(command, String.class);
			if (method != null) {
				method.invoke(this, params);
				return true;
			}
		} catch (Exception e) {
			Log.i(TAG, String.valueOf(e.getMessage()));
			return false;
		}

		return true;
	}

	/**
	 * 用于判断命令是否是该api对应的
	 */
	public boolean isCorrespondingAPI(String command) {
		// The match ignores case, so "Webview" and "WEBVIEW" both match "webview".
		return command.equalsIgnoreCase(getInterfaceName());
	}

	@Override
	public boolean isJsApi() {
		return true;
	}

	@Override
	public abstract String getInterfaceName();

	public AppcloudActivity getCtx() {
		return this.mActivity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onPause(final AppcloudActivity activity) {
		
	}

	@Override
	public void onResume(final AppcloudActivity activity) {
	}

	@Override
	public void setStyle(JSONObject jsonObject, JSONArray elements) {
	}
	public void setStyle(JSONObject jsonObject) {
	}
}
