/*
 * Turns an href from a page into an action for the AppcloudActivity the processer was built with.
 * handleHref reads a target prefix off the link and passes the rest, with the matching target, to
 * dispatchHref. dispatchHref first checks for script, internal, external, browser and
 * mailto/tel/sms schemes, and only then chooses by target. Intents for other apps go through
 * startOrTip; new pages go through openInNewPage or openForResult, which also fill the shared
 * CallbackQueue.
 */
package com.obvanex.appcloud.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.event.CallbackQueue;
import com.obvanex.appcloud.core.dialog.TipApi;
import com.obvanex.appcloud.core.layout.PageContainer;

import java.util.List;

/**
 * 处理相关URL Schema，进行跳转动作
 *
 */
public final class SchemaProcesser {

    // 日志Tag
    protected static final String TAG = "SchemaProcesser";

    // ctx, 界面
    AppcloudActivity activity;
    PageContainer layout;

    /**
     * 构造处理器
     *
     * @param act
     *            AppcloudActivity实例
     */
    public SchemaProcesser(AppcloudActivity act) {
        super();
        this.activity = act;
        // The activity's page container as it was at construction; every runScript, navigateTo and
        // loadUrlOnCurrent call below goes to it.
        this.layout = act.mLayout.pageContainer;
    }

