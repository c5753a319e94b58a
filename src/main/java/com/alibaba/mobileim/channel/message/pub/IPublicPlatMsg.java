package com.alibaba.mobileim.channel.message.pub;

import com.alibaba.mobileim.channel.message.IMsg;

/**
 * 公众号消息
 */
public interface IPublicPlatMsg extends IMsg {
}
