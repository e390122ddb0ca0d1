/*
 * Wraps org.json's opt methods in null checks so layout parsing can read attributes without try
 * blocks. The get and opt overloads are aliases that pick the typed reader by the type of the
 * default, while the optX methods skip the null checks.
 */
package com.obvanex.appcloud.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe reads of org.json values: a null object or array, a missing key, an index out of
 * range or a value of another type gives the default.
 */
public final class JsonUtils {

	private JsonUtils() {
	}

	/**
	 * Null for null, empty or invalid text.
	 */
	public static JSONObject parseObject(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Null for null, empty or invalid text.
	 */
	public static JSONArray toJSONArray(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * A JSON null gives the text "null", as JSONObject.optString does.
	 */
	public static String getString(JSONObject obj, String key, String def) {
		// The has check is what makes a missing key return def; a number or boolean that is
		// present comes back as its text, so 5 gives "5".
		if (obj == null || key == null || !obj.has(key)) {
			return def;
		}
		return obj.optString(key, def);
	}

	public static int getInt(JSONObject obj, String key, int def) {
		// org.json coerces here: a string "12" gives 12 and 3.9 gives 3, while text that is not a
		// number gives def.
		return obj == null || key == null ? def : obj.optInt(key, def);
	}

	public static long getLong(JSONObject obj, String key) {
		// A missing or non-numeric value gives 0.
		return obj == null || key == null ? 0 : obj.optLong(key, 0);
	}

	public static boolean getBoolean(JSONObject obj, String key, boolean def) {
		// The strings "true" and "false" are accepted in any case; anything else gives def.
		return obj == null || key == null ? def : obj.optBoolean(key, def);
	}

	public static JSONObject getJSONObject(JSONObject obj, String key) {
		return obj == null || key == null ? null : obj.optJSONObject(key);
	}

	public static JSONObject getJSONObject(JSONArray array, int index) {
		// An index outside the array, or a value that is not an object, gives null.
		return array == null ? null : array.optJSONObject(index);
	}

	public static JSONArray getJSONArray(JSONObject obj, String key) {
		return getJSONArray(obj, key, null);
	}

	public static JSONArray getJSONArray(JSONObject obj, String key, JSONArray def) {
		JSONArray array = obj == null || key == null ? null : obj.optJSONArray(key);
		// A value that is not an array also gives def.
		return array == null ? def : array;
	}

	public static String get(JSONObject obj, String key, String def) {
		return getString(obj, key, def);
	}

	public static int get(JSONObject obj, String key, int def) {
		return getInt(obj, key, def);
	}

	public static boolean get(JSONObject obj, String key, boolean def) {
		return getBoolean(obj, key, def);
	}

	public static JSONArray get(JSONObject obj, String key, JSONArray def) {
		return getJSONArray(obj, key, def);
	}

	/**
	 * Every element as an int (0 where it is not a number); null for a null array.
	 */
	public static int[] get(JSONArray array) {
		if (array == null) {
			return null;
		}
		int[] values = new int[array.length()];
		for (int i = 0; i < values.length; i++) {
			// For [1, "2", true] this yields {1, 2, 0}.
			values[i] = array.optInt(i);
		}
		return values;
	}

	public static int get(JSONArray array, int index, int def) {
		return array == null ? def : array.optInt(index, def);
	}

	/**
	 * The first element as text (a colour or a font family); null when there is none.
	 */
	public static String getElement(JSONArray array) {
		// An empty array gives null, as a null one does.
		return array == null ? null : array.optString(0, null);
	}

	public static int getElement(JSONArray array, int index) {
		// The default is 0, so an index out of range cannot be told apart from a stored 0.
		return get(array, index, 0);
	}

	public static String opt(JSONObject obj, String key, String def) {
		return getString(obj, key, def);
	}

	public static int opt(JSONObject obj, String key, int def) {
		return getInt(obj, key, def);
	}

	public static boolean opt(JSONObject obj, String key, boolean def) {
		return getBoolean(obj, key, def);
	}

	public static JSONArray opt(JSONObject obj, String key, JSONArray def) {
		return getJSONArray(obj, key, def);
	}

	/**
	 * The optX methods read a JSONObject or JSONArray that the caller has checked; a null one throws.
	 */
	public static String optString(JSONObject obj, String key, String def) {
		// Same as JSONObject.optString, so a missing key gives def.
		return obj.optString(key, def);
	}

	public static int optInt(JSONObject obj, String key, int def) {
		return obj.optInt(key, def);
	}

	public static JSONObject optJSONObject(JSONObject obj, String key) {
		return obj.optJSONObject(key);
	}

	public static JSONObject optJSONObject(JSONArray array, int index) {
		return array.optJSONObject(index);
	}
}
