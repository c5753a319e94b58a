/*
 * Adds the file server address, port, session and file hash to an image message.
 */
package com.alibaba.mobileim.channel.message;

/**
 * 群图片消息, with the file server location of the image.
 */
public interface ITribeImageMsg extends IImageMsg {

    String getFtsip();

    int getFtsport();

    String getSsession();

    String getFileHash();
}
