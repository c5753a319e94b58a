package com.alibaba.mobileim.lib.presenter.conversation;

public interface ITribeConversation extends IConversation {

    long getTribeId();

    boolean isTribeBlocked();
}
