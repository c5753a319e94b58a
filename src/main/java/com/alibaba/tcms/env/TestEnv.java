/*
 * Supplies the connection settings EnvManager.getEnv returns for TEST: a fixed dispatch address,
 * default login address and log upload URL, plus a server IP list read from and written to default
 * shared preferences.
 */
package com.alibaba.tcms.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TestEnv implements TCMEnv {
    /**
     * A separate key keeps this environment's saved IP list apart from the other environments'
     * lists.
     */
    public static final String PUSH_IP_LIST_TEST_KEY = "push_ip_list_test_key";
    public static final String ALLOT_URL_KEY = "dispatch-test.push.example";
    public static final String DEFAULT_LOGIN_IP = "10.125.5.71:13000";

    public TestEnv() {}

    @Override
    public String getAllotUrl() {
        return ALLOT_URL_KEY;
    }

    @Override
    public String getIpList(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string until saveIpList has stored a list.
        return sp.getString(PUSH_IP_LIST_TEST_KEY, "");
    }

	@Override
	public String getDefaultIp() {
		return DEFAULT_LOGIN_IP;
	}

    @Override
    public String getLogUploadUrl() {
        return "http://10.125.5.71:8080/pushlogsrv";
    }

    @Override
    public void saveIpList(Context context, String ipStr) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PUSH_IP_LIST_TEST_KEY, ipStr);
        editor.commit();
    }

}
