/*
 * Exposes one account's session: login and logout with callbacks, the channel context, ids and
 * shown name, login, init and online states, server time, newest version info, and the per-account
 * managers.
 */
package com.alibaba.mobileim.lib.presenter.account;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.presenter.tribe.ITribeManager;
import com.alibaba.mobileim.lib.presenter.cloud.ICloudMessageManager;
import com.alibaba.mobileim.lib.presenter.contact.IContactManager;
import com.alibaba.mobileim.lib.presenter.conversation.IConversationManager;
import com.alibaba.mobileim.lib.presenter.message.IMsgReadedHandlerItf;

/**
 * A logged-in IM account: its login, state and per-account managers.
 */
public interface IAccount {

    void login(IWxCallback callback, long timeOut);

    void loginOut(IWxCallback callback);

    EgoAccount getWXContext();

    IIMConfig getInternalConfig();

    IConversationManager getConversationManager();

    IContactManager getContactManager();

    ITribeManager getTribeManager();

    ICloudMessageManager getCloudMessageManager();

    /**
     * ConversationManager checks this for null before sending read times, so an implementation may
     * return null.
     */
    IMsgReadedHandlerItf getMsgReadedHandlerItf();

    boolean isEnableMsgReadedCloud();

    String getShowName();

    /**
     * The lid is passed with every database call and decides whether a message's author is the
     * account itself.
     */
    String getLid();

    String getSid();

    String getLoginAuthUrl();

    WXType.WXLoginState getLoginState();

    WXType.WXInitState getInitState();

    WXType.WXOnlineState getOnLineState();

    void setOnLineState(WXType.WXOnlineState onlineState);

    /**
     * Callers divide this by 1000 to stamp messages and pin times in seconds.
     */
    long getServerTime();

    // true once the contacts, tribes and conversations of the account are loaded
    boolean IsDataLoaded();

    String getNewestVersion();

    String getNewestUrl();
}
