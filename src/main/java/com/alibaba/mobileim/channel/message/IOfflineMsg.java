/*
 * A standalone interface, not an IMsg, that a message can implement to report offline delivery.
 */
package com.alibaba.mobileim.channel.message;

/**
 * Message that can tell whether it came as an offline message.
 */
public interface IOfflineMsg {

    boolean isOffline();
}
