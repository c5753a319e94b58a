/*
 * Lazily creates one Handler on a started background HandlerThread; the synchronized getter makes
 * concurrent first calls share that single thread and handler.
 */
package com.alibaba.mobileim.channel.util;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerInstance {
    private static Handler mHandler = null;

    private HandlerInstance() {
    }

    public synchronized static Handler getInstance() {
        if (null == mHandler) {
            HandlerThread t = new HandlerThread("commonHandlerThread");
            t.start();
            mHandler = new Handler(t.getLooper());
        }
        return mHandler;
    }
}
