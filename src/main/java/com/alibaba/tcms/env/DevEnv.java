/*
 * Supplies the connection settings for the DAILY environment, and for any type EnvManager does not
 * match. These are a fixed dispatch address, login address and log upload URL, plus a server IP
 * list kept in the app's default shared preferences.
 */
package com.alibaba.tcms.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 开发环境
 * 
 */
public class DevEnv implements TCMEnv {
	/**
	 * Preference key for this environment's saved IP list; every environment class uses a
	 * different key, so their lists never overwrite one another.
	 */
	public static final String PUSH_IP_LIST_DEV_KEY = "push_ip_list_dev_key";
    public static final String ALLOT_URL_KEY = "";
     public static final String DEFAULT_LOGIN_IP = "10.232.136.88:13000";

    @Override
    public String getAllotUrl() {
        return ALLOT_URL_KEY;
    }

    @Override
    public String getIpList(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PUSH_IP_LIST_DEV_KEY, "");
    }

	@Override
	public String getDefaultIp() {
		return DEFAULT_LOGIN_IP;
	}

    @Override
    public String getLogUploadUrl() {
        return "http://10.232.136.85:8082/pushlogsrv";
    }

    @Override
    public void saveIpList(Context context, String ipStr) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PUSH_IP_LIST_DEV_KEY, ipStr);
        editor.commit();


    }
}
