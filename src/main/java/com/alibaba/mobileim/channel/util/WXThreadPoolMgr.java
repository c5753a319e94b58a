/*
 * Runs Runnables on one process-wide cached thread pool. Idle threads are reused, new ones are
 * created with no upper bound, and a thread idle for 60 seconds ends.
 */
package com.alibaba.mobileim.channel.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared pool for short background jobs.
 */
public class WXThreadPoolMgr {

    private static WXThreadPoolMgr sInstance = new WXThreadPoolMgr();

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "WXThreadPoolMgr-" + mCount.incrementAndGet());
            // Daemon threads do not keep the JVM from exiting. Names run WXThreadPoolMgr-1,
            // WXThreadPoolMgr-2 and so on.
            thread.setDaemon(true);
            return thread;
        }
    });

    private WXThreadPoolMgr() {
    }

    public static WXThreadPoolMgr getInstance() {
        return sInstance;
    }

    public void doAsyncRun(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        mExecutor.execute(runnable);
    }
}
