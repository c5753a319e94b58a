/*
 * Lazily builds and hands out the pools behind WxDefaultExecutor. Every getter and destory
 * synchronize on the one instance, so two threads racing on first use still share a single pool,
 * and no caller gets a pool while it is being cleared. Threads come from NamedThreadFactory.
 */
package com.alibaba.mobileim.channel.priority;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default pools: a cached pool for HTTP work and a scheduled pool for prioritised local work.
 * After destory() the getters create new pools on their next call.
 */
public class WxDefaultExecutorService implements WxExecutorService {

    /**
     * Core thread count of the scheduled pool, so at most three queued local tasks run at the same
     * time.
     */
    private static final int PRIORITY_POOL_SIZE = 3;

    private static WxDefaultExecutorService sInstance = new WxDefaultExecutorService();

    private ExecutorService mHttpExecutorService;
    private ScheduledExecutorService mPriorityExecutorService;

    private WxDefaultExecutorService() {
    }

    public static WxExecutorService getInstance() {
        return sInstance;
    }

    @Override
    public synchronized ExecutorService getHttpExecutorService() {
        if (mHttpExecutorService == null) {
            mHttpExecutorService = Executors.newCachedThreadPool(new NamedThreadFactory("WxHttp"));
        }
        return mHttpExecutorService;
    }

    @Override
    public synchronized ScheduledExecutorService getPriorityExecutorService() {
        if (mPriorityExecutorService == null) {
            mPriorityExecutorService = Executors.newScheduledThreadPool(PRIORITY_POOL_SIZE,
                    new NamedThreadFactory("WxPriority"));
        }
        return mPriorityExecutorService;
    }

    @Override
    public synchronized void destory() {
        if (mHttpExecutorService != null) {
            mHttpExecutorService.shutdown();
            mHttpExecutorService = null;
        }
        if (mPriorityExecutorService != null) {
            mPriorityExecutorService.shutdown();
            mPriorityExecutorService = null;
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String mName;
        private final AtomicInteger mCount = new AtomicInteger();

        NamedThreadFactory(String name) {
            mName = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Names run WxHttp-1, WxHttp-2 and so on, since the counter is incremented before use;
            // daemon threads never keep the JVM from exiting.
            Thread thread = new Thread(r, mName + "-" + mCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
