/*
 * At start-up, compares the app's versionCode with the one saved in a version file. When the app
 * is newer, it refreshes the cached data and resList from assets on a background thread while a
 * timer advances the splash progress; otherwise it adds the same progress at once. Either way, the
 * handler passed to checkVersion receives message 1 when done. The context must be an
 * AppcloudActivity throughout.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.os.Handler;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检测与复制文件
 *
 */
public final class VersionChecker {

    private Handler handler; // 保存初始化成功发给UI线程的handler

    /**
     * 开始检测版本
     *
     * @param handler
     */
    public final void checkVersion(final Context context, Handler handler) {
        this.handler = handler;
        int changedVersion = 0;
        int currentVersion = getVersionCode(context);

        String oldVersion = FileUtil.readFileUtf8ByPath(CacheDirs.getCacheDir(context, ""), "version");
        // A missing or unparseable file leaves the saved version at 0, so any positive versionCode
        // triggers the refresh.
        if (oldVersion != null) {
            JSONObject json = JsonUtils.parseObject(oldVersion);
            if (json != null) {
                changedVersion = JsonUtils.getInt(json, "versionCode", 0);
            }
        }
        if (currentVersion > changedVersion) {
            updating = true;
            Thread initThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startTimer(context);

                    // The data directory is wiped before assets are copied in, so no file from the
                    // old version remains there.
                    FileUtil.deleteRecursively(CacheDirs.getCacheDir(context, CacheDirs.dataDir));
                    // The version is saved only after this copy, so a run cut short here repeats
                    // the refresh on the next launch.
                    FileUtil.copyAssetsToPath(context, CacheDirs.dataDir, CacheDirs.getCacheDir(context, CacheDirs.dataDir));

                    // 保存版本号
                    saveVersionCode(context, getVersionCode(context));
                    // 把resList复制到sdcard
                    FileUtil.copyAssetsToPath(context, "resList", CacheDirs.getCacheDir(context, "") + File.separator + "resList");
                    // 删除旧的图片缓存
                    FileUtil.deleteRecursively(CacheDirs.getCacheDir(context, CacheDirs.imagesDir));

                    stopTimer();
                    notifyFinished();
                }
            });
            initThread.start();
        } else {
            AppcloudActivity activity = (AppcloudActivity) context;
            // 50 equals the most the timer can add (ten ticks of 5), so both paths reach the same
            // progress.
            activity.mInterfaceList.splashApi.addProgress(50);
            notifyFinished();
        }

    }

    /**
     * 保存版本号
     */
    private static void saveVersionCode(Context context, int versionCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("versionCode", versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Writes a versionCode field in the JSON form that checkVersion reads back.
        FileUtil.writeStringToFile(CacheDirs.getCacheDir(context, ""), "version", json.toString());
    }

    Timer progressTimer;
    TimerTask progressTask;
    int elapsedTicks = 0;

    private void startTimer(final Context context) {
        final AppcloudActivity activity = (AppcloudActivity) context;
        progressTimer = new Timer();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread every second from the start, and adds progress
                // only on the first ten ticks.
                elapsedTicks++;
                // 最多增加10次进度
                if (elapsedTicks <= 10) {
                    activity.mInterfaceList.splashApi.addProgress(5);
                }
            }
        };
        progressTimer.schedule(progressTask, 0, 1000);
    }

    private void stopTimer() {
        // Requires startTimer to have run; both fields are cleared afterwards.
        progressTimer.cancel();
        progressTask.cancel();
        progressTimer = null;
        progressTask = null;
    }

    /**
     * 通知更新完毕
     */
    final void notifyFinished() {
        // Uses the handler stored by checkVersion, which must be called first.
        handler.sendEmptyMessage(1);
    }

    /**
     * 获取版本号version code
     *
     * @return
     */
    static int getVersionCode(Context context) {
        int ret = 0;
        AppcloudActivity activity =  (AppcloudActivity) context;
        ret = activity.mInterfaceList.utilApi.getVersionCode();

        return ret;
    }

    public static volatile boolean updating = false;
}
