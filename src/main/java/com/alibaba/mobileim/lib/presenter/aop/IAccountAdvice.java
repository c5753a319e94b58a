/*
 * Works in two directions. The setters hand the advice the account's context and the newest
 * version and url. The getters give the account an online state and a rule for notifying while the
 * PC client is online. For each channel event family (contacts, read notices, P2P, plugin, public,
 * room, trade, tribe and login) they also give a list of extra callbacks.
 */
package com.alibaba.mobileim.lib.presenter.aop;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IContactCallback;
import com.alibaba.mobileim.channel.event.ILoginCallback;
import com.alibaba.mobileim.channel.event.IMessgaeReadedCallback;
import com.alibaba.mobileim.channel.event.IP2PMessageCallback;
import com.alibaba.mobileim.channel.event.IPluginCallback;
import com.alibaba.mobileim.channel.event.IPublicMessageCallback;
import com.alibaba.mobileim.channel.event.IRoomMessageCallback;
import com.alibaba.mobileim.channel.event.ITradeInfoCallback;
import com.alibaba.mobileim.channel.event.ITribeMessageCallback;

import java.util.List;

/**
 * Advice bound to an account id through AdviceBinder: extra callbacks and settings the account
 * takes when its managers are built.
 */
public interface IAccountAdvice {

    void setEgoAccount(EgoAccount egoAccount);

    WXType.WXOnlineState getOnlineState();

    // whether messages are notified while the PC client is online
    boolean notifyMsgWhenPCWWOnline();

    void setNewestVersion(String newestVersion);

    void setNewestUrl(String newestUrl);

    List<IContactCallback> getContactCallback();

    List<IMessgaeReadedCallback> getMessagereadedCallback();

    List<IP2PMessageCallback> getP2PMessageCallback();

    List<IPluginCallback> getPluginCallback();

    List<IPublicMessageCallback> getPublicMessageCallback();

    List<IRoomMessageCallback> getRoomMessageCallback();

    List<ITradeInfoCallback> getTradeInfoCallback();

    List<ITribeMessageCallback> getTribeMessageCallback();

    /**
     * These are ILoginCallback handlers, the same interface ConversationManager implements to take
     * login events.
     */
    List<ILoginCallback> getLoginCallback();
}
