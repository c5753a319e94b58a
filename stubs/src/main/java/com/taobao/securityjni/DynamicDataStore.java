// Stand-in for the older security SDK's data store (not served by any registry): keeps values in
// the application's SharedPreferences, or in memory when there is no Application.
package com.taobao.securityjni;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class DynamicDataStore {

    private static final String STORE_NAME = "securityjni_dynamic_data_store";
    private static final Map<String, Object> sMemoryValues = new HashMap<String, Object>();

    private final SharedPreferences mPreferences;

    public DynamicDataStore(Application application) {
        mPreferences = application != null ? application.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE) : null;
    }

    public void putString(String key, String value) {
        if (mPreferences != null) {
            mPreferences.edit().putString(key, value).commit();
        } else {
            synchronized (sMemoryValues) {
                sMemoryValues.put(key, value);
            }
        }
    }

    public String getString(String key) {
        if (mPreferences != null) {
            return mPreferences.getString(key, null);
        }
        synchronized (sMemoryValues) {
            Object value = sMemoryValues.get(key);
            return value instanceof String ? (String) value : null;
        }
    }

    public void putLong(String key, long value) {
        if (mPreferences != null) {
            mPreferences.edit().putLong(key, value).commit();
        } else {
            synchronized (sMemoryValues) {
                sMemoryValues.put(key, value);
            }
        }
    }

    public long getLong(String key) {
        if (mPreferences != null) {
            return mPreferences.getLong(key, 0);
        }
        synchronized (sMemoryValues) {
            Object value = sMemoryValues.get(key);
            return value instanceof Long ? (Long) value : 0;
        }
    }
}
