/*
 * Ties one ConversationModel row to a MessageList and relays the list's events to the
 * IYWMessageListeners of whatever screens show the conversation. Sending stamps and files the
 * message before a subclass reaches the channel. A SendMsgCallback keeps the message in
 * mSendingMessages until the result comes, then saves the row and redraws. Read state runs both
 * ways: this account's reads go to the server through SocketChannel, while the peer's read time,
 * kept by onPeerReadTime, later turns older messages read. Rows go through DataBaseUtils under the
 * account's lid, and most answers to callers are posted to the main thread.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.util.SimpleKVStore;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.conversation.IYWMessageListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationBody;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageLoader;
import com.alibaba.mobileim.lib.model.conversation.ConversationModel;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.lib.model.provider.ConversationsConstract;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.contact.IContactManager;
import com.alibaba.mobileim.lib.presenter.message.IMessagePresenter;
import com.alibaba.mobileim.lib.presenter.message.MessageList;
import com.alibaba.mobileim.lib.presenter.message.MessagePresenter;
import com.alibaba.mobileim.utility.IMUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the P2P, shop, tribe and custom conversations. It keeps the conversation row
 * (mConversationModel) and the message list of one conversation, and is its own message loader.
 * A temp conversation is one created by the app that has no row in the recent list yet; it enters
 * the list through mConversationListListener once it has a message.
 */
public abstract class Conversation implements YWConversation, IConversation, YWMessageLoader {

    protected Account mWxAccount;
    protected Context mContext;
    protected ConversationModel mConversationModel;
    protected IConversation.IConversationListListener mConversationListListener;
    protected IContactManager mContactManager;
    protected IMessagePresenter mMessagePresenter;
    protected MessageList mMessageList;
    /**
     * Copy-on-write, so a listener may add or remove itself while onItemUpdated or onItemComing is
     * being delivered.
     */
    protected List<IYWMessageListener> mConversationListeners = new CopyOnWriteArrayList<IYWMessageListener>();
    protected IMessagePresenter.IMessageListener mListener;
    protected String mCvsName;
    /**
     * Main-thread handler used for image results, read-status answers and peer read times.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set to true by ConversationManager.createTempConversation; lookups go by the manager's temp
     * map, not by this flag.
     */
    private boolean mIsTemp;
    /**
     * Cached draft; null both before the first load and when the store has no text.
     */
    private ConversationDraft mDraft;
    /**
     * Messages whose send has started and not yet ended.
     */
    private final Set<YWMessage> mSendingMessages = Collections.synchronizedSet(new HashSet<YWMessage>());

    /**
     * The model must already carry its id and type, because the message list is built from them
     * here; the contact manager is fetched from the account once and kept.
     */
    protected Conversation(Account account, IConversation.IConversationListListener listener,
                           ConversationModel conversationModel, Context context) {
        mWxAccount = account;
        mConversationListListener = listener;
        mConversationModel = conversationModel;
        mContext = context;
        mContactManager = account.getContactManager();
        mMessagePresenter = new MessagePresenter();
        mListener = new IMessagePresenter.IMessageListener() {
            @Override
            public void onItemChanged() {
                for (IYWMessageListener messageListener : mConversationListeners) {
                    messageListener.onItemUpdated();
                }
            }

            @Override
            public boolean onItemComing() {
                for (IYWMessageListener messageListener : mConversationListeners) {
                    messageListener.onItemComing();
                }
                // Consumed only while someone shows the conversation; otherwise the list is
                // dropped and reloaded when the conversation is opened.
                return !mConversationListeners.isEmpty();
            }
        };
        mMessageList = new MessageList(context, account, conversationModel.getConversationId(),
                conversationModel.getConversationType());
        mMessageList.addListener(mListener);
    }

    @Override
    public String getConversationId() {
        return mConversationModel.getConversationId();
    }

    @Override
    public YWConversationType getConversationType() {
        return mConversationModel.getConversationType();
    }

    @Override
    public abstract YWConversationBody getConversationBody();

    @Override
    public long getLatestTime() {
        return mConversationModel.getLatestTime();
    }

    @Override
    public boolean isTop() {
        return mConversationModel.isTop();
    }

    @Override
    public YWMessageLoader getMessageLoader() {
        return this;
    }

    public String getConversationName() {
        return mConversationModel.getConversationName();
    }

    public String getLatestAuthorId() {
        return mConversationModel.getLatestAuthorId();
    }

