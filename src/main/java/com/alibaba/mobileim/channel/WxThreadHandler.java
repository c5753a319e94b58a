/*
 * Lazily starts one named HandlerThread and hands out a Handler and a Looper on it, so posted work
 * runs in order on that single thread.
 */
package com.alibaba.mobileim.channel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * One shared background thread with a Looper for the channel's handlers.
 */
public class WxThreadHandler {

    private static WxThreadHandler sInstance;

    private final HandlerThread mThread;
    private final Handler mHandler;

    private WxThreadHandler() {
        mThread = new HandlerThread("WxThreadHandler");
        // Started before getLooper, which returns null for a thread that has not started and
        // otherwise waits until the Looper exists.
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * synchronized so two first callers cannot each create and start a thread.
     */
    public static synchronized WxThreadHandler getInstance() {
        if (sInstance == null) {
            sInstance = new WxThreadHandler();
        }
        return sInstance;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Looper getLooper() {
        return mThread.getLooper();
    }
}
