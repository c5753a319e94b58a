package com.alibaba.mobileim.lib.presenter.message;

import com.alibaba.mobileim.conversation.YWConversation;

/**
 * Syncs the read state of conversations with the server.
 */
public interface IMsgReadedHandlerItf {

    /**
     * Tells the server that the conversation is read up to its latest message.
     */
    void sendReadTime(YWConversation conversation);
}
