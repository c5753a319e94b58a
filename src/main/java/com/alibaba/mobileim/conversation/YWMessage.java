/*
 * Abstract read-only view of a message: ids, time, author fields, content, conversation id, sub
 * type, send state as a YWMessageType.SendState, the body, and the @ and read-count values.
 */
package com.alibaba.mobileim.conversation;

import java.io.Serializable;

/**
 * A chat message as seen by the app. Times are in seconds; author ids carry the 8-character
 * account prefix, the user id is the part after it.
 */
public abstract class YWMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract long getMsgId();

    public abstract long getTime();

    public abstract String getAuthorId();

    public abstract String getAuthorUserId();

    public abstract String getAuthorUserName();

    public abstract String getAuthorAppkey();

    public abstract String getContent();

    public abstract String getConversationId();

    public abstract int getSubType();

    public abstract YWMessageType.SendState getHasSend();

    /**
     * The body may be any YWMessageBody subclass; callers check its runtime type for file, audio,
     * video, location or custom data.
     */
    public abstract YWMessageBody getMessageBody();

    /**
     * 0 for a plain message, 1 for an @ of some members, 2 for an @ of everyone.
     */
    public abstract int getAtFlag();

    /**
     * Whether the message only acknowledges an @ message.
     */
    public abstract boolean isAtMsgAck();

    /**
     * 0 while unread, 1 once read.
     */
    public abstract int getMsgReadStatus();

    /**
     * How many of the members an @ message names have read it, and how many have not.
     */
    public abstract int getReadCount();

    public abstract int getUnreadCount();
}
