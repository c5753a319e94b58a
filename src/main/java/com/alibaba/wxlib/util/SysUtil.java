/*
 * Keeps process-wide facts in static fields set by setApplication: the context read by isDebug and
 * isForeground, and a signing-certificate digest computed on the first non-null call. Until
 * setApplication runs, isDebug and isForeground answer false and sSignature stays null.
 * setDataNetworkType only stores its value for other threads to read.
 */
package com.alibaba.wxlib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.List;

/**
 * Process-wide facts about the app: its application context, signature, debug flag, whether it
 * is in the foreground and the current data network type.
 */
public class SysUtil {

    /**
     * MD5 (hex) of the app's first signing certificate, set by setApplication.
     */
    public static String sSignature;

    private static Context sApplication;

    /**
     * volatile, so a type written by one thread is seen by readers on any other.
     */
    private static volatile int sDataNetworkType;

    public static void setApplication(Context context) {
        if (context == null) {
            return;
        }
        sApplication = context;
        // The digest is read once: later calls with another context keep the first value. A failed
        // read leaves null, so the next call tries again.
        if (sSignature == null) {
            sSignature = readSignature(context);
        }
    }

    public static boolean isDebug() {
        return sApplication != null
                && (sApplication.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True when the app's main process is in the foreground.
     */
    public static boolean isForeground() {
        if (sApplication == null) {
            return false;
        }
        // A missing service or process list, checked below, counts as background rather than
        // throwing.
        ActivityManager am = (ActivityManager) sApplication.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = sApplication.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Only the process named exactly like the package, the app's default main process, is
            // inspected; a process named, for example, with a ":remote" suffix is passed over.
            if (packageName.equals(info.processName)) {
                // Any importance other than IMPORTANCE_FOREGROUND, such as merely visible, counts
                // as not foreground.
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static void setDataNetworkType(int type) {
        sDataNetworkType = type;
    }

    /**
     * GET_SIGNATURES and PackageInfo.signatures are deprecated on newer Android, hence the
     * suppression.
     */
    @SuppressWarnings("deprecation")
    private static String readSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // Only the first certificate is hashed, so an app with several signers is identified
            // by that one.
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff" instead of a
                // negative value. %02x keeps leading zeros, giving 32 hex characters for MD5's 16
                // bytes.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a missing MD5 provider, leaves the signature null instead of
            // propagating.
            return null;
        }
    }
}
