/*
 * Callback for a click on a face, reporting that face's name.
 */
package com.obvanex.appcloud.core.appui.clazz;

public interface FaceClickListener {
	
	public void onClickFace(String faceName);
	
}
