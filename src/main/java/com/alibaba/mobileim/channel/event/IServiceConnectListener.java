/*
 * Only disconnection carries a reason code; connection passes nothing.
 */
package com.alibaba.mobileim.channel.event;

/**
 * Told when the channel service is connected or disconnected.
 */
public interface IServiceConnectListener {

    void onServiceConnected();

    /**
     * @param reason 1 the service went away, 3 no usable service could be bound
     */
    void onServiceDisConnected(int reason);
}
