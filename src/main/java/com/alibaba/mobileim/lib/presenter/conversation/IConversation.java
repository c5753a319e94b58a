package com.alibaba.mobileim.lib.presenter.conversation;

import com.alibaba.mobileim.conversation.YWConversationType;

public interface IConversation {

    String getConversationId();

    YWConversationType getConversationType();

    /**
     * Told when a conversation enters the recent list (its first message, or any later change
     * that moves it) or leaves it.
     */
    interface IConversationListListener {

        void onSelfAdded(IConversation conversation);

        void onSelfRemoved(IConversation conversation);
    }
}
