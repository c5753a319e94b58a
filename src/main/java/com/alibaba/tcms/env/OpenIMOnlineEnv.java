/*
 * Supplies the settings EnvManager.getEnv returns for ONLINE, the starting environment type. These
 * are a fixed dispatch address, default login address and log upload URL, with the server IP list
 * kept in default shared preferences.
 */
package com.alibaba.tcms.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OpenIMOnlineEnv implements TCMEnv {
    /**
     * This key differs from OnlineEnv's, so the two classes keep separate IP lists.
     */
    public static final String PUSH_IP_LIST_OPENIM_ONLINE_KEY = "push_ip_list_openim_online_key";
    public static final String DEFAULT_LOGIN_IP = "";
    public static final String ALLOT_URL_KEY = "dispatch.push.example";

    public OpenIMOnlineEnv() {}

    @Override
    public String getAllotUrl() {
        return ALLOT_URL_KEY;
    }

    @Override
    public String getIpList(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PUSH_IP_LIST_OPENIM_ONLINE_KEY, "");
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
        editor.putString(PUSH_IP_LIST_OPENIM_ONLINE_KEY, ipStr);
        // commit writes synchronously, so the saved list is visible to the next getIpList call.
        editor.commit();
    }
}
