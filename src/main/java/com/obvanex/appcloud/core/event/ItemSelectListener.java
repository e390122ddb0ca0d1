/*
 * Callback that receives the id of the selected item.
 */
package com.obvanex.appcloud.core.event;

public interface ItemSelectListener {

	void onItemSelected(int itemId);
}
