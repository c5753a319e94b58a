/*
 * Gives the whole process one shared EventTrack and forwards init and uninit to it.
 */
package com.alibaba.tcms.track;

import android.content.Context;

/**
 * Holds the process's EventTrack. It is usable before init(); events committed before it are
 * dropped.
 */
public class EventTrackManager {

    /**
     * Created with the class, so getEventTrack() never returns null, even before init().
     */
    private static final EventTrack eventTrack = new TCMLogEventTrack();

    public static EventTrack getEventTrack() {
        return eventTrack;
    }

    public static void init(Context context) {
        eventTrack.init(context);
    }

    public static void uninit() {
        eventTrack.uninit();
    }
}
