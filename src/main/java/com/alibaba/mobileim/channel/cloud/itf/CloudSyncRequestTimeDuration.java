/*
 * Holds the start and end of a synced span as plain mutable longs.
 */
package com.alibaba.mobileim.channel.cloud.itf;

/**
 * A span of time (in seconds) whose cloud messages have been synced; an end time of -1 means open-ended.
 */
public class CloudSyncRequestTimeDuration {
    private long startTime;
    private long endTime;

    /**
     * Leaves both times at 0 until they are set.
     */
    public CloudSyncRequestTimeDuration() {
    }

    /**
     * Stores the values as given; nothing checks that start comes before end or that end is -1.
     */
    public CloudSyncRequestTimeDuration(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
