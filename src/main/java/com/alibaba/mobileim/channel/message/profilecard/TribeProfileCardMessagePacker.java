/*
 * Adds nothing to ProfileCardMessagePacker; the constructor only passes the message up, so tribe
 * cards and P2P cards use the same keys and give the same results.
 */
package com.alibaba.mobileim.channel.message.profilecard;

/**
 * Profile card packer for tribe messages; the card is carried in the same JSON form as in P2P
 * messages, as the "content" of the tribe message.
 */
public class TribeProfileCardMessagePacker extends ProfileCardMessagePacker {

    public TribeProfileCardMessagePacker(IProfileCardPackerMessage message) {
        super(message);
    }
}
