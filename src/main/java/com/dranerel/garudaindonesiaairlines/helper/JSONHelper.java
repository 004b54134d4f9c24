/*
 * Wraps JSONObject lookups so that any exception, such as a missing key or a null object, yields a
 * fallback instead: an empty string, zero, or, for getStringDefaultKey, the key itself.
 */
package com.dranerel.garudaindonesiaairlines.helper;

import org.json.JSONObject;

public class JSONHelper {
	public static String getString(JSONObject json, String key){
		String response = "";
		try{
			response = json.getString(key);
		}catch(Exception e){
			
		}
		return response;
	}
	
	public static int getInt(JSONObject json, String key){
		int response = 0;
		try{
			response = json.getInt(key);
		}catch(Exception e){
			
		}
		return response;
	}
	
	public static String getStringDefaultKey(JSONObject json, String key){
		String response = "";
		try{
			response = json.getString(key);
		}catch(Exception e){
			response = key;
		}
		return response;
	}
}
