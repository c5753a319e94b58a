/*
 * Eager singleton holding one PushListener, which may be replaced at any time.
 */
package com.alibaba.tcms;

/**
 * Holds the app's PushListener for the broadcast receiver.
 */
public class TCMListenerManager {

    private static final TCMListenerManager instance = new TCMListenerManager();

    /**
     * volatile so a listener set on one thread is seen by the receiver's thread; null until it is
     * set.
     */
    private volatile PushListener tcmListener;

    private TCMListenerManager() {
    }

    public static TCMListenerManager getInstance() {
        return instance;
    }

    public PushListener getTcmListener() {
        return tcmListener;
    }

    public void setTcmListener(PushListener tcmListener) {
        this.tcmListener = tcmListener;
    }
}
