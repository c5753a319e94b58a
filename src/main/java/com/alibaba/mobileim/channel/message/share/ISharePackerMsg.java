/*
 * Read-and-write counterpart of IShareMsg that pairs nearly every getter with a setter, so packing
 * code can both read a message's fields and fill them through this one type. getFrom is read-only
 * here, and setShareMsgType has no matching getter.
 */
package com.alibaba.mobileim.channel.message.share;

import java.util.List;

/**
 * Share message fields that ShareMsgPacker reads and writes.
 */
public interface ISharePackerMsg {

    String getFrom();

    String getTitle();

    void setTitle(String title);

    String getImage();

    void setImage(String image);

    String getText();

    void setText(String text);

    String getLink();

    void setLink(String link);

    int getShareMsgSubtype();

    void setShareMsgSubtype(int subtype);

    void setShareMsgType(int type);

    List<IShareMsgItem> getShareMsgItems();

    void setShareMsgItems(List<IShareMsgItem> items);

    long getSnsId();

    void setSnsId(long snsId);

    long getFeedId();

    void setFeedId(long feedId);

    int getImgWidth();

    void setImgWidth(int width);

    int getImgHeight();

    void setImgHeight(int height);

    int getOriginalType();

    void setOriginalType(int type);
}
