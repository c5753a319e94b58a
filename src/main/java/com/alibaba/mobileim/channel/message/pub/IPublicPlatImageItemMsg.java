/*
 * A read-only view of one image item, with a long id, a price held as text, and the image size.
 */
package com.alibaba.mobileim.channel.message.pub;

/**
 * 公众号图文消息项
 */
public interface IPublicPlatImageItemMsg extends IPublicPlatItemMsg {

    long getItemId();

    String getItemPrice();

    String getItemTitle();

    String getItemPicUrl();

    String getItemLinkUrl();

    String getItemDesc();

    int getItemImageWidth();

    int getItemImageHeight();

    /**
     * 统计用usertrack
     */
    String getUserTrack();

    /**
     * PubMessagePacker does not read this; it writes type 1 for every image item.
     */
    int getType();
}
