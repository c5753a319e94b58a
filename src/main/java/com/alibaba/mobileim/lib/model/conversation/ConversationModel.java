/*
 * Represents one conversation: its id, last content, participant ids, message and read times,
 * unread counts, pin time, type and extra data. The latest message, the latest author and the name
 * live only in memory. A model is built from a non-empty id or from a database cursor, and
 * getContentValues writes back the columns the cursor constructor reads, so both must use the same
 * names. Changing the unread count through setUnReadCount first notifies this conversation's own
 * listeners and then the account conversation manager's total-unread listeners.
 */
package com.alibaba.mobileim.lib.model.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.IYWConversationUnreadChangeListener;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseModel;
import com.alibaba.mobileim.lib.presenter.account.Account;

import java.util.HashSet;
import java.util.Set;

public class ConversationModel extends DataBaseModel {
    /**
     * This is the two-character text slash-r, unlike USERIDSPLIT, which is a carriage return. Only
     * USERIDSPLIT is used here, to join and split userIds.
     */
    public static final String CONTENTSPLIT = "/r";
    public static final String USERIDSPLIT = "\r";
    private static final String TAG = "ConversationModel";
    private String conversationId;
    private String conversationName;
    private String content;
    private YWMessage mLatestMessage;

    private String extraData;
    private String[] userIds;

    private long messageTime;
    private int unReadCount;

    private long mMsgReadTimeStamp;
    private String latestAuthorId;
    private String latestAuthorName;

    private long setTopTime;

    private int localUnreadCount;

    private YWConversationType mType;

    /**
     * Per-conversation listeners. Because this is a HashSet, adding the same listener twice
     * registers it only once.
     */
    private Set<IYWConversationUnreadChangeListener> mConversationUnreadChangeListeners = new HashSet<IYWConversationUnreadChangeListener>();

    private Account mWxAccount;

    public ConversationModel(String cvsId, Account mWxAccount) {
        // An empty id is refused, so every model built this way has a usable conversationId.
        if (TextUtils.isEmpty(cvsId)) {
            throw new IllegalArgumentException("empty cvsId");
        }
        this.conversationId = cvsId;
        this.mWxAccount = mWxAccount;

    }

