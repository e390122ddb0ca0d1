/*
 * Base class for native toolbar-style panels (isJsApi returns false). Subclasses own the
 * BaseLayout in mToolbarPanel. setAttribute and setViewAttribute are empty hooks here, and
 * setContent only records that content has arrived. On a new style the panel view is removed from
 * its parent, and subclasses then clear the reference.
 */
package com.obvanex.appcloud.core.appui.api;

import android.view.ViewGroup;
import android.view.ViewParent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.BaseLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ToolPanelAPI extends ApiBase {
    protected BaseLayout mToolbarPanel;
    /**
     * False until setContent runs; callers can reset it through setContentInited.
     */
    private boolean mContentInited = false;

    public void setAttribute(final JSONObject attribute) {
    }

    public void setContent(final JSONArray content) {
        mContentInited = true;
    }

    public void setViewAttribute(JSONArray attributes) {
    }

    public ToolPanelAPI(AppcloudActivity activity) {
        super(activity);
    }

    @Override
    public boolean isJsApi() {
        return false;
    }

    @Override
    public void onGotNewStyle() {
        super.onGotNewStyle();
        if (mToolbarPanel != null) {
            // The view is detached so that a new panel can take its place; the field itself is
            // cleared by subclasses after this call.
            ViewParent parent = mToolbarPanel.getView().getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mToolbarPanel.getView());
            }
        }
    }

    public boolean hasContentInited() {
        return mContentInited;
    }

    public void setContentInited(boolean contentInited) {
        mContentInited = contentInited;
    }


}
