/*
 * Adds no behaviour to MaskingFragment; only the constructor is passed through.
 */
package com.obvanex.appcloud.core.fragment;

import com.obvanex.appcloud.activity.AppcloudActivity;

/**
 * The masking band of the single-picture mode.
 */
public class MaskingFragmentPic extends MaskingFragment {

	public MaskingFragmentPic(AppcloudActivity activity) {
		super(activity);
	}
}
