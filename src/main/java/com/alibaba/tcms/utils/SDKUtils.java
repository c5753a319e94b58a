/*
 * Reads manifest-level facts about the app through its PackageManager. getAppMeta looks up one
 * application meta-data entry and returns it as a string whatever its stored type, and isDebug
 * tests the debuggable flag. Neither method keeps state, so each call takes the caller's Context.
 */
package com.alibaba.tcms.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the push settings an app declares in its manifest.
 */
public class SDKUtils {

    private static final String TAG = SDKUtils.class.getSimpleName();

    /**
     * Value of the application's meta-data entry as text (numbers included), or null when absent.
     */
    public static String getAppMeta(Context context, String key) {
        try {
            // Without GET_META_DATA the returned ApplicationInfo carries no meta-data bundle, so
            // every lookup would end in the null branch below.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return null;
            }
            // Bundle.get returns the stored object whatever its type, so an integer entry of 123
            // comes back as the text "123" through toString.
            Object value = metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            PushLog.e(TAG, e);
            return null;
        }
    }

    /**
     * True for a debuggable build of the app.
     */
    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
