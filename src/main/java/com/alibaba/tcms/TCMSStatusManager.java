/*
 * Eager singleton holding one status value that any thread can read or write.
 */
package com.alibaba.tcms;

/**
 * Status of the push service: 1 connecting, 2 no network, 3 connected, 4 disconnected or login
 * failed, 5 logged in.
 */
public class TCMSStatusManager {

    private static final TCMSStatusManager instance = new TCMSStatusManager();

    /**
     * Starts at 0, which is none of the listed states, so isLogined() is false until 5 is set;
     * volatile makes writes visible across threads.
     */
    private volatile int status;

    private TCMSStatusManager() {
    }

    public static TCMSStatusManager getInstance() {
        return instance;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isLogined() {
        return status == 5;
    }
}
