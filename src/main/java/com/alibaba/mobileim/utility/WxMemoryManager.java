/*
 * Singleton that hooks into the Android Application's low-memory callback and passes it on to
 * named caches. getInstance() tries to register the callback on every call until YWChannel returns
 * an Application, then marks itself registered so it registers only once. Caches are added under
 * the instance lock; onLowMemory() copies them under the same lock and calls each one outside it.
 * Configuration changes are ignored.
 */
package com.alibaba.mobileim.utility;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import com.alibaba.mobileim.YWChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the in-memory caches by name and frees them when the system runs low on memory; it
 * registers itself with the Application for that once the SDK has one.
 */
public class WxMemoryManager implements ComponentCallbacks {

    /** A cache that can report its size and free itself. */
    public interface MemoryManagerListener {
        int onGetMemory();

        void onLowMemory();
    }

    private static final WxMemoryManager sInstance = new WxMemoryManager();

    /**
     * LinkedHashMap calls listeners in the order their names were first added; replacing a
     * listener under an existing name keeps its original position.
     */
    private final Map<String, MemoryManagerListener> mListeners = new LinkedHashMap<String, MemoryManagerListener>();

    private boolean mRegistered;

    public static WxMemoryManager getInstance() {
        sInstance.registerIfNeeded();
        return sInstance;
    }

    private synchronized void registerIfNeeded() {
        if (!mRegistered) {
            Application application = YWChannel.getApplication();
            if (application != null) {
                application.registerComponentCallbacks(this);
                mRegistered = true;
            }
        }
    }

    /** A listener added under a name already used replaces the earlier one. */
    public synchronized void addListener(String name, MemoryManagerListener listener) {
        if (name != null && listener != null) {
            mListeners.put(name, listener);
        }
    }

    @Override
    public void onLowMemory() {
        List<MemoryManagerListener> listeners;
        synchronized (this) {
            // Copying the listeners means a listener that calls addListener() during the callback
            // cannot break the loop, and the lock is not held while caches free memory.
            listeners = new ArrayList<MemoryManagerListener>(mListeners.values());
        }
        for (MemoryManagerListener listener : listeners) {
            listener.onLowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
}
