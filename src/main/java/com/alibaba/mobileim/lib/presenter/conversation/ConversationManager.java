/*
 * Channel callbacks arrive on any thread, are checked and copied there, and then replayed on the
 * main thread through runOnMain. There fileMessages puts each batch into an existing conversation
 * or a freshly made temp one before the push listeners hear of it. A conversation lives either in
 * mConversationListModel or in mTempConversations. getConversation asks the list first, and
 * whatever puts a conversation in the list (filing, pinning, custom updates) then drops its temp
 * entry. Read times from the channel clear unread counts through onReadLocally, and refused or
 * flagged messages get hint rows after them.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.channel.event.ILoginCallback;
import com.alibaba.mobileim.channel.event.IP2PMessageCallback;
import com.alibaba.mobileim.channel.event.ITribeMessageCallback;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.IReadedNotify;
import com.alibaba.mobileim.channel.message.ITribeSysMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.ReadTimeItem;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.YWContactManager;
import com.alibaba.mobileim.conversation.IYWConversationListener;
import com.alibaba.mobileim.conversation.IYWConversationUnreadChangeListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomConversationUpdateModel;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.tribe.WxTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.lib.model.conversation.ConversationConstPrefix;
import com.alibaba.mobileim.lib.model.conversation.ConversationModel;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.cloud.CloudManagerFactory;
import com.alibaba.mobileim.lib.presenter.contact.ContactManager;
import com.alibaba.mobileim.lib.presenter.contact.IIMContact;
import com.alibaba.mobileim.lib.presenter.message.IMsgReadedHandlerItf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Conversations of one account. It keeps the recent list (ConversationListModel) and the temp
 * conversations the app created, receives the P2P and tribe messages from the channel, files each
 * batch into its conversation and tells the push listeners. Everything that touches the list runs
 * on the main thread. Login events need nothing here: init() loads the list when the account's
 * data is loaded.
 */
