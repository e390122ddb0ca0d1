/*
 * Builds the gallery shown in the activity's body area from a JSON config and keeps the web view
 * placed relative to it. configure parses the string, and applyConfig merges each key into the
 * shared GalleryStyle. applyConfig then picks a grid, picture or cover-flow gallery by style,
 * removes the galleries already shown, adds the new one, and posts a task that moves mBrowserDiv's
 * top margin onto or below it. The selection accessors and setPraiseNum read the active gallery's
 * position and index into config.content. The stop, pause and resume methods pass lifecycle calls
 * on to whichever gallery is present.
 */
package com.obvanex.appcloud.core.appui;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.api.Gallery_API;
import com.obvanex.appcloud.core.appui.clazz.CoverFlowGallery;
import com.obvanex.appcloud.core.appui.clazz.GridImageView;
import com.obvanex.appcloud.core.appui.clazz.PictureGallery;
import com.obvanex.appcloud.core.config.GalleryStyle;
import com.obvanex.appcloud.core.layout.LayoutPosition;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画廊管理类
 *
 */
public final class GalleryManager {
    /**
     * Values of config.style that pick the grid, picture and cover-flow galleries in applyConfig;
     * any other value removes and adds nothing.
     */
    private final int STYLE_GRID = 1;
    private final int STYLE_PICTURE = 2;
    private final int STYLE_COVER_FLOW = 3;
    /**
     * Values of config.layout: OVER puts the web view's top at the gallery's top, and BELOW puts
     * it under the gallery.
     */
    private final int LAYOUT_OVER = 1;
    private final int LAYOUT_BELOW = 2;
    /**
     * The gallery on screen for each style; removeGalleries nulls all three, and applyConfig then
     * sets the one it creates.
     */
    public GridImageView locGallery = null;
    public PictureGallery pictureGallery = null;
    public CoverFlowGallery coverFlowGallery = null;
    AppcloudActivity activity;
    public GalleryStyle config;
    private ImageView noContentView;
    private Gallery_API galleryApi;

    public GalleryManager(final AppcloudActivity activity) {
        this.activity = activity;
        galleryApi = this.activity.mInterfaceList.galleryApi;
        config = new GalleryStyle(activity);
    }

    /**
     * Static, so a single indicator slot is shared by every GalleryManager, and whichever instance
     * calls removeGalleries detaches it.
     */
    private static LinearLayout indicatorLayout = null;

