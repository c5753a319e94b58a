/*
 * A read-only view of a card message: its id, head image, text, image, and audio with its length.
 */
package com.alibaba.mobileim.channel.message.card;

import com.alibaba.mobileim.channel.message.IMsg;

/**
 * 名片消息
 */
public interface ICardMsg extends IMsg {

    String getCardID();

    String getCardHeadUrl();

    String getCardMessage();

    String getCardAudioUrl();

    int getCardAudioTime();

    String getCardImageUrl();
}
