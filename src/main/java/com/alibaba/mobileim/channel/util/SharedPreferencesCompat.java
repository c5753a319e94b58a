/*
 * Saves a preferences edit with apply, which updates memory at once and writes to disk in the
 * background.
 */
package com.alibaba.mobileim.channel.util;

import android.content.SharedPreferences;

/**
 * Commits preference edits without blocking the caller.
 */
public class SharedPreferencesCompat {

    private SharedPreferencesCompat() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
