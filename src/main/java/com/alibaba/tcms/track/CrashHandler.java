/*
 * Turns crashes into tracking events. As the default handler, it records each uncaught exception
 * and then hands it to whatever handler was installed before it. post() wraps a task run on the
 * main looper, so a failure in that task is recorded and swallowed instead of ending the process.
 * Both paths share record(), which never throws.
 */
package com.alibaba.tcms.track;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.tcms.utils.PushLog;

/**
 * Records crashes of the push process as tracking events. init() installs it as the default
 * uncaught exception handler in front of the previous one; post() runs a task on the main thread
 * and records, instead of rethrowing, what the task throws.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "crashHandler";

    private static final CrashHandler instance = new CrashHandler();

    /**
     * Bound to the main looper, so tasks given to post() always run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The handler that was installed before init(); it is null when none was.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public synchronized void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check, a second init() would store this object as its own predecessor, and
        // uncaughtException would call itself without end.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void post(final Runnable task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    // Here the current thread is always the main thread.
                    record(Thread.currentThread(), t);
                }
            }
        });
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        record(thread, ex);
        // Handing the exception on lets the previous handler do its usual work, which may end the
        // process. With no previous handler, only the record is made.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void record(Thread thread, Throwable ex) {
        try {
            String stackTrace = Log.getStackTraceString(ex);
            PushLog.w(TAG, ex);
            // The stack trace travels in the url slot of the eight-argument commitLowEvent. The
            // thread name and the current time fill the module and operate-id slots. The event is
            // real-time, so it is reported at once rather than with a later batch.
            EventTrackManager.getEventTrack().commitLowEvent("10", null, "crash", thread.getName(),
                    String.valueOf(System.currentTimeMillis()), null, stackTrace, true);
        } catch (Throwable t) {
            // recording must never hide the original crash
        }
    }
}
