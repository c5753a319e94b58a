/*
 * Coordinates token fetches per token type through one shared lock object and a mFetching flag. A
 * caller gets the lock for its type and calls doWait; only the caller that gets true does the
 * fetch. That caller must then call doNotifyAll, which clears the flag and wakes every thread
 * blocked in doWait or waitForNotify.
 */
package com.alibaba.mobileim.channel.http;

import com.alibaba.mobileim.channel.constant.WXType;

import java.util.HashMap;
import java.util.Map;

/**
 * One lock per token type, so that only one thread at a time asks the server for a new token
 * while the others wait for it.
 */
public class WXGetWebTokenLock {

    /**
     * Guarded by the class monitor, because only the static synchronized getter touches it.
     */
    private static final Map<WXType.WXAppTokenType, WXGetWebTokenLock> sLocks = new HashMap<WXType.WXAppTokenType, WXGetWebTokenLock>();

    /**
     * True from a doWait that returned true until the matching doNotifyAll.
     */
    private boolean mFetching;

    private WXGetWebTokenLock() {
    }

    /**
     * Synchronized so that two threads asking for the same new type still get one shared instance.
     */
    public static synchronized WXGetWebTokenLock getWXGetWebTokenLock(WXType.WXAppTokenType tokenType) {
        WXGetWebTokenLock lock = sLocks.get(tokenType);
        if (lock == null) {
            lock = new WXGetWebTokenLock();
            sLocks.put(tokenType, lock);
        }
        return lock;
    }

    /**
     * Returns true when the caller takes the lock and must fetch the token itself; otherwise
     * waits until the thread fetching it is done and returns false.
     */
    public synchronized boolean doWait() throws InterruptedException {
        if (!mFetching) {
            mFetching = true;
            return true;
        }
        // Loops rather than waiting once, so a wakeup that comes before the flag clears waits
        // again.
        while (mFetching) {
            wait();
        }
        return false;
    }

    /**
     * Waits until doNotifyAll is called; returns at once if that already happened.
     */
    public synchronized void waitForNotify() throws InterruptedException {
        while (mFetching) {
            wait();
        }
    }

    /**
     * If the fetching thread never calls this, the waiters in doWait and waitForNotify stay
     * blocked.
     */
    public synchronized void doNotifyAll() throws InterruptedException {
        mFetching = false;
        notifyAll();
    }
}
