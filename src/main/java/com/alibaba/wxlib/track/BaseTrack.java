/*
 * A singleton facade that forwards events of the base library to the event track returned by
 * EventTrackManager.
 */
package com.alibaba.wxlib.track;

import com.alibaba.tcms.track.EventTrackManager;

/**
 * Event tracking of the base library; events go to the process's push event track.
 */
public class BaseTrack {

    private static final BaseTrack instance = new BaseTrack();

    private BaseTrack() {
    }

    public static BaseTrack getInstance() {
        return instance;
    }

    /**
     * @param level the event level, recorded as the event's operation
     * @param arg   the event text, such as an error report
     */
    public void commitLowEvent(String eventId, int level, String arg) {
        // The level becomes a string, so 3 is recorded as "3". The other optional slots are passed
        // as null and the last flag as false.
        EventTrackManager.getEventTrack().commitLowEvent(eventId, null, String.valueOf(level), arg,
                null, null, false);
    }
}
