/*
 * Runs the shortcut floating view as a bound FloatService tied to the activity lifecycle. The
 * first style with a non-empty content array starts the service with that content and binds to it.
 * A static flag makes every later instance bind in its constructor instead. Once connected, the
 * service gets command 0 on resume and command 1 on pause. Each instance unbinds on its first stop
 * after binding, and the service is stopped when AppMain stops.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.util.LayoutStyleManager;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.core.appui.shotcut.controler.FloatService;
import com.obvanex.appcloud.core.appui.shotcut.controler.ShotcutLayoutHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShotcutAPI extends ApiBase {

    private static final String interface_name = "shotcut";
    private static final String TAG = ShotcutAPI.class.getSimpleName();

    /**
     * Static, so it is shared by every instance for the life of the process and is never reset in
     * this class.
     */
    private static boolean m_sSetStyleOnce;

    private FloatService mFloatService;
    private boolean mBound = false;
    private ServiceConnection mFloatConnection=new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("FloatService", "disconnected");
            mFloatService=null;
            // On disconnect the instance also unbinds and clears mBound, so onStop will not unbind
            // a second time.
            mActivity.unbindService(mFloatConnection);
            mBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("FloatService", "connected");
            FloatService.LocalBinder binder = (FloatService.LocalBinder) service;
            mFloatService=binder.getService();
            // The floating view is shown on connect for every host activity except AppMain.
            if (!(mActivity instanceof AppMain)){
                mFloatService.show();
            }
        }
    };

    public ShotcutAPI(AppcloudActivity ctx) {
        super(ctx);
        // Later instances only bind; the service was started by the instance that first received
        // content.
        if (m_sSetStyleOnce){
            Intent startService = new Intent(mActivity, FloatService.class);
            mBound = mActivity.bindService(startService, mFloatConnection, Context.BIND_AUTO_CREATE );
        }
    }

    @Override
    public void setStyle(JSONObject style) {
        super.setStyle(style);
        JSONArray contents = JsonUtils.getJSONArray(style, LayoutStyleManager.contentKey, null);
        // Only the first style with a non-empty content array starts the service, and it passes
        // the array as the "data" extra. A missing or empty array leaves the flag false, so a
        // later style can still start it.
        if (!m_sSetStyleOnce&& contents!=null && contents.length()!=0){
            m_sSetStyleOnce=true;
            ShotcutLayoutHelper.getInstance().init(mActivity);
            Intent startService = new Intent(mActivity, FloatService.class);
            startService.putExtra("data", contents.toString());
            mActivity.startService(startService);
            mBound = mActivity.bindService(startService, mFloatConnection, Context.BIND_AUTO_CREATE );
        }
    }

    @Override
    public void onStop(AppcloudActivity context) {
        // Unbinds on the first stop after a bind. The service itself is stopped only when AppMain stops.
        if (mFloatConnection!=null && mBound){
            mActivity.unbindService(mFloatConnection );
            mBound = false;
        }

        if (mFloatService!=null && mActivity instanceof AppMain){
            mFloatService.sendCommand(2);
            mFloatService.stopSelf();
        }
    }

    @Override
    public void onResume(AppcloudActivity ctx) {
        // mFloatService stays null until the connection callback runs, so a resume or pause before
        // that sends nothing.
        if (mFloatService != null) {
            mFloatService.sendCommand(0);
        }
        super.onResume(ctx);
    }

    @Override
    public void onPause(AppcloudActivity ctx) {
        if (mFloatService != null) {
            mFloatService.sendCommand(1);
        }
        super.onPause(ctx);
    }

    @Override
    public boolean isJsApi() {
        return false;
    }

    @Override
    public String getInterfaceName() {
        return interface_name;
    }

}
