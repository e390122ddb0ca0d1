/*
 * Starts an app payment from a JSON order supplied by page script. The required order fields are
 * read, and a result listener is registered in ListenerHolder before the request is sent. That
 * listener either reloads the page or reports back to a named script callback. The SDK client is
 * created and registered with the order's app id, and a request is sent only when the client app
 * is installed. Every failure path shows a short toast and logs under INTERFACE_NAME.
 */
package com.obvanex.appcloud.core.appui.api;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.obvanex.appcloud.util.ListenerHolder;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.wxapi.WXConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinAPI extends ApiBase {

	/**
	 * Unlike Webview_API's constant this is non-final; it also serves as the log tag below.
	 */
	public static String INTERFACE_NAME = "weixin";

	public WeixinAPI(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * 调用微信支付
	 */
	public void wxpay(String json) {
		Log.e("DD", "wxpay,json=" + json);
		// Empty or null JSON shows the failure toast without touching the SDK.
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				// getString throws JSONException when any of these seven keys is missing, which
				// reaches the retry toast. The callback is optional and defaults to an empty
				// string.
				String appid = jsonObject.getString("appid");
				String partnerid = jsonObject.getString("partnerid");
				String prepayid = jsonObject.getString("prepayid");
				String noncestr = jsonObject.getString("noncestr");
				String timestamp = jsonObject.getString("timestamp");
				String packageStr = jsonObject.getString("package");
				String sign = jsonObject.getString("sign");
				final String callback = jsonObject.optString("callback");
				ListenerHolder.setListener(new ListenerHolder.ResultListener() {
				    @Override
				    public void onResult(BaseResp baseResp) {
				        // With no callback, errCode 0 reloads the page and any other code shows a
				        // failure toast.
				        if(TextUtils.isEmpty(callback)){
    					    if (baseResp.errCode == 0) {
                                //成功
    					        mActivity.mBrowserDiv.reload();
                            } else {
                                // A duration of 0 is Toast.LENGTH_SHORT.
                                Toast.makeText(mActivity, "支付失败", 0).show();
                            }
				        }else{
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("errCode", "" + baseResp.errCode);
                                jsonObject.put("errStr", baseResp.errStr);
                                // For example, callback onPay with errCode -2 runs
                                // javascript:onPay({"errCode":"-2",...}), with errCode sent as a
                                // string.
                                mActivity.mBrowserDiv.runScript("javascript:" + callback + "(" + jsonObject.toString() + ")");
                            } catch (JSONException e) {
                            }
				        }
                    }

				});
				// The order's app id is stored in WXConstants and registered with the client
				// before the install check.
				WXConstants.setAppId(appid);
				IWXAPI msgApi = WXAPIFactory.createWXAPI(mActivity, null);
				msgApi.registerApp(appid);
				boolean isPaySupported = msgApi.isWXAppInstalled();
				if (isPaySupported) {
					PayReq request = new PayReq();
					request.appId = appid;
					request.partnerId = partnerid;
					request.prepayId = prepayid;
					request.packageValue = packageStr;
					request.nonceStr = noncestr;
					request.timeStamp = timestamp;
					request.sign = sign;
					// The sendReq result replaces the flag, and false means the request was not
					// handed off.
					isPaySupported = msgApi.sendReq(request);
					if(!isPaySupported){
					    Toast.makeText(mActivity, "支付失败，请重试", 0).show();
                        Log.i(INTERFACE_NAME, "-----!isPay支付失败，请重试 ");
					}
				} else {
				    // In this case no request is sent, so nothing is delivered through the
				    // listener set above from this call.
				    Toast.makeText(mActivity, "未安装微信客户端", 0).show();
					Log.i(INTERFACE_NAME, "-----未安装微信客户端");
				}
			} catch (JSONException e) {
			    Toast.makeText(mActivity, "支付失败，请重试", 0).show();
				Log.i(INTERFACE_NAME, "-----JSONException支付失败，请重试 ");
			}
		}else {
		    Toast.makeText(mActivity, "支付失败，请重试", 0).show();
            Log.i(INTERFACE_NAME, "-----isEmpty json支付失败，请重试 ");
		}
	}
}
