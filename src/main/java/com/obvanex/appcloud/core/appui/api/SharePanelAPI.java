/*
 * Drives the share bar panel from an attribute object and a content array. setStyle applies
 * attributes before content. setAttribute creates a ShareLayout and adds its view to the share bar
 * area the first time, then applies the attributes on the UI thread. A new style detaches the
 * panel view and clears the reference, so the next style builds and adds a new panel.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.FooterPanel;
import com.obvanex.appcloud.core.layout.LayoutPosition;
import com.obvanex.appcloud.core.layout.ShareLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharePanelAPI extends ToolPanelAPI {
    private static final String INTERFACE_NAME = "sharebar";
    private static final String TAG = SharePanelAPI.class.getSimpleName();

    public SharePanelAPI(AppcloudActivity ctx) {
        super(ctx);
    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }


    @Override
    public void setContent(final JSONArray content) {
        super.setContent(content);
        // A FooterPanel is created only when no panel exists; through setStyle, setAttribute has
        // already made the ShareLayout, so the content goes to that.
        if (mToolbarPanel == null) {
            mToolbarPanel = new FooterPanel(mActivity);
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToolbarPanel.setContent(content);
            }
        });

    }

    @Override
    public void setAttribute(final JSONObject attribute) {
        super.setAttribute(attribute);
        if (mToolbarPanel == null) {
            mToolbarPanel = new ShareLayout(mActivity);
            // The view is added to the layout only when the panel is created, on the calling
            // thread, before the attributes are posted.
            mLayout.addToArea(LayoutPosition.SHARE_BAR, -1, mToolbarPanel.getView());
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToolbarPanel.setAttribute(attribute);
            }
        });
    }

    @Override
    public void onGotNewStyle() {
        super.onGotNewStyle();
        mToolbarPanel = null;
    }

    @Override
    public void setStyle(JSONObject attribute, JSONArray content) {
        setAttribute(attribute);
        setContent(content);
    }

}
