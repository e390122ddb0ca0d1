/*
 * Keeps a map from resource URL to last-modified string. The map is loaded from the JSON file
 * "resList" in the app's cache folder when the single instance is created, and written back on
 * save. get returns "0" for a URL it has never seen.
 */
package com.obvanex.appcloud.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResListCache {
	
	private Map<String, String> lastModifiedMap = new ConcurrentHashMap<String, String>();
	
	String urlKey = "res_url";
	String modifiedKey = "last_modified";
	
	private static ResListCache instance;
	
	public static ResListCache getInstance(){
		if (instance == null) { 
			instance = new ResListCache();
		}
		return instance;
	}
	
	private ResListCache() {
		load();
	}
	
	/**
	 * ConcurrentHashMap rejects null keys and values, so a null url or last_modified throws
	 * NullPointerException.
	 */
	public final void put(String url, String last_modified) {
		if (lastModifiedMap.containsKey(url) && lastModifiedMap.get(url).equals(last_modified)) {
			
		} else {
			lastModifiedMap.put(url, last_modified);
		}
	}
	
	public final String get(String url) {
		return lastModifiedMap.containsKey(url) ? lastModifiedMap.get(url) : "0";
	}
	
	private void load() {
		lastModifiedMap.clear();
		// AppConstants.activity must be set before the first getInstance call, because it supplies
		// the Context for the cache folder.
		String data = FileUtil.readFileUtf8ByPath(CacheDirs.getCacheDir(AppConstants.activity, ""), "resList");
		try {
			// A missing file or malformed JSON is swallowed and leaves the map empty.
			JSONArray list = new JSONArray(data);
            for (int n = 0; n < list.length(); n++) {
            	JSONObject map = JsonUtils.getJSONObject(list, n);
				if (map != null) {
					String key = JsonUtils.optString(map, urlKey, null);
					// Entries without res_url are skipped; entries without last_modified get "0".
					String modified = JsonUtils.optString(map, modifiedKey, "0");
					if (key != null && key.length() > 0) {
						lastModifiedMap.put(key, modified);
					}
				}
            }
		} catch (Exception e) {
			
		}
	}
	
	public final void save() {
		if (lastModifiedMap != null) {
    		Iterator<Map.Entry<String,String>> iter = lastModifiedMap.entrySet().iterator();
    		JSONArray list = new JSONArray();
    		while (iter.hasNext()) {
    			Map.Entry<String,String> entry = iter.next();
    			String key = entry.getKey();
    			String val = entry.getValue();
    			JSONObject map = new JSONObject();
    			try {
    				map.putOpt(urlKey, key);
    				map.putOpt(modifiedKey, val);
    				list.put(map);
				} catch (Exception e) {
					
				}
    		}
    		// Writes an array such as [{"res_url":"<url>","last_modified":"<value>"}].
    		FileUtil.writeStringToFile(CacheDirs.getCacheDir(AppConstants.activity, ""), "resList", list.toString());
    	}
	}
	
}
