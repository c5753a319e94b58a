/*
 * Singleton owning one HandlerThread and its Handler, started by initHandler() and torn down by
 * quit(). All three methods share the instance lock, so the thread and handler always change
 * together.
 */
package com.alibaba.tcms.service;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Worker thread of the push service on which pushed data and status changes are handled.
 */
public class LocalHandlerManager {

    private static final LocalHandlerManager instance = new LocalHandlerManager();

    private HandlerThread thread;

    private Handler handler;

    private LocalHandlerManager() {
    }

    public static LocalHandlerManager getInstance() {
        return instance;
    }

    public synchronized void initHandler() {
        // Repeated calls reuse the existing thread; after quit() the next call starts a new one.
        if (thread == null) {
            thread = new HandlerThread("TCMSLocalHandler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public synchronized Handler getHandler() {
        // Null before initHandler() and after quit(), so callers must check for null before
        // posting.
        return handler;
    }

    public synchronized void quit() {
        if (thread != null) {
            // quit() drops messages that are still queued; clearing both fields lets initHandler()
            // start over.
            thread.quit();
            thread = null;
            handler = null;
        }
    }
}
