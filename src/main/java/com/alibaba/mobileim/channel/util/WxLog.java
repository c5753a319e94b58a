/*
 * Adds two native-crash helpers to BaseLog's level-filtered logging. getExtraLogInfo builds a
 * one-line text of device, version, thread and memory figures. uploadCrashInfo reads the crash
 * record kept in SimpleKVStore under the three keys below. It logs that record at error level,
 * commits it as a NativeCrash event through TBSWrapper, and then zeroes the record.
 */
package com.alibaba.mobileim.channel.util;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.wxlib.log.BaseLog;

/**
 * Channel log: the level-filtered logging of BaseLog plus the native crash report helpers.
 */
public class WxLog extends BaseLog {

    private static final String TAG = "WxLog";

    // keys under which InetIO records the last native crash
    private static final String NATIVE_CRASH_TIME = "NativeCrashTime";
    private static final String SIGNAL_VALUE = "signalvalue";
    private static final String CRASH_DUMP_NAME = "crash_dump_name";

    /**
     * Device, version and memory figures written next to a native crash report.
     */
    public static String getExtraLogInfo() {
        Runtime runtime = Runtime.getRuntime();
        StringBuilder builder = new StringBuilder();
        builder.append("model=").append(Build.MODEL);
        builder.append(" sdk=").append(Build.VERSION.SDK_INT);
        builder.append(" imVersion=").append(IMChannel.getIMVersion());
        builder.append(" thread=").append(Thread.currentThread().getName());
        // Runtime figures are in bytes and are read at each call, so the text shows memory at the
        // moment it is built.
        builder.append(" maxMemory=").append(runtime.maxMemory());
        builder.append(" totalMemory=").append(runtime.totalMemory());
        builder.append(" freeMemory=").append(runtime.freeMemory());
        return builder.toString();
    }

    /**
     * Reports the native crash recorded by the previous run, if any, and clears the record so it
     * is reported once.
     */
    public static void uploadCrashInfo(Application app, int appId) {
        if (app == null) {
            return;
        }
        long crashTime = SimpleKVStore.getLongPrefs(NATIVE_CRASH_TIME);
        // Zero or less means nothing was recorded, or the record was already reported and cleared
        // at the end of this method.
        if (crashTime <= 0) {
            return;
        }
        long signal = SimpleKVStore.getLongPrefs(SIGNAL_VALUE);
        String dumpName = SimpleKVStore.getStringPrefs(CRASH_DUMP_NAME);
        // Example: appId 2, time 1500, signal 7 and an empty dump name give "appId=2 time=1500
        // signal=7" with no dump part.
        String info = "appId=" + appId + " time=" + crashTime + " signal=" + signal
                + (TextUtils.isEmpty(dumpName) ? "" : " dump=" + dumpName);
        e(TAG, "native crash of last run: " + info);
        TBSWrapper.commitTBSEvent("NativeCrash", info);
        // Clearing runs only after the commit returns; if logging or the commit throws, the record
        // stays and a later call reports it again.
        SimpleKVStore.setLongPrefs(NATIVE_CRASH_TIME, 0);
        SimpleKVStore.setLongPrefs(SIGNAL_VALUE, 0);
        SimpleKVStore.setStringPrefs(CRASH_DUMP_NAME, "");
    }
}
