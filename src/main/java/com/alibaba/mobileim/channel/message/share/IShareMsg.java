/*
 * Read-only view of a share message on top of IMsg: title, image, text, link, subtype, flow items,
 * sns and feed ids, image width and height, and original type.
 */
package com.alibaba.mobileim.channel.message.share;

import com.alibaba.mobileim.channel.message.IMsg;

import java.util.List;

/**
 * 分享消息
 */
public interface IShareMsg extends IMsg {

    String getTitle();

    String getImage();

    String getText();

    String getLink();

    int getShareMsgSubtype();

    List<IShareMsgItem> getShareMsgItems();

    long getSnsId();

    long getFeedId();

    int getImgWidth();

    int getImgHeight();

    int getOriginalType();
}
