// Stand-in for the UT mini analytics SDK hit builders (not served by any registry): builds a hit
// as a plain map of its fields.
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

public class UTHitBuilders {

    public static class UTCustomHitBuilder {

        private final String mEventLabel;
        private final Map<String, String> mProperties = new HashMap<String, String>();
        private String mEventPage;
        private long mDuration;

        public UTCustomHitBuilder(String eventLabel) {
            mEventLabel = eventLabel;
        }

        public void setEventPage(String eventPage) {
            mEventPage = eventPage;
        }

        public void setDurationOnEvent(long duration) {
            mDuration = duration;
        }

        public void setProperty(String key, String value) {
            mProperties.put(key, value);
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>(mProperties);
            hit.put("label", mEventLabel);
            hit.put("page", mEventPage);
            hit.put("duration", String.valueOf(mDuration));
            return hit;
        }
    }
}
