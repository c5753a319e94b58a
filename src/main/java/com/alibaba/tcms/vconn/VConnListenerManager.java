/*
 * Process-wide registry of channel-connection and app-install listeners, held in concurrent maps
 * keyed by each listener's class name. Callers register through the add methods and read the live
 * maps back through the getters. A later listener of the same class replaces the earlier one
 * instead of adding a second entry.
 */
package com.alibaba.tcms.vconn;

import com.alibaba.tcms.utils.PushLog;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 支持透传多listener的管理类，以listener类名为key
 * 
 */
public class VConnListenerManager {

    private static final String TAG = VConnListenerManager.class.getSimpleName();
    private static VConnListenerManager instance = new VConnListenerManager();
    private Map<String, ChannelConnectionListener> channelConnectionMap = new ConcurrentHashMap<String, ChannelConnectionListener>();

    private Map<String, AppInstallListener> appInstallListenerMap = new ConcurrentHashMap<String, AppInstallListener>();

    public static VConnListenerManager getInstance() {
        return instance;
    }

    public void addChannelConnectionListener(ChannelConnectionListener connectedListener) {
        if (connectedListener == null) {
            return;
        }

        // Re-registering the same class overwrites the old entry, and after each add the whole map
        // is logged.
        channelConnectionMap.put(connectedListener.getClass().getName(), connectedListener);
        printChannelListeners();
    }

    public Map<String, ChannelConnectionListener> getTcmConnectedListeners() {
        return channelConnectionMap;
    }

    public void addAppInstallListener(AppInstallListener appInstallListener) {
        appInstallListenerMap.put(appInstallListener.getClass().getName(), appInstallListener);
    }

    public Collection<AppInstallListener> getAppInstallListeners() {
        // Returns the map's live values view, so listeners added later show up during iteration
        // and no copy is made.
        return appInstallListenerMap.values();
    }

    private void printChannelListeners() {
        for (final Map.Entry<String, ChannelConnectionListener> entry : channelConnectionMap.entrySet()) {
            PushLog.i(TAG, "key:" + entry.getKey() + "---value:" + entry.getValue());
        }
    }

}
