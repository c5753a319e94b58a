/*
 * A mutable pair of user id and last-message time, written through setters with no checks.
 */
package com.alibaba.mobileim.channel.cloud.contact;

/**
 * A recent contact from the cloud: its user id and the time of the last message with it.
 */
public class CloudContact {
    private String userId;
    private long time;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
