/*
 * Login passes both the account name and its trueId; logout passes nothing.
 */
package com.alibaba.mobileim.channel.event;

/**
 * Told when an account logs in to or out of the channel service.
 */
public interface IAccountChangeListener {

    void onAccountLogIn(String account, String trueId);

    void onAccountLogOut();
}
