package com.alibaba.mobileim.conversation;

/**
 * Listener of one conversation's messages, added through YWMessageLoader.addMessageListener.
 */
public interface IYWMessageListener {

    /**
     * The message list changed: a message was added, removed or its state changed.
     */
    void onItemUpdated();

    /**
     * New messages arrived from the server.
     */
    void onItemComing();

    /**
     * The peer's typing status; 0 means stopped.
     */
    void onInputStatus(byte status);
}
