/*
 * Supplies the playlist view to native code and refreshes it; isJsApi returns false. The panel is
 * created by the first getPlaylistView, and updateDisplay posts a refresh to the UI thread only
 * after that.
 */
package com.obvanex.appcloud.core.appui.api;

import android.view.View;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.PlayListPanel;

public class PlayListAPI extends ApiBase {
    public static final String INTERFACE_NAME = "playlist";
    public static final String TAG = PlayListAPI.class.getSimpleName();

    private PlayListPanel mPlayListPanel;

    public PlayListAPI(AppcloudActivity ctx) {
        super(ctx);
    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    @Override
    public boolean isJsApi() {
        return false;
    }

    public View getPlaylistView() {
        if (mPlayListPanel == null) {
            mPlayListPanel = new PlayListPanel(mActivity);
        }
        // The panel is created once, but createView is called again on every getPlaylistView call.
        View contentView = mPlayListPanel.createView();
        return contentView;
    }

    public void updateDisplay() {
        // Before the first getPlaylistView there is no panel, so nothing is refreshed.
        if (mPlayListPanel != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayListPanel.refresh();
                }
            });
        }
    }
}
