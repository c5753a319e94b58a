/*
 * In-memory map from user id to Contact for one account, filled from the WXContacts content
 * provider by initUserInfoMap and by ContactManager as server data arrives. The backing
 * ConcurrentHashMap lets network-thread and main-thread callers read and write without external
 * locking, but get and put with a null key throw NullPointerException.
 */
package com.alibaba.mobileim.lib.presenter.contact.cache;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.lib.model.contact.Contact;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.provider.ContactsConstract;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactsCache {
    /**
     * Upper bound on rows read at startup; with offset 0 only the 200 most recently updated
     * profiles are loaded.
     */
    private static final int MAX_LOCAL_READ_COUNT = 200;
    private String mUserId;
    // 缓存陌生人
    private Map<String, Contact> strangersMaps = new ConcurrentHashMap<String, Contact>();

    public ContactsCache(String userId) {
        mUserId = userId;
    }

    public Contact getItem(String userId) {
        return strangersMaps.get(userId);
    }

    /**
     * Replaces any existing entry with the same lid; the contact's lid must not be null.
     */
    public void addItem(Contact contact) {
        strangersMaps.put(contact.getLid(), contact);
    }

    public void initUserInfoMap(Context context, EgoAccount mWxContext) {
        int offset = 0;
        int totalCount = 0;
        Cursor cursor = null;
        try {
            cursor = DataBaseUtils.doContentResolverQueryWrapper(context, ContactsConstract.WXContacts.CONTENT_URI,
                    mWxContext.getID(), null, null, null, "lastUpdateProfile desc limit " + offset + "," + MAX_LOCAL_READ_COUNT);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("userId"));
                    // Rows without a userId are skipped.
                    if (!TextUtils.isEmpty(userId)) {
                        Contact contact = new Contact(userId);
                        contact.setUserinfo(cursor);
                        addItem(contact);
                    }
                }
                totalCount = cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }
}
