/*
 * Getter and setter pairs for the item list and usertrack of a public-platform message.
 * getPubMessages is the getter that pairs with setPubItems.
 */
package com.alibaba.mobileim.channel.message.pub;

import java.util.List;

/**
 * Public-platform message fields that PubMessagePacker reads and writes.
 */
public interface IPubPackerMessage {

    List<IPublicPlatItemMsg> getPubMessages();

    void setPubItems(List<IPublicPlatItemMsg> itemList);

    String getUsertrack();

    void setUsertrack(String usertrack);
}
