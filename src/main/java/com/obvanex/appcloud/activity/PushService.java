/*
 * Polls a remote push endpoint on a repeating alarm and turns new messages in the reply into
 * status-bar notifications. initPushServiceAlarm or setAllowPush schedule the alarm, whose
 * PendingIntent starts this service. onStartCommand checks the preconditions and calls
 * doPushRequest, whose download callback hands the reply text to dealWithResult. dealWithResult
 * updates the cached timestamp and polling rate, reschedules the alarm when the rate changes, and
 * calls notifyMsg for each newer message before stopping the service. One SharedPreferences file
 * holds the rate, the last timestamp and the allow flag for all of these steps.
 */
package com.obvanex.appcloud.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.AppInfo;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.net.NetCallbacks;
import com.obvanex.appcloud.net.NetworkUtil;
import com.obvanex.appcloud.net.StringLoadTask;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONObject;

public class PushService extends Service {
    public static final String TAG              = "PushService";

    /**
     * Action of the intent built by getPendingIntent, so each alarm firing delivers an intent with
     * this action, restricted to the app's own package.
     */
    public static final String ACTION           = "com.obvanex.appcloud.app_appdiy3839.pushservice_action";
    /**
     * Values of a message's redirectype field; the switch in notifyMsg picks what tapping the
     * notification opens from these.
     */
    public static final int    ACTION_TYPE_NULL = 0; //不跳转
    public static final int    ACTION_TYPE_COLUMN = 1; //跳转到栏目
    public static final int    ACTION_TYPE_WINDOW = 2;
    public static final int    ACTION_TYPE_SYSTEM = 3; //跳转到系统浏览器

    private final long          rate_min        = 2 * 60;
    /**
     * Default polling period in seconds (3600, one hour), used while no server-supplied rate has
     * been cached.
     */
    private static final long   rate_max        = 60 * 60;
    /**
     * initPushServiceAlarm uses this as the offset of the first alarm firing, before the cached
     * period takes over.
     */
    private static final long    push_right_now_delay  = 10; // 10秒后启动

    /**
     * Each preference helper here opens the file named by this prefix plus the package name, so
     * rate, timestamp and allow flag share one file.
     */
    public static final String local_preference_prefix = "localpreferece_";
    /**
     * Holds a "yyyy-MM-dd HH:mm:ss" string taken from the server; it is also sent back as the ts
     * query parameter.
     */
    private static final String push_message_timestamp  = "push_message_timestamp";
    private static final String push_message_internal_key = "push_message_internal"; //单位秒
    /**
     * Key of the user's allow-push flag; every reader treats a missing value as true.
     */
    public  static final String allow_push_message_key    = "push_message";
    /**
     * The service is its own Context; the field initializer runs during construction.
     */
    private Context mContext = this;

    /**
     * Keys in the reply's root object: "config" carries a new polling period in seconds and "ts" a
     * server timestamp.
     */
    private static final String TIME_CONFIG_JSONKEY = "config";
    private static final String TIME_STAMP_JSONKEY = "ts";

    /**
     * Assigned in dealWithResult before any notifyMsg call; the handler below relies on it being
     * set.
     */
    NotificationManager    mNotificationManager;
    /**
     * Static counter giving each posted notification its own id and PendingIntent request code; it
     * restarts at 0 when the process does.
     */
    private static int notificationIdCount = 0;

