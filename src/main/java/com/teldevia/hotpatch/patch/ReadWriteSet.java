/*
 * Keeps a set with no duplicates in an array that writers replace under the object's lock, so
 * readers can take the current array without locking.
 */
package com.teldevia.hotpatch.patch;

public class ReadWriteSet<E> {

    private static final Object[] EMPTY_ARRAY = new Object[]{};

    /**
     * Volatile so that a reader sees the latest replaced array; a published array is never changed
     * in place by add or remove.
     */
    private transient volatile Object[] elements;

    public ReadWriteSet() {
        this.elements = EMPTY_ARRAY;
    }

    public synchronized boolean add(E e) {
        // Duplicates are detected with equals on the argument, so adding null throws a
        // NullPointerException.
        if (indexOf(e) >= 0) {
            return false;
        }
        Object[] newElements = new Object[elements.length + 1];
        System.arraycopy(elements, 0, newElements, 0, elements.length);
        newElements[elements.length] = e;
        elements = newElements;
        return true;
    }

    public synchronized boolean remove(E e) {
        int index = indexOf(e);
        if (index == -1) {
            return false;
        }
        Object[] newElements = new Object[elements.length - 1];
        System.arraycopy(elements, 0, newElements, 0, index);
        // Example: with length 4 and index 1, element 0 is copied first, then the two elements at
        // 2..3 move to 1..2.
        System.arraycopy(elements, index + 1, newElements, index, elements.length - index - 1);
        elements = newElements;
        return true;
    }

    private int indexOf(Object o) {
        for (int i = 0; i < elements.length; i++) {
            if (o.equals(elements[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the live array without copying, so callers must not write into it.
     */
    public Object[] getSnapshot() {
        return elements;
    }

    public int getSize() {
        return elements.length;
    }

    public void clear(){
        this.elements = EMPTY_ARRAY;
    }
}
