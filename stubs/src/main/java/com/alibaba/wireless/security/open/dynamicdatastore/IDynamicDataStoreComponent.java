// Stand-in for the security guard SDK (not served by any registry): a key-value store.
package com.alibaba.wireless.security.open.dynamicdatastore;

public interface IDynamicDataStoreComponent {

    void putString(String key, String value);

    String getString(String key);

    void putLong(String key, long value);

    long getLong(String key);
}
