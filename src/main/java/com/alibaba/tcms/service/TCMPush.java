/*
 * Exposes a native push channel as one shared Java object. Every method except the accessor is
 * native, and the class holds no Java fields besides the instance, so all channel state lives
 * outside the JVM. Callers reach the methods through getInstance(). The calls that return an int
 * report the native result code. The calls that fill a StringBuffer hand their results back by
 * appending to the buffer the caller passed in.
 */
package com.alibaba.tcms.service;

import java.util.Map;

/**
 * Bridge to the push channel of the native library "inet.1.6.1". The library is loaded through
 * SoInstallMgrSdk.initSo before the first call; the native side keeps the channel state and
 * calls back the ITCMPushListener set here. Codes returned are 0 for success.
 */
public class TCMPush {

    /**
     * Created when the class is loaded, so getInstance() needs no locking and always returns this
     * same object.
     */
    private static final TCMPush instance = new TCMPush();

    /**
     * Private, so the eager instance above is the only one.
     */
    private TCMPush() {
    }

    public static TCMPush getInstance() {
        return instance;
    }

    /**
     * Static, unlike the other natives, so it can be called without going through getInstance().
     */
    public static native void setDebug(int value);

    /**
     * Logs the device in with its id and secret key; params carries the device description.
     */
    public native int auth(Map<String, String> params, String deviceId, String deviceKey, String appKey);

    public native int bindAlias(String appKey, String alias);

    public native int enableMsgPush(String appKey, int enable);

    /**
     * The client id is appended to clientId on success.
     */
    public native int getClientId(String appKey, String sign, StringBuffer clientId);

    /**
     * Heartbeat interval in seconds.
     */
    public native int getHeartbeatInterval();

    /**
     * 1 when the channel is connected.
     */
    public native int getStatus();

    /**
     * Registers the device described by params; the device id and key are appended on success.
     */
    public native int register(Map<String, String> params, StringBuffer deviceId, StringBuffer deviceKey);

    public native int report(String msgId, int flag, String data);

    public native void sendHeartbeat(boolean force);

    /**
     * The interval is set per network type, given as a string.
     */
    public native void setHeartbeatInterval(String networkType, int seconds, boolean reset);

    /**
     * The native side holds this listener and calls it back on its own threads.
     */
    public native void setListener(ITCMPushListener listener);

    public native int setTag(String appKey, String tag);

    public native void setTcmsDataNetworkType(int type);

    public native void setTcpDataNetworkType(int type);

    /**
     * Takes the same device id and app key that the other calls use.
     */
    public native void start(String allotUrl, String ipList, String defaultIp, String deviceId, String appKey);

    /**
     * The counterpart of start; the channel state stays on the native side.
     */
    public native void stop();

    public native int unbindAlias(String appKey, String alias);

    public native int unregClientId(String clientId);

    public native int unsetTag(String appKey, String tag);
}
