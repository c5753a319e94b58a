/*
 * Read-only accessors for the four strings of one flow entry; ShareMsgItem implements them.
 */
package com.alibaba.mobileim.channel.message.share;

/**
 * One entry of the flow list of a share message.
 */
public interface IShareMsgItem {

    String getTitle();

    String getImage();

    String getLink();

    String getDesc();
}
