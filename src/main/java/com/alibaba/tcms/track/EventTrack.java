/*
 * Declares the tracking interface that the SDK records events through; EventTrackManager supplies
 * the instance for the process. The overloads take progressively more fields (page, operate,
 * module, operate id, url), and one of them also takes an explicit level. init and uninit bracket
 * the period in which commits are expected to take effect.
 */
package com.alibaba.tcms.track;

import android.content.Context;

import java.util.Properties;

/**
 * Event tracking of the push SDK. "Low" events are the frequent, low-level ones; realTimeUpdate
 * asks for the event to be reported at once instead of with a later batch.
 */
public interface EventTrack {

    void commitEvent(String eventId, Properties properties);

    /**
     * Same as the two-argument form, but the caller chooses whether to report at once.
     */
    void commitEvent(String eventId, Properties properties, boolean realTimeUpdate);

    void commitEvent(String eventId, String page, String operate, String moduleId, String operateId,
            Properties properties, boolean realTimeUpdate, String url);

    /**
     * The only overload that takes the level directly; the others fix it by their name, either
     * normal or low.
     */
    void commitEvent(int level, String eventId, String page, String operate, String moduleId,
            String operateId, Properties properties, boolean realTimeUpdate, String url);

    void commitLowEvent(String eventId, Properties properties);

    void commitLowEvent(String eventId, Properties properties, boolean realTimeUpdate);

    void commitLowEvent(String eventId, String page, String operate, String moduleId, String operateId,
            Properties properties, boolean realTimeUpdate);

    /**
     * Differs from the seven-argument form only by the url, which the crash handler uses to carry
     * a stack trace.
     */
    void commitLowEvent(String eventId, String page, String operate, String moduleId, String operateId,
            Properties properties, String url, boolean realTimeUpdate);

    /**
     * Must come before commits are expected to take effect.
     */
    void init(Context context);

    void uninit();
}
