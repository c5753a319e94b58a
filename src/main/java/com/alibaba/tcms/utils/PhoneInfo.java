/*
 * Reads device identifiers and hardware facts for the push login. The identifiers that need a
 * permission catch every exception, log a warning and return null, so a caller always gets a value
 * or null and never an exception from those methods. The Build-based methods read fixed fields of
 * the running system.
 */
package com.alibaba.tcms.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device description sent when the device registers and logs in. Values the app may not read
 * (missing permission, no telephony) come back as null.
 */
public class PhoneInfo {

    private static final String TAG = PhoneInfo.class.getSimpleName();

    public PhoneInfo() {
    }

    /**
     * getDeviceId is deprecated on newer platforms and throws a SecurityException without the
     * phone-state permission; the catch below turns that into null.
     */
    @SuppressWarnings("deprecation")
    public String getOriginalImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The service is null on devices with no telephony.
            return tm == null ? null : tm.getDeviceId();
        } catch (Exception e) {
            PushLog.w(TAG, e);
            return null;
        }
    }

    public String getOriginalImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Like the identifier above, the subscriber id needs the phone-state permission, and
            // without it the result is null.
            return tm == null ? null : tm.getSubscriberId();
        } catch (Exception e) {
            PushLog.w(TAG, e);
            return null;
        }
    }

    public String getLocalMacAddress(Context context) {
        try {
            // Taken from the application context, so the WifiManager is not tied to a
            // shorter-lived context.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            // Null when there is no wifi service or no connection info.
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            PushLog.w(TAG, e);
            return null;
        }
    }

    public String getAndroidId(Context context) {
        // Unlike the methods above, this one catches nothing; the result is null when the setting
        // is missing.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    /**
     * The "Hardware" entry of /proc/cpuinfo, or Build.HARDWARE when it has none.
     */
    public String getCPUInfo() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // Example: "Hardware : abc" gives "abc". A line with no colon, or with the colon
                // first, is skipped.
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Hardware")) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (IOException e) {
            PushLog.w(TAG, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // Also reached when the file cannot be read or has no matching line.
        return Build.HARDWARE;
    }

    @SuppressWarnings("deprecation")
    public String getSerialNum() {
        // Deprecated, and on newer platforms it reads as unknown without a permission.
        return Build.SERIAL;
    }

    public int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }
}
