/*
 * Holds the JSON for the top bar, bottom bar, two side panels and numbered views. clone
 * deep-copies each object by round-tripping it through JSON text, so changes to a copy do not
 * reach the original. Views sit in a TreeMap keyed by id, so toJsonArray emits them in ascending
 * id order.
 */
package com.obvanex.appcloud.util;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 视图数据仓库
 * 
 * @desc 统一管理页面视图、左右面板、上尾栏的数据，供填充到UI节点
 * 
 */
public final class ViewStore implements Cloneable {

	JSONObject topBar;
	JSONObject bottomBar;
	JSONObject leftPanel;
	JSONObject rightPanel;
	
	Map<Integer, JSONObject> views = new TreeMap<Integer, JSONObject>();

	@Override
	@SuppressWarnings("unchecked")
	public final Object clone() {
		ViewStore obj = null;
		try {
			obj = (ViewStore) super.clone();
		} catch (CloneNotSupportedException e) {
			System.out.println(e.toString());
		}

		// super.clone already copied the references, so null fields stay null and non-null ones
		// are replaced by copies.
		if(this.topBar != null)
			obj.topBar = copyJson(this.topBar);
		if(this.bottomBar != null)
			obj.bottomBar = copyJson(this.bottomBar);
		if(this.leftPanel != null)
			obj.leftPanel = copyJson(this.leftPanel);
		if(this.rightPanel != null)
			obj.rightPanel = copyJson(this.rightPanel);
		
		if (views != null) {
			Map<Integer, JSONObject> m = (Map<Integer, JSONObject>) views;
			Map<Integer, JSONObject> theViews = new TreeMap<Integer, JSONObject>();
			Iterator<Integer> keys = m.keySet().iterator();
			while (keys.hasNext()) {
				Integer key = keys.next();
				
				JSONObject jsonObj = m.get(key);
				jsonObj = copyJson(jsonObj);
				// A view whose copy fails is left out of the cloned map.
				if (jsonObj != null) {
					theViews.put(key, jsonObj);
				}
				
			}
			obj.views = theViews;
		}
		return obj;
	}
	
	private static JSONObject copyJson(JSONObject orignObj) {
		JSONObject theCopy = null;
		
		if (orignObj != null) {
			try {
				// Parsing the serialized text copies nested objects and arrays too, not just the
				// top level.
				String theJsonString = orignObj.toString();
				theCopy = new JSONObject(theJsonString);
			} catch (JSONException e) {
				e.printStackTrace();
				theCopy = null;
			}
		}
		
		
		return theCopy;
	}

	/***
	 * 获取所有视图
	 * 
	 * @return TreeMap
	 */
	public final Map<Integer, JSONObject> getViews() {
		return views;
	}

	/***
	 * 转换为JSONArray
	 * 
	 * @return JSONArray
	 */
	public final JSONArray toJsonArray() {
		if (views == null)
			return null;

		JSONArray jsonArr = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		Iterator<Map.Entry<Integer, JSONObject>> it = views.entrySet().iterator();
		while (it.hasNext()) {
			try {
				Map.Entry<Integer, JSONObject> entry = it.next();
				final Integer viewId = entry.getKey();
				JSONObject viewObj = entry.getValue();
				// This writes "viewId" into the stored object itself, and the array holds those
				// same objects. For example, key 3 adds "viewId":3.
				viewObj.put("viewId", viewId.intValue());
				jsonArr.put(viewObj);
			} catch (Exception e) {
			}

		}
		return jsonArr;
	}

	/***
	 * 设置左侧面板
	 * 
	 * @param theJsonObj
	 */
	public final void setLeftPanel(JSONObject theJsonObj) {
		// The object is stored by reference, so later changes by the caller show up here.
		leftPanel = theJsonObj;
		
		
	}

	/***
	 * 获取左侧面板
	 */
	public final JSONObject getLeftPanel() {
		return leftPanel;
	}
	
	/**
	 * 设置右侧面板 
	 * @param theObj
	 */
	public final void setRightPanel(JSONObject theObj) {
		rightPanel = theObj;
	}
	
	/**
	 * 获取右侧面板
	 */
	public final JSONObject getRightPanel() {
		return rightPanel;
	}


	public final JSONObject getTopBar() {
		return topBar;
	}
	
	public final void setTopBar(JSONObject theObj) {
		topBar = theObj;
	}
	
	public final void setBottomBar(JSONObject theObj) {
		bottomBar = theObj;
	}
	
}
