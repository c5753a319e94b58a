/*
 * Keeps two kinds of account data in the preferences. One is the account prefix of each app key,
 * cached both ways in memory. The other is the id, extra info and sync time stamps of an account.
 * Callers register app keys with prepareTargetKey(s) and then call initTargetAppKeys, off the main
 * thread, to fill the cache. getAppKey only knows prefixes that getPrefix has already loaded in
 * this process. saveAccount and recoverAccount write and read one JSON string per account name.
 */
package com.alibaba.mobileim.utility;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.presenter.account.Account;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps app keys to their account prefixes (and back), and keeps an account's info across runs.
 * A prefix is asked from the server once and then kept in the preferences.
 */
public class AccountInfoTools {

    private static final String TAG = "AccountInfoTools";

    /**
     * The app key is appended to make the preference name.
     */
    private static final String PREFIX_PREFS_KEY = "appkey_prefix_";
    /**
     * The account name is appended, so each account has its own stored entry.
     */
    private static final String ACCOUNT_PREFS_KEY = "account_info_";

    private static final String KEY_ID = "id";
    private static final String KEY_EXTRA_INFO = "extraInfo";
    private static final String KEY_ADV_TIME_STAMP = "advTimeStamp";
    private static final String KEY_CONTACT_TIME_STAMP = "wwContactTimeStamp";
    private static final String KEY_GROUP_TIME_STAMP = "wwGroupTimeStamp";
    private static final String KEY_LATEST_CONTACT_TIME_STAMP = "latestContactTimeStamp";

    /** App keys whose prefixes are wanted: the app's own key and the preset target keys. */
    private static final Set<String> sTargetKeys = new CopyOnWriteArraySet<String>();
    private static final Map<String, String> sAppKeyToPrefix = new ConcurrentHashMap<String, String>();
    /**
     * Written only by getPrefix, together with the map above, so the two stay inverse to each
     * other.
     */
    private static final Map<String, String> sPrefixToAppKey = new ConcurrentHashMap<String, String>();

    /**
     * Adds an app key whose prefix is fetched by initTargetAppKeys.
     */
    public static void prepareTargetKey(String appKey) {
        if (!TextUtils.isEmpty(appKey)) {
            sTargetKeys.add(appKey);
        }
    }

    public static void prepareTargetKeys(List<String> appKeys) {
        if (appKeys == null) {
            return;
        }
        for (String appKey : appKeys) {
            prepareTargetKey(appKey);
        }
    }

    /**
     * Fetches the prefix of every target app key not known yet; it may ask the server, so it is
     * not for the main thread.
     */
    public static void initTargetAppKeys() {
        for (String appKey : sTargetKeys) {
            // The result is not used; the call is made only so that both maps and the preferences
            // get filled.
            getPrefix(appKey);
        }
    }

    /**
     * The account prefix of an app key, from memory, the preferences or the server in that order;
     * "" when none can be had.
     */
    public static String getPrefix(String appKey) {
        if (TextUtils.isEmpty(appKey)) {
            return "";
        }
        String prefix = sAppKeyToPrefix.get(appKey);
        if (!TextUtils.isEmpty(prefix)) {
            return prefix;
        }
        // Only reached after a miss in memory, which happens on the first call for each key in a
        // process.
        prefix = IMPrefsTools.getStringPrefs(IMChannel.getApplication(), PREFIX_PREFS_KEY + appKey);
        if (TextUtils.isEmpty(prefix)) {
            prefix = IMUtil.getPrefixFromServer(appKey);
            if (TextUtils.isEmpty(prefix)) {
                // Failures are not stored, so the next call asks the server again.
                WxLog.w(TAG, "no prefix for appkey=" + appKey);
                return "";
            }
            // Stored so that later runs find the prefix without asking the server.
            IMPrefsTools.setStringPrefs(IMChannel.getApplication(), PREFIX_PREFS_KEY + appKey, prefix);
        }
        sAppKeyToPrefix.put(appKey, prefix);
        sPrefixToAppKey.put(prefix, appKey);
        return prefix;
    }

    /**
     * The app key of a known prefix, or null when no target app key has that prefix.
     */
    public static String getAppKey(String prefix) {
        if (TextUtils.isEmpty(prefix)) {
            return null;
        }
        // Null until getPrefix has run for the key with this prefix, even when the prefix is
        // already in the preferences.
        return sPrefixToAppKey.get(prefix);
    }

    /**
     * Stores the account's id, cloud info and sync time stamps under its account name.
     */
    public static void saveAccount(Account account) {
        // Both the account and its context are needed, since the context gives the account name
        // used in the preference name.
        if (account == null || account.getWXContext() == null) {
            return;
        }
        EgoAccount context = account.getWXContext();
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ID, context.getID());
            json.put(KEY_EXTRA_INFO, context.getExtraInfo());
            // The time stamps are read from the account, while the id and extra info come from its
            // context.
            json.put(KEY_ADV_TIME_STAMP, account.getAdvTimeStamp());
            json.put(KEY_CONTACT_TIME_STAMP, account.getWwContactTimeStamp());
            json.put(KEY_GROUP_TIME_STAMP, account.getWwGroupTimeStamp());
            json.put(KEY_LATEST_CONTACT_TIME_STAMP, account.getLatestContactTimeStamp());
        } catch (JSONException e) {
            WxLog.w(TAG, e);
            // Nothing is stored when any field fails to go in, so an old entry stays as it was.
            return;
        }
        IMPrefsTools.setStringPrefs(IMChannel.getApplication(), ACCOUNT_PREFS_KEY + context.getAccount(), json.toString());
    }

    /**
     * Restores what saveAccount stored for the account's name; nothing changes when nothing was
     * stored.
     */
    public static void recoverAccount(Account account) {
        if (account == null || account.getWXContext() == null) {
            return;
        }
        EgoAccount context = account.getWXContext();
        String info = IMPrefsTools.getStringPrefs(IMChannel.getApplication(), ACCOUNT_PREFS_KEY + context.getAccount());
        if (TextUtils.isEmpty(info)) {
            return;
        }
        try {
            // Malformed text throws here, before anything is set, so the account is left
            // unchanged.
            JSONObject json = new JSONObject(info);
            String id = json.optString(KEY_ID);
            // An empty or missing id leaves the id the context already has.
            if (!TextUtils.isEmpty(id)) {
                context.setID(id);
            }
            // Unlike the id, this is always overwritten, with "" when the key is missing.
            context.setExtraInfo(json.optString(KEY_EXTRA_INFO));
            // A missing key restores 0; the contact and group stamps below are read as ints and
            // the other two as longs.
            account.setAdvTimeStamp(json.optLong(KEY_ADV_TIME_STAMP));
            account.setWwContactTimeStamp(json.optInt(KEY_CONTACT_TIME_STAMP));
            account.setWwGroupTimeStamp(json.optInt(KEY_GROUP_TIME_STAMP));
            account.setLatestContactTimeStamp(json.optLong(KEY_LATEST_CONTACT_TIME_STAMP));
        } catch (JSONException e) {
            WxLog.w(TAG, e);
        }
    }
}
