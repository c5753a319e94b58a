/*
 * Keeps one Contact object per user id in a ContactsCache and refreshes those objects from the
 * server through HttpChannel. Profile requests merge IProfileContact data into cached contacts and
 * write them to the WXContacts content provider, while online-status requests only update the
 * in-memory objects. Server replies arrive on the channel's thread, and most results are re-posted
 * to the main looper through mHandler before callers or registered IContactListListener objects
 * see them. initContacts seeds the cache from the database. getContact(String) creates placeholder
 * entries on a miss, so later syncs find something to update.
 */
package com.alibaba.mobileim.lib.presenter.contact;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.contact.IOnlineContact;
import com.alibaba.mobileim.channel.contact.IProfileContact;
import com.alibaba.mobileim.channel.event.ILoginCallback;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.lib.model.contact.Contact;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.provider.ContactsConstract;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.account.IAccount;
import com.alibaba.mobileim.lib.presenter.contact.cache.ContactsCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 管理联系人概要信息<br>
 * 使用{@link ContactsCache}管理联系人<br>
 */
public class ContactManager implements ILoginCallback, IContactManager {
    private final static String TAG = ContactManager.class.getSimpleName();

    /**
     * Change type passed to listeners after profile fields of cached contacts were updated;
     * IContactListListener documents 0 as a personal-info change.
     */
    public static final int ONLY_CHANGE_PROFILE = 0;

    private final ContactsCache mContactCache;
    private Account mAccount;
    private Context mContext;
    private EgoAccount mWxContext;
    /**
     * Bound to the main looper so that callback and listener calls coming from network threads run
     * on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Plain ArrayList iterated by onChange; registering or unregistering from inside a listener's
     * onChange would throw ConcurrentModificationException.
     */
    private List<IContactListListener> mContactsListeners = new ArrayList<IContactListListener>();

    /**
     * The IAccount must be an Account instance, otherwise the cast throws ClassCastException; the
     * cache is created for the account's lid.
     */
    public ContactManager(IAccount account, Context context) {
        this.mAccount = (Account) account;
        this.mWxContext = account.getWXContext();
        this.mContext = context;
        mContactCache = new ContactsCache(mAccount.getLid());
    }

    /**
     * Notifies listeners in registration order on the calling thread; the sync methods call it
     * from runnables posted on mHandler.
     */
    public void onChange(int type) {
        for (IContactListListener contactListener : mContactsListeners) {
            contactListener.onChange(type);
        }
    }

    @Override
    public void syncContactsOnlineStatus(List<String> userIds, final IWxCallback result) {
        if (userIds != null && userIds.size() > 0) {
            HttpChannel.getInstance().asyncContactOnlineInfo(mWxContext, userIds, new IWxCallback() {
                @Override
                public void onSuccess(final Object... results) {
                    if (results != null && results.length == 1) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The cast and all cache updates run on the main thread inside
                                // this post, so the Contact objects are only changed there.
                                Map<String, IOnlineContact> map = (Map<String, IOnlineContact>) results[0];
                                if (map != null) {
                                    for (Map.Entry<String, IOnlineContact> entry : map.entrySet()) {
                                        IOnlineContact h = entry.getValue();
                                        String id = entry.getKey();
                                        // getContact(String) creates a placeholder on a miss, so
                                        // every id in the reply ends up cached with its online
                                        // status.
                                        IIMContact info = getContact(id);
                                        if (info instanceof Contact) {
                                            Contact friendInfo = (Contact) info;
                                            friendInfo.setOnline(h.getOnlineStatus());
                                        }
                                    }
                                    if (result != null) {
                                        result.onSuccess();
                                    }
                                }
                            }
                        });
                    } else {
                        // Routed through this callback's own onError, which posts the error to the
                        // main thread.
                        onError(11, "");
                    }
                }


