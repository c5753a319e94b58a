// Stand-in for the UT mini analytics SDK tracker (not served by any registry): hands hits to
// UTAnalytics, which keeps them in memory.
package com.ut.mini;

import java.util.Map;

public class UTTracker {

    private final String mTrackId;

    UTTracker(String trackId) {
        mTrackId = trackId;
    }

    public void send(Map<String, String> hit) {
        UTAnalytics.getInstance().record(mTrackId, hit);
    }
}
