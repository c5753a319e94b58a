/*
 * Reads device facts on demand and caches nothing. Network state comes from the
 * ConnectivityManager of the application IMChannel holds, the OS version from the SDK level, and
 * the app version from IMChannel. Each network query fetches the active network anew, so results
 * follow the current state.
 */
package com.alibaba.mobileim.channel.flow;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.alibaba.mobileim.channel.IMChannel;

/**
 * State of this device as the diagnosis steps report it: network, OS and app version.
 */
public class PhoneInfoStatus {

    /**
     * Null when IMChannel has no application yet, the system service is missing, or no network is
     * active. Both callers treat null as no network.
     */
    private NetworkInfo getActiveNetworkInfo() {
        Context context = IMChannel.getApplication();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Name of the active network type, e.g. "WIFI" or "MOBILE"; "none" without a network.
     */
    public String getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        return info == null ? "none" : info.getTypeName();
    }

    public int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getAppVersion() {
        return IMChannel.getIMVersion();
    }
}