    /**
     * 分发URL命令到各个处理函数
     *
     * @param href
     *            URL字串
     * @param target
     *            打开的目标窗口
     */
    public final void dispatchHref(String href, String target) {
        // Null, empty or whitespace-only hrefs do nothing. Each prefix below matches only in its
        // exact or fully upper-cased spelling, so a mixed-case prefix falls through to the target
        // checks.
        if (href == null || href.trim().length() == 0)
            return;
        Log.i(TAG, "target:" + target + "  href:" + href); //$NON-NLS-1$

        // 为了防止href: javascript:alert('底部浮动菜单'); 故改为trim.
        String trimedHref = href.trim();
        if (trimedHref != null && trimedHref.length() != 0) {
            // 执行脚本
            if (trimedHref.startsWith(AppConstants.jsPrefix)
                    || trimedHref.startsWith(AppConstants.jsPrefix.toUpperCase())) {
                // The whole trimmed href, prefix included, is passed to runScript.
                layout.runScript(trimedHref);
            } else if (trimedHref.startsWith(AppConstants.internalPrefix)
                    || trimedHref.startsWith(AppConstants.internalPrefix.toUpperCase())) {
                href = trimedHref.substring(AppConstants.internalPrefix.length()); // 剥离出url
                activity.mInterfaceList.dispatchOpt(href);
            } else if (trimedHref.startsWith(AppConstants.externalPrefix)
                    || trimedHref.startsWith(AppConstants.externalPrefix.toUpperCase())) {
                href = trimedHref.substring(AppConstants.externalPrefix.length());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The part after the external prefix becomes the Uri of an ACTION_VIEW intent,
                // handled by whichever app accepts it.
                intent.setData(Uri.parse(href));
                startOrTip(intent, trimedHref);
            } else if (trimedHref.startsWith(AppConstants.browserPrefix)
                    || trimedHref.startsWith(AppConstants.browserPrefix.toUpperCase())) {
                // 获取真实的url
                String url = trimedHref.substring(AppConstants.browserPrefix.length());
                this.openInNewPage(url);
            } else if (trimedHref.startsWith(AppConstants.mailtoPrefix)
                    || trimedHref.startsWith(AppConstants.mailtoPrefix.toUpperCase())
                    || trimedHref.startsWith(AppConstants.telPrefix) || trimedHref.startsWith(AppConstants.telPrefix.toUpperCase())
                    || trimedHref.startsWith(AppConstants.smsPrefix) || trimedHref.startsWith(AppConstants.smsPrefix.toUpperCase())) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Here the scheme is part of the Uri, so the href is used whole rather than
                // stripped.
                intent.setData(Uri.parse(trimedHref));
                startOrTip(intent, trimedHref);
            } else if (target != null && target.equalsIgnoreCase(AppConstants.windowTarget)) {
                // From here on no scheme prefix matched, and the target alone decides.
                // windowTarget opens a new activity, blankTarget navigates the container,
                // selfTarget reloads in place, nodeTarget goes to the node processer, and
                // autoTarget restarts the main activity.
                this.openInNewPage(trimedHref);
            } else if (target != null && target.equalsIgnoreCase(AppConstants.blankTarget)) {
                this.layout.navigateTo(trimedHref);
            } else if ((target != null && target.equalsIgnoreCase(AppConstants.selfTarget))) {
                this.layout.loadUrlOnCurrent(trimedHref);
            } else if (target != null && target.equalsIgnoreCase(AppConstants.nodeTarget)) { // 转到模板处理
                activity.mNodeProcesser.open(trimedHref, null);
            } else if (target != null && target.equalsIgnoreCase(AppConstants.autoTarget)) {
                launchMain(activity, trimedHref);
            } else { //如果无前缀或不认识前缀，则加载 href 为网址
                // A null or unknown target behaves like selfTarget.
                this.layout.loadUrlOnCurrent(trimedHref);
            }
        }
    }
    
    /**
     * Starts the intent, or tips that no app on the phone can handle href.
     */
    private void startOrTip(Intent intent, String href) {
        PackageManager pm = this.activity.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only the activities that startActivity could choose for this
        // implicit intent.
        List<ResolveInfo> intentList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // 没有可处理该Intent的应用时给出提示
        if (intentList.size() == 0) {
            // With no handler, a two-second tip naming the href is shown instead, so startActivity
            // is never called and cannot throw ActivityNotFoundException.
            TipApi tip = new TipApi(this.activity);
            tip.showTipWithDuration("您的手机无法处理:" + href, 2 * 1000);
        } else {
            this.startWithTransition(this.activity, intent);
        }
    }

     /**
     * 启动主界面的入口.
     * 
     * @param activity
     */
    public static void launchMain(Context activity,String active) {
        

        Intent intent = new Intent();
        intent.putExtra(AppConstants.homeUrlKey, active);
        // The class name is the package name joined to AppMain's simple name, so this resolves
        // only while AppMain is declared under the app's package name.
        intent.setComponent(new ComponentName(activity.getPackageName(), activity.getPackageName()+"."+AppMain.class.getSimpleName()));
        // NEW_TASK lets a non-activity Context start it. CLEAR_TOP with SINGLE_TOP reuses a
        // running instance, finishes the activities above it and hands it the new home url.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        activity.startActivity(intent);
    }

    /**
     * 处理标签a的href属性, 根据前缀确定打开方式
     *
     * @param href
     *            a标签的href属性值
     * @return 是否成功处理了href
     */
    public final boolean handleHref(String href) {
        // The literal text null, in any case, counts as no href and returns false.
        if (href == null || href.trim().length() == 0 || href.trim().equalsIgnoreCase("null"))
            return false;
        Log.i(TAG, "href:" + href); //$NON-NLS-1$
        href = href.trim();

        // Each target prefix is cut off and mapped to its target. dispatchHref still checks scheme
        // prefixes first, so a window prefix followed by a script prefix runs the script instead
        // of opening a window.
        if (href.startsWith(AppConstants.windowPrefix) ||
                href.startsWith(AppConstants.windowPrefix.toUpperCase()))
            dispatchHref(href.substring(AppConstants.windowPrefix.length()), AppConstants.windowTarget);
        else if (href.startsWith(AppConstants.blankPrefix) ||
                href.startsWith(AppConstants.blankPrefix.toUpperCase()))
            dispatchHref(href.substring(AppConstants.blankPrefix.length()), AppConstants.blankTarget);
        else if (href.startsWith(AppConstants.selfPrefix) ||
                href.startsWith(AppConstants.selfPrefix.toUpperCase()))
            dispatchHref(href.substring(AppConstants.selfPrefix.length()), AppConstants.selfTarget);
        else if (href.startsWith(AppConstants.autoPrefix) ||
                href.startsWith(AppConstants.autoPrefix.toUpperCase()))
            dispatchHref(href.substring(AppConstants.autoPrefix.length()), AppConstants.autoTarget);
        else if (href.startsWith(AppConstants.nodePrefix) ||
                href.startsWith(AppConstants.nodePrefix.toUpperCase()))
            dispatchHref(href.substring(AppConstants.nodePrefix.length()), AppConstants.nodeTarget);
        else
            dispatchHref(href, AppConstants.selfTarget);
        // True for every href that passed the checks above, whatever dispatchHref then did.
        return true;
    }

    /***
     * 打开当前页面: 有lastUrl时调用runScript, 否则跳转href
     *
     * @param href
     */
    public final void openCurrentPage(String href) {
        if (this.layout.currentWebView != null) {
            String url = this.layout.lastUrl;
            if (!TextUtils.isEmpty(url)) {
                layout.runScript(url);
            } else {
                // An empty target matches no target name, so unless a scheme prefix applies, the
                // href loads in the current page.
                dispatchHref(href, ""); // 如果没有lastUrl, 就跳转当前open()的url内容
            }
        }
    }

    /**
     * 在新页面中打开
     *
     * @param href
     */
    private void openInNewPage(String href) {
        // The check runs on a lower-cased copy, so the prefix is dropped whatever its case.
        if (href.toLowerCase().startsWith(AppConstants.windowTarget)) {
            href = href.substring(7);
        }
        // 打开新的activity
        Intent intent = new Intent();
        intent.setClass(this.activity, AppcloudActivity.class);
        intent.putExtra(AppConstants.homeUrlKey, href);
        // Stores this activity and the onAppear event on the CallbackQueue singleton before
        // launching. openForResult writes the same two fields, so whichever call runs last sets
        // them.
        CallbackQueue.getInstance().activity = this.activity;
        CallbackQueue.getInstance().eventName = "onAppear";
        startWithTransition(this.activity, intent);
    }

    public final void openForResult(String href, String eventName) {
        if (href.toLowerCase().startsWith(AppConstants.windowTarget)) {
            href = href.substring(7);
        }
        Intent intent = new Intent();
        intent.setClass(this.activity, AppcloudActivity.class);
        intent.putExtra(AppConstants.homeUrlKey, href);
        CallbackQueue.getInstance().activity = this.activity;
        CallbackQueue.getInstance().eventName = eventName;
        // Request code 1 here and 0 in startWithTransition tell the two kinds of launch apart when
        // results return.
        this.activity.startActivityForResult(intent, 1);
    }

    private void startWithTransition(AppcloudActivity a, Intent i) {
        a.startActivityForResult(i, 0);
        // Must come right after the start call so that the push-left animations replace the
        // default transition.
        this.activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

    }
}
