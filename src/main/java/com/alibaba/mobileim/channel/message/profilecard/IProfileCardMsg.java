/*
 * A read-only view of a profile card message: the user id, shown name, avatar URL and signature.
 */
package com.alibaba.mobileim.channel.message.profilecard;

import com.alibaba.mobileim.channel.message.IMsg;

/**
 * 个人名片消息
 */
public interface IProfileCardMsg extends IMsg {

    String getProfileCardUserId();

    String getProfileCardShowName();

    String getProfileCardAvatarUrl();

    String getProfileCardSignature();
}