    public ConversationModel(Cursor cursor, Account mWxAccount) {
        if (cursor == null) {
            throw new IllegalArgumentException("cursor null");
        }
        // _dbId is inherited from DataBaseModel and is read from the row's primary key.
        // getContentValues does not write it back.
        _dbId = cursor.getInt(cursor.getColumnIndex("_id"));
        this.conversationId = cursor.getString(cursor.getColumnIndex("conversationId"));
        this.content = cursor.getString(cursor.getColumnIndex("content"));

        // userIds are stored as one string, with each id followed by USERIDSPLIT. split drops the
        // trailing empty piece, so "a\rb\r" gives [a, b]. An empty column leaves userIds null.
        String userIds_json = cursor.getString(cursor.getColumnIndex("userIds"));
        if (!TextUtils.isEmpty(userIds_json)) {
            String[] userids = userIds_json.split(ConversationModel.USERIDSPLIT);
            if (userids.length > 0) {
                this.userIds = userids;
            }
        }
        this.messageTime = cursor.getLong(cursor.getColumnIndex("messageTime"));
        this.unReadCount = cursor.getInt(cursor.getColumnIndex("unReadCount"));
        this.mMsgReadTimeStamp = cursor.getLong(cursor.getColumnIndex("readTimestamp"));

        this.extraData = cursor.getString(cursor.getColumnIndex("extendData"));
        // The extendInt1 column holds localUnreadCount.
        this.localUnreadCount = cursor.getInt(cursor.getColumnIndex("extendInt1"));
        this.setTopTime = cursor.getLong(cursor.getColumnIndex("top"));

        // A stored type of 0 or below leaves mType null, which isSupportConversation treats as
        // unsupported. getContentValues likewise skips the type column while mType is null.
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        if (type > 0) {
            this.mType = YWConversationType.valueOf(type);
        }

        this.mWxAccount = mWxAccount;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("conversationId", conversationId);
        cv.put("content", content);
        // Mirrors the split in the cursor constructor: every id gets a trailing separator, so [a,
        // b] becomes "a\rb\r". A null array leaves the column out, so an update keeps the row's
        // existing value.
        if (this.userIds != null) {
            String userids_json = "";
            for (int i = 0, count = userIds.length; i < count; i++) {
                userids_json += userIds[i];
                userids_json += ConversationModel.USERIDSPLIT;
            }
            cv.put("userIds", userids_json);
        }
        cv.put("messageTime", messageTime);
        cv.put("unReadCount", unReadCount);
        cv.put("extendData", this.extraData);
        cv.put("extendInt1", this.localUnreadCount);
        cv.put("readTimestamp", mMsgReadTimeStamp);
        if (mType != null) {
            cv.put("type", mType.getValue());
        }
        cv.put("top", setTopTime);
        return cv;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getConversationName() {
        return conversationName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String[] getContactLids() {
        return userIds;
    }

    public void setUserIds(String[] userIds) {
        this.userIds = userIds;
    }

    public long getLatestTime() {
        return messageTime;
    }

    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;

    }

    /**
     * 获取未读数
     */
    public int getUnreadCount() {
        // Negative counts are clamped to 0 and stored, so later reads see 0 as well.
        if (unReadCount < 0) {
            unReadCount = 0;
        }

        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        WxLog.d(TAG, "this.unReadCount = " + this.unReadCount + ", unReadCount = "
                + unReadCount);
        // Listeners fire only on an actual change, so setting the same value does nothing beyond
        // logging. The field is updated before any listener runs, so a listener that reads the
        // count sees the new value.
        if (this.unReadCount != unReadCount) {
            WxLog.d(TAG, "this.unReadCount != unReadCount");
            this.unReadCount = unReadCount;
            for (IYWConversationUnreadChangeListener listener : mConversationUnreadChangeListeners) {
                listener.onUnreadChange();
                WxLog.d(TAG, "消息未读数变化了@会话:" + conversationId + "/" + conversationName);
            }

            if (this.mWxAccount == null)
                WxLog.d(TAG, "this.mWxAccount = null");
            else if (this.mWxAccount.getConversationManager() == null)
                WxLog.d(TAG, "this.mWxAccount.getConversationManager() = null");

            // Global listeners run after the per-conversation ones, and only when an account with
            // a conversation manager is attached. Otherwise the missing piece is only logged
            // above.
            if (mWxAccount != null && mWxAccount.getConversationManager() != null) {
                WxLog.d(TAG, "开始回调onUnreadChange()");
                Set<IYWConversationUnreadChangeListener> listeners = mWxAccount
                        .getConversationManager().getTotalConversationUnreadChangeListeners();
                WxLog.d(TAG, "count = " + listeners.size());
                for (IYWConversationUnreadChangeListener listener : listeners) {
                    listener.onUnreadChange();
                    WxLog.d(TAG, "会话:" + conversationId + "/" + conversationName + "引起了全局消息未读数的变化");
                }
            }
        }
    }

    public long getSetTopTime() {
        return setTopTime;
    }

    public void setSetTopTime(long settopTime) {
        this.setTopTime = settopTime;

    }

    public void setConversationType(YWConversationType type) {
        this.mType = type;
    }

    public YWConversationType getConversationType() {
        return this.mType;
    }

    public boolean isSupportConversation() {
        return mType != null && mType != YWConversationType.unknow;

    }

    public boolean isTop() {
        // Any positive pin time counts as pinned, and 0 means not pinned.
        return this.setTopTime > 0;
    }

    public long getTribeId() {
        // A conversation that is not a tribe, including one whose type is unset, returns 0.
        if (mType != YWConversationType.Tribe) {
            WxLog.w(TAG, "conversation is not a tribe type=" + mType);
            return 0;
        }
        long tribeId = 0;
        try {
            // Removes the first "tribe" and parses the rest, so "tribe12345" gives 12345. If the
            // remainder cannot be parsed, it is logged and 0 is returned.
            tribeId = Long.valueOf(conversationId.replaceFirst(ConversationConstPrefix.TRIBE_CHATTING_ID, ""));
        } catch (Exception e) {
            WxLog.e(TAG, "conversationId =" + conversationId);
        }
        return tribeId;
    }

    public void setConversationId(String id) {
        this.conversationId = id;
    }

    public String getLatestAuthorId() {
        return latestAuthorId;
    }

    public void setLatestAuthorId(String latestAuthorId) {
        this.latestAuthorId = latestAuthorId;
    }

    public String getLatestAuthorName() {
        return latestAuthorName;
    }

    public void setLatestAuthorName(String latestAuthorName) {
        this.latestAuthorName = latestAuthorName;
    }

    public long getMsgReadTimeStamp() {
        return mMsgReadTimeStamp;
    }

    public void setMsgReadTimeStamp(long msgReadTimeStamp) {
        mMsgReadTimeStamp = msgReadTimeStamp;
    }

    public int getLocalUnreadCount() {
        return localUnreadCount;
    }

    public void setLocalUnreadCount(int localUnreadCount) {
        this.localUnreadCount = localUnreadCount;
    }

    /**
     * Kept in memory only and not part of getContentValues.
     */
    public YWMessage getLastestMessage() {
        return mLatestMessage;
    }

    public void setLastestMessage(YWMessage latestMessage) {
        mLatestMessage = latestMessage;
    }

    public Set<IYWConversationUnreadChangeListener> getConversationUnreadChangeListeners() {
        return mConversationUnreadChangeListeners;
    }

    /**
     * The set must be non-null, because setUnReadCount iterates it whenever the count changes.
     */
    public void setConversationUnreadChangeListeners(Set<IYWConversationUnreadChangeListener> mConversationUnreadChangeListeners) {
        this.mConversationUnreadChangeListeners = mConversationUnreadChangeListeners;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