    public final void configure(String jconfig) {

        JSONObject jConfig = null;
        try {
            // A parse failure passes null on, and applyConfig then changes nothing.
            jConfig = new JSONObject(jconfig);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        applyConfig(jConfig);
    }

    /**
     * Set in each style case and read later by the posted margin tasks; removeGalleries does not
     * reset it.
     */
    View currentView;

    private void applyConfig(JSONObject jConfig) {
        // These locals shadow the fields of the same names, which is why the fields are written
        // through this.
        CoverFlowGallery coverFlowGallery;
        GridImageView locGallery;
        PictureGallery pictureGallery;
        if (jConfig != null) {
            // Each key falls back to the value already in config, so keys missing from this JSON
            // keep their values from earlier calls.
            config.singleton = JsonUtils.opt(jConfig,
                    "singleton", config.singleton);
            config.identifier = JsonUtils.opt(jConfig,
                    "identifier", config.identifier);
            config.visible = JsonUtils.opt(jConfig,
                    "visible", config.visible);
            config.visibleNav = JsonUtils.opt(jConfig,
                    "visibleNav", config.visibleNav);
            config.column = JsonUtils.opt(jConfig,
                    "column", config.column);
            config.style = JsonUtils.opt(jConfig,
                    "style", config.style);

            config.selection = JsonUtils.opt(jConfig,
                    "selection", config.selection);

            config.layout = JsonUtils.opt(jConfig,
                    "layout", config.layout);

            // Only a given size is scaled; a kept one is already in pixels.
            if (jConfig.has("imageWidth")) {
                config.imageWidth = DensityUtils
                        .dpToPx(JsonUtils.opt(jConfig,
                                "imageWidth", config.imageWidth));
            }

            if (jConfig.has("imageHeight")) {
                config.imageHeight = DensityUtils
                        .dpToPx(JsonUtils.opt(jConfig,
                                "imageHeight", config.imageHeight));
            }
            config.enableMultiTouch = JsonUtils.opt(jConfig,
                    "enableMultiTouch", config.enableMultiTouch);

            config.autoPlayPeriod = JsonUtils.opt(jConfig,
                    "autoPlayPeriod", config.autoPlayPeriod);

            config.content = JsonUtils.opt(jConfig,
                    "content", config.content);
            config.scaleType = JsonUtils.opt(jConfig,
                    "scaleType", config.scaleType);

            config.singlePic = JsonUtils.opt(jConfig,
                    "singPic", config.singlePic);

            config.onSelectedJsFunName = JsonUtils.opt(jConfig,
                    "onSelectedJsFunName", config.onSelectedJsFunName);

            // This method only sets the flag, never clears it; while the flag stays set, the block
            // below forces picture style.
            if (config.singlePic) {
                galleryApi.setViewSinglePicFlag(true);
            }
            if (galleryApi.isViewSinglePicFlag()) {
                // Single-picture mode overrides the configured style and image size with the full
                // screen size in pixels.
                config.style = STYLE_PICTURE;
                config.imageWidth = DensityUtils.screenWidth;
                config.imageHeight = DensityUtils.screenHeight;
            }

            switch (config.style) {
                case STYLE_GRID:
                    removeGalleries();
                    locGallery = new GridImageView(activity, config);
                    locGallery.setPadding(3, 3, 3, 3);
                    this.locGallery = locGallery;
                    currentView = locGallery;
                    activity.mLayout.addToArea(LayoutPosition.BODY, 0, locGallery);
                    break;
                case STYLE_PICTURE:
                    if (galleryApi.isViewSinglePicFlag()) {
                        // The index from galleryApi wins. When it is negative, the content is
                        // searched for the item whose infos.cid equals getViewPicCid; for example,
                        // pid 42 with content[2].infos.cid "42" gives selection 2. A missing cid
                        // counts as "0", and a non-numeric one makes Integer.valueOf throw out of
                        // applyConfig.
                        config.selection = galleryApi.getViewPicIndex();
                        if (config.selection < 0) {
                            int pid = galleryApi.getViewPicCid();
                            for (int i = 0; config.content != null && i < config.content.length(); i++) {
                                String cid = JsonUtils.opt(JsonUtils.getJSONObject(JsonUtils.getJSONObject(config.content, i), "infos"),
                                        "cid", "0");
                                if (Integer.valueOf(cid).intValue() == pid) {
                                    config.selection = i;
                                    break;
                                }
                            }
                        }

                        // No match leaves selection negative, so it falls back to the first
                        // picture.
                        if (config.selection < 0) {
                            config.selection = 0;
                        }
                    }
                    removeGalleries();
                    pictureGallery = new PictureGallery(activity, config);
                    pictureGallery.setBackgroundDrawable(null);
                    this.pictureGallery = pictureGallery;

                    currentView = pictureGallery;

                    activity.mLayout.addToArea(LayoutPosition.BODY, 0, pictureGallery);
                    // When the gallery returns an indicator, it goes into the root layout at full
                    // size rather than into the body area. It is kept in the static field so that
                    // removeGalleries can take it out again.
                    if ((indicatorLayout = pictureGallery.showGalleryViewPage()) != null) {
                        Log.i("GalleryManager", "add indicator layout");
                        activity.mLayout.rootLayout.addView(indicatorLayout, new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    }
                    break;
                case STYLE_COVER_FLOW:
                    removeGalleries();
                    coverFlowGallery = new CoverFlowGallery(activity, config);
                    this.coverFlowGallery = coverFlowGallery;
                    currentView = coverFlowGallery;
                    activity.mLayout.addToArea(LayoutPosition.BODY, 0, coverFlowGallery);
                    // The album name and time views are added after the gallery, and
                    // removeGalleries removes all three together.
                    activity.mLayout.addToArea(LayoutPosition.BODY, -1, coverFlowGallery.mAlbumName);
                    activity.mLayout.addToArea(LayoutPosition.BODY, -1, coverFlowGallery.mAlbumTime);
                    break;
                default:
                    break;
            }

            // The margin work is posted so it runs on a later pass of the UI thread, giving the
            // newly added view a chance to be laid out before its params and height are read. Both
            // tasks cast the layout params to RelativeLayout.LayoutParams.
            if (currentView != null)
                if (config.layout == LAYOUT_OVER) {
                    currentView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.mBrowserDiv != null) {
                                RelativeLayout.LayoutParams layoutParamsLay = (RelativeLayout.LayoutParams) activity.mBrowserDiv.getLayoutParams();
                                RelativeLayout.LayoutParams layoutParamsImg = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
                                layoutParamsLay.topMargin = layoutParamsImg.topMargin;
                                activity.mBrowserDiv.setLayoutParams(layoutParamsLay);
                                Log.i("GalleryManager", "in LocGallery1,over, set webview topMargin:" + layoutParamsLay.topMargin);
                            }
                        }
                    });
                } else if (config.layout == LAYOUT_BELOW) {
                    currentView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.mBrowserDiv != null) {
                                RelativeLayout.LayoutParams layoutParamsLay = (RelativeLayout.LayoutParams) activity.mBrowserDiv.getLayoutParams();
                                // A gallery with topMargin 50 and height 300 gives the web view
                                // topMargin 350; with visible false it gets 50, the same as
                                // LAYOUT_OVER.
                                int m = config.visible ? currentView.getHeight() : 0;
                                RelativeLayout.LayoutParams layoutParamsImg = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
                                layoutParamsLay.topMargin = layoutParamsImg.topMargin + m;
                                activity.mBrowserDiv.setLayoutParams(layoutParamsLay);
                                Log.i("GalleryManager", "in LocGallery2, top, set webview topMargin:" + layoutParamsLay.topMargin);
                            }
                        }
                    });
                }

            // The placeholder image is created once and centred in the body area, so a further
            // empty config adds nothing more. Any config with content, or with visible false,
            // removes it.
            if (config.visible && (config.content == null || config.content.length() == 0)) {
                if (noContentView == null) {
                    noContentView = new ImageView(activity);
                    noContentView.setBackgroundResource(R.drawable.no_content1);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
                            RelativeLayout.TRUE);
                    activity.mLayout.addChildWithParams(LayoutPosition.BODY, noContentView,
                            layoutParams);
                }
            } else {
                hideNoContent();
            }
        }
    }

    /**
     * Nulling the field lets the next empty config create and add a fresh placeholder.
     */
    public final void hideNoContent() {
        if (noContentView != null) {
            activity.mLayout.removeFromArea(LayoutPosition.BODY, noContentView);
            noContentView = null;
        }
    }

    public final void removeGalleries() {
        if (locGallery != null) {
            activity.mLayout.removeFromArea(LayoutPosition.BODY, locGallery);
            locGallery = null;
        }
        if (indicatorLayout != null) {
            Log.i("GalleryManager", "remove");
            activity.mLayout.rootLayout.removeView(indicatorLayout);
            indicatorLayout = null;
        }
        // clear is called on the picture gallery before it leaves the layout.
        if (pictureGallery != null) {
            pictureGallery.clear();
            activity.mLayout.removeFromArea(LayoutPosition.BODY, pictureGallery);
            pictureGallery = null;
        }
        if (coverFlowGallery != null) {
            activity.mLayout.removeFromArea(LayoutPosition.BODY, coverFlowGallery);
            activity.mLayout.removeFromArea(LayoutPosition.BODY, coverFlowGallery.mAlbumName);
            activity.mLayout.removeFromArea(LayoutPosition.BODY, coverFlowGallery.mAlbumTime);
            coverFlowGallery = null;
        }
    }

    public final void preview() {
        if (config.style == STYLE_PICTURE) {
            if (pictureGallery != null) {
                pictureGallery.preview();
            }
        }
    }

    /**
     * Grid style, an unknown style or a missing gallery all give 0, so the selection methods then
     * work on the first content item.
     */
    private int getSelectedIndex() {
        if (config.style == STYLE_GRID) {
        } else if (config.style == STYLE_PICTURE) {
            if (pictureGallery != null) {
                return pictureGallery.getRealSelectedItemPosition();
            }
        } else if (config.style == STYLE_COVER_FLOW) {
            if (coverFlowGallery != null) {
                return coverFlowGallery.getSelectedItemPosition();
            }
        }
        return 0;
    }

    public final JSONObject getSelectedInfos() {
        JSONObject jsonObj = null;

        int index = getSelectedIndex();
        // Skips a negative position reported by the picture or cover-flow gallery.
        if (index >= 0) {
            // Any exception while reading content is swallowed, and the method returns whatever
            // jsonObj holds at that point.
            try {
                jsonObj = JsonUtils.getJSONObject(config.content, index);
                jsonObj = JsonUtils.getJSONObject(jsonObj, "infos");
            } catch (Exception e) {

            }
        }
        return jsonObj;
    }

    public final JSONObject getSelectedItem() {
        JSONObject jsonObj = null;

        int index = getSelectedIndex();
        if (index >= 0) {
            try {
                jsonObj = JsonUtils.getJSONObject(config.content, index);
            } catch (Exception e) {

            }
        }
        return jsonObj;
    }

    /**
     * Writes praise_num into the selected item's infos in place inside config.content, then has
     * mNodeProcesser reload. putOpt stores nothing for a null value, but the reload still runs.
     */
    public final void setPraiseNum(String praise_num) {
        int index = getSelectedIndex();
        if (index >= 0) {
            JSONObject jsonObj = JsonUtils.getJSONObject(config.content, index);
            if (jsonObj != null) {
                JSONObject infos = JsonUtils.getJSONObject(jsonObj, "infos");
                if (infos != null) {
                    try {
                        infos.putOpt("praise_num", praise_num);
                        activity.mNodeProcesser.reload();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns "0" only when a lookup throws, such as when the item has no infos object; otherwise
     * the value comes from optString.
     */
    public final String getPraiseNum() {
        int index = getSelectedIndex();
        if (index >= 0) {
            try {
                JSONObject jsonObj = JsonUtils.getJSONObject(config.content, index);
                jsonObj = jsonObj.optJSONObject("infos");
                return jsonObj.optString("praise_num");
            } catch (Exception e) {
            }
        }
        return "0";
    }


    public final void stopGalleries() {
        if (pictureGallery != null) {
            pictureGallery.stop();
        }

        if (locGallery != null) {
            // The grid gallery is stopped with cancelAllTasks, the same call pauseLocGallery uses.
            locGallery.cancelAllTasks();
        }

        if (coverFlowGallery != null) {
            coverFlowGallery.stop();
        }
    }

    public final void pauseLocGallery() {
        if (locGallery != null) {
            locGallery.cancelAllTasks();
        }
    }

    /**
     * refresh reloads the grid after pauseLocGallery has cancelled its tasks.
     */
    public final void resumeLocGallery() {
        if (locGallery != null) {
            locGallery.refresh();
        }
    }

    /**
     * The id is passed straight to setSelection as a position; without a grid gallery the call
     * does nothing.
     */
    public final void selectLocGalleryItem(int id) {
        if (locGallery != null) {
            locGallery.setSelection(id);
        }
    }
}
