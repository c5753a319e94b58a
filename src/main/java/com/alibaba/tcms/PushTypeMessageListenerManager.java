/*
 * Eager singleton holding at most one listener; setting a new one replaces the old one, and
 * setting null clears it.
 */
package com.alibaba.tcms;

/**
 * Holds the listener for push messages of other types.
 */
public class PushTypeMessageListenerManager {

    private static final PushTypeMessageListenerManager instance = new PushTypeMessageListenerManager();

    private PushTypeMessageListener pushTypeMessageListener;

    private PushTypeMessageListenerManager() {
    }

    public static PushTypeMessageListenerManager getInstance() {
        return instance;
    }

    /**
     * Returns null when no listener has been set.
     */
    public PushTypeMessageListener getPushTypeMessageListener() {
        return pushTypeMessageListener;
    }

    public void setPushTypeMessageListener(PushTypeMessageListener pushTypeMessageListener) {
        this.pushTypeMessageListener = pushTypeMessageListener;
    }
}
