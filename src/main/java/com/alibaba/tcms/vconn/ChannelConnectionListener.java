/*
 * Callback contract with one method for each outcome of the push channel's connection attempt.
 */
package com.alibaba.tcms.vconn;

/**
 * Told whether the push service connected to its server.
 */
public interface ChannelConnectionListener {

    void channelConnectFails();

    void channelConnectSuccess();
}
