// Stand-in for the UT mini analytics SDK (not served by any registry): keeps every hit sent
// through a tracker in memory in UTAnalytics.SENT_HITS.
package com.ut.mini;

import android.app.Application;

import com.ut.mini.core.sign.UTBaseRequestAuthentication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UTAnalytics {

    public static final List<Map<String, String>> SENT_HITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static final UTAnalytics sInstance = new UTAnalytics();

    private final Map<String, UTTracker> mTrackers = new HashMap<String, UTTracker>();
    private Application mContext;
    private Application mApplication;
    private UTBaseRequestAuthentication mRequestAuthentication;
    private String mUserId;
    private String mUserNick;

    public static UTAnalytics getInstance() {
        return sInstance;
    }

    public void setContext(Application context) {
        mContext = context;
    }

    public void setAppApplicationInstance(Application application) {
        mApplication = application;
    }

    public void setRequestAuthentication(UTBaseRequestAuthentication requestAuthentication) {
        mRequestAuthentication = requestAuthentication;
    }

    public synchronized void updateUserAccount(String userId, String userNick) {
        mUserId = userId;
        mUserNick = userNick;
    }

    public synchronized UTTracker getTracker(String trackId) {
        UTTracker tracker = mTrackers.get(trackId);
        if (tracker == null) {
            tracker = new UTTracker(trackId);
            mTrackers.put(trackId, tracker);
        }
        return tracker;
    }

    // Stores a copy of the hit with the tracker id and the current user account.
    synchronized void record(String trackId, Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>();
        if (hit != null) {
            copy.putAll(hit);
        }
        copy.put("trackId", trackId);
        if (mUserId != null) {
            copy.put("userId", mUserId);
        }
        if (mUserNick != null) {
            copy.put("userNick", mUserNick);
        }
        SENT_HITS.add(copy);
    }
}