    public String getLatestAuthorName() {
        return mConversationModel.getLatestAuthorName();
    }

    public String getLatestContent() {
        return mConversationModel.getContent();
    }

    public String[] getContactLids() {
        return mConversationModel.getContactLids();
    }

    public ConversationModel getConversationModel() {
        return mConversationModel;
    }

    public abstract void sendInputStatus(WXType.WXInpuState state);

    void setTemp(boolean temp) {
        mIsTemp = temp;
    }

    boolean isTemp() {
        return mIsTemp;
    }

    /**
     * Stamps the message as sent now by this account, stores it in the list and the database and
     * makes it the latest of the conversation. Subclasses then hand it to the channel.
     */
    @Override
    public void sendMessage(YWMessage msg, long timeoutMillisecond, IWxCallback callback) {
        // Only Message instances are accepted; any other YWMessage implementation fails this cast.
        Message message = (Message) msg;
        message.setConversationId(getConversationId());
        message.setAuthorId(mWxAccount.getLid());
        message.setAuthorName(mWxAccount.getShowName());
        // Server time is in milliseconds and message time in seconds: 12345678 ms stamps 12345.
        message.setTime(mWxAccount.getServerTime() / 1000);
        mMessageList.addMessage(message, true);
        // No unread count is added, since the message is the account's own, and no ring either.
        updateConversation(0, false, 0, 0);
    }

    /**
     * Takes the latest message of the list as the latest of the conversation, adds isReaded new
     * unread messages and puts the conversation in the recent list. notify tells whether the new
     * messages ring; charset and expireTime describe the batch and do not change the row here.
     */
    protected IMsg updateConversation(int isReaded, boolean notify, int charset, int expireTime) {
        // Null when the list is empty; the row then keeps its previous latest fields, and only the
        // count and listing steps run.
        YWMessage latest = mMessageList.getLastestMsg();
        if (latest != null) {
            mConversationModel.setLastestMessage(latest);
            mConversationModel.setContent(IMUtil.getContent(latest, mWxAccount.getLid(), getConversationType()));
            mConversationModel.setLatestAuthorId(latest.getAuthorId());
            mConversationModel.setLatestAuthorName(latest.getAuthorUserName());
            // Time only moves forward: a latest message at 100 against a row at 120 leaves 120, so
            // a late arrival never moves the row back.
            if (mConversationModel.getLatestTime() < latest.getTime()) {
                mConversationModel.setMessageTime(latest.getTime());
            }
        }
        // Counts of 0 or less are ignored, so this never lowers the unread count; clearing goes
        // through setUnReadCount(0) directly.
        if (isReaded > 0) {
            mConversationModel.setUnReadCount(mConversationModel.getUnreadCount() + isReaded);
        }
        // With a list listener, the conversation is handed to onSelfAdded and not written here;
        // without one, only an existing row is updated.
        if (mConversationListListener != null) {
            mConversationListListener.onSelfAdded(this);
        } else {
            updateToDB();
        }
        // Messages in the list must also implement IMsg for this cast; null passes through.
        return (IMsg) latest;
    }

    /**
     * Writes the full row, creating it if needed; updateToDB below only changes a row that already
     * matches the conversationId.
     */
    void insertToDB() {
        // Replaces a row left from an earlier session, since conversationId is unique.
        DataBaseUtils.replaceValue(mContext, ConversationsConstract.Conversations.CONTENT_URI,
                mWxAccount.getLid(), mConversationModel.getContentValues());
    }

    void updateToDB() {
        DataBaseUtils.updateValue(mContext, ConversationsConstract.Conversations.CONTENT_URI,
                mWxAccount.getLid(), "conversationId=?", new String[]{getConversationId()},
                mConversationModel.getContentValues());
    }

    /**
     * Removes only the conversation row; this call leaves the message rows alone.
     */
    void deleletFromDB() {
        DataBaseUtils.deleteValue(mContext, ConversationsConstract.Conversations.CONTENT_URI,
                mWxAccount.getLid(), "conversationId=?", new String[]{getConversationId()});
    }

    /**
     * Matches a message on id, author and conversation together, so all three must be set, as
     * sendMessage does before saving.
     */
    protected void updateToDB(Message message) {
        DataBaseUtils.updateValue(mContext, Constract.Messages.CONTENT_URI, mWxAccount.getLid(),
                "messageId=? and sendId=? and conversationId=?",
                new String[]{String.valueOf(message.getMsgId()), message.getAuthorId(), message.getConversationId()},
                message.getContentValues());
    }

