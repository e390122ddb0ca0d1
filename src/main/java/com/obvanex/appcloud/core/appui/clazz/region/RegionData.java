/*
 * Loads a province, city and district hierarchy from the bundled asset region_china.json once, at
 * construction, and answers name lists for each level by position. Each query starts from the
 * province array and walks down through the "sub" arrays by index, collecting each entry's "name"
 * field. A missing name is returned as "". A province whose "type" is 0 has no city level: it
 * stands in as its own single city, and its "sub" array holds districts directly. Callers pass
 * indexes taken from lists this same instance returned.
 */
package com.obvanex.appcloud.core.appui.clazz.region;

import android.content.Context;

import com.obvanex.appcloud.util.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 运用json文件(region_china.json)来维护省、市、区县三级列表
 */
public final class RegionData {
	/**
	 * Top-level array of province objects. Only the constructor sets it; the getters read it and
	 * never change it.
	 */
	private JSONArray provinces = null;

	/**
	 * Reads the whole asset into one buffer sized by available() and decodes it with the platform
	 * default charset. On IOException the stack trace is printed and region_china stays null,
	 * which is still passed to JsonUtils.
	 */
	public RegionData(Context context) {
		String region_china = null;
		try {
			InputStream streamData = context.getAssets().open(
					"region_china.json");
			int size = streamData.available();
			byte[] buffer = new byte[size];
			streamData.read(buffer);
			streamData.close();
			region_china = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}

		provinces = JsonUtils.toJSONArray(region_china);
	}

	/**
	 * 获取所有省列表
	 */
	public final List<String> getProvinceNames() {
		List<String> result = new ArrayList<String>();
		// If the asset could not be parsed into an array, the result is an empty list.
		if (provinces != null) {
			for (int i = 0; i < provinces.length(); i++) {
				result.add(JsonUtils.getString(JsonUtils.getJSONObject(provinces, i),
						"name", ""));
			}
		}
		return result;
	}

	/**
	 * 获取某个省的城市列表
	 * 
	 * @param provinceIndex
	 *            省索引
	 */
	public final List<String> getCityNames(int provinceIndex) {
		List<String> result = new ArrayList<String>();
		JSONObject item = JsonUtils.getJSONObject(provinces, provinceIndex);
		// A missing "type" counts as 1, which means a normal province with a city level.
		int type = JsonUtils.getInt(item, "type", 1);
		// Example: a province object with type 0 and name "X" yields the city list ["X"], so the
		// city spinner has one entry at position 0.
		if (type == 0) {
			result.add(JsonUtils.getString(item, "name", ""));
		} else {
			JSONArray cities = JsonUtils.getJSONArray(item, "sub",
					null);
			if (cities != null) {
				for (int i = 0; i < cities.length(); i++) {
					result.add(JsonUtils.getString(JsonUtils.getJSONObject(cities, i),
							"name", ""));
				}
			}
		}

		return result;
	}

	/**
	 * 获取某个省某个城市的所有区县列表
	 * 
	 * @param provinceIndex
	 *            省索引
	 * @param cityIndex
	 *            指定省内城市索引
	 */
	public final List<String> getDistrictNames(int provinceIndex, int cityIndex) {
		List<String> result = new ArrayList<String>();
		JSONObject item = JsonUtils.getJSONObject(provinces, provinceIndex);

		JSONArray sub;
		int type = JsonUtils.getInt(item, "type", 1);
		// For type 0, cityIndex is ignored and districts come from the province's own "sub" array.
		// This matches the single city entry that getCityNames returns for such a province.
		if (type == 0) {
			sub = JsonUtils.getJSONArray(item, "sub", null);
		} else {
			JSONArray cities = JsonUtils.getJSONArray(item, "sub",
					null);
			JSONObject city = JsonUtils.getJSONObject(cities, cityIndex);
			sub = JsonUtils.getJSONArray(city, "sub", null);
		}
		// A level with no "sub" array gives an empty district list.
		if (sub != null) {
			for (int i = 0; i < sub.length(); i++) {
				result.add(JsonUtils.getString(JsonUtils.getJSONObject(sub, i),
						"name", ""));
			}
		}
		return result;
	}
}
