/*
 * Supplies the connection settings EnvManager.getEnv returns for SANDBOX. The dispatch address and
 * the login address use the same host, the latter with a port. It also holds a log upload URL and
 * a server IP list stored in default shared preferences under its own key.
 */
package com.alibaba.tcms.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SandBoxEnv implements TCMEnv {
    public static final String PUSH_IP_LIST_SANDBOX_KEY = "push_ip_list_sandbox_key";
    /**
     * Unlike the other environments this constant is private, so only getAllotUrl exposes it.
     */
    private static final String ALLOT_URL = "203.0.113.20";
    public static final String DEFAULT_LOGIN_IP = "203.0.113.20:443";

    @Override
    public String getAllotUrl() {
        return ALLOT_URL;
    }

    @Override
    public String getIpList(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PUSH_IP_LIST_SANDBOX_KEY, "");
    }

    @Override
    public void saveIpList(Context context, String ipStr) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PUSH_IP_LIST_SANDBOX_KEY, ipStr);
        editor.commit();
    }

    @Override
    public String getDefaultIp() {
        return DEFAULT_LOGIN_IP;
    }

    @Override
    public String getLogUploadUrl() {
        return "http://203.0.113.30/pushlogsrv";
    }


}
