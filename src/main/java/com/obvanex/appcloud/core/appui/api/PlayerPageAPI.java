/*
 * Owns the native player page and forwards the play item, play state, lyric files and page
 * switches to it. showPlayerPage creates the page, and every other call is ignored until then.
 * onDestroy releases the page and clears it. isShowing reports only whether a page object exists.
 * Page switching and playlist toggling are posted to the UI thread and recheck the page when they
 * run. The item, status and lyric calls run directly on the caller's thread.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.PlayerPagerView;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;

import java.io.File;

public class PlayerPageAPI extends ApiBase {
    public static final String INTERFACE_NAME = "playerpage";
    public static final String TAG = PlayerPageAPI.class.getSimpleName();


    private PlayerPagerView mPlayerPage;

    public PlayerPageAPI(AppcloudActivity ctx) {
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

    /**
     * Creating the page is idempotent; a second call keeps the existing page.
     */
    public void showPlayerPage() {
        if (mPlayerPage == null) {
            mPlayerPage = new PlayerPagerView(mActivity);
        }
    }

    /**
     * True from showPlayerPage until onDestroy, because no other method clears the field.
     */
    public boolean isShowing() {
        return mPlayerPage != null;
    }


    /**
     * This call, setPlayItem and setStatus reach the page on the calling thread without posting,
     * unlike switchToPos and showOrHidePlaylist.
     */
    public void onGetLyricFile(File destFile, PlayItem playItem) {
        if (mPlayerPage != null) {
            mPlayerPage.onLyricDownloaded(destFile, playItem);
        }
    }

    public void setPlayItem(PlayItem item) {
        if (mPlayerPage != null) {
            mPlayerPage.setPlayItem(item);
        }
    }

    public void setStatus(int status) {
        if (mPlayerPage != null) {
            mPlayerPage.onPlayStateChanged(status);
        }
    }

    @Override
    public void onDestroy(AppcloudActivity ctx) {
        super.onDestroy(ctx);
        // Released and then cleared, so every later call on this API does nothing.
        if (mPlayerPage != null) {
            mPlayerPage.release();
            mPlayerPage = null;
        }
    }

    public void switchToPos(final int pos) {
        if (mPlayerPage != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPlayerPage != null) {	// onDestroy may have run first
                        mPlayerPage.setPage(pos);
                    }
                }
            });
        }
    }


    public void showOrHidePlaylist() {
        if (mPlayerPage != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rechecked on the UI thread for the same reason as in switchToPos.
                    if (mPlayerPage != null) {
                        mPlayerPage.togglePage();
                    }
                }
            });
        }
    }
}
