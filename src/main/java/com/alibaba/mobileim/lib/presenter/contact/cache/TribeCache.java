/*
 * Holds the account's tribes in two lists split by cache type, where 1 goes to cacheList and any
 * other value to cacheQuitList. It also keeps a map of per-tribe member nicknames keyed by tribe
 * id concatenated with user id. A nickname lookup answers at once from that map or from the given
 * ContactsCache. It also starts a background GetNickTask that reads the member's tribe nickname
 * from the TribeUsers provider and overwrites the map entry when it finishes. initTribe loads the
 * lists from the Tribes provider.
 */
package com.alibaba.mobileim.lib.presenter.contact.cache;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.gingko.model.tribe.WxTribe;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.provider.TribesConstract;
import com.alibaba.mobileim.lib.presenter.contact.IContact;
import com.alibaba.mobileim.utility.IMLRUMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TribeCache {
    private ContactsCache mContactCache;
    private List<WxTribe> cacheList = new ArrayList<WxTribe>();
    private List<WxTribe> cacheQuitList = new ArrayList<WxTribe>();
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public TribeCache(ContactsCache contactCache) {
        mContactCache = contactCache;
    }

    /**
     * Active tribes are searched first, then quit ones; returns null when neither list has the id.
     */
    public WxTribe getItem(long tid) {
        WxTribe item = null;
        int size = cacheList.size();
        for (int i = 0; i < size; i++) {
            WxTribe temp = cacheList.get(i);
            if (tid == temp.getTribeId()) {
                item = temp;
                break;
            }
        }
        if (item == null) {
            size = cacheQuitList.size();
            for (int i = 0; i < size; i++) {
                WxTribe temp = cacheQuitList.get(i);
                if (tid == temp.getTribeId()) {
                    return temp;
                }
            }
        }
        return item;
    }

    public void addItem(WxTribe tribe) {
        // Removing first keeps at most one entry per tribe id across both lists, so a tribe whose
        // cache type changed moves to the other list.
        removeItem(tribe.getTribeId());
        if (tribe.getCacheType() == 1) {
            cacheList.add(tribe);
        } else {
            cacheQuitList.add(tribe);
        }
    }

    public WxTribe removeItem(long tid) {
        for (WxTribe temp : cacheList) {
            if (temp.getTribeId() == tid) {
                // Returning right after the removal ends the for-each loop before its iterator
                // could throw ConcurrentModificationException; only the first match is removed.
                cacheList.remove(temp);
                return temp;
            }
        }
        for (WxTribe temp : cacheQuitList) {
            if (temp.getTribeId() == tid) {
                cacheQuitList.remove(temp);
                return temp;
            }
        }
        return null;
    }

    public List<WxTribe> getCacheList() {
        // Returns the live list, so changes made by the caller alter the cache.
        return cacheList;
    }

    /**
     * Keys are the tribe id followed by the user id; for example tid 12 and user "abc" give
     * "12abc".
     */
    private Map<String, String> nickCache = new IMLRUMap<String, String>(200);

    private class GetNickTask extends AsyncTask<String, Void, String> {
        private long tribeId;
        private String currentUserId;
        private String targetUserId;

        public GetNickTask(String currentUserId, String targetUserId, long tribeId) {
            this.currentUserId = currentUserId;
            this.targetUserId = targetUserId;
            this.tribeId = tribeId;
        }

        public void start() {
            // New tasks start only while fewer than six are outstanding; further requests are
            // dropped with a debug warning and are not queued.
            if (mGetNickTaskCount > 5) {
                if (IMChannel.DEBUG) {
                    WxLog.w("TribeCache", "getTribeNickTask exceed max count=" + mGetNickTaskCount);
                }
                return;
            }
            // start is only called from a runnable on the main looper, and onPostExecute runs
            // there too, so the counter is only changed on the main thread.
            mGetNickTaskCount++;
            execute("");
        }

        @Override
        protected String doInBackground(String... params) {
            // Default that is kept when the provider returns no cursor or no matching row.
            String user_nick = AccountUtils.getShortUserID(targetUserId);
            Cursor cursor = null;
            try {
                Context context = IMChannel.getApplication();
                cursor = DataBaseUtils.doContentResolverQueryWrapper(context, TribesConstract.TribeUsers.CONTENT_URI, currentUserId, null,
                        "tribe_id=? and user_id=?", new String[] { String.valueOf(tribeId), targetUserId }, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        user_nick = cursor.getString(cursor.getColumnIndex("user_tribe_nick"));
                    }
                    // A matching row with an empty user_tribe_nick falls back to the contact's
                    // show name, then to the short id.
                    if (TextUtils.isEmpty(user_nick)) {
                        IContact contactInfo = mContactCache.getItem(targetUserId);
                        if (contactInfo != null) {
                            user_nick = contactInfo.getShowName();
                        } else {
                            user_nick = AccountUtils.getShortUserID(targetUserId);
                        }

                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return user_nick;
        }

        @Override
        protected void onPostExecute(String result) {
            // Decremented before the empty check, so the slot is freed even when no nickname was
            // found.
            mGetNickTaskCount--;
            if (!TextUtils.isEmpty(result)) {
                // Overwrites the fallback nickname that getCacheNick stored when it scheduled this
                // task.
                nickCache.put(tribeId + targetUserId, result);
            }
        }
    }

    private int mGetNickTaskCount = 0;

    private void asyncReadUserNick(final EgoAccount wxContext, final String userId, final long tid) {
        if (wxContext == null || TextUtils.isEmpty(userId)) {
            return;
        }
        // Posting to the main looper means the task is created, counted and started on the main
        // thread whatever the caller's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                GetNickTask readTask = new GetNickTask(wxContext.getID(), userId, tid);
                readTask.start();
            }
        });

    }

    /**
     * On a miss returns the contact's show name or the short id at once and schedules the provider
     * read that may later replace it.
     */
    public String getCacheNick(Context context, EgoAccount wxContext, String userId, long tid) {
        // 优先取缓存
        String cacheNick = nickCache.get(tid + userId);
        if (cacheNick == null) {
            // 异步取
            asyncReadUserNick(wxContext, userId, tid);
            // 先取Contact
            IContact contactInfo = mContactCache.getItem(userId);
            if (contactInfo != null) {
                cacheNick = contactInfo.getShowName();
            } else {
                cacheNick = AccountUtils.getShortUserID(userId);
            }
            // Storing the fallback means later calls hit the map and do not schedule another read.
            nickCache.put(tid + userId, cacheNick);

        } else {
            // 缓存中为短id时，优先用Contact的显示名
            String cid = AccountUtils.getShortUserID(userId);
            // A cached value equal to the short id, ignoring case, is only a placeholder, so a
            // contact show name that is now known is returned instead; the map itself is not
            // updated.
            if (cacheNick.equalsIgnoreCase(cid)) {
                IContact contactInfo = mContactCache.getItem(userId);
                if (contactInfo != null) {
                    cacheNick = contactInfo.getShowName();
                }
            }
        }
        return cacheNick;
    }

    public void saveNewNick(String userId, long tid, String nick) {
        // Empty nicknames are ignored so they never replace a stored value.
        if (!TextUtils.isEmpty(nick)) {
            nickCache.put(tid + userId, nick);
        }
    }

    public boolean initTribe(Context context, EgoAccount wxContext) {
        // cacheList is emptied before the reload so that repeated calls do not duplicate active
        // tribes.
        cacheList.clear();
        Cursor cursor = null;
        try {
            cursor = DataBaseUtils.doContentResolverQueryWrapper(context, TribesConstract.Tribes.CONTENT_URI, wxContext.getID(), null, null, null,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    WxTribe tribe = new WxTribe();
                    tribe.setTribe(cursor);
                    if (tribe.getCacheType() == 1) {
                        cacheList.add(tribe);
                    } else {
                        cacheQuitList.add(tribe);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        // True when at least one tribe with cache type 1 is in cacheList after the load.
        return !cacheList.isEmpty();
    }

}
