/*
 * Holds one process-wide ResultListener that one part of the app registers and another part
 * fetches in order to pass a BaseResp on.
 */
package com.obvanex.appcloud.util;

/**
 * 中转 回调类
 *
 */
public final class ListenerHolder {
    /**
     * A single slot: each set replaces the previous listener, and it stays null until the first
     * set.
     */
    private static ResultListener listener = null;

    // 上面的变量注册监听，用下面的方法获得监听，改变监听状态
    public static void setListener(ResultListener resultListener) {
        listener = resultListener;
    }

    public static ResultListener getListener() {
        return listener;
    }

    // 监听接口
    public interface ResultListener {
        public abstract void onResult(com.tencent.mm.sdk.modelbase.BaseResp baseResp);
    }
}
