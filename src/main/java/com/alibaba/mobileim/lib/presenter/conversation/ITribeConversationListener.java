package com.alibaba.mobileim.lib.presenter.conversation;

import com.alibaba.mobileim.conversation.IYWMessageListener;

/**
 * Message listener of a tribe conversation that is also told when the account left the tribe.
 */
public interface ITribeConversationListener extends IYWMessageListener {

    void onTribeQuit(String tribeId);
}
