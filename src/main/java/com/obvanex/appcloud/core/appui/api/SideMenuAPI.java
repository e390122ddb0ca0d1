/*
 * Builds the side menu once from a non-empty attribute object and content array, and then shows,
 * hides or toggles it. setStyle creates the SideMenuPanel on the calling thread and adds it to the
 * side menu area. It then posts the menu style to the UI thread and marks the menu as initialised.
 * Later styles are ignored. Every query and toggle does nothing, or returns false or -1, before a
 * panel exists.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.LayoutPosition;
import com.obvanex.appcloud.core.layout.SideMenuPanel;

import org.json.JSONArray;
import org.json.JSONObject;

public class SideMenuAPI extends ApiBase {

    private static final String INTERFACE_NAME = "sidemenu";
    private static final String TAG = SideMenuAPI.class.getSimpleName();
    /**
     * Keeps the activity passed in; the show and hide methods post through it.
     */
    protected AppcloudActivity mCtx;

    public SideMenuPanel mSideMenuPanel=null;
    private boolean mInited = false;

    public SideMenuAPI(AppcloudActivity ctx) {
        super(ctx);
        mCtx = ctx;
    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    @Override
    public void setStyle(final JSONObject attribute, final JSONArray content) {
        // A null or empty attribute or content leaves mInited false, so a later call can still
        // build the menu.
        if (!mInited && attribute!=null && attribute.length()!=0 && content!=null && content.length()!=0){

            if (mSideMenuPanel == null){
                mSideMenuPanel = new SideMenuPanel(mActivity);
                mLayout.addToArea(LayoutPosition.SIDE_MENU, -1, mSideMenuPanel );
            }

            mActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    mSideMenuPanel.setMenuStyle(attribute, content);
                }
            });
            // Set as soon as the style is posted, so isInited can return true before setMenuStyle
            // has run.
            mInited=true;
        }
    }

    public void showOrHideSidebar(){
        if (mSideMenuPanel != null){
            mCtx.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    mSideMenuPanel.toggleMenu();
                }
            });
        }
    }


    public void showSidebar(){
        if (mSideMenuPanel != null){
            mCtx.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    mSideMenuPanel.showMenu();
                }
            });
        }
    }


    public void hideSidebar(){
        if (mSideMenuPanel != null){
            mCtx.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    mSideMenuPanel.hideMenu();
                }
            });
        }
    }

    public boolean isSlideMenuOut(){
        return mSideMenuPanel == null ? false : mSideMenuPanel.isMenuOut();
    }

    public int hasColumn(String id){
        // Returns -1 when no panel exists; otherwise it uses the static indexOfColumn lookup on
        // SideMenuPanel.
        return mSideMenuPanel == null ? -1 : SideMenuPanel.indexOfColumn(id);
    }

    public boolean isInited() {
        return mInited;
    }
}
