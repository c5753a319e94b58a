/*
 * Supplies a fixed dispatch address, default login address and log upload URL, with the server IP
 * list saved to and read from default shared preferences under its own key. EnvManager.getEnv
 * never returns this class; ONLINE yields OpenIMOnlineEnv instead.
 */
package com.alibaba.tcms.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OnlineEnv implements TCMEnv {
    public static final String PUSH_IP_LIST_ONLINE_KEY = "push_ip_list_online_key";
  public static final String DEFAULT_LOGIN_IP = "default.push.example";
    public static final String ALLOT_URL_KEY = "dispatch-legacy.push.example";

    public OnlineEnv() {}

    @Override
    public String getAllotUrl() {
        return ALLOT_URL_KEY;
    }

    @Override
    public String getIpList(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when no list has been saved under this key.
        return sp.getString(PUSH_IP_LIST_ONLINE_KEY, "");
    }

	@Override
	public String getDefaultIp() {
		return DEFAULT_LOGIN_IP;
	}

    @Override
    public String getLogUploadUrl() {
        return "http://upload.push.example/pushlogsrv";
    }

    @Override
    public void saveIpList(Context context, String ipStr) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PUSH_IP_LIST_ONLINE_KEY, ipStr);
        editor.commit();
    }
}
