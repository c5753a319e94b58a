/*
 * Declares what a conversation offers the app: its id, type and type-specific body, ordering data
 * (latest time, top flag), a loader for its messages, sending, draft handling, and the read-status
 * exchange with the server, whose results come back through IWxCallback.
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.lib.presenter.conversation.ConversationDraft;

import java.util.List;

/**
 * A conversation of the logged-in account: one-to-one, tribe, shop or custom.
 */
public interface YWConversation {

    String getConversationId();

    YWConversationType getConversationType();

    YWConversationBody getConversationBody();

    /**
     * Time of the latest message, in seconds.
     */
    long getLatestTime();

    boolean isTop();

    /**
     * Each conversation has its own loader; listeners of this conversation's messages are
     * registered on it.
     */
    YWMessageLoader getMessageLoader();

    void sendMessage(YWMessage message, long timeoutMillisecond, IWxCallback callback);

    /**
     * The unsent text of the conversation, null when there is none.
     */
    ConversationDraft getConversationDraft();

    void setConversationDraft(ConversationDraft draft);

    /**
     * Keeps the draft across restarts.
     */
    void saveDraft();

    /**
     * Marks the messages read and tells the server; callback gets true when a message changed.
     */
    void setMsgReadedStatusToServer(List<YWMessage> messages, IWxCallback callback);

    /**
     * Asks for the read status of messages sent from here; callback gets true when one changed.
     */
    void getMsgReadedStatusFromServer(List<YWMessage> messages, IWxCallback callback);
}
