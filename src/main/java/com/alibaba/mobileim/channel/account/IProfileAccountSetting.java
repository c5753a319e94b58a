/*
 * Exposes three fixed flags as ints, plus typed lookups by string key for any other setting.
 */
package com.alibaba.mobileim.channel.account;

/**
 * Settings of the logged-in account's profile, with lookups by settings key.
 */
public interface IProfileAccountSetting {

    int getFriendVerifyFlag();

    int getLogisticsAlarmFlag();

    int getHotBuyAlarmFlag();

    int getIntValue(String key);

    long getLongValue(String key);

    String getStringValue(String key);
}
