/*
 * Logs the SDK's messages. log() drops any line below sLevel or with an empty message. A line that
 * passes goes to logcat, to the capture file when one is set, and to LogMonitorManager. runLogcat
 * starts a logcat process that writes the whole device log into LogTrackOperator's directory. When
 * that process cannot start, it instead points sCapture at that file, so the SDK's own lines are
 * written there from then on.
 */
package com.alibaba.tcms.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.tcms.LogMonitorManager;
import com.alibaba.tcms.track.operator.LogTrackOperator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Log of the push SDK. Lines at or above the level set by initLogLevel go to logcat and to the
 * listener of LogMonitorManager; 255 turns logging off.
 */
public class PushLog {

    /**
     * Until initLogLevel is called, only errors pass the filter.
     */
    private static volatile int sLevel = Log.ERROR;

    // where the log's own lines go when logcat cannot be run
    private static volatile File sCapture;

    /**
     * Takes the android.util.Log priorities. Example: with WARN (5), d (3) and i (4) are dropped,
     * while w and e pass.
     */
    public static void initLogLevel(int logLevel) {
        sLevel = logLevel;
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void w(String tag, Throwable tr) {
        log(Log.WARN, tag, Log.getStackTraceString(tr));
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void e(String tag, Exception e) {
        log(Log.ERROR, tag, Log.getStackTraceString(e));
    }

    public static void e(String tag, String msg, Exception e) {
        log(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(e));
    }

    private static void log(int level, String tag, String msg) {
        // A lower level number is more verbose, so a line passes when its level is at least
        // sLevel.
        if (sLevel <= level && !TextUtils.isEmpty(msg)) {
            Log.println(level, tag, msg);
            capture(level, tag, msg);
            LogMonitorManager.getInstance().pushLog(level, tag, msg);
        }
    }

    private static void capture(int level, String tag, String msg) {
        // The volatile field is read once, so the check and the write use the same file.
        File file = sCapture;
        if (file == null) {
            return;
        }
        // The class lock keeps lines from different threads from mixing in the file.
        synchronized (PushLog.class) {
            Writer out = null;
            try {
                out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                // Example line: "05-01 10:00:00.000 6/Tag: text", where 6 is the ERROR priority.
                out.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level
                        + "/" + tag + ": " + msg + "\n");
            } catch (IOException e) {
                // After one failed write, capturing stops for the rest of the process.
                sCapture = null;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Starts logcat writing the whole device log into the push log directory (rotating files of
     * 2 MB, at most 10), where FileLogUploadAction packs and uploads it. Where logcat cannot be
     * run, the log's own lines are written to that file from then on.
     */
    public static void runLogcat(Context context) {
        // Set up first, because the directory lookup may need the context.
        LogTrackOperator.getInstance().init(context);
        File dir = LogTrackOperator.getInstance().getLogFileDir();
        // The file is named by the time to the second, so each run starts its own file.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name);
        List<String> cmd = new ArrayList<String>();
        cmd.add("logcat");
        cmd.add("-f");
        cmd.add(file.getPath());
        cmd.add("-v");
        cmd.add("threadtime");
        cmd.add("-r");
        // The rotation size is given in kilobytes; 2048 KB is 2 MB per file.
        cmd.add("2048");
        cmd.add("-n");
        cmd.add("10");
        // Takes every tag at every priority.
        cmd.add("*:*");
        try {
            // The logcat process is started and not waited on; it keeps running on its own.
            new ProcessBuilder(cmd).start();
        } catch (IOException e) {
            // Written to logcat directly, so it appears whatever sLevel is.
            Log.e("PushLog", "runLogcat failed, capturing the push log only: " + e.getMessage());
            // From now on, capture() appends every line that passes the filter to this file.
            sCapture = file;
        }
    }
}