    @Override
    public List<YWMessage> loadMessage(int count, IWxCallback callback) {
        mMessageList.loadMessage(count, 0, callback);
        return mMessageList.getList();
    }

    @Override
    public void loadMoreMessage(int countOnce, IWxCallback callback) {
        mMessageList.loadMoreMessage(countOnce, callback);
    }

    /**
     * Null and already registered listeners are ignored, so one remove undoes any number of adds.
     */
    @Override
    public void addMessageListener(IYWMessageListener messageListener) {
        if (messageListener != null && !mConversationListeners.contains(messageListener)) {
            mConversationListeners.add(messageListener);
        }
    }

    @Override
    public void removeMessageListener(IYWMessageListener messageListener) {
        mConversationListeners.remove(messageListener);
    }

    @Override
    public void updateMessageTODB(YWMessage message) {
        updateToDB((Message) message);
    }

    /**
     * Reads the image messages (sub types 1 and 4) of the conversation from the database, oldest
     * first, and hands the list to callback.onSuccess on the main thread.
     */
    @Override
    public void loadAllImageMessage(final IWxCallback callback) {
        // Queried on a pool thread, so the caller's thread never waits on the database.
        WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
            @Override
            public void run() {
                final List<YWMessage> images = new ArrayList<YWMessage>();
                Cursor cursor = null;
                try {
                    // deleted=0 leaves out deleted messages; ties on time are ordered by row id.
                    cursor = DataBaseUtils.doContentResolverQueryWrapper(mContext, Constract.Messages.CONTENT_URI,
                            mWxAccount.getLid(), null, "conversationId=? and deleted=? and (mimeType=? or mimeType=?)",
                            new String[]{getConversationId(), "0", "1", "4"}, "time asc, _id asc");
                    // A null cursor still yields an empty list for the callback.
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            images.add(new Message(cursor));
                        }
                    }
                } finally {
                    // Closed even when building a Message throws; such an exception ends the task,
                    // and the callback is then never called.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is checked only here, after the query has already run.
                        if (callback != null) {
                            callback.onSuccess(images);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void deleteAllMessage() {
        // Clears the list and the row's latest content, but leaves the unread count and latest
        // time as they were.
        mMessageList.removeAll();
        mConversationModel.setContent("");
        mConversationModel.setLastestMessage(null);
        updateToDB();
    }

    @Override
    public void deleteMessage(YWMessage message) {
        IMsg latest = mMessageList.delMessage((IMsg) message, true);
        // delMessage hands back another message (or null) only when the latest one changed.
        if (latest != message) {
            // For example, deleting the only message gives null and empties the content. Deleting
            // an older message while another is latest gives that message back and skips the
            // update.
            if (latest == null) {
                mConversationModel.setContent("");
                mConversationModel.setLastestMessage(null);
            } else {
                // The latest time is not moved back, so the conversation keeps the place its
                // deleted message gave it.
                mConversationModel.setContent(IMUtil.getContent((YWMessage) latest, mWxAccount.getLid(), getConversationType()));
                mConversationModel.setLastestMessage((YWMessage) latest);
            }
            updateToDB();
        }
    }

    /**
     * Whether the message's send is still in flight.
     */
    public boolean isSendingMessage(YWMessage message) {
        return mSendingMessages.contains(message);
    }

    @Override
    public ConversationDraft getConversationDraft() {
        // Loaded from the store once; setConversationDraft replaces it.
        if (mDraft == null) {
            String content = SimpleKVStore.getStringPrefs(getDraftKey());
            // Empty or missing text leaves mDraft null, so the store is read again on the next
            // call.
            if (!TextUtils.isEmpty(content)) {
                mDraft = new ConversationDraft(content, SimpleKVStore.getLongPrefs(getDraftKey() + "_time"));
            }
        }
        return mDraft;
    }

    @Override
    public void setConversationDraft(ConversationDraft draft) {
        // Memory only; nothing reaches the store until saveDraft.
        mDraft = draft;
    }

    @Override
    public void saveDraft() {
        // A null draft writes empty text and time 0, which the getter reads back as no draft.
        SimpleKVStore.setStringPrefs(getDraftKey(), mDraft == null ? "" : mDraft.getContent());
        SimpleKVStore.setLongPrefs(getDraftKey() + "_time", mDraft == null ? 0 : mDraft.getTime());
    }

    private String getDraftKey() {
        // The lid keeps two accounts' drafts for the same conversation id apart.
        return "conversation_draft_" + mWxAccount.getLid() + "_" + getConversationId();
    }

    /**
     * Marks the messages read and sends the conversation's read time up to the newest of them.
     */
    @Override
    public void setMsgReadedStatusToServer(List<YWMessage> messages, final IWxCallback callback) {
        // Ends as the newest message time; an empty list sends 0.
        long time = 0;
        // Each message is marked read before the server answers, and stays read even if the call
        // fails.
        for (YWMessage message : messages) {
            ((Message) message).setMsgReadStatus(1);
            time = Math.max(time, message.getTime());
        }
        IWxCallback readCallback = new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                // Success reaches the caller as true on the main thread; errors are passed on from
                // whatever thread the channel calls back on.
                postResult(callback, true);
            }

            @Override
            public void onError(int code, String info) {
                if (callback != null) {
                    callback.onError(code, info);
                }
            }

            @Override
            public void onProgress(int progress) {
            }
        };
        // Tribe reads are addressed by tribe id and all other types by conversation id; the time
        // is narrowed to int for the channel.
        if (getConversationType() == YWConversationType.Tribe) {
            SocketChannel.getInstance().readTribeMessage(mWxAccount.getWXContext(), readCallback,
                    mConversationModel.getTribeId(), (int) time, 10);
        } else {
            SocketChannel.getInstance().readP2PMessage(mWxAccount.getWXContext(), readCallback,
                    getConversationId(), (int) time, 10);
        }
    }