                @Override
                public void onProgress(final int progress) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null) {
                                result.onProgress(progress);
                            }
                        }
                    });
                }


                @Override
                public void onError(final int errCode, final String description) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null) {
                                result.onError(errCode, description);
                            }
                        }
                    });

                }

            });
        }
    }

    // 往Server请求实时信息，并且进行回调
    @Override
    public void syncContactsInfo(final List<String> contactIds, final IWxCallback callback) {
        // The reply must be a single Map from user id to IProfileContact; any other shape is
        // reported as error 11.
        IWxCallback cb = new IWxCallback() {

            @Override
            public void onSuccess(final Object... result) {
                if (result == null || result.length != 1 || !(result[0] instanceof Map)) {
                    onError(11, "get contactinfo error");
                    return;
                }
                @SuppressWarnings("unchecked") final Map<String, IProfileContact> map = (Map<String, IProfileContact>) result[0];
                final List<Contact> mContacts = new ArrayList<Contact>();
                if (null != map) {
                    // 存储在数据库中
                    ContentValues[] values = null;
                    for (Map.Entry<String, IProfileContact> entry : map.entrySet()) {
                        String userId = entry.getKey();
                        IProfileContact h = entry.getValue();
                        if (mContactCache != null) {
                            // Only contacts already in the cache are updated; ids the server
                            // returns but the cache lacks are skipped and are neither stored nor
                            // returned. Example: request a, b, c; the server returns a and b; only
                            // a is cached, so mContacts holds a alone and one row is written.
                            Contact contactInfo = (Contact) mContactCache.getItem(userId);
                            if (contactInfo != null) {
                                contactInfo.setUserinfo(h);
                                mContacts.add(contactInfo);
                            }
                        }
                    }
                    int count = mContacts.size();
                    if (count > 0) {
                        values = new ContentValues[count];
                        for (int i = 0; i < mContacts.size(); i++) {
                            ContentValues value = mContacts.get(i).getContentValues();
                            values[i] = value;
                        }
                        // All updated contacts go to the provider in one replace call under the
                        // current account id.
                        DataBaseUtils.replaceValue(mContext, ContactsConstract.WXContacts.CONTENT_URI, mWxContext.getID(), values);
                    }
                    // Any requested contact that still reports isNeedRequestServer after the merge
                    // is marked PROFILE_NOT_EXISTL, the failed-or-missing state. contactIds must
                    // not be null at this point.
                    for (String userId : contactIds) {
                        Contact contact = mContactCache.getItem(userId);
                        if (contact != null && contact.isNeedRequestServer()) {
                            contact.setHadHead(IContact.PROFILE_NOT_EXISTL);
                        }
                    }
                } else {
                    onError(11, "get contactinfo error");
                    return;
                }
                // callback is used without a null check, so callers must pass one. It receives the
                // list of updated contacts before listeners are told with ONLY_CHANGE_PROFILE.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(mContacts);
                        onChange(ONLY_CHANGE_PROFILE);
                    }
                });
            }


            @Override
            public void onProgress(final int data) {

            }


            @Override
            public void onError(final int errCode, final String description) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errCode, description);
                    }
                });
            }
        };

        HttpChannel.getInstance().asyncGetContactProfileList(mWxContext, contactIds, cb);
    }

    @Override
    public IContact getContact(String userId, final IWxCallback callback) {
        IWxCallback cb = new IWxCallback() {
            @Override
            public void onSuccess(final Object... result) {
                if (result != null && result.length == 1) {
                    IProfileContact h = (IProfileContact) result[0];
                    if (h != null) {
                        Contact contactInfo = (Contact) mContactCache.getItem(h.getLid());
                        if (contactInfo == null) {
                            contactInfo = new Contact(h.getLid());
                            mContactCache.addItem(contactInfo);
                        }

                        contactInfo.setUserinfo(h);
                        DataBaseUtils.replaceValue(mContext, ContactsConstract.WXContacts.CONTENT_URI, mWxContext.getID(), contactInfo.getContentValues());
                        if (callback != null) {
                            Contact finalContact = contactInfo;
                            // Only the listener notification is posted to the main thread;
                            // callback.onSuccess below runs on the channel's thread, and without a
                            // callback the listeners are not notified.
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    onChange(ONLY_CHANGE_PROFILE);
                                }
                            });

                            callback.onSuccess(finalContact);
                        }
                    } else {
                        onError(11, "");
                    }
                }
            }


            @Override
            public void onProgress(final int data) {
            }


            @Override
            public void onError(final int errCode, final String description) {
                // Errors are passed straight through on the channel's thread, unlike in the two
                // sync methods.
                if (callback != null) {
                    callback.onError(errCode, description);
                }
            }

        };

        HttpChannel.getInstance().asyncContactProfile(mWxContext, userId, cb);
        return null;
    }

    @Override
    public IIMContact getContact(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        Contact contactInfo = mContactCache.getItem(userId);
        if (contactInfo == null) {
            contactInfo = new Contact(userId);
            contactInfo.setUserName(AccountUtils.getShortUserID(userId));
            mContactCache.addItem(contactInfo);
        }
        return contactInfo;
    }


    @Override
    public void onServerAddressNotify(String address) {

    }


    @Override
    public void onLogining() {

    }


    @Override
    public void onFail(int errorCode) {

    }


    @Override
    public void onLoginSuccess(String userId, String sid) {

    }


    @Override
    public void onVersionNotify(String version, String description) {

    }

    @Override
    public void onForceDisconnect(byte type, String description, String version) {

    }

    @Override
    public void onOtherPlatformLoginStateChange(int type, int state, int errorCode) {

    }

    @Override
    public void onEServiceStatusUpdate(byte type) {

    }

    @Override
    public void onReLoginSuccess() {

    }

    /**
     * Loads stored contacts into the cache; entries whose id is already cached are replaced by the
     * loaded objects.
     */
    public void initContacts() {
        mContactCache.initUserInfoMap(mContext, mWxContext);
    }

    @Override
    public void onLogout() {

    }

    public ContactsCache getContactsCache() {
        return mContactCache;
    }

    public void registerContactsListener(IContactListListener contactListener) {
        mContactsListeners.add(contactListener);
    }

    public void unRegisterContactsListener(IContactListListener contactListener) {
        mContactsListeners.remove(contactListener);
    }
}
