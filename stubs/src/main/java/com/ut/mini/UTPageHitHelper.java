// Stand-in for the UT mini analytics SDK page tracking (not served by any registry): a page hit
// with its stay time and properties is kept in memory when the page disappears.
package com.ut.mini;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class UTPageHitHelper {

    private static final UTPageHitHelper sInstance = new UTPageHitHelper();

    private final Map<String, String> mPageProperties = new HashMap<String, String>();
    private String mCurrentPage;
    private long mAppearTime;

    public static UTPageHitHelper getInstance() {
        return sInstance;
    }

    public synchronized void pageAppear(Activity activity) {
        mCurrentPage = activity.getClass().getName();
        mAppearTime = System.currentTimeMillis();
        mPageProperties.clear();
    }

    public synchronized void updatePageProperties(Map<String, String> properties) {
        if (properties != null) {
            mPageProperties.putAll(properties);
        }
    }

    public synchronized void pageDisAppear(Activity activity) {
        String page = activity.getClass().getName();
        if (!page.equals(mCurrentPage)) {
            return;
        }
        Map<String, String> hit = new HashMap<String, String>(mPageProperties);
        hit.put("page", page);
        hit.put("duration", String.valueOf(System.currentTimeMillis() - mAppearTime));
        UTAnalytics.getInstance().record(null, hit);
        mCurrentPage = null;
        mPageProperties.clear();
    }
}
