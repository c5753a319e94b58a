// Stand-in for the statistics SDK (not served by any registry): records events in memory in
// TBS.EVENTS, each entry the call name followed by its arguments (an Ext event's varargs spread out).
package com.taobao.statistic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TBS {

    /**
     * In this stub every event stays in this in-memory list and nothing is sent anywhere, unlike
     * the statistics SDK, whose calls report page and control events for analysis.
     */
    public static final List<Object[]> EVENTS = Collections.synchronizedList(new ArrayList<Object[]>());

    private static void record(String call, Object... values) {
        Object[] event = new Object[values.length + 1];
        event[0] = call;
        System.arraycopy(values, 0, event, 1, values.length);
        EVENTS.add(event);
    }

    private static void recordEvent(String pageName, int eventId, Object[] args) {
        Object[] values = new Object[(args == null ? 0 : args.length) + 2];
        values[0] = pageName;
        values[1] = eventId;
        if (args != null) {
            System.arraycopy(args, 0, values, 2, args.length);
        }
        record("Ext.commitEvent", values);
    }

    public static class Page {

        public static void create(String pageName) {
            record("Page.create", pageName);
        }

        public static void enter(String pageName) {
            record("Page.enter", pageName);
        }

        public static void leave(String pageName) {
            record("Page.leave", pageName);
        }

        public static void destroy(String pageName) {
            record("Page.destroy", pageName);
        }
    }

    public static class Adv {

        public static void ctrlClicked(String pageName, CT type, String control, String... kvs) {
            record("Adv.ctrlClicked", pageName, type, control, kvs);
        }
    }

    public static class Ext {

        public static void commitEvent(int eventId, Object... args) {
            recordEvent(null, eventId, args);
        }

        public static void commitEvent(String pageName, int eventId, Object... args) {
            recordEvent(pageName, eventId, args);
        }

        public static void commitEvent(String pageName, int eventId, String arg1, String arg2, String arg3, String... kvs) {
            recordEvent(pageName, eventId, new Object[]{arg1, arg2, arg3, kvs});
        }
    }
}
