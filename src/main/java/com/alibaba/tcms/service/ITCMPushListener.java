/*
 * Two callbacks: one per delivered message, identified by message id and app key with an online
 * flag, and one per status change with a reason.
 */
package com.alibaba.tcms.service;

/**
 * Listener set on TCMPush; the native push channel calls it with each pushed message and with
 * every change of the channel status.
 */
public interface ITCMPushListener {

    void onPushData(long msgId, String appKey, String data, boolean isOnline);

    void onStatus(int statusCode, String reason);
}
