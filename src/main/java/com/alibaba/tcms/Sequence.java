/*
 * Lock-free counter shared by all threads through one AtomicInteger.
 */
package com.alibaba.tcms;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide sequence; each call hands out the next number, starting at 1.
 */
public class Sequence {

    private static final AtomicInteger seq = new AtomicInteger(1);

    public static int getCurrentSeq() {
        // getAndIncrement returns the old value, so the numbers run 1, 2, 3, and after 2147483647
        // the next call returns 1.
        int current = seq.getAndIncrement();
        if (current == Integer.MAX_VALUE) {
            // wrap around before the value turns negative
            seq.set(1);
        }
        return current;
    }
}
