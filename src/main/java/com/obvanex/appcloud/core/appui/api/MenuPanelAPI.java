/*
 * Drives a popup menu panel from a style made of an attribute object and a content array. Each
 * setter first records the call in ToolPanelAPI, creates a PopupMenuLayout on the calling thread
 * if there is none, and then applies the data on the UI thread. showPopup toggles the popup only
 * once a panel exists. A new style detaches the old panel and drops it, so the next setter builds
 * a fresh one.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.PopupMenuLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuPanelAPI extends ToolPanelAPI {
    public static final String INTERFACE_NAME = "menupanel";
    public static final String TAG = MenuPanelAPI.class.getSimpleName();

    public MenuPanelAPI(AppcloudActivity ctx) {
        super(ctx);
    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    /**
     * Attributes are applied before content; each setter creates the panel if it is missing, so
     * either one alone is enough to build it.
     */
    @Override
    public void setStyle(final JSONObject attribute, final JSONArray content) {
        setAttribute(attribute);
        setContent(content);
    }


    @Override
    public void setContent(final JSONArray content) {
        super.setContent(content);
        if (mToolbarPanel == null) {
            mToolbarPanel = new PopupMenuLayout(mActivity);
        }
        // Only the call on the panel is posted, and the panel reference is read when the runnable
        // runs.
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
            mToolbarPanel = new PopupMenuLayout(mActivity);
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToolbarPanel.setAttribute(attribute);
            }
        });
    }

    /**
     * Does nothing before any style has created the panel; the cast holds because this class only
     * ever assigns a PopupMenuLayout.
     */
    public void showPopup() {
        if (mToolbarPanel != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PopupMenuLayout) mToolbarPanel).togglePopup();
                }
            });
        }
    }

    @Override
    public void onGotNewStyle() {
        super.onGotNewStyle();
        // Cleared after super has removed the view from its parent, so the next setAttribute or
        // setContent builds a new panel.
        mToolbarPanel = null;
    }
}
