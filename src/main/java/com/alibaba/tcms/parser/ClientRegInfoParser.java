/*
 * Serializes a map of package name to ClientRegInfo into one JSON object whose keys are the
 * package names, and parses that text back. packData() relies on each value's toString() producing
 * JSON object text. unPackData() rebuilds each ClientRegInfo from the known field keys and treats
 * any parse error as all-or-nothing.
 */
package com.alibaba.tcms.parser;

import com.alibaba.tcms.client.ClientRegInfo;
import com.alibaba.tcms.utils.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Packs the registered clients, keyed by package name, into one JSON object and back.
 */
public class ClientRegInfoParser {

    private static final String TAG = ClientRegInfoParser.class.getSimpleName();

    private static final ClientRegInfoParser instance = new ClientRegInfoParser();

    private ClientRegInfoParser() {
    }

    public static ClientRegInfoParser getInstance() {
        return instance;
    }

    /**
     * A null map yields {}; entries with a null value are skipped.
     */
    public String packData(Map<String, ClientRegInfo> map) {
        JSONObject jo = new JSONObject();
        if (map == null) {
            return jo.toString();
        }
        try {
            for (Map.Entry<String, ClientRegInfo> entry : map.entrySet()) {
                if (entry.getValue() != null) {
                    jo.put(entry.getKey(), new JSONObject(entry.getValue().toString()));
                }
            }
        } catch (JSONException e) {
            // A JSONException stops the loop, so entries put before it remain and the partial
            // object is returned.
            PushLog.e(TAG, e);
        }
        return jo.toString();
    }

    /**
     * Gives an empty map when the text cannot be parsed.
     */
    public Map<String, ClientRegInfo> unPackData(String text) {
        Map<String, ClientRegInfo> map = new HashMap<String, ClientRegInfo>();
        try {
            JSONObject jo = new JSONObject(text);
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String pkg = keys.next();
                // Values that are not JSON objects are skipped without failing the parse.
                JSONObject item = jo.optJSONObject(pkg);
                if (item == null) {
                    continue;
                }
                ClientRegInfo info = new ClientRegInfo();
                // The package name comes from the key, not from the item.
                info.appname = pkg;
                info.disable = item.optBoolean(ClientRegInfo.DISABLE_FIELD, false);
                info.clientPriority = item.optInt(ClientRegInfo.CLIENT_PRIORITY_FIELD, 0);
                // Absent optional fields keep ClientRegInfo's own defaults; a present field that
                // cannot be read as its type throws.
                if (item.has(ClientRegInfo.SERVICE_PRIORITY_FIELD)) {
                    info.servicePriority = item.getInt(ClientRegInfo.SERVICE_PRIORITY_FIELD);
                }
                if (item.has(ClientRegInfo.APP_KEY)) {
                    info.appKey = item.getString(ClientRegInfo.APP_KEY);
                }
                if (item.has(ClientRegInfo.REG_TIME_FIELD)) {
                    info.regTime = item.getLong(ClientRegInfo.REG_TIME_FIELD);
                }
                map.put(pkg, info);
            }
        } catch (JSONException e) {
            PushLog.e(TAG, e);
            // One bad entry discards entries already read. For example, two good items and a third
            // with servicePriority "x" give an empty map.
            map.clear();
        }
        return map;
    }
}
