/*
 * Adds no behaviour to MaskingFragment; only the constructor is passed through.
 */
package com.obvanex.appcloud.core.fragment;

import com.obvanex.appcloud.activity.AppcloudActivity;

/**
 * The masking band of the picture gallery.
 */
public class MaskingFragmentSimple extends MaskingFragment {

	public MaskingFragmentSimple(AppcloudActivity activity) {
		super(activity);
	}
}
