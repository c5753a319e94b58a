/*
 * A static registry of dump writers: parts register an IDumpListener once, and dump() forwards the
 * same descriptor, writer and arguments to each listener in turn.
 */
package com.alibaba.wxlib.log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the parts of the SDK that write their state into a dump.
 */
public class DumpCenter {

    /**
     * CopyOnWriteArrayList lets dump() iterate while another thread registers a listener without
     * ConcurrentModificationException. The loop sees the list as it was when the loop began.
     */
    private static final List<IDumpListener> sListeners = new CopyOnWriteArrayList<IDumpListener>();

    public interface IDumpListener {

        void dump(FileDescriptor fd, PrintWriter writer, String[] args);
    }

    public static void addListener(IDumpListener listener) {
        // Null and already-registered listeners (by equals) are ignored, so registering twice does
        // not print a part's state twice.
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    /**
     * Writes the dump of every part, in the order they were added (e.g. from a service's dump()).
     */
    public static void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        for (IDumpListener listener : sListeners) {
            listener.dump(fd, writer, args);
        }
    }
}
