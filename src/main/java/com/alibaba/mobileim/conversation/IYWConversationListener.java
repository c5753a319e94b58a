/*
 * One no-argument callback; listeners must re-read the conversation list themselves.
 */
package com.alibaba.mobileim.conversation;

/**
 * Told when the conversation list changed (added, removed, reordered or updated entries).
 */
public interface IYWConversationListener {

    void onItemUpdated();
}