public class ConversationManager implements IConversationManager, ILoginCallback, IP2PMessageCallback,
        ITribeMessageCallback {

    private Account mWxAccount;
    private Application mContext;
    private ContactManager mContactManager;
    /**
     * Optional; set later through setYWContactMgr and consulted only for the app's profile
     * callback when P2P messages are pushed.
     */
    private YWContactManager mYWContactManager;
    /**
     * The recent list. Conversations outside it live only in the temp map below, a
     * ConcurrentHashMap because the remove methods change it on the caller's thread while filing
     * changes it on the main thread.
     */
    private ConversationListModel mConversationListModel;
    // Conversations created by the app that have no row in the recent list yet.
    private Map<String, Conversation> mTempConversations = new ConcurrentHashMap<String, Conversation>();
    /**
     * Copy-on-write sets: duplicates are dropped, and a listener may unregister while being
     * notified.
     */
    private Set<IYWConversationListener> mListeners = new CopyOnWriteArraySet<IYWConversationListener>();
    private Set<IYWPushListener> mPushListeners = new CopyOnWriteArraySet<IYWPushListener>();
    private Set<IYWP2PPushListener> mP2PPushListeners = new CopyOnWriteArraySet<IYWP2PPushListener>();
    private Set<IYWTribePushListener> mTribePushListeners = new CopyOnWriteArraySet<IYWTribePushListener>();
    private Set<IYWConversationUnreadChangeListener> mTotalUnreadChangeListeners = new CopyOnWriteArraySet<IYWConversationUnreadChangeListener>();
    private Handler handler = new Handler(Looper.getMainLooper());

    public ConversationManager(Account account, Application context, ContactManager contactManager) {
        mWxAccount = account;
        mContext = context;
        mContactManager = contactManager;
        mConversationListModel = new ConversationListModel(context, account);
        // Both model events refresh the same listeners, so a load and an update look alike to
        // them.
        mConversationListModel.setListener(new ConversationListModel.IConversationModelListener() {
            @Override
            public void onItemUpdated() {
                notifyListeners();
            }

            @Override
            public void onItemLoaded() {
                notifyListeners();
            }
        });
    }

    /**
     * Loads the recent list from the database; the list is swapped in on the main thread.
     */
    public void init() {
        mConversationListModel.loadConversations();
    }

    public void setYWContactMgr(YWContactManager contactManager) {
        mYWContactManager = contactManager;
    }

    /**
     * Runs at once on the main thread, so main-thread callers see the work done when they return;
     * other threads only queue it.
     */
    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    private void notifyListeners() {
        for (IYWConversationListener listener : mListeners) {
            listener.onItemUpdated();
        }
    }

    @Override
    public List<YWConversation> getConversationList() {
        return mConversationListModel.getList();
    }

    @Override
    public YWConversation getConversation(String conversationId) {
        // Empty or null ids give null; a listed conversation wins over a temp one with the same
        // id.
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }
        YWConversation conversation = mConversationListModel.getConversation(conversationId);
        if (conversation == null) {
            conversation = mTempConversations.get(conversationId);
        }
        return conversation;
    }

    @Override
    public void removeAllConversation() {
        // Temp entries go at once on the calling thread; the list itself is cleared on the main
        // thread, possibly after this returns.
        mTempConversations.clear();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mConversationListModel.removeAllConversation();
            }
        });
    }

    @Override
    public void removeConversation(YWConversation conversation) {
        if (conversation != null) {
            removeConversation(conversation.getConversationId());
        }
    }

    @Override
    public void removeConversation(final String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return;
        }
        // As in removeAllConversation, the temp entry goes now and the list entry goes on the main
        // thread.
        mTempConversations.remove(conversationId);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mConversationListModel.removeConversation(conversationId);
            }
        });
    }

    /**
     * Clears the unread count and, when cloud read sync is on, tells the server the conversation
     * is read up to its latest message.
     */
    @Override
    public void markAllRead(YWConversation conversation) {
        // Other YWConversation implementations are ignored without error.
        if (!(conversation instanceof Conversation)) {
            return;
        }
        Conversation cvs = (Conversation) conversation;
        // The message list is marked read even when the count is already 0; the row, the server
        // and the listeners are touched only when the count was above 0.
        cvs.mMessageList.markAllRead();
        ConversationModel model = cvs.getConversationModel();
        if (model.getUnreadCount() > 0) {
            model.setUnReadCount(0);
            cvs.updateToDB();
            IMsgReadedHandlerItf readedHandler = mWxAccount.getMsgReadedHandlerItf();
            // Without a read handler the local count is still cleared; only the server is not
            // told.
            if (readedHandler != null) {
                readedHandler.sendReadTime(conversation);
            }
            notifyListeners();
        }
    }

    @Override
    public void markAllReaded() {
        // Walks a snapshot, so list changes during the loop do not disturb it.
        for (YWConversation conversation : new ArrayList<YWConversation>(getConversationList())) {
            markAllRead(conversation);
        }
    }

    /**
     * A pinned conversation keeps the server time (seconds) it was pinned at; 0 unpins it. The
     * list is re-sorted, which also puts a temp conversation in it.
     */
    @Override
    public void setTop(YWConversation conversation, boolean bTop, final IWxCallback callback) {
        // A null or foreign conversation fails through onError before anything changes.
        if (!(conversation instanceof Conversation)) {
            if (callback != null) {
                callback.onError(6, "conversation is null");
            }
            return;
        }
        final Conversation cvs = (Conversation) conversation;
        // Set on the caller's thread, in seconds: a server time of 90000 ms pins at 90.
        cvs.getConversationModel().setSetTopTime(bTop ? mWxAccount.getServerTime() / 1000 : 0);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mConversationListModel.updateConversation(cvs);
                // The temp entry is dropped only after the list holds the conversation, so on the
                // main thread getConversation finds it in one place or the other throughout.
                mTempConversations.remove(cvs.getConversationId());
                if (callback != null) {
                    // Success is reported after the list update, on the main thread, with no
                    // result.
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * All the add methods here ignore null listeners; removing one that was never added does
     * nothing.
     */
    @Override
    public void addListener(IYWConversationListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(IYWConversationListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void addConversationListener(IYWPushListener conversationPushListener) {
        if (conversationPushListener != null) {
            mPushListeners.add(conversationPushListener);
        }
    }

    @Override
    public void removeConversationListener(IYWPushListener conversationPushListener) {
        mPushListeners.remove(conversationPushListener);
    }

    @Override
    public void addP2PPushListener(IYWP2PPushListener pushLisntener) {
        if (pushLisntener != null) {
            mP2PPushListeners.add(pushLisntener);
        }
    }

    @Override
    public void removeP2PPushListener(IYWP2PPushListener pushLisntener) {
        mP2PPushListeners.remove(pushLisntener);
    }

    @Override
    public void addTribePushListener(IYWTribePushListener pushListener) {
        if (pushListener != null) {
            mTribePushListeners.add(pushListener);
        }
    }

    @Override
    public void removeTribePushListener(IYWTribePushListener pushListener) {
        mTribePushListeners.remove(pushListener);
    }

    /**
     * Answers with at most maxCount conversations from memory, or from the database when memory
     * holds none. With checkMsgFromServer the latest messages of the conversations are then
     * fetched from the server (PresenterResultCallBack), and with addMsg2Conversation those
     * messages also update the conversations.
     */
    @Override
    public void getRecentConversations(final int maxCount, boolean checkMsgFromServer,
                                       boolean addMsg2Conversation, IWxCallback callback) {
        IWxCallback result = callback;
        // The answer is wrapped only when there is a callback and a server check is asked for.
        // With no callback nothing at all is answered, though a database load may still run.
        if (callback != null && checkMsgFromServer) {
            // With addMsg2Conversation, the caller's callback sits inside the updating wrapper, so
            // conversations are updated before the caller sees the server's result.
            result = new PresenterResultCallBack(addMsg2Conversation ? newUpdateConversationCallback(callback) : callback,
                    mWxAccount);
        }
        final IWxCallback answer = result;
        final Runnable answerRunnable = new Runnable() {
            @Override
            public void run() {
                if (answer == null) {
                    return;
                }
                List<YWConversation> list = getConversationList();
                // A maxCount of 0 or less means no limit: with 30 conversations, maxCount 10
                // answers the first 10 and maxCount 0 answers all 30.
                if (maxCount > 0 && list.size() > maxCount) {
                    answer.onSuccess(new ArrayList<YWConversation>(list.subList(0, maxCount)));
                } else {
                    // A new list is handed out either way, so the caller can keep or change it
                    // without touching the model's list.
                    answer.onSuccess(new ArrayList<YWConversation>(list));
                }
            }
        };
        // A non-empty list in memory is answered as is, even if the database holds more; only an
        // empty one triggers a database load.
        if (!getConversationList().isEmpty()) {
            runOnMain(answerRunnable);
            return;
        }
        // If the database is empty too, the caller gets an empty list.
        WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
            @Override
            public void run() {
                // The loaded list is posted to the main thread ahead of the answer.
                mConversationListModel.loadConversations();
                handler.post(answerRunnable);
            }
        });
    }

    /**
     * Forwards every result; the batches of latest messages (timestamp, conversation id to
     * messages, last time) also update the conversations they belong to.
     */
    private IWxCallback newUpdateConversationCallback(final IWxCallback callback) {
        return new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                // Only a three-element result whose second element is a Map counts as a batch;
                // anything else is passed on untouched.
                if (result != null && result.length == 3 && result[1] instanceof Map) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) result[1]).entrySet()) {
                        IMsg latest = null;
                        for (Object msg : (List<?>) entry.getValue()) {
                            // Keeps the newest by time; on ties the first wins, so times 5, 9, 9
                            // pick the first 9.
                            if (latest == null || ((IMsg) msg).getTime() > latest.getTime()) {
                                latest = (IMsg) msg;
                            }
                        }
                        if (latest != null) {
                            // The key is turned to text with String.valueOf before it is matched
                            // as a conversation id.
                            mConversationListModel.updateContent(String.valueOf(entry.getKey()), latest);
                        }
                    }
                }
                // The caller hears only after every conversation in the batch is updated; callback
                // is never null here, since only a non-null one is wrapped.
                callback.onSuccess(result);
            }

            @Override
            public void onError(int code, String info) {
                callback.onError(code, info);
            }

            @Override
            public void onProgress(int progress) {
                callback.onProgress(progress);
            }
        };
    }

    /**
     * The server's latest messages of every conversation are stored with the messages; the
     * conversations themselves are left as they are.
     */
    @Override
    public void getLatestConversationMessages(IWxCallback callback) {
        loadRecentConversationMessages(1, callback);
    }

    @Override
    public int getTotalUnreadMsgCount() {
        int count = 0;
        // Sums over a snapshot of the recent list only, so temp conversations' unread counts are
        // not included.
        for (YWConversation conversation : new ArrayList<YWConversation>(getConversationList())) {
            if (conversation instanceof Conversation) {
                count += ((Conversation) conversation).getConversationModel().getUnreadCount();
            }
        }
        return count;
    }

    /**
     * loadMsgType is the load type of the cloud conversation manager (1 loads the latest messages
     * of every conversation).
     */
    @Override
    public void loadRecentConversationMessages(int loadMsgType, IWxCallback callback) {
        // Gets a snapshot of the recent list, so temp conversations are not loaded and later list
        // changes do not reach this load.
        CloudManagerFactory.createCloudConversationManager(mContext, mWxAccount.getWXContext())
                .loadRecentMessage(loadMsgType, new ArrayList<YWConversation>(getConversationList()), callback);
    }

    /**
     * Returns the conversation with this id, or a new temp one of the given type
     * (YWConversationType value). A P2P conversation with a seller becomes a shop conversation.
     */
    @Override
    public YWConversation createTempConversation(String conversationId, int conversationType) {
        YWConversation conversation = getConversation(conversationId);
        // An existing listed or temp conversation is returned even if its type differs; an empty
        // id gives null.
        if (conversation != null || TextUtils.isEmpty(conversationId)) {
            return conversation;
        }
        // A type that newConversation has no case for gives null and stores nothing.
        YWConversationType type = YWConversationType.valueOf(conversationType);
        if (type == YWConversationType.P2P) {
            // Only the cached contact is checked, so a seller not yet in the cache starts as a
            // plain P2P conversation.
            IIMContact contact = mContactManager.getContact(conversationId);
            if (contact != null && contact.isSeller()) {
                type = YWConversationType.SHOP;
            }
        }
        ConversationModel model = new ConversationModel(conversationId, mWxAccount);
        model.setConversationType(type);
        Conversation cvs = newConversation(model);
        if (cvs != null) {
            cvs.setTemp(true);
            // Kept in the temp map only; it enters the list when messages are filed, when it is
            // pinned, or when a custom update touches it.
            mTempConversations.put(conversationId, cvs);
        }
        return cvs;
    }

    /**
     * Every conversation gets the list model as its list listener, which is where its
     * updateConversation sends it through onSelfAdded.
     */
    private Conversation newConversation(ConversationModel model) {
        switch (model.getConversationType()) {
            case P2P:
                return new P2PConversation(mWxAccount, mConversationListModel, model, mContext);
            case SHOP:
                return new ShopConversation(mWxAccount, mConversationListModel, model, mContext);
            case Tribe:
                return new TribeConversation(mWxAccount, mConversationListModel, model, mContext);
            case Custom:
                return new CustomConversation(mWxAccount, mConversationListModel, model, mContext);
            default:
                return null;
        }
    }

    /**
     * The type of an existing conversation is not checked here, so callers check it themselves, as
     * updateCustomConversation and onTribeMessages do.
     */
    private Conversation getOrCreateConversation(String conversationId, YWConversationType type) {
        YWConversation conversation = getConversation(conversationId);
        if (conversation instanceof Conversation) {
            return (Conversation) conversation;
        }
        return (Conversation) createTempConversation(conversationId, type.getValue());
    }

    /**
     * Creates the custom conversation "custom" + identity if needed, sets its content, time and
     * extra data and puts it in the recent list.
     */
    @Override
    public boolean updateCustomConversation(YWCustomConversationUpdateModel customConversationModel) {
        if (customConversationModel == null || TextUtils.isEmpty(customConversationModel.getIdentity())) {
            return false;
        }
        String identity = customConversationModel.getIdentity();
        // The prefix is added only when missing: identity x becomes the prefix followed by x,
        // while an identity that already starts with it is kept.
        final String conversationId = identity.startsWith(ConversationConstPrefix.CUSTOM_CONVERSATION) ? identity
                : ConversationConstPrefix.CUSTOM_CONVERSATION + identity;
        final Conversation conversation = getOrCreateConversation(conversationId, YWConversationType.Custom);
        // Fails when the id is taken by a non-custom conversation or when the type gives no
        // conversation.
        if (conversation == null || conversation.getConversationType() != YWConversationType.Custom) {
            return false;
        }
        ConversationModel model = conversation.getConversationModel();
        model.setContent(customConversationModel.getContent());
        model.setExtraData(customConversationModel.getExtraData());
        // A time of 0 or less keeps the current time, while content and extra data are always
        // replaced, even by null.
        if (customConversationModel.getLastestTime() > 0) {
            model.setMessageTime(customConversationModel.getLastestTime());
        }
        // The model changes on the caller's thread and the listing on the main thread, possibly
        // after true is returned.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mConversationListModel.updateConversation(conversation);
                mTempConversations.remove(conversationId);
            }
        });
        return true;
    }

    @Override
    public Set<IYWConversationUnreadChangeListener> getTotalConversationUnreadChangeListeners() {
        return mTotalUnreadChangeListeners;
    }

    @Override
    public void addTotalUnreadChangeListener(IYWConversationUnreadChangeListener conversationUnreadChangeListener) {
        if (conversationUnreadChangeListener != null) {
            mTotalUnreadChangeListeners.add(conversationUnreadChangeListener);
        }
    }

    @Override
    public void removeTotalUnreadChangeListener(IYWConversationUnreadChangeListener conversationUnreadChangeListener) {
        mTotalUnreadChangeListeners.remove(conversationUnreadChangeListener);
    }

    /**
     * Files a batch into its conversation: the list drops messages it already has, the latest
     * message becomes the conversation's and every new message of another author counts as
     * unread. Returns the latest message, or null when nothing new came. Main thread only.
     */
    private YWMessage fileMessages(Conversation conversation, List<IMsg> msgs, boolean dingdong, boolean countUnread) {
        String conversationId = conversation.getConversationId();
        // false means nothing new was added, so no unread count, listing or push follows.
        if (!conversation.mMessageList.onPushMessage(conversationId, msgs)) {
            return null;
        }
        int unread = 0;
        if (countUnread) {
            for (IMsg msg : msgs) {
                // Messages written by this account do not count: a batch of 3 with 1 own message
                // adds 2 unread.
                if (!AccountUtils.equalAccount(msg.getAuthorId(), mWxAccount.getLid())) {
                    unread++;
                }
            }
        }
        // charset and expireTime go in as 0; the conversation is handed to the list inside this
        // call, so the temp entry can go next.
        IMsg latest = conversation.updateConversation(unread, dingdong, 0, 0);
        mTempConversations.remove(conversationId);
        // A latest message that is not a YWMessage gives null, which also stops the push.
        return latest instanceof YWMessage ? (YWMessage) latest : null;
    }

    private void onP2PMessages(String peerId, List<MessageItem> msgItems, boolean dingdong) {
        // The peer id is mapped with ConversationIdFetcher, the same mapping that input status,
        // sync messages and read times use.
        String conversationId = ConversationIdFetcher.fetchConversationId(peerId);
        Conversation conversation = getOrCreateConversation(conversationId, YWConversationType.P2P);
        if (conversation == null) {
            return;
        }
        YWMessage latest = fileMessages(conversation, new ArrayList<IMsg>(msgItems), dingdong, true);
        if (latest == null) {
            return;
        }
        // The app's profile callback gives the contact when set; otherwise the contact cache.
        IYWContact contact = null;
        if (mYWContactManager != null && mYWContactManager.getContactProfileCallback() != null) {
            // The profile callback gets the short user id, while the contact cache is asked with
            // the full conversation id; either may yield null.
            contact = mYWContactManager.getContactProfileCallback().onFetchContactInfo(AccountUtils.getShortUserID(conversationId));
        }
        if (contact == null) {
            contact = mContactManager.getContact(conversationId);
        }
        // General and P2P listeners get the same contact, possibly null, and only the latest
        // message of the batch.
        for (IYWPushListener listener : mPushListeners) {
            listener.onPushMessage(contact, latest);
        }
        for (IYWP2PPushListener listener : mP2PPushListeners) {
            listener.onPushMessage(contact, latest);
        }
    }

    private void onTribeMessages(long tribeId, List<IMsg> msgs, boolean dingdong) {
        // Tribe conversation ids are the tribe prefix followed by the numeric tribe id, matching
        // onTribeReadTime.
        Conversation conversation = getOrCreateConversation(ConversationConstPrefix.TRIBE_CHATTING_ID + tribeId,
                YWConversationType.Tribe);
        // If the id is already used by a non-tribe conversation, or no conversation results, the
        // batch is dropped.
        if (!(conversation instanceof TribeConversation)) {
            return;
        }
        // A blocked tribe keeps its messages but neither counts them as unread nor pushes them.
        boolean blocked = ((TribeConversation) conversation).isTribeBlocked();
        YWMessage latest = fileMessages(conversation, msgs, dingdong, !blocked);
        if (latest == null || blocked) {
            return;
        }
        // An unknown tribe is pushed as a bare WxTribe carrying only its id, so listeners never
        // get a null tribe.
        YWTribe tribe = mWxAccount.getTribeManager().getSingleTribe(tribeId);
        if (tribe == null) {
            WxTribe unknownTribe = new WxTribe();
            unknownTribe.setTribeId(tribeId);
            tribe = unknownTribe;
        }
        for (IYWPushListener listener : mPushListeners) {
            listener.onPushMessage(tribe, latest);
        }
        for (IYWTribePushListener listener : mTribePushListeners) {
            listener.onPushMessage(tribe, latest);
        }
    }

    /**
     * The conversation was read up to timeStamp (seconds) elsewhere: its unread count is cleared
     * when it has no later message.
     */
    private void onReadLocally(final String conversationId, final long timeStamp) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                YWConversation conversation = getConversation(conversationId);
                // A later message keeps the count: read at 100 with the latest at 120 stays
                // unread, while a latest at 100 or earlier is cleared.
                if (!(conversation instanceof Conversation) || conversation.getLatestTime() > timeStamp) {
                    return;
                }
                ConversationModel model = ((Conversation) conversation).getConversationModel();
                if (model.getUnreadCount() > 0) {
                    // Only the count changes; message read flags and the server are left alone.
                    model.setUnReadCount(0);
                    ((Conversation) conversation).updateToDB();
                    notifyListeners();
                }
            }
        });
    }

    /**
     * Finds the loaded message with this id in any conversation.
     */
    private Conversation findConversationOfMessage(long msgId) {
        // Searches loaded messages of listed conversations only, so temp conversations and
        // unloaded messages are missed; the first match wins.
        for (YWConversation conversation : new ArrayList<YWConversation>(getConversationList())) {
            if (conversation instanceof Conversation) {
                for (YWMessage msg : ((Conversation) conversation).mMessageList.getList()) {
                    if (msg.getMsgId() == msgId) {
                        return (Conversation) conversation;
                    }
                }
            }
        }
        return null;
    }

    // ILoginCallback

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

    @Override
    public void onLogout() {
    }

    // IP2PMessageCallback

    @Override
    public void onInputStatus(final byte status, final String conversationId) {
        // The id is mapped only for the lookup; P2PConversation receives the raw id, and other
        // conversation classes get no status.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                YWConversation conversation = getConversation(ConversationIdFetcher.fetchConversationId(conversationId));
                if (conversation instanceof P2PConversation) {
                    ((P2PConversation) conversation).onInputStatus(status, conversationId);
                }
            }
        });
    }

    @Override
    public boolean onPushMessage(final String conversationId, final ArrayList<MessageItem> msgItems, final boolean dingdong) {
        // Returns false for empty input; true only means the batch was queued, and it may still
        // bring nothing new.
        if (TextUtils.isEmpty(conversationId) || msgItems == null || msgItems.isEmpty()) {
            return false;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                onP2PMessages(conversationId, msgItems, dingdong);
            }
        });
        return true;
    }

    /**
     * Offline messages by peer. The channel fills the map with peer id strings as keys, so the
     * keys are only read as objects. An empty map marks a failed offline pull.
     */
    @Override
    public boolean onPushMessages(HashMap<Long, List<MessageItem>> msgItemsMap, final boolean dingdong) {
        if (msgItemsMap == null || msgItemsMap.isEmpty()) {
            return false;
        }
        // Copied on the calling thread into a text-keyed map, so the queued task never reads the
        // caller's map.
        final Map<String, List<MessageItem>> msgs = new HashMap<String, List<MessageItem>>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) msgItemsMap).entrySet()) {
            List<MessageItem> items = new ArrayList<MessageItem>();
            for (Object item : (List<?>) entry.getValue()) {
                // Each element is cast on the calling thread; one that is not a MessageItem throws
                // before anything is queued.
                items.add((MessageItem) item);
            }
            msgs.put(String.valueOf(entry.getKey()), items);
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, List<MessageItem>> entry : msgs.entrySet()) {
                    // Empty peer ids and empty lists are skipped entry by entry.
                    if (!TextUtils.isEmpty(entry.getKey()) && !entry.getValue().isEmpty()) {
                        onP2PMessages(entry.getKey(), entry.getValue(), dingdong);
                    }
                }
            }
        });
        return true;
    }

    /**
     * A message to peerId was sent from another client of this account: the conversation moves to
     * that time and counts as read.
     */
    @Override
    public void onPushSyncContactMsg(final String peerId, final MessageItem item, boolean dingdong) {
        if (TextUtils.isEmpty(peerId) || item == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                YWConversation conversation = getConversation(ConversationIdFetcher.fetchConversationId(peerId));
                // Only existing conversations move, and only forward: with the latest at 200, an
                // item at 150 or 200 changes nothing and an item at 250 moves it.
                if (!(conversation instanceof Conversation) || conversation.getLatestTime() >= item.getTime()) {
                    return;
                }
                ConversationModel model = ((Conversation) conversation).getConversationModel();
                // Only the time and unread count change; the item is not added to the messages or
                // the shown content.
                model.setMessageTime(item.getTime());
                model.setUnReadCount(0);
                mConversationListModel.updateConversation((Conversation) conversation);
            }
        });
    }

    /**
     * A live P2P read notice is the peer's, which MsgReadedHandlerMgr applies: this account's own
     * reads on its other devices come with the read times at login (onReadTimes).
     */
    @Override
    public void onReadTime(String conversationId, int timeStamp) {
    }

    @Override
    public void onReadTimes(ArrayList<ReadTimeItem> items, boolean dingdong) {
        if (items == null) {
            return;
        }
        // Each item is queued on its own through onReadLocally.
        for (ReadTimeItem item : items) {
            onReadLocally(ConversationIdFetcher.fetchConversationId(item.getContact()), item.getTimeStamp());
        }
    }

    /**
     * The server refused message msgId: a hint follows it in its conversation.
     */
    @Override
    public void onMsgFilter(final long msgId, String userId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Conversation conversation = findConversationOfMessage(msgId);
                if (conversation != null) {
                    conversation.mMessageList.insertMessage(msgId, true);
                }
            }
        });
    }

    /**
     * The channel passes the message id, this account's id and the security tips, each tip
     * becoming a hint after the message.
     */
    @Override
    public void onMsgSecurity(final long msgId, String userId, final List<String> tips, int type) {
        // Without tips nothing is queued.
        if (tips == null || tips.isEmpty()) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Conversation conversation = findConversationOfMessage(msgId);
                if (conversation != null) {
                    conversation.mMessageList.insertMessage(msgId, tips, true, 1);
                }
            }
        });
    }

    @Override
    public void onNeedAuthCheck(long serviceno, String nick, String authUrl) {
        // The check code is asked for through YWAuthCheckHelper by the app.
    }

    @Override
    public void onConversationAccountChanged(String toId) {
        // Shop conversations pick their target themselves (checkTargetId).
    }

    // ITribeMessageCallback

    @Override
    public boolean onTribeInvite(long tribeId, String tribeName, String ownerId, String inviterId, String content,
                                 boolean dingdong) {
        // Invitations belong to the tribe manager.
        return false;
    }

    @Override
    public boolean onTribeMessage(final long tribeId, List<IMsg> msgs, final boolean dingdong) {
        if (msgs == null || msgs.isEmpty()) {
            return false;
        }
        // Copied before posting, so later changes to the channel's list do not reach the queued
        // task.
        final List<IMsg> copy = new ArrayList<IMsg>(msgs);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                onTribeMessages(tribeId, copy, dingdong);
            }
        });
        return true;
    }

    @Override
    public boolean onTribeSysMessage(final long tribeId, List<ITribeSysMsg> msgs, final boolean dingdong) {
        if (msgs == null || msgs.isEmpty()) {
            return false;
        }
        // System messages are filed like ordinary ones: they count as unread unless the tribe is
        // blocked or the author is this account.
        final List<IMsg> copy = new ArrayList<IMsg>(msgs);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                onTribeMessages(tribeId, copy, dingdong);
            }
        });
        return true;
    }

    @Override
    public void onTribeReadTime(long tribeId, int timeStamp) {
        // Same id form as onTribeMessages, so the notice reaches the conversation the messages
        // went to.
        onReadLocally(ConversationConstPrefix.TRIBE_CHATTING_ID + tribeId, timeStamp);
    }

    @Override
    public void onTribeReadTimes(List<IReadedNotify> list, boolean dingdong) {
        if (list == null) {
            return;
        }
        for (IReadedNotify item : list) {
            // Here getContact is read as the tribe id.
            onReadLocally(ConversationConstPrefix.TRIBE_CHATTING_ID + item.getContact(), item.getTimeStamp());
        }
    }

    @Override
    public void onOtherTribeMsg(String userId, String userNick, int count, int type, String content, boolean dingdong) {
        // Messages of tribes of other accounts are not kept here.
    }
}
