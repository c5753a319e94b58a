/*
 * Opens the account's SharedPreferences lazily and keeps it for the life of this object; init only
 * opens it early. Boolean writes are committed through SharedPreferencesCompat.apply, while common
 * integers are read straight from IMPrefsTools.
 */
package com.alibaba.mobileim.lib.presenter.account;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.util.SharedPreferencesCompat;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.utility.IMPrefsTools;

/**
 * Config of one account. Its preferences live in a file of their own, named from the account;
 * the common ones are the app wide preferences of IMPrefsTools.
 */
public class InternalConfig implements IIMConfig {

    /**
     * The file name is this prefix plus WXUtil's MD5 value of the account name, so every account
     * gets its own file.
     */
    private static final String PREFS_PREFIX = "ywConfig_";

    private EgoAccount mEgoAccount;
    private SharedPreferences mAccountPrefs;

    public InternalConfig(EgoAccount egoAccount) {
        mEgoAccount = egoAccount;
    }

    // opens the preferences of the account once it is logged in
    public void init(Application application) {
        getAccountPrefs(application);
    }

    /**
     * synchronized so that concurrent first calls open and cache one instance; after that, the
     * context passed in is ignored.
     */
    private synchronized SharedPreferences getAccountPrefs(Context context) {
        if (mAccountPrefs == null) {
            // mEgoAccount and its account name must be set by now; MODE_PRIVATE limits the file to
            // this app.
            mAccountPrefs = context.getSharedPreferences(PREFS_PREFIX + WXUtil.getMD5Value(mEgoAccount.getAccount()), Context.MODE_PRIVATE);
        }
        return mAccountPrefs;
    }

    @Override
    public boolean getBooleanPrefs(Context context, String key, boolean defaultValue) {
        return getAccountPrefs(context).getBoolean(key, defaultValue);
    }

    @Override
    public void setBooleanPrefs(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getAccountPrefs(context).edit();
        editor.putBoolean(key, value);
        SharedPreferencesCompat.apply(editor);
    }

    @Override
    public int getCommonIntPrefs(Application application, String key) {
        return IMPrefsTools.getIntPrefs(application, key);
    }
}
