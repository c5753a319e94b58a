/*
 * Supplies the connection settings EnvManager.getEnv returns for PRE: a fixed dispatch address,
 * default login address and log upload URL, plus a server IP list saved in default shared
 * preferences.
 */
package com.alibaba.tcms.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreEnv implements TCMEnv {
    public static final String PUSH_IP_LIST_PRE_KEY = "push_ip_list_pre_key";
    public static final String ALLOT_URL_KEY = "203.0.113.10";
    public static final String DEFAULT_LOGIN_IP = "";

    @Override
    public String getAllotUrl() {
        return ALLOT_URL_KEY;
    }

    @Override
    public String getIpList(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PUSH_IP_LIST_PRE_KEY, "");
    }

	@Override
	public String getDefaultIp() {
		return DEFAULT_LOGIN_IP;
	}

    @Override
    public String getLogUploadUrl() {
        return "http://10.125.5.71:8080/pushlogsrv";
    }

	/**
	 * Overwrites any list previously saved under this environment's key; the string is stored
	 * exactly as given.
	 */
	@Override
	public void saveIpList(Context context, String ipList) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PUSH_IP_LIST_PRE_KEY, ipList);
		editor.commit();
	}
}
