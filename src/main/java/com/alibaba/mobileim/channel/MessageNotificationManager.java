/*
 * A process-wide singleton, created eagerly when the class loads, that stores two flags any thread
 * may set.
 */
package com.alibaba.mobileim.channel;

/**
 * Holds the flags that decide message notification while PC WangWang is online.
 */
public class MessageNotificationManager {

    private static MessageNotificationManager sInstance = new MessageNotificationManager();

    /**
     * volatile, so a flag written on one thread is seen by reads on another without locking.
     */
    private volatile boolean mPcWWOnline;
    private volatile boolean mReceive;

    private MessageNotificationManager() {
    }

    public static MessageNotificationManager getInstance() {
        return sInstance;
    }

    public void setPcWWOnline(boolean pcWWOnline) {
        mPcWWOnline = pcWWOnline;
    }

    public void setReceive(boolean receive) {
        mReceive = receive;
    }
}
