/*
 * Lazily started singleton wrapping one HandlerThread and a Handler bound to its looper. init()
 * must run before getHandler() returns anything, and it restarts the thread if the thread has
 * died; all access goes through the instance lock.
 */
package com.alibaba.tcms.notice;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Shared worker thread on which push notifications are built.
 */
public class XPushHandlerThread {

    private static final XPushHandlerThread instance = new XPushHandlerThread();

    private HandlerThread thread;

    private Handler handler;

    private XPushHandlerThread() {
    }

    public static XPushHandlerThread getInstance() {
        return instance;
    }

    /**
     * Starts the thread, or a new one when the last one was quit.
     */
    public synchronized void init() {
        // isAlive() also catches a thread that was quit elsewhere, so a later init() replaces it
        // with a new thread and handler.
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("XPushHandlerThread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    /**
     * Null until init() has run.
     */
    public synchronized Handler getHandler() {
        return handler;
    }

    /**
     * HandlerThread.getLooper() waits until the looper is ready and returns null if the thread has
     * died.
     */
    public synchronized Looper getLooper() {
        return thread == null ? null : thread.getLooper();
    }
}
