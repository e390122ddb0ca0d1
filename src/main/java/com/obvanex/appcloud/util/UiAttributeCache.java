/*
 * Keeps UI attribute values as files under the app's data cache directory, one file per name,
 * named by the MD5 of that name. A writeAttribute with a given name and a readAttribute with the
 * same url therefore meet on the same file. Reads and writes are synchronized on the single shared
 * instance.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.util.Log;

import com.obvanex.appcloud.core.appui.beans.UIAttribute;

/**
 * UI属性缓存
 */
public final class UiAttributeCache {

    private static UiAttributeCache instance = null;

    public static UiAttributeCache getInstance(Context ctx) {
        if (instance == null) {
            instance = new UiAttributeCache(ctx);
        }
        return instance;
    }

    private Context appContext;

    /**
     * Static and set each time an instance is built, so both paths stay null until getInstance is
     * first called.
     */
    public static String basePath = null;
    public static String uiCachePath = null;

    private UiAttributeCache(Context ctx) {
        this.appContext = ctx.getApplicationContext();
        basePath = CacheDirs.getCacheDir(this.appContext, "");
        uiCachePath = CacheDirs.getCacheDir(this.appContext, CacheDirs.dataDir);
    }

    /**
     * 从缓存文件中读取active
     *
     * @param url
     * @return active pojo
     */
    public synchronized UIAttribute readAttribute(String url) {
        UIAttribute uiAttribute = new UIAttribute();

        if (url != null) {
            String md5 = AppConstants.md5(url);
            String content = FileUtil.readFileUtf8ByPath(uiCachePath, md5);
            uiAttribute.setName(url);
            Log.i("MD5", "MD5:" + md5 + "uiAttribute:" + content);
            // An empty file counts as a miss, and the method returns null, just as it does for a
            // null url.
            if(content.length()!=0){
            uiAttribute.setValue(content);
            return uiAttribute;
            }
        }
        return null;
    }

    /**
     * 写入缓存
     *
     * @param uiAttribute
     */
    public synchronized void writeAttribute(UIAttribute uiAttribute) {
        if (uiAttribute != null) {
            Log.i("Write URL", uiAttribute.getName());
            FileUtil.writeStringToFile(uiCachePath, AppConstants.md5(uiAttribute.getName()), uiAttribute.getValue());
        }
    }

}
