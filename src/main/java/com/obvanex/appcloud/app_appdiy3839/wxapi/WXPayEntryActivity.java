package com.obvanex.appcloud.app_appdiy3839.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.c.b.g.a;
import com.tencent.c.b.g.b;
import com.tencent.c.b.g.c;
import com.obvanex.appcloud.util.ListenerHolder;
import com.obvanex.appcloud.activity.wxapi.WXConstants;

public class WXPayEntryActivity extends Activity implements b {
    private a wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the app id that WXConstants holds at creation time.
        wxApi = c.a(this, WXConstants.getAppId());
        wxApi.a(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent to the redelivered intent before it is handled.
        setIntent(intent);
        wxApi.a(intent, this);
    }

    @Override
    public final void a(com.tencent.c.b.d.b resp) {
        Log.d("DD", "onPayFinish, errCode = " + resp.a);

        // 回调后移除监听器
        ListenerHolder.ResultListener listener = ListenerHolder.getListener();
        if (listener != null) {
            listener.onResult(resp);
        }
        // Cleared even when no listener was set, so each listener receives at most one result.
        ListenerHolder.setListener(null);

        finish();
    }
}
