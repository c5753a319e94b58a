/*
 * Builds a bounded set on an IMLRUMap whose values are always Boolean.TRUE, so a null value from
 * the map means the element is absent. The eviction order comes from that map.
 */
package com.alibaba.mobileim.utility;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A set that keeps at most maxSize elements, dropping the least recently added or checked one.
 */
public class IMLRUSet<E> extends AbstractSet<E> {

    private final IMLRUMap<E, Boolean> mMap;

    public IMLRUSet(int maxSize) {
        mMap = new IMLRUMap<E, Boolean>(maxSize);
    }

    @Override
    public boolean add(E e) {
        // put returns the old value, so null means the element was new; re-adding an existing
        // element still makes it the newest.
        return mMap.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object o) {
        // Uses get rather than containsKey because in an access-ordered map only get counts as a
        // use, so a check keeps the element from being evicted.
        return mMap.get(o) != null;
    }

    @Override
    public boolean remove(Object o) {
        return mMap.remove(o) != null;
    }

    @Override
    public void clear() {
        mMap.clear();
    }

    @Override
    public Iterator<E> iterator() {
        // Iteration runs from least to most recently used, following the map's key order.
        return mMap.keySet().iterator();
    }

    @Override
    public int size() {
        return mMap.size();
    }
}
