/*
 * Mutable bean with no checks: the strings start null and the time 0 until set, and the getters
 * return exactly what was set. Callers fill identity, content, latest time and extra data before
 * handing the model on.
 */
package com.alibaba.mobileim.conversation;

/**
 * Data to create or update a custom conversation with; the identity is the conversation id
 * without its "custom" prefix.
 */
public class YWCustomConversationUpdateModel {

    private String mIdentity;
    private String mContent;
    /**
     * Seconds, like YWConversation.getLatestTime; it stays 0 when never set.
     */
    private long mLastestTime;
    private String mExtraData;

    public String getIdentity() {
        return mIdentity;
    }

    public void setIdentity(String identity) {
        mIdentity = identity;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    /**
     * Time of the latest message, in seconds.
     */
    public long getLastestTime() {
        return mLastestTime;
    }

    public void setLastestTime(long lastestTime) {
        mLastestTime = lastestTime;
    }

    public String getExtraData() {
        return mExtraData;
    }

    public void setExtraData(String extraData) {
        mExtraData = extraData;
    }
}
