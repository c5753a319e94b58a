/*
 * Holds one package's registration record for the shared push service and writes it as JSON under
 * the public field-name constants, which other classes also use as keys.
 */
package com.alibaba.tcms.client;

import com.alibaba.tcms.utils.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientRegInfo {

    private static final String TAG = ClientRegInfo.class.getSimpleName();
    public static final String DISABLE_FIELD = "disable";
    public static final String CLIENT_PRIORITY_FIELD = "clientPriority";
    public static final String SERVICE_PRIORITY_FIELD = "servicePriority";
    public static final String REG_TIME_FIELD = "regTime";
    public static final String APP_KEY = "appKey";

    /**
     * A server-assigned priority, when present, overrides the client's own; e.g. clientPriority 5
     * with servicePriority 2 yields 2.
     */
    public int getPriority() {
        if (servicePriority != null) {
            return servicePriority;
        }
        return clientPriority;
    }

    public boolean isDisable() {
        return disable;
    }

    public boolean disable;
    public Integer servicePriority; //服务器优先级
    public int clientPriority;
    public String appname;
    /**
     * Stamped at construction, so a freshly built record counts as the newest registration in
     * chooseService's tie-break unless a reader overwrites it.
     */
    public Long regTime = System.currentTimeMillis();
    public String appKey;

    @Override
    public String toString() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(DISABLE_FIELD, disable);
            jo.put(CLIENT_PRIORITY_FIELD, clientPriority);
            // A null servicePriority or appKey is omitted rather than written, so a reader has to
            // treat these keys as optional.
            if (servicePriority != null) {
                jo.put(SERVICE_PRIORITY_FIELD, servicePriority);
            }
            if (appKey != null) {
                jo.put(APP_KEY, appKey);
            }
            jo.put(REG_TIME_FIELD, regTime);
        } catch (JSONException e) {
            PushLog.e(TAG, e);
        }
        return jo.toString();
    }
}
