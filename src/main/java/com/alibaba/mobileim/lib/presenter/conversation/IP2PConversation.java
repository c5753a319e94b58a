package com.alibaba.mobileim.lib.presenter.conversation;

public interface IP2PConversation extends IConversation {

    boolean isP2PConversation();
}
