package com.alibaba.mobileim.lib.presenter.conversation;

public interface IShopConversation extends IP2PConversation {

    /**
     * Picks an online member of the shop as target and shows a hint when the target changed.
     */
    void checkTargetId();
}
