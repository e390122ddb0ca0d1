/*
 * Backs a side-menu grid with one prebuilt ElementView per JSON item and keeps a single item
 * checked. The view list and the selected and previous ids are static, so every instance shares
 * them and they survive new data. Selection arrives through itemClickListener, either from an
 * item's leave callback or from page navigation whose URL query names a menu item. Clicking any
 * item also hides the sidebar.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obvanex.appcloud.util.UrlParser;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.event.ClickHandler;
import com.obvanex.appcloud.core.event.ItemSelectListener;
import com.obvanex.appcloud.core.layout.BaseLayout;
import com.obvanex.appcloud.core.layout.ElementView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SideMenuGridAdpater extends BaseAdapter {

	protected JSONArray data;
	public static int selectedId = -1;
	public static int previousId = -1;
	AppcloudActivity activity; 
	
	public static List<ElementView> menuItems = new ArrayList<ElementView>();
	public ItemSelectListener itemClickListener;

	public SideMenuGridAdpater(AppcloudActivity activity){
		this.activity = activity;
		itemClickListener = new ItemSelectListener() {
			
			@Override
			public void onItemSelected(int itemId) {
				// Reselecting the currently selected item does nothing.
				if ((0 <= selectedId) && (selectedId == itemId)) {
					// this one has been selected never mind
					return;
				}
				previousId = -1;
				// One pass unchecks the old item and records its id, then checks the item whose
				// viewId matches. For the old item, it detaches the current browser page when that
				// item has an href.
				for (ElementView tempView : menuItems) {
					if (tempView.isChecked() == true) {
						tempView.setChecked(false);
						previousId = tempView.elementData.viewId;
					}
					
					if (tempView.isChecked() == false && itemId == tempView.elementData.viewId) {
						selectedId = itemId;
						((ElementView) tempView).setChecked(true);
					}
					
					if (previousId == tempView.elementData.viewId) {
						String href = tempView.elementData.href;
						if(href != null){
							SideMenuGridAdpater.this.activity.mBrowserDiv.detachCurrent();
						}
					}

				}
				
			}
		};
	}
		
	@Override
	public int getCount() {
		return data == null ? 0 : data.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the prebuilt view for the position and ignores convertView, so rows are never
		// recycled.
		return menuItems.get(position);
	}
	
	public final void setData(JSONArray data){
		this.data = data;
		menuItems.clear();
		for(int i = 0; i < data.length(); i++) {
			JSONObject itemData = data.optJSONObject(i);
			{		
			ElementView row = null;
			row = new ElementView(activity);
			
			((ElementView)row).loadConfig(itemData);
			((ElementView)row).refreshAppearance(); 
			
			((ElementView)row).clickHandler.setClickListener(new ClickHandler.ClickListener() {
				
				@Override
				public void onClick() {					
					activity.mInterfaceList.sideMenuApi.hideSidebar();
				}
			});
			
			menuItems.add(row);
			((ElementView)row).setLeaveCallback(itemClickListener);
			}
		}
		
		// Because selectedId is static, the item with viewId 0 is selected only on the first load;
		// later loads keep the earlier selection.
		if (selectedId == -1) {
			itemClickListener.onItemSelected(0);
		}
		
		BaseLayout.OnMenuTagListener listener = new BaseLayout.OnMenuTagListener() {
			@Override
			public void onMenuTag(String href, String tagName) {
				String str = null;
				// Example: href "page?tab=news" with tagName "tab" gives "news". The menu item
				// matched by that tag and value is then selected, unless it is already checked.
				Map<String, String> mapParam = UrlParser.parseQuery(href);
				
				if(mapParam.containsKey(tagName)) {
				    str = mapParam.get(tagName);
				} 
				if(str != null) {
					if(itemClickListener != null) {
						ElementView item = BaseLayout.findMenuItem(menuItems, tagName, str);
						if(item != null && (!item.isChecked())) {
							itemClickListener.onItemSelected(item.elementData.viewId);
							return;
						}
					}
				}
			}
		};
		activity.mLayout.pageContainer.setPageListener(listener);
		
		 
	}
	
	
}
