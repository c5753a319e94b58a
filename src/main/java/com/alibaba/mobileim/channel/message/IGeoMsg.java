/*
 * Adds a latitude and a longitude, both doubles, to a message.
 */
package com.alibaba.mobileim.channel.message;

/**
 * 地理位置消息
 */
public interface IGeoMsg extends IMsg {

    double getLatitude();

    double getLongitude();
}
