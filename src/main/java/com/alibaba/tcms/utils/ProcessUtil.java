/*
 * Finds the name of the calling process, and the app's main process name, so code can tell which
 * process it is running in.
 */
package com.alibaba.tcms.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Process helpers.
 */
public class ProcessUtil {

    /**
     * Name of the calling process, or null when it cannot be found.
     */
    public static String getCurProcessName(Context context) {
        // The calling process is matched to the system's list by pid.
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // The list can be null, and on newer platforms it covers only this app's own
            // processes.
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        // When the system list has no match, the process command line is read instead.
        return readCmdline();
    }

    /**
     * The app's main process name, which is the package name unless the manifest sets another.
     */
    public static String getMainProcessName(Context context) {
        String processName = context.getApplicationInfo().processName;
        // Falls back to the package name when the application info has no process name.
        return processName != null ? processName : context.getPackageName();
    }

    private static String readCmdline() {
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            // 256 bytes is enough for a process name; a longer name is cut off.
            byte[] buffer = new byte[256];
            int len = in.read(buffer);
            if (len <= 0) {
                return null;
            }
            int end = 0;
            // The command line holds arguments separated by NUL bytes; only the first one is kept.
            // Example: "app:push" followed by NUL and more bytes gives "app:push".
            while (end < len && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end, "UTF-8").trim();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