    /**
     * The messages that the peer has read, up to the time of its last read notice, become read;
     * the callback gets whether any changed.
     */
    @Override
    public void getMsgReadedStatusFromServer(List<YWMessage> messages, IWxCallback callback) {
        boolean changed = false;
        for (YWMessage message : messages) {
            // Nothing is requested; the stored peer read time decides. With read time 200, unread
            // messages at 150 and 200 turn read and one at 250 stays unread. The changes are not
            // saved here.
            if (message.getMsgReadStatus() == 0 && message.getTime() <= mConversationModel.getMsgReadTimeStamp()) {
                ((Message) message).setMsgReadStatus(1);
                changed = true;
            }
        }
        postResult(callback, changed);
    }

    /**
     * The peer has read this account's messages up to timeStamp: the conversation row keeps that
     * time, and the message listeners redraw, so that the messages can show as read.
     */
    public void onPeerReadTime(final long timeStamp) {
        // Posted, so the model change, database write and redraw happen on the main thread
        // whatever thread calls.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Older or equal times are dropped, so the read time only grows and a repeated
                // notice writes nothing.
                if (timeStamp > mConversationModel.getMsgReadTimeStamp()) {
                    mConversationModel.setMsgReadTimeStamp(timeStamp);
                    updateToDB();
                    mListener.onItemChanged();
                }
            }
        });
    }

    private void postResult(final IWxCallback callback, final boolean changed) {
        // With a null callback nothing is posted. Otherwise the answer is always posted, even from
        // the main thread, so it comes after the current call returns.
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(changed);
            }
        });
    }

    /**
     * Result of one send: the message row is saved with the send state the presenter set, the
     * message listeners are told, then the caller's callback. Runs on the main thread.
     */
    protected class SendMsgCallback implements IWxCallback {

        protected YWMessage msg;
        private IWxCallback mSavedCallback;

        /**
         * Construction marks the message as sending, so build this only when a send really starts;
         * if neither onSuccess nor onError ever comes, the message stays marked.
         */
        protected SendMsgCallback(YWMessage msg, IWxCallback savedCallback) {
            this.msg = msg;
            this.mSavedCallback = savedCallback;
            mSendingMessages.add(msg);
        }

        @Override
        public void onSuccess(Object... result) {
            // Bookkeeping runs first, so when the caller's callback runs the row is already saved
            // and isSendingMessage already answers false.
            onSendFinished();
            if (mSavedCallback != null) {
                mSavedCallback.onSuccess(result);
            }
        }

        @Override
        public void onError(int code, String info) {
            onSendFinished();
            if (mSavedCallback != null) {
                mSavedCallback.onError(code, info);
            }
        }

        @Override
        public void onProgress(int progress) {
            // Progress is passed on without touching the sending set or the database.
            if (mSavedCallback != null) {
                mSavedCallback.onProgress(progress);
            }
        }

        private void onSendFinished() {
            mSendingMessages.remove(msg);
            updateToDB((Message) msg);
            mListener.onItemChanged();
        }
    }
}
