/*
 * Eager singleton that converts an Integer-to-Integer map to JSON text and back. Keys become
 * decimal strings because JSON names must be strings, and parsing reverses that, keeping nothing
 * when any entry is malformed.
 */
package com.alibaba.tcms.parser;

import com.alibaba.tcms.utils.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Packs an int-to-int map into a JSON object such as {"1":300,"2":120} and back.
 */
public class MapJsonParser {

    private static final String TAG = MapJsonParser.class.getSimpleName();

    private static final MapJsonParser instance = new MapJsonParser();

    private MapJsonParser() {
    }

    public static MapJsonParser getInstance() {
        return instance;
    }

    public String packData(Map<Integer, Integer> map) {
        JSONObject jo = new JSONObject();
        if (map == null) {
            return jo.toString();
        }
        try {
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                // Null keys or values are dropped.
                if (entry.getKey() != null && entry.getValue() != null) {
                    jo.put(String.valueOf(entry.getKey()), entry.getValue().intValue());
                }
            }
        } catch (JSONException e) {
            PushLog.e(TAG, e);
        }
        return jo.toString();
    }

    /**
     * Gives an empty map when the text cannot be parsed.
     */
    public Map<Integer, Integer> unPackData(String text) {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        try {
            JSONObject jo = new JSONObject(text);
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys must parse as integers and values as ints; org.json also accepts a numeric
                // string value such as "300".
                map.put(Integer.valueOf(key), jo.getInt(key));
            }
        } catch (JSONException e) {
            PushLog.e(TAG, e);
            // Clears partial results so the caller gets all entries or none. For example,
            // {"1":300,"x":5} gives an empty map.
            map.clear();
        } catch (NumberFormatException e) {
            PushLog.e(TAG, e);
            map.clear();
        }
        return map;
    }
}
