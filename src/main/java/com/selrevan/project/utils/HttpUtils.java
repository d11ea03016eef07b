/*
 * Turns JSON text into maps and lists one level deep, and checks network connectivity.
 * getDataForJson delegates to getDataForArrayList, which parses an array and turns each element
 * into a map with toMap; getMapDataForJson does the same for a single object. Both parse paths
 * catch every exception and return null, so callers must check for null.
 */
package com.selrevan.project.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 网络与JSON工具。
 * JSON转换只展开一层：值保持JSONObject.get的原样（Integer、Long、Double、Boolean、String、
 * JSONObject、JSONArray、JSONObject.NULL），嵌套的对象和数组用toString()可再次解析。
 * 解析失败（包括传入null）时返回null。
 */
public class HttpUtils {

	/**
	 * 对象数组转为列表，每个对象一个Map
	 */
	public static List<Map<String, Object>> getDataForJson(String json) {
		// Same result as getDataForArrayList, typed as a List.
		return getDataForArrayList(json);
	}

	/**
	 * 同getDataForJson，返回ArrayList
	 */
	public static ArrayList<Map<String, Object>> getDataForArrayList(String json) {
		try {
			JSONArray array = new JSONArray(json);
			ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws when an element is not an object, so "[1]" makes the whole
				// call return null, not a partial list.
				list.add(toMap(array.getJSONObject(i)));
			}
			// An empty array "[]" gives an empty list, not null.
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * JSON对象转为Map
	 */
	public static Map<String, Object> getMapDataForJson(String json) {
		try {
			return toMap(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Map<String, Object> toMap(JSONObject jsonObject) throws Exception {
		// A HashMap does not keep the key order from the JSON text.
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// get returns the raw value, including JSONObject.NULL for a JSON null; its toString
			// gives "null" instead of throwing.
			map.put(key, jsonObject.get(key));
		}
		return map;
	}

	/**
	 * 是否有可用的网络连接
	 */
	public static boolean IsNetAvailable(Context context) {
		// The service can come back null, and that case counts as offline.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network at all gives null info, which also counts as offline.
		return info != null && info.isConnected();
	}
}
