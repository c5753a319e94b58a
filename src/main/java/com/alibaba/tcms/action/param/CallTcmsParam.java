/*
 * Carries two strings, an app key, an app secret and a flag as a JSON string: toString writes the
 * five fields under fixed keys, and parse rebuilds an object from the same keys, leaving any
 * absent key at its field default.
 */
package com.alibaba.tcms.action.param;

import com.alibaba.tcms.utils.PushLog;

import org.json.JSONObject;

public class CallTcmsParam {

    private static final String KEY_STR1 = "str1";
    private static final String KEY_STR2 = "str2";
    private static final String APPKEY = "appKey";
    private static final String APPSECRET = "appSecret";

    private static final String KEY_BOOL1 = "bool1";

    public String str1 = "";
    public String str2 = "";
    public String appKey;
    public String appSecret;
    public Boolean bool1 = false;

    public CallTcmsParam() {
    }

    public CallTcmsParam(String appkey, String appSecret) {
        this.appKey = appkey;
        this.appSecret = appSecret;
    }

    @Override
    public String toString() {
        // org.json drops a key whose value is null, so an unset appKey or appSecret is left out of
        // the output rather than written as null.
        JSONObject jo = new JSONObject();
        try {
            jo.put(KEY_STR1, str1);
            jo.put(KEY_STR2, str2);
            jo.put(APPKEY, appKey);
            jo.put(APPSECRET, appSecret);
            jo.put(KEY_BOOL1, bool1);
        } catch (Exception e) {
            PushLog.e("TagParam", e);
        }
        return jo.toString();
    }

    public static CallTcmsParam parse(String json) {
        // Stays null when the text is not a JSON object; if a later key holds the wrong type, the
        // exception is swallowed and the object is returned with only the fields read before it.
        CallTcmsParam p = null;
        try {
            JSONObject jobj = new JSONObject(json);
            p = new CallTcmsParam();
            if (jobj.has(APPKEY)) {
                p.appKey = jobj.getString(APPKEY);
            }
            if (jobj.has(APPSECRET)) {
                p.appSecret = jobj.getString(APPSECRET);
            }
            if (jobj.has(KEY_STR1)) {
                p.str1 = jobj.getString(KEY_STR1);
            }
            if (jobj.has(KEY_STR2)) {
                p.str2 = jobj.getString(KEY_STR2);
            }
            if (jobj.has(KEY_BOOL1)) {
                p.bool1 = jobj.getBoolean(KEY_BOOL1);
            }
        } catch (Exception e) {
        }
        return p;
    }
}
