/*
 * A read-only view of one music item, with low-quality and high-quality URLs and a long play time.
 */
package com.alibaba.mobileim.channel.message.pub;

/**
 * 公众号音乐消息
 */
public interface IPublicPlatMusicMsg extends IPublicPlatItemMsg {

    String getTitle();

    String getDescription();

    String getLQMusicUrl();

    String getHQMusicUrl();

    long getPlayTime();

    String getCover();

    String getLink();
}
