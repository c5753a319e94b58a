/*
 * A callback that takes no arguments: it signals an arrival without passing the message.
 */
package com.alibaba.mobileim;

/**
 * UI层消息到达监听，由YWUIAPI.registerPushListener注册
 */
public interface IYWUIPushListener {

    void onMessageComing();
}
