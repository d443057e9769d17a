/*
 * Converts a JSONObject into plain Java maps and lists by recursion: toMap walks the keys, toList
 * walks the indices, and fromJson decides for each value whether to recurse, turn it into null or
 * pass it through unchanged.
 */
package com.veltaZo.ePNMobile.base.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns JSON objects into plain maps: nested objects become maps, arrays become lists and JSON
 * null becomes null.
 */
public class JsonHelper {

	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, fromJson(object.get(key)));
		}
		return map;
	}

	private static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(fromJson(array.get(i)));
		}
		return list;
	}

	private static Object fromJson(Object json) throws JSONException {
		// JSONObject.NULL is a single sentinel object, so an identity check finds it. Without this
		// step the sentinel would be stored in place of null. {"a":null} gives a map holding key a
		// with a null value.
		if (json == JSONObject.NULL) {
			return null;
		} else if (json instanceof JSONObject) {
			return toMap((JSONObject) json);
		} else if (json instanceof JSONArray) {
			return toList((JSONArray) json);
		}
		return json;
	}
}
