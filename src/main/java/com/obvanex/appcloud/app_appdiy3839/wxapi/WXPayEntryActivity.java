/*
 * Receives WeChat payment responses. It builds an IWXAPI from the id in WXConstants, so setAppId
 * must be called before this activity starts. handleIntent passes the response to onResp. onResp
 * hands it to the single listener kept in ListenerHolder, clears that listener so it fires once,
 * and closes the activity.
 */
package com.obvanex.appcloud.app_appdiy3839.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.obvanex.appcloud.util.ListenerHolder;
import com.obvanex.appcloud.activity.wxapi.WXConstants;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wxApi = WXAPIFactory.createWXAPI(this, WXConstants.getAppId());
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent keeps getIntent in step with the newest response.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public final void onResp(BaseResp resp) {
        Log.d("DD", "onPayFinish, errCode = " + resp.errCode);

        // 回调后移除监听器
        ListenerHolder.ResultListener listener = ListenerHolder.getListener();
        if (listener != null) {
            listener.onResult(resp);
        }
        ListenerHolder.setListener(null);

        // Nothing is displayed, so the activity closes right after delivering the result.
        finish();
    }
}
