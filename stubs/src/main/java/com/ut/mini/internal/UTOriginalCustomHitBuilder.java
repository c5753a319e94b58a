// Stand-in for the UT mini analytics SDK raw event builder (not served by any registry): builds a
// hit as a plain map of its fields.
package com.ut.mini.internal;

import java.util.HashMap;
import java.util.Map;

public class UTOriginalCustomHitBuilder {

    private final String mPage;
    private final int mEventId;
    private final String mArg1;
    private final String mArg2;
    private final String mArg3;
    private final Map<String, String> mArgs;

    public UTOriginalCustomHitBuilder(String page, int eventId, String arg1, String arg2, String arg3, Map<String, String> args) {
        mPage = page;
        mEventId = eventId;
        mArg1 = arg1;
        mArg2 = arg2;
        mArg3 = arg3;
        mArgs = args;
    }

    public Map<String, String> build() {
        Map<String, String> hit = new HashMap<String, String>();
        if (mArgs != null) {
            hit.putAll(mArgs);
        }
        hit.put("page", mPage);
        hit.put("eventId", String.valueOf(mEventId));
        hit.put("arg1", mArg1);
        hit.put("arg2", mArg2);
        hit.put("arg3", mArg3);
        return hit;
    }
}
