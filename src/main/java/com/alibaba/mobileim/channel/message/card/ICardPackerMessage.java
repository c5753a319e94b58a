/*
 * Getter and setter pairs for the card fields, so a packer can read them when encoding and set
 * them when decoding. setCardId is the setter that pairs with getCardID.
 */
package com.alibaba.mobileim.channel.message.card;

/**
 * Card message fields that CardMessagPacker reads and writes.
 */
public interface ICardPackerMessage {

    String getCardID();

    String getCardHeadUrl();

    String getCardMessage();

    String getCardAudioUrl();

    int getCardAudioTime();

    String getCardImageUrl();

    void setCardId(String id);

    void setCardHeadUrl(String url);

    void setCardMessage(String message);

    void setCardAudioUrl(String url);

    void setCardAudioTime(int time);

    void setCardImageUrl(String url);
}
