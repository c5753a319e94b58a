/*
 * Two scopes of settings: booleans read and written per account, and integers shared by all
 * accounts, which this interface only reads.
 */
package com.alibaba.mobileim.lib.presenter.account;

import android.app.Application;
import android.content.Context;

/**
 * Settings of a logged-in account: its own preferences and the preferences common to all accounts.
 */
public interface IIMConfig {

    // preference of the current account
    boolean getBooleanPrefs(Context context, String key, boolean defaultValue);

    void setBooleanPrefs(Context context, String key, boolean value);

    // preference common to all accounts
    int getCommonIntPrefs(Application application, String key);
}
