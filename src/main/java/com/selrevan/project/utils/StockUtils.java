/*
 * Extracts stock entries from text. Each match of the outer pattern is split by regularStock into
 * a quote-free comma-separated value, and that value is removed from the match. The rest is then
 * searched for a six-digit code and for a second code. Entries are kept only when both codes are
 * found, and each becomes a map with name, points, amplitude, ratio, code and code2.
 */
package com.selrevan.project.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 股品
 */

public class StockUtils {
	
	public static List<Map<String, String>>  regularCode(String content) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		
		String regular = "";
		
		Matcher matcher = Pattern.compile(regular).matcher(content);
		while (matcher.find()) {
			Map<String, String> data = new HashMap<String, String>();
			String tent = matcher.group(0);
			// The value is removed before the code searches so that a six-digit run inside the
			// value's numbers cannot be picked up as the code.
			String value = regularStock(tent);
			tent = tent.replace(value, "");
			String code = regularStockCode(tent);
			String code2 = regularStockCode1(tent);
			String[] datas = value.split(",");
			// Fields are read by position from the split value: indexes 0 to 3 map to name,
			// points, amplitude and ratio.
			if (datas.length>0 && !code.isEmpty() && !code2.isEmpty()) {
				data.put("name", datas[0]);
				data.put("points", datas[1]);
				data.put("amplitude", datas[2]);
				data.put("ratio", datas[3]);
				data.put("code", code);
				data.put("code2", code2);
				list.add(data);
			}
		}
		return list;
	}
	
	private static String regularStock(String content) {
		String regular = "";
		Matcher matcher = Pattern.compile(regular).matcher(content);
		if (matcher.find()) {
			return matcher.group(0).replace("\"", "");
		}else {
			return "";
		}
	}
	
	private static String regularStockCode(String content) {
		// Returns the first run of six consecutive digits. For example, "ab1234567" gives
		// "123456", and an input with no such run gives an empty string.
		String regular = "([0-9]{6})";
		Matcher matcher = Pattern.compile(regular).matcher(content);
		if (matcher.find()) {
			return matcher.group(0);
		}else {
			return "";
		}
	}
	
	private static String regularStockCode1(String content) {
		String regular = "";
		Matcher matcher = Pattern.compile(regular).matcher(content);
		if (matcher.find()) {
			return matcher.group(0);
		}else {
			return "";
		}
	}
	
}
