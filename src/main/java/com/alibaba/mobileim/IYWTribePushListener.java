/*
 * A single callback for tribe pushes that passes the tribe and the message.
 */
package com.alibaba.mobileim;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;

/**
 * 群聊消息推送监听
 */
public interface IYWTribePushListener {

    void onPushMessage(YWTribe tribe, YWMessage message);
}
