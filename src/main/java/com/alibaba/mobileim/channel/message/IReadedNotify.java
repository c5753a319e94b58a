/*
 * Describes the read state of one contact: its last message, its count and its times.
 */
package com.alibaba.mobileim.channel.message;

/**
 * Read-state notice for one contact or group.
 */
public interface IReadedNotify {

    String getContact();

    int getTimeStamp();

    int getMsgCount();

    long getLastMsgTime();

    MessageItem getLastMsgItem();
}
