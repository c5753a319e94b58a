/*
 * Checks whether another installed app declares this SDK's push service.
 */
package com.alibaba.tcms.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.tcms.service.TCMSService;

/**
 * Checks on the apps that host the push service.
 */
public class AppCheckUtil {

    /**
     * True when the package is installed and declares the push service.
     */
    public static boolean isTCMServiceExists(Context context, String packageName) {
        try {
            // The component is built from the given package and this SDK's own service class name,
            // so it matches only a service declared under exactly that name.
            return context.getPackageManager().getServiceInfo(
                    new ComponentName(packageName, TCMSService.class.getName()), 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown when the package is not installed or does not declare that component.
            return false;
        }
    }
}
