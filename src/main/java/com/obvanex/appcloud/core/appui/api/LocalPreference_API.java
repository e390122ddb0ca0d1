/*
 * Keeps app settings in one private SharedPreferences file whose name joins "localpreferece" with
 * the package name. The typed put and get methods each open that file and read or write one key,
 * and each write is committed before the method returns. The "special" methods keep a group of
 * string entries as a single JSON object text stored under SPECIALKEY. That key shares the file
 * with the ordinary keys. A boolean named "push_message" is routed to PushService instead of the
 * file.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.PushService;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPreference_API extends ApiBase{

	/**
	 * getInterfaceName returns this name, and it also prefixes the preference file name.
	 */
	public static String INTERFACE_NAME = "localpreferece";
	
	//需要特殊处理的键值，以JSON形式统一存放在此key中
    public static String SPECIALKEY = "special_key";   
	
	
	private String TAG = LocalPreference_API.class.getSimpleName();
	/**
	 * Set in a field initializer, which runs after the ApiBase constructor returns, so getCtx()
	 * must already be usable by then; for package p the file is named "localpreferece_p".
	 */
	private String instanceName = INTERFACE_NAME+"_"+ getCtx().getPackageName();
	
	public LocalPreference_API(AppcloudActivity activity) {
		super(activity);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
	public void putInt(String key, int value) {
		SharedPreferences share = getCtx().getSharedPreferences(
				instanceName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = share.edit();

		localEditor.putInt(key, value);
		// commit writes synchronously, and its boolean result is ignored, so a failed write goes
		// unreported.
		localEditor.commit();
	}

	public void putFloat(String key, float value) {
		SharedPreferences share = getCtx().getSharedPreferences(
				instanceName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = share.edit();

		localEditor.putFloat(key, value);
		localEditor.commit();
	}

	public void putLong(String key, long value) {
		SharedPreferences share = getCtx().getSharedPreferences(
				instanceName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = share.edit();

		localEditor.putLong(key, value);
		localEditor.commit();
	}

	public void putBoolean(String key, boolean value) {
		// The key is matched case-insensitively, and nothing is stored in the file for it;
		// getBoolean has no matching case and reads only the file.
		if("push_message".equalsIgnoreCase(key)){
			PushService.setAllowPush(mActivity,value);
		}else{
			SharedPreferences share =getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
			SharedPreferences.Editor localEditor = share.edit();
	
			localEditor.putBoolean(key, value);
			localEditor.commit();
		}
	}
	
	public void putString(String key, String value) {
		SharedPreferences share =getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = share.edit();
		localEditor.putString(key, value);
		localEditor.commit();

	}

	
	/**
	 * Reads the JSON text, adds or replaces one entry, and writes the whole object back. For
	 * example, stored {"a":"1"} with putSpecial("b","2") becomes {"a":"1","b":"2"}, and
	 * putSpecial("a","3") then replaces "1". If the stored text is not valid JSON, the
	 * JSONException is printed and nothing is written.
	 */
	public void putSpecial(String key, String value){
		
		try {
			SharedPreferences sp = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
			String specialStr = sp.getString(SPECIALKEY, "");
			
			JSONObject obj = null;
			// An empty or missing entry starts a new empty object, because parsing "" would throw.
			if("".equals(specialStr)){
				obj = new JSONObject();
			}else{
				obj = new JSONObject(specialStr);
			}
			if(!obj.has(key)){
				obj.put(key, value);
			}else{
				if(obj.has(key)){
					Object object = obj.get(key);
					if(!value.equals(object)){
						obj.put(key, value);
					}
				}
			}
			
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(SPECIALKEY, obj.toString());
			editor.commit();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Uses the same read, modify and write steps as putSpecial. A key that is not present still
	 * causes the unchanged object to be written back, and an empty store becomes "{}".
	 */
	public void removeSpecial(String key){
		
		try {
			SharedPreferences sp = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
			String specialStr = sp.getString(SPECIALKEY, "");
			
			JSONObject obj = null;
			if("".equals(specialStr)){
				obj = new JSONObject();
			}else{
				obj = new JSONObject(specialStr);
			}
			
			if(obj.has(key)){
				obj.remove(key);
			}
			
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(SPECIALKEY, obj.toString());
			editor.commit();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Deletes the whole JSON entry, so getSpecial then returns "".
	 */
	public void removeAllSpecial(){
		
		remove(SPECIALKEY);
	}
	
	
	/**
	 * 删除指定key的值
	 * @param key
	 */
	public void remove(String key){
		
		SharedPreferences sp = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sp.edit();
		
		editor.remove(key);
		
		editor.commit();
		
	}
	public int getInt(String key, int defaultValue) {
		SharedPreferences share = getCtx().getSharedPreferences(
				instanceName,
				Context.MODE_PRIVATE);

		return share.getInt( key, defaultValue);
	}
	
	/**
	 * defaultValue is unboxed when passed to getFloat, so it must not be null; getLong has the
	 * same rule.
	 */
	public float getFloat(String key, Float defaultValue) {
		SharedPreferences share = getCtx().getSharedPreferences(
				instanceName,
				Context.MODE_PRIVATE);

		return share.getFloat(key, defaultValue);
	}

	public long getLong(String key, Long defaultValue) {
		SharedPreferences share = getCtx().getSharedPreferences(
				instanceName,
				Context.MODE_PRIVATE);

		return share.getLong(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		SharedPreferences share = getCtx().getSharedPreferences(
				instanceName,
				Context.MODE_PRIVATE);

		return share.getBoolean( key, defaultValue);
	}

	/**
	 * Returns the raw JSON text of all special entries, or "" when none has been stored.
	 */
	public String getSpecial(){
		SharedPreferences sp = getCtx().getSharedPreferences(instanceName, Context.MODE_PRIVATE);
		String specialStr = sp.getString(SPECIALKEY, "");
		
		return specialStr;
		
	}
	
	public String getString(String key, String defaultValue) {
		SharedPreferences share = getCtx().getSharedPreferences(
				instanceName,
				Context.MODE_PRIVATE);

		return share.getString(key, defaultValue);
	}
	

}
