/*
 * Starts an Alipay payment from a JSON request and reports the result back to the page and the
 * user. pay parses the request, keeps the callback name in mCallback and URL-decodes orderinfo. It
 * then calls doPay, which runs the SDK's PayTask on a new thread and posts the raw result string
 * to handler. handler wraps that string in PayResult, calls the stored JavaScript function through
 * mSchemaProcessing when the name is valid, and toasts the memo. mCallback is overwritten by each
 * pay call, so a second pay before the first result arrives sends both results to the second
 * callback.
 */
package com.obvanex.appcloud.alipay;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.obvanex.appcloud.util.UrlParser;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.api.ApiBase;

import java.net.URLDecoder;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收银台接口
 *
 */
public class AliPayAPI extends ApiBase {

	public static final String interface_name = "alipay";

	/**
	 * 支付结果通过Handler回调给应用
	 */
	private static final int RQF_PAY = 1;
	private static final int RQF_LOGIN = 2;

	public static final String TAG = "alipay";

	/**
	 * Accepts dotted identifier paths such as "app.onPay" or "$cb". Strings such as "app..x" or
	 * "cb()" fail, and then no callback runs.
	 */
	private static final Pattern FUNCTION_NAME = Pattern
			.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

	@Override
	public String getInterfaceName() {
		return interface_name;
	}

	private String mCallback = null;

	public AliPayAPI(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public boolean isJsApi() {
		return false;
	}

	/**
	 * 阿里支付宝
	 * 传递进来的orderinfo需要先进行URLDecoder.decode(XXX, "UTF-8")再交给支付宝SDK。
	 * 支付结果通过js端传入的callback方法名回调。
	 */
	public void pay(String params) {
		try {
			JSONObject param = JsonUtils.parseObject(params);
			// An absent callback gives null, so the result is only toasted.
			mCallback = JsonUtils.optString(param, "callback", null);
			// A missing orderinfo decodes to an empty string. Decoding turns "a%3Db" into "a=b". A
			// malformed escape throws and ends in the failure toast below.
			String decodeString = URLDecoder.decode(JsonUtils.optString(param,
					"orderinfo", ""), "UTF-8");
			Log.i(TAG, "orderinfo:" + decodeString);
			doPay(decodeString);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mActivity, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
		}

	}

	public static final class Placeholder {
	}

	public static Placeholder[] sProducts;

	/**
	 * A Handler built with no Looper binds to the thread that constructs this object, so results
	 * are handled there and not on the pay thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PayResult payResult = new PayResult((String) msg.obj);

			switch (msg.what) {
			case RQF_PAY:
				if (payResult.resultStatus != null) {

					if (payResult.resultStatus.equalsIgnoreCase("9000")) {
						boolean success = payResult.isSuccess;
					}

					// With callback "app.onPay" the page gets
					// "javascript:app.onPay({"statusCode":"9000",...})".
					if (UrlParser.isNonEmpty(mCallback)
							&& FUNCTION_NAME.matcher(mCallback).matches()) {
						JSONObject signResponse = new JSONObject();
						try {
							// put with a null value leaves that key out of the JSON.
							signResponse.put("statusCode", payResult.resultStatus);
							signResponse.put("signType", payResult.signType);
							signResponse.put("signString", payResult.signString);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String url = "javascript:" + mCallback + "("
								+ signResponse + ")";
						mSchemaProcessing.dispatchHref(url, "");
					}

					// The memo is shown whether or not a callback ran.
					Toast.makeText(mActivity, payResult.memo, Toast.LENGTH_SHORT)
							.show();

				}

				break;
			case RQF_LOGIN:
				Toast.makeText(mActivity, payResult.getResult(),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * call alipay sdk pay. call it in a new thread.
	 */
	private void doPay(final String orderInfo) {
		// PayTask.pay blocks until the payment flow ends, so it runs on its own thread.
		Thread payThread = new Thread() {
			@Override
			public void run() {
				try {
					PayTask payTask = new PayTask(
							mActivity);
					String result = payTask.pay(orderInfo);
					Message msg = new Message();
					msg.what = RQF_PAY;
					msg.obj = result;
					handler.sendMessage(msg);
				} catch (Exception e) {
					// Toast只能在UI线程中显示
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mActivity, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		payThread.start();
	}
}
