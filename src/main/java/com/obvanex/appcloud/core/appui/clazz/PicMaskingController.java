/*
 * Owns one masking fragment placed over the page. Whether the gallery is in single-picture mode is
 * read once, at construction, and fixes both the fragment type and its layout slot. The fragment
 * is added immediately and is tracked under a fixed tag.
 */
package com.obvanex.appcloud.core.appui.clazz;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.fragment.MaskingFragment;
import com.obvanex.appcloud.core.fragment.MaskingFragmentPic;
import com.obvanex.appcloud.core.fragment.MaskingFragmentSimple;
import com.obvanex.appcloud.core.layout.LayoutPosition;

import org.json.JSONObject;

public final class PicMaskingController {
	private AppcloudActivity activity;
    private MaskingFragment maskingFragment;
    private boolean singlePicMode;

    public PicMaskingController(AppcloudActivity activity) {
        this.activity = activity;
        singlePicMode = activity.mInterfaceList.galleryApi.isViewSinglePicFlag();
        maskingFragment = singlePicMode ? new MaskingFragmentPic(activity)
                : new MaskingFragmentSimple(activity);
        addMaskingFragment();
    }

    private void addMaskingFragment() {
        // The simple slot is the default when the fragment is neither known subtype.
        String position = LayoutPosition.simpleMaskPosition;
        if (maskingFragment instanceof MaskingFragmentSimple) {
            position = LayoutPosition.simpleMaskPosition;
        } else if (maskingFragment instanceof MaskingFragmentPic) {
            position = LayoutPosition.picMaskPosition;
        }
        activity.mLayout.addFragment(position, maskingFragment, "fragment_tag_pic_masking");
    }

    public final void removeMaskingFragment() {
        activity.mLayout.removeFragment(maskingFragment, "fragment_tag_pic_masking");
    }

    private boolean isMaskingFragmentAdded() {
        // Returns false once the activity is destroyed, so sendData and refreshMasking stop
        // touching the layout.
        if (maskingFragment == null || activity.mActDestroyed) {
            return false;
        }
        return activity.mLayout.hasFragment(maskingFragment, "fragment_tag_pic_masking");
    }

    public final void sendData(JSONObject jsonData) {
        if (isMaskingFragmentAdded()) {
            maskingFragment.setData(jsonData);
        }
    }
    
    /**
     * Toggles the mask only in single-picture mode: a shown mask is removed, and a hidden one gets
     * the new data and is added again. Outside that mode the call does nothing.
     */
    public final void refreshMasking(JSONObject data) {
        if (singlePicMode) {
	        if (isMaskingFragmentAdded()) {
	            removeMaskingFragment();
	        } else {
	            maskingFragment.setData(data);
	            addMaskingFragment();
	        }
        }
    }

}
