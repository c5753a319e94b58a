/*
 * Turns each committed event into one JSON line on the caller's thread, then hands the write to a
 * single worker thread. That thread appends the line to its level's file through
 * LogClickedOperator and, for a real-time event, packs and uploads that file. The executor exists
 * only between init() and uninit(). A commit reads it under the object lock, and when it is null
 * the event is dropped.
 */
package com.alibaba.tcms.track;

import android.content.Context;

import com.alibaba.tcms.track.operator.LogClickedOperator;
import com.alibaba.tcms.track.operator.LogOperator;
import com.alibaba.tcms.track.operator.LogTrackOperator;
import com.alibaba.tcms.utils.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes tracked events as JSON lines through LogClickedOperator, one file per level, on a
 * single worker thread. A real-time event also packs and uploads its level's file. Events
 * committed before init() or after uninit() are dropped.
 */
public class LogTrack {

    private static final String TAG = LogTrack.class.getSimpleName();

    private static final LogTrack instance = new LogTrack();

    /**
     * Null before init() and after uninit(); a single thread keeps the writes in commit order.
     */
    private ExecutorService executor;

    /**
     * Volatile, so a change takes effect on callers' threads without locking.
     */
    private volatile boolean debug;

    private LogTrack() {
    }

    public static LogTrack getInstance() {
        return instance;
    }

    public void init(Context context) {
        // not under this lock: an upload holds an operator's lock while it commits its own event
        LogClickedOperator.getInstance().init(context);
        LogTrackOperator.getInstance().init(context);
        synchronized (this) {
            // Repeated init() calls keep the existing executor instead of stacking new ones.
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
        }
    }

    public synchronized void uninit() {
        if (executor != null) {
            // Shutdown lets events already queued finish writing; setting the field to null makes
            // later commits drop.
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * With debug on, each event is also written to the push log.
     */
    public void trunDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Uses the high level, unlike the commitLowEvent forms below.
     */
    public void commitEvent(String eventId, Properties properties, boolean realTimeUpdate) {
        commitEvent(LogOperator.CLICK_HIGH_LEVEL, eventId, null, null, null, null, properties, null,
                realTimeUpdate, null);
    }

    public void commitLowEvent(String eventId, Properties properties) {
        commitLowEvent(eventId, properties, false);
    }

    public void commitLowEvent(String eventId, Properties properties, boolean realTimeUpdate) {
        commitEvent(LogOperator.CLICK_LOW_LEVEL, eventId, null, null, null, null, properties, null,
                realTimeUpdate, null);
    }

    /**
     * @param extra   extra text such as a stack trace
     * @param appKey  the app the event is for; the SDK's own appkey when null
     */
    public void commitEvent(final int level, String eventId, String page, String arg1, String arg2,
            String arg3, Properties properties, String extra, final boolean realTimeUpdate, String appKey) {
        // Formatted here, on the caller's thread, so the "time" field is the moment of the commit
        // and not of the write.
        final String line = format(level, eventId, page, arg1, arg2, arg3, properties, extra, appKey);
        if (debug) {
            PushLog.d(TAG, line);
        }
        ExecutorService current;
        // The executor is read under the lock, so init and uninit cannot swap it halfway through
        // the read.
        synchronized (this) {
            current = executor;
        }
        if (current == null) {
            return;
        }
        current.execute(new Runnable() {
            @Override
            public void run() {
                LogClickedOperator operator = LogClickedOperator.getInstance();
                operator.writeLog(line, level);
                // The write comes first, so the real-time event itself is inside the packed file.
                // Packing deletes the source, so the next event starts a fresh file.
                if (realTimeUpdate) {
                    File dir = operator.getLogFileDir();
                    operator.zipFile(dir, level, true);
                    operator.uploadFile();
                }
            }
        });
    }

    private String format(int level, String eventId, String page, String arg1, String arg2, String arg3,
            Properties properties, String extra, String appKey) {
        // Base info is read at format time, so changes to it apply only to later events.
        SdkBaseInfoHelper.SdkBaseInfo base = SdkBaseInfoHelper.getInstance().getSdkBaseInfo();
        JSONObject jo = new JSONObject();
        try {
            jo.put("time", System.currentTimeMillis());
            jo.put("level", level);
            jo.put("eventId", eventId);
            // JSONObject.put with a null value leaves the key out, so unused fields never appear
            // as null.
            jo.put("page", page);
            jo.put("arg1", arg1);
            jo.put("arg2", arg2);
            jo.put("arg3", arg3);
            jo.put("extra", extra);
            // Example: with a null appKey and a base appKey of "k1", the line carries
            // "appKey":"k1".
            jo.put("appKey", appKey != null ? appKey : base.appKey);
            jo.put("appName", base.appName);
            jo.put("appVersion", base.appVersion);
            jo.put("deviceId", base.deviceId);
            jo.put("network", base.network);
            jo.put("sdkVersion", base.sdkVersion);
            if (properties != null && !properties.isEmpty()) {
                JSONObject props = new JSONObject();
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    // Keys and values are turned into strings; a property x=5 becomes
                    // "properties":{"x":"5"}.
                    props.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
                jo.put("properties", props);
            }
        } catch (JSONException e) {
            // A put that fails is logged, and the fields already put are still returned.
            PushLog.e(TAG, e);
        }
        return jo.toString();
    }
}
