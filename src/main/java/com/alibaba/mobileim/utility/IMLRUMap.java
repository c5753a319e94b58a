/*
 * Keeps only the most recently used entries by letting LinkedHashMap evict its eldest entry
 * whenever an insertion pushes the size above mMaxSize.
 */
package com.alibaba.mobileim.utility;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map in access order that keeps at most maxSize entries, dropping the least recently used.
 */
public class IMLRUMap<K, V> extends LinkedHashMap<K, V> {

    private static final int DEFAULT_MAX_SIZE = 100;

    private final int mMaxSize;

    public IMLRUMap() {
        this(DEFAULT_MAX_SIZE);
    }

    public IMLRUMap(int maxSize) {
        // The true third argument orders entries by access, so get and put both move a key to the
        // newest end.
        super(16, 0.75f, true);
        mMaxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > mMaxSize;
    }
}