    /**
     * Handler built without a Looper, so it runs on the thread that constructs the service;
     * message what 0 carries the id in arg1 and the Notification in obj.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                {
                    int id = msg.arg1;
                    Notification notif = (Notification)msg.obj;
                    mNotificationManager.notify(id, notif);
                }
                break;
            }
        }
     };

    /**
     * Builds one custom-layout notification from a message object and posts it through mHandler,
     * with a tap target chosen by redirectype.
     */
    private void notifyMsg(int notificationId, JSONObject jsonObj) {
        String projectPackageName = mContext.getPackageName();
        int iconId = R.drawable.icon;
        Drawable iconDrawable =  mContext.getResources().getDrawable(iconId);
        String defaultTitle = mContext.getString(R.string.app_name);
        if(defaultTitle == null){
            defaultTitle = getString(R.string.app_name);
        }

        // A missing redirectype defaults to 2, opening the URL inside AppMain with a blank target.
        int redirecType = JsonUtils.getInt(jsonObj, "redirectype", 2);
        String redirectUrl;
        if(redirecType == 1){
            redirectUrl = JsonUtils.getString(jsonObj, "columnurl", "");
        }else{
            redirectUrl = JsonUtils.getString(jsonObj, "redirecturl", "");
        }

        // A blank URL forces type 0; for example redirectype 1 with an empty columnurl just brings
        // AppMain to the front.
        if(redirectUrl.trim().length() == 0){
            redirecType = 0;
        }

        // Without a title the text is the app name followed by ":消息".
        String title = JsonUtils.getString(jsonObj, "title", defaultTitle + ":消息");
        String content = JsonUtils.getString(jsonObj, "content", "");

        // Old-style constructor: small icon, ticker text (the app name) and the current time.
        Notification notification = new Notification(R.drawable.notification,
                defaultTitle,
                System.currentTimeMillis());

        RemoteViews rv = new RemoteViews(this.getPackageName(), R.layout.notification_bar);
        // The cast requires R.drawable.icon to be a bitmap drawable; any other drawable type
        // throws ClassCastException.
        if (iconDrawable != null) {
            BitmapDrawable bd = (BitmapDrawable) iconDrawable;
            rv.setImageViewBitmap(R.id.image, bd.getBitmap());
        } else {
            rv.setImageViewResource(R.id.image, R.drawable.notification);
        }
        rv.setTextViewText(R.id.title, title);
        rv.setTextViewText(R.id.text, content);
        notification.contentView = rv;
        // Assignment replaces all flags; auto-cancel removes the notification once tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // A redirectype outside 0–3 matches no case, leaving contentIntent unset, so a tap opens
        // nothing.
        switch(redirecType){
            case ACTION_TYPE_NULL:{
                Intent intent = new Intent();
                // The component is the runtime package name plus AppMain's simple name, which
                // resolves only if the application package equals AppMain's Java package.
                intent.setComponent(new ComponentName(projectPackageName, projectPackageName+ "." + AppMain.class.getSimpleName()));
                // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP
                // with CLEAR_TOP reuses a running AppMain instead of stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The request code is the notification id, so each notification keeps its own
                // intent; FLAG_UPDATE_CURRENT replaces extras if a code is reused.
                notification.contentIntent = PendingIntent.getActivity(mContext, notificationId,  intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            break;
            case ACTION_TYPE_COLUMN:{
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(projectPackageName, projectPackageName+ "." + AppMain.class.getSimpleName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // AppMain reads the target URL from the homeUrlKey extra.
                intent.putExtra(AppConstants.homeUrlKey, redirectUrl);
                notification.contentIntent = PendingIntent.getActivity(mContext, notificationId,  intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            break;
            case ACTION_TYPE_WINDOW:{
                Intent intent =new Intent();
                intent.setComponent(new ComponentName(projectPackageName, projectPackageName+ "." + AppMain.class.getSimpleName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Same as the column case plus a "target" extra set to AppConstants.blankTarget.
                intent.putExtra("target", AppConstants.blankTarget);
                intent.putExtra(AppConstants.homeUrlKey, redirectUrl);
                notification.contentIntent = PendingIntent.getActivity(mContext, notificationId,  intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            break;
            case ACTION_TYPE_SYSTEM:{
                // An implicit ACTION_VIEW intent, so whichever app handles the URL's scheme opens
                // it.
                Intent intent =new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(redirectUrl));
                notification.contentIntent = PendingIntent.getActivity(mContext, notificationId,  intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            break;
        }

        // Posted through mHandler so NotificationManager.notify runs on the handler's thread
        // rather than the caller's.
        Message msg = mHandler.obtainMessage(0, notificationId, 0, notification);
        mHandler.sendMessage(msg);
    }

    /**
     * 返回push服务的间隔时间，单位秒
     */
    private static long getCachedRate(Context context) {
        // Falls back to rate_max (3600 seconds) until dealWithResult has saved a rate from the
        // server.
        SharedPreferences pref = context.getSharedPreferences(
                new String(local_preference_prefix + context.getPackageName()),
                MODE_PRIVATE);
        long retRate = pref.getLong(push_message_internal_key, rate_max);
        Log.i(TAG, "get rate: " + retRate);
        return retRate;
    }

    private void saveRateToCache(long rate) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                new String(local_preference_prefix + mContext.getPackageName()),
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(push_message_internal_key, rate);
        // commit writes synchronously, so a getCachedRate call right after sees the new value.
        editor.commit();
        Log.i(TAG, "save rate: " + rate);
    }

    private String getCachedTimeStamp(){
        SharedPreferences pref = mContext.getSharedPreferences(
                new String(local_preference_prefix + mContext.getPackageName()),
                MODE_PRIVATE);
        String timeStamp;
        // The epoch default parses under dealWithResult's pattern because SimpleDateFormat accepts
        // single-digit month and day numbers.
        timeStamp = pref.getString(push_message_timestamp, "1970-1-1 00:00:00");
        return timeStamp;
    }

    private void saveTimeStamp(String timeStamp) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                new String(local_preference_prefix + mContext.getPackageName()),
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(push_message_timestamp, timeStamp);
        editor.commit();
        Log.i(TAG, "save timeStamp: " + timeStamp);
    }

    private static void cancelServiceAlarm(Context context, PendingIntent pi){
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // AlarmManager matches by PendingIntent equality, so this cancels the alarm set with an
        // equal intent from getPendingIntent.
        am.cancel(pi);
        Log.i(PushService.TAG, "cancel alarm");
    }

    /**
     * start and period are in seconds. For example, a period of 3600 becomes 3,600,000 ms.
     * RTC alarms do not wake a sleeping device; they fire at the next wake-up.
     */
    private static void setServiceAlarm(Context context, long start, long period, PendingIntent pi) {
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // start is cast to int seconds and added to the current wall-clock time to give the first
        // trigger.
        calendar.add(Calendar.SECOND, (int) start);

        // Setting an alarm with an equal PendingIntent replaces any earlier one; on newer Android
        // versions repeating alarms are inexact.
        am.setRepeating(AlarmManager.RTC,
                        calendar.getTimeInMillis(),
                        period * 1000,
                        pi);

        Log.i(TAG, "set alarm. start:" + start + "s. period:" + period + "s");
    }

    /**
     * 获取pending
     */
    private static PendingIntent getPendingIntent(Context context){
        // No component is set; the action plus package choose the service, and fixed request code
        // 0 with flags 0 make every call return an equal PendingIntent.
        Intent i = new Intent();
        i.setPackage(context.getPackageName());
        i.setAction(ACTION);
        return PendingIntent.getService(context, 0, i, 0);
    }

    private String getAppid(){
        return AppConfig.getInstance(mContext).getAppId();
    }

    private String getPushInterfaceUrl(){
        // Returns null if the app config has no "notification_url" entry; doPushRequest then stops
        // the service.
        return AppConfig.getInstance(mContext).getConfig().get("notification_url");
    }

    private static Boolean isAllowPush(Context context) {
        String local_preference_prefix = PushService.local_preference_prefix;
        SharedPreferences pref = context.getSharedPreferences(
                new String(local_preference_prefix + context.getPackageName()),
                MODE_PRIVATE);
        Boolean retBoolean = pref.getBoolean(allow_push_message_key, true);
        return retBoolean;
    }

    public static void setAllowPush(Context context, boolean allow){
        SharedPreferences prefs = context.getSharedPreferences(
                new String(local_preference_prefix + context.getPackageName()),
                MODE_PRIVATE);
        // The previous value defaults to true, as in isAllowPush.
        Boolean preAllow = prefs.getBoolean(allow_push_message_key, true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(allow_push_message_key, allow);
        editor.commit();
        Log.i(PushService.TAG, "save boolean: " + allow);
        // The alarm changes only when the flag flips; for example false to true schedules a first
        // poll 10 seconds later, and true to false cancels it.
        if(allow != preAllow){
            initPushServiceAlarm(context);
        }
    }

    /**
     * Parses the reply, updates the timestamp and rate caches, notifies for newer messages and
     * stops the service.
     */
    private void dealWithResult(String s){
        String timeStamp = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // lastTime is read once before any save, so every comparison below measures against
            // the timestamp from before this reply.
            long lastTime = sdf.parse(getCachedTimeStamp()).getTime();
            JSONObject rootJsonObj = JsonUtils.parseObject(s);
            if(rootJsonObj != null && rootJsonObj.length()>0){
                if(rootJsonObj.has(TIME_STAMP_JSONKEY)){
                    timeStamp = JsonUtils.getString(rootJsonObj, TIME_STAMP_JSONKEY, "1970-1-1 00:00:00");
                    // The server's ts is saved only when it is later than the cached one, so the
                    // cache never moves backwards.
                    if(sdf.parse(timeStamp).getTime()>lastTime) {
                        saveTimeStamp(timeStamp);
                    }
                }

                if(rootJsonObj.has(TIME_CONFIG_JSONKEY)){
                    long rate = JsonUtils.getLong(rootJsonObj, TIME_CONFIG_JSONKEY);
                    // A new positive period is saved and the alarm rescheduled with its first
                    // firing one full period from now, e.g. config 300 gives polls every five
                    // minutes.
                    if(rate > 0 && rate != getCachedRate(mContext)){
                        saveRateToCache(rate);
                        cancelServiceAlarm(mContext, getPendingIntent(mContext));
                        setServiceAlarm(mContext, rate, rate, getPendingIntent(mContext));
                    }
                }

                // Without an "app" object there is nothing to notify, so the service stops.
                JSONObject pushJsonObj = JsonUtils.getJSONObject(rootJsonObj, "app");
                if(pushJsonObj == null){
                    stopSelf();
                    return;
                }
                mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                // Each key maps to one message object; the key is used only to look it up.
                for(Iterator iterator = pushJsonObj.keys(); iterator.hasNext();) {
                    String digest = (String) iterator.next();
                    JSONObject jsonObj = JsonUtils.getJSONObject(pushJsonObj, digest);

                    String appTime = JsonUtils.getString(jsonObj, "publictime", "1970-1-1 00:00:00");
                    long TimeStamp = sdf.parse(appTime).getTime();
                    // Compared with the current cache, not lastTime: if messages at T1 and then an
                    // older T2 (both after lastTime) arrive, both notify but the cache keeps T1.
                    if(TimeStamp > sdf.parse(getCachedTimeStamp()).getTime()) {
                        saveTimeStamp(appTime);
                    }
                    if(TimeStamp > lastTime && appTime.length()>0){
                        Log.i(TAG, "appTime:"+ appTime + "TimeStamp:" +TimeStamp + "lastTime:" +lastTime + "Timestamp:" +getCachedTimeStamp());
                        // Post-increment: the current count is this notification's id, and the
                        // next message gets the following one.
                        notifyMsg(notificationIdCount++, jsonObj);
                    }
                }
                stopSelf();
            }else{
                stopSelf();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化推送的alarm；只注册，但不马上启动
     * @param context
     */
    public static void initPushServiceAlarm(Context context){
        Boolean isNetwork = NetworkUtil.isNetworkAvailable(context);

        // Polling needs all three: auto-refresh enabled, a network and the user's permission;
        // otherwise any pending alarm is cancelled.
        if (AppConstants.autoRefresh && isNetwork && PushService.isAllowPush(context)) {
            // First firing after push_right_now_delay seconds, then every cached rate seconds.
            PushService.setServiceAlarm(context, push_right_now_delay, getCachedRate(context), getPendingIntent(context));
        } else {
            PushService.cancelServiceAlarm(context, getPendingIntent(context));
        }
    }

    /**
     * 请求远程数据
     */
    private void doPushRequest(){
        String urlAppDiy = getPushInterfaceUrl();
        // A missing or blank endpoint ends this run without a request.
        if(urlAppDiy == null || urlAppDiy.trim().length()==0){
            Log.i(PushService.TAG,  "push url is null");
            stopSelf();
            return;
        }

        StringLoadTask task = new StringLoadTask(mContext,
                new NetCallbacks.DownloadCallback() {

                    @Override
                    public void onComplete(Object data, Object attachment) {
                        // data is cast to String, so the loader must deliver text; an empty reply
                        // stops the service without touching the caches.
                        String s = (String) data;
                        Log.i(TAG, "Message:" + s);
                        if (s != null && s.trim().length() > 0) {
                            dealWithResult(s);
                        } else {
                            stopSelf();
                            Log.i(TAG, "result is null");
                        }
                    }
                });
        AppInfo.readTelephonyIds(mContext);
        // The parameters are appended directly, so the configured URL must already end in "?" or
        // "&"; the timestamp is form-encoded, e.g. "1970-1-1 00:00:00" becomes
        // "1970-1-1+00%3A00%3A00".
        String pushUrl = urlAppDiy + "appid="+getAppid()+"&ts=" + URLEncoder.encode(getCachedTimeStamp());
        Log.i(PushService.TAG,  "do request："+pushUrl);
        task.execute(new String[]{pushUrl});
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate: " + getPackageName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStart: " + getPackageName());
        // Rechecked on every firing; if any condition fails the repeating alarm is cancelled, so
        // polling stays off until initPushServiceAlarm schedules it again.
        if (!AppConstants.autoRefresh || !isAllowPush(mContext)
                || !NetworkUtil.isNetworkAvailable(mContext)) {
            cancelServiceAlarm(mContext, getPendingIntent(mContext));
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        doPushRequest();
        // The request completes asynchronously in the callback, which then stops the service; the
        // super call supplies the default sticky return value.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: " + getPackageName());
        super.onDestroy();
    }
}
