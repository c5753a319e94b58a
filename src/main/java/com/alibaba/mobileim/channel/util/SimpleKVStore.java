/*
 * Reads and writes int, long and string values in one private preferences file named
 * "SimpleKVStore". The overloads without a context reach the file through
 * IMChannel.getApplication(); if that returns null, they throw NullPointerException.
 */
package com.alibaba.mobileim.channel.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.mobileim.channel.IMChannel;

/**
 * Small key-value store in one preferences file, opened from the given context or the channel's
 * application.
 */
public class SimpleKVStore {

    private static final String PREFS_NAME = "SimpleKVStore";

    private SimpleKVStore() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPrefs() {
        return getPrefs(IMChannel.getApplication());
    }

    /**
     * A key never written reads as 0 here. Longs default to 0L and strings to null.
     */
    public static int getIntPrefs(String key) {
        return getIntPrefs(key, 0);
    }

    public static int getIntPrefs(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static int getIntPrefs(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static void setIntPrefs(String key, int value) {
        // Written with apply, so a read right after sees the new value even though the disk write
        // may still be pending.
        SharedPreferencesCompat.apply(getPrefs().edit().putInt(key, value));
    }

    public static long getLongPrefs(String key) {
        return getPrefs().getLong(key, 0L);
    }

    public static void setLongPrefs(String key, long value) {
        SharedPreferencesCompat.apply(getPrefs().edit().putLong(key, value));
    }

    public static String getStringPrefs(String key) {
        return getPrefs().getString(key, null);
    }

    public static void setStringPrefs(String key, String value) {
        SharedPreferencesCompat.apply(getPrefs().edit().putString(key, value));
    }
}
