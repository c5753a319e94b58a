package com.alibaba.mobileim.lib.presenter.conversation;

/**
 * Marks a custom conversation, which the app fills and which sends nothing to the server.
 */
public interface ICustomConversation extends IConversation {
}
